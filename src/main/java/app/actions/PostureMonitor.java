/*
 * Turns accelerometer (type 1) and hinge-angle (type 36) sensor events into a multi-line status
 * text. The text gives the fold state, hinge angle, posture, how the device is held and the screen
 * rotation. onSensorChanged stores the latest readings in gravity and angle, then calls
 * updateStatus. updateStatus derives integer codes from the readings and writes the joined text to
 * statusView only when it differs from lastStatus.
 */
package app.actions;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralavan.screenreader.lite.R;

import java.util.ArrayList;
import java.util.Arrays;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class PostureMonitor implements SensorEventListener {
    public final TextView statusView;
    public final Context context;
    public final SensorManager sensorManager;
    /**
     * Starts as {0, 9.8, 0}, an upright reading, so status before the first accelerometer event
     * reports portrait (orientation code 0).
     */
    public float[] gravity;
    /**
     * Null until a hinge event arrives, which shows as no fold reading.
     */
    public Float angle;
    /**
     * Starts empty, so the first non-empty status is always written.
     */
    public String lastStatus;

    public PostureMonitor(Context context, LinearLayout column, UiBuilder uiBuilder) {
        Intrinsics.checkNotNullParameter(context, "c");
        Intrinsics.checkNotNullParameter(column, "col");
        this.context = context;
        sensorManager = context.getSystemService(SensorManager.class);
        gravity = new float[]{0, 9.8f, 0};
        statusView = uiBuilder.createBodyText("");
        lastStatus = "";
    }

    public final String getResText(int i) {
        String string = context.getString(i);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    public final void updateStatus() {
        boolean hasHardwareSensor;
        int orientationCode;
        int postureCode;
        // 36 is the hinge angle sensor type
        Sensor foldSensor = sensorManager.getDefaultSensor(36);
        Float angleValue = null;
        if (foldSensor != null) {
            hasHardwareSensor = true;
        } else {
            hasHardwareSensor = false;
        }

        // The stored angle counts only when the device reports a hinge sensor.
        if (hasHardwareSensor) {
            angleValue = angle;
        }

        // No reading gives 0, under 30 degrees gives closed (1), 30 up to 150 gives half open (2),
        // and 150 or more gives open (3). For example, 90 gives 2.
        int foldCode = angleValue == null
                ? 0
                : angleValue < 30
                ? 1
                : angleValue < 150
                ? 2
                : 3;

        float gx = gravity[0];
        float gy = gravity[1];
        float gz = gravity[2];

        // A z component beyond ±8 m/s² means lying face up (4) or face down (5). Otherwise the
        // larger of |y| and |x| picks upright or upside down (0/2) or a landscape side (1/3). For
        // example, (7, 3, 2) gives 1.
        if (gz > 8) {
            orientationCode = 4;
        } else if (gz < -8) {
            orientationCode = 5;
        } else if (Math.abs(gy) >= Math.abs(gx)) {
            orientationCode = gy >= 0 ? 0 : 2;
        } else {
            orientationCode = gx > 0 ? 1 : 3;
        }

        int rotation;
        // The rotation comes from the default display, and any failure counts as rotation 0
        // (portrait).
        try {
            WindowManager wm = context.getSystemService(WindowManager.class);
            rotation = wm.getDefaultDisplay().getRotation();
        } catch (Throwable ignored) {
            rotation = 0;
        }

        ArrayList lines = new ArrayList();
        lines.add(getResText(R.string.ps_fold) + ": " +
                getResText(foldCode == 1
                        ? R.string.ps_fold_closed
                        : foldCode == 2
                        ? R.string.ps_fold_half
                        : foldCode == 3
                        ? R.string.ps_fold_open
                        : R.string.ps_fold_none));

        // The angle line appears only with a hinge sensor and a reading. The cast truncates, so
        // 87.6 shows as 87°.
        if (hasHardwareSensor && angle != null) {
            String angleLabel = getResText(R.string.ps_angle);
            Float angleVal = angle;
            Intrinsics.checkNotNull(angleVal);
            lines.add(angleLabel + ": " + (int) angleVal.floatValue() + "°");
        }

        String postureLabel = getResText(R.string.ps_posture);
        // Half open and lying flat gives tabletop (1); half open otherwise gives book (2). Lying
        // flat while closed, open or unknown gives flat (3), and everything else counts as held
        // (0).
        if (foldCode == 2 && (orientationCode == 4 || orientationCode == 5)) {
            postureCode = 1;
        } else if (foldCode == 2) {
            postureCode = 2;
        } else if (orientationCode == 4 || orientationCode == 5) {
            postureCode = 3;
        } else {
            postureCode = 0;
        }

        lines.add(postureLabel + ": " + getResText(postureCode == 1
                ? R.string.ps_tabletop
                : postureCode == 2
                ? R.string.ps_book
                : postureCode == 3
                ? R.string.ps_flat
                : R.string.ps_held));

        String holdLabel = getResText(R.string.ps_hold);
        int orientationResId;
        switch (orientationCode) {
            case 0:
                orientationResId = R.string.ps_portrait;
                break;
            case 1:
                orientationResId = R.string.ps_land_left;
                break;
            case 2:
                orientationResId = R.string.ps_upside;
                break;
            case 3:
                orientationResId = R.string.ps_land_right;
                break;
            case 4:
                orientationResId = R.string.ps_face_up;
                break;
            default:
                orientationResId = R.string.ps_face_down;
        }
        lines.add(holdLabel + ": " + getResText(orientationResId));

        String screenLabel = getResText(R.string.ps_screen);
        int rotationResId;
        // Rotations 1 and 3 both show landscape, and rotation 2 reuses the ps_upside text.
        if (rotation == 1) {
            rotationResId = R.string.ps_landscape;
        } else if (rotation == 2) {
            rotationResId = R.string.ps_upside;
        } else if (rotation == 3) {
            rotationResId = R.string.ps_landscape;
        } else {
            rotationResId = R.string.ps_portrait;
        }
        lines.add(screenLabel + ": " + getResText(rotationResId));

        String text = CollectionsKt.joinToString(lines, "\n", "", "", -1, "...", null);
        // Every sensor event calls updateStatus, so this comparison avoids redundant setText
        // calls.
        if (!text.equals(lastStatus)) {
            lastStatus = text;
            statusView.setText(text);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        int type = e.sensor.getType();
        // Type 1 replaces gravity and type 36 replaces angle. Other sensor types change nothing,
        // but still refresh the status.
        if (type != 1) {
            if (type == 36) {
                angle = e.values[0];
            }
        } else {
            float[] values = e.values;
            Intrinsics.checkNotNullExpressionValue(values, "values");
            // Keeps only the first three values as x, y and z.
            float[] gravityCopy = Arrays.copyOf(values, 3);
            Intrinsics.checkNotNullExpressionValue(gravityCopy, "copyOf(...)");
            gravity = gravityCopy;
        }
        updateStatus();
    }
}
