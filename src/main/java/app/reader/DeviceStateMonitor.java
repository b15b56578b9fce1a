/*
 * Collects device state and pushes it into Core as numbered state values: the local minute of the
 * day, three keyguard flags and readings from the sensors it registers itself for.
 * updateKeyguardState ends by calling updateSensorRegistration, which registers or unregisters
 * this object as a SensorEventListener depending on Core readiness, so onSensorChanged receives
 * events only while that condition holds. The static playSound sends a sound index either to
 * SoundBank's own playSound or straight to its SoundPool.
 */
package app.reader;

import android.app.KeyguardManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.DeferredTask;

import java.util.TimeZone;

public final class DeviceStateMonitor implements SensorEventListener {
  public final Context context;
  public final Handler mainHandler;
  /**
   * Minute of the local day, from 0 to 1439; it starts at -1 so the first updateTimeOfDay call
   * always reports.
   */
  public volatile int lastMinuteOfDay;
  public final KeyguardManager keyguardManager;
  public final SensorManager sensorManager;
  public final DeferredTask gestureCallback;
  public final ReaderBroadcastReceiver stateCallback;
  public Boolean lastKeyguardSecure;
  public boolean sensorEnabled;
  public boolean sensorsRegistered;

  public DeviceStateMonitor(Context c) {
    this.context = c;
    this.keyguardManager = c.getSystemService(KeyguardManager.class);
    this.sensorManager = c.getSystemService(SensorManager.class);
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.gestureCallback = new DeferredTask(2, this);
    this.stateCallback = new ReaderBroadcastReceiver(2, this);
    this.lastMinuteOfDay = -1;
  }

  /**
   * When immediate, plays straight from the pool only for indexes 0 to 96 that are not silenced;
   * an index that is neither loaded nor has a fallback is handed to SoundBank.playSound instead.
   * Nothing plays when there is no service instance or the sounds_on flag is off, and exceptions
   * from play are swallowed.
   */
  public static void playSound(int delayIndex, boolean immediate) {
    long[] delays = ReaderService.tapDelaysMs;
    ReaderService instance = ReaderService.instance;
    if (instance == null) return;
    SoundBank snd = instance.getSounds();
    if (!Core.INSTANCE.flag("sounds_on")) return;
    if (!immediate) {
      snd.playSound(delayIndex, false);
      return;
    }
    if (delayIndex < 0 || delayIndex >= 97 || snd.silent[delayIndex]) return;
    SoundPool pool = snd.pool;
    if (pool == null) return;
    int streamId;
    if (snd.loaded[delayIndex]) {
      streamId = snd.loadedIds[delayIndex];
    } else {
      if (!snd.hasFallback[delayIndex]) {
        snd.playSound(delayIndex, false);
        return;
      }
      streamId = snd.ttsIds[delayIndex];
    }
    try {
      float v = snd.volumes[delayIndex];
      // Same volume on left and right, priority 1, loop count 0 so it plays once, normal rate 1.0;
      // the returned stream id is kept in lastStreamId.
      snd.lastStreamId = pool.play(streamId, v, v, 1, 0, 1.0f);
    } catch (Throwable ignored) {
    }
  }

  public final void updateTimeOfDay() {
    long now = System.currentTimeMillis();
    // UTC milliseconds plus the zone offset in effect now, as whole minutes modulo 1440; for
    // example 13:45 local time gives 825.
    int localNow =
        (int) (((now + TimeZone.getDefault().getOffset(now)) / 60000) % 1440);
    if (localNow == this.lastMinuteOfDay) return;
    this.lastMinuteOfDay = localNow;
    Core.setState(7, localNow, null);
  }

  public final void updateSensorRegistration() {
    boolean enabled = Core.INSTANCE.getReady() && Core.usesSensors();
    // Acts only on a change, so repeated calls do not register the listener twice.
    if (enabled == this.sensorEnabled) return;
    this.sensorEnabled = enabled;
    SensorManager manager = this.sensorManager;
    if (enabled) {
      // Prefers the gravity sensor and falls back to the accelerometer; either way onSensorChanged
      // forwards its x, y and z values to Core.gravity.
      Sensor sensor = manager.getDefaultSensor(Sensor.TYPE_GRAVITY);
      if (sensor != null) {
        manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
      } else {
        Sensor accel = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (accel != null) manager.registerListener(this, accel, SensorManager.SENSOR_DELAY_NORMAL);
      }
      Sensor gesture = manager.getDefaultSensor(36);
      if (gesture != null)
        manager.registerListener(this, gesture, SensorManager.SENSOR_DELAY_NORMAL);
    } else {
      // Removes this listener from every sensor it was registered on.
      manager.unregisterListener(this);
    }
  }

  public final void updateKeyguardState() {
    // The catch covers only these three queries, so sensor registration below still runs if one of
    // them throws.
    try {
      Core.setState(1, this.keyguardManager.isKeyguardLocked() ? 1 : 0, null);
      Core.setState(2, this.keyguardManager.isKeyguardSecure() ? 1 : 0, null);
      Core.setState(3, this.keyguardManager.isDeviceLocked() ? 1 : 0, null);
    } catch (Throwable ignored) {
    }
    updateSensorRegistration();
  }

  public static void replaySound(DeviceStateMonitor self, int id) {
    // The monitor argument is ignored; this always takes the non-immediate path.
    playSound(id, false);
  }

  @Override
  public final void onAccuracyChanged(Sensor sensor, int accuracy) {}

  @Override
  public final void onSensorChanged(SensorEvent e) {
    // Type 36 events pass their first value, truncated to int, as state 10; every other event
    // comes from the gravity or accelerometer registration.
    if (e.sensor.getType() == 36) Core.setState(10, (int) e.values[0], null);
    else Core.gravity(e.values[0], e.values[1], e.values[2]);
  }
}
