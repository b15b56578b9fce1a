/*
 * Static helpers in three groups: a one-time migration of stored channel settings plus lookups
 * over SoundChannel, windows and dialogs shown as accessibility overlays, and PCM audio
 * processing. The audio methods share one form, PixelData, whose height holds the sample rate,
 * width the channel count, bitsPerPixel the bits per sample and pixels the little-endian sample
 * bytes; parseWav builds it from WAV bytes, toMono48k, trimToShortClip and padToMillis transform
 * it, and toWavBytes writes it back out. The overlay view and its window manager live in static
 * fields, so a new overlay replaces the previous one.
 */
package app.reader;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralavan.screenreader.core.Core;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.util.UtilsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.Charsets;

public final class ReaderUtils {

    public static final ReaderUtils instance = new ReaderUtils();
    public static WindowManager overlayWindowManager;
    public static LinearLayout overlayLayout;
    public static TextView overlayText;
    public static int lastCode = -1;
    /**
     * Half of Long.MIN_VALUE, so subtracting it from a current timestamp stays within long range
     * instead of overflowing.
     */
    public static long lastCodeTime = Long.MIN_VALUE / 2;

    public static void migrateMediaChannels() {
        Core c = Core.INSTANCE;
        // Runs once, because the media50_migrated marker is set at the end. Values MEDIA_A11Y or
        // MEDIA_FAST in speech_channel and sound_channel become MEDIA, matching the two modes
        // filterSupportedModes leaves out.
        if ("1".equals(c.get("media50_migrated"))) return;
        for (String key : new String[]{"speech_channel", "sound_channel"})
            if ("MEDIA_A11Y".equals(c.get(key)) || "MEDIA_FAST".equals(c.get(key))) c.set(key, "MEDIA");
        c.set("media50_migrated", "1");
        c.set("media_a11y_migrated", "1");
        c.set("media_fast_migrated", "1");
    }

    /**
     * Exact, case-sensitive match on the enum constant name; an unknown or null name yields
     * ACCESSIBILITY.
     */
    public static SoundChannel findModeByName(String name) {
        for (SoundChannel m : SoundChannel.entries)
            if (m.name().equals(name)) return m;
        return SoundChannel.ACCESSIBILITY;
    }

    /**
     * Every SoundChannel except MEDIA_A11Y and MEDIA_FAST, in declaration order.
     */
    public static ArrayList filterSupportedModes() {
        ArrayList<SoundChannel>
                modes = new ArrayList<>();
        for (SoundChannel m : SoundChannel.entries)
            if (m != SoundChannel.MEDIA_A11Y && m != SoundChannel.MEDIA_FAST) modes.add(m);
        return modes;
    }

    // Multiplicative hash folded to a non-negative int.
    public static int hashLong(long v) {
        long mixed = v * -7046029254386353131L;
        // XOR with the product shifted right by 29 mixes high bits into the low 32 kept by the
        // cast, and the mask clears the sign bit, so the result lies in 0 to Integer.MAX_VALUE.
        int h = (int) (mixed ^ mixed >>> 29) & 0x7fffffff;
        return h;
    }

    public static void showOverlay(
            Context c, String text, String btn, Function0 onClick) {
        // Only one overlay exists at a time: any previous one is removed first, and a failure to
        // remove it is ignored so the new one is still shown.
        if (overlayLayout != null) {
            try {
                if (overlayWindowManager != null) overlayWindowManager.removeView(overlayLayout);
            } catch (Throwable ignored) {
            }
            overlayLayout = null;
            overlayText = null;
            overlayWindowManager = null;
        }
        // Padding and offsets are given in dp and multiplied by the display density; at density
        // 2.0 the horizontal padding is 24 px.
        float d = c.getResources().getDisplayMetrics().density;
        LinearLayout layout = new LinearLayout(c);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding((int) (12 * d), (int) (10 * d), (int) (12 * d), (int) (10 * d));
        layout.setBackgroundColor(0xCC1A237E);
        layout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // setAccessibilityPaneTitle exists only from API 28, so older versions skip it.
        if (Build.VERSION.SDK_INT >= 28) layout.setAccessibilityPaneTitle(text);
        TextView textView = new TextView(c);
        textView.setText(text);
        textView.setTextColor(0xFFFFFFFF);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
        textView.setContentDescription(text);
        Button button = new Button(c);
        button.setText(btn);
        button.setContentDescription(btn);
        // A click only invokes onClick; nothing in this method removes the overlay afterwards.
        button.setOnClickListener(
                v -> {
                    onClick.invoke();
                });
        layout.addView(textView);
        layout.addView(button);
        // Full width, as tall as its content, anchored to the top and shifted 24 dp down.
        WindowManager.LayoutParams params =
                new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP;
        params.y = (int) (24 * d);
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        try {
            WindowManager wm = c.getSystemService(WindowManager.class);
            wm.addView(layout, params);
            // The static fields are set only after addView succeeds, so the next call removes only
            // a view that was actually added.
            overlayWindowManager = wm;
            overlayLayout = layout;
            overlayText = textView;
        } catch (Throwable ignored) {
            overlayLayout = null;
            overlayText = null;
        }
    }

    /**
     * currentValue must be non-null, since its length places the cursor at the end of the text. OK
     * passes the edited text to callback; Cancel only closes the dialog.
     */
    public static void showTextInputDialog(
            Context c, String title, String currentValue, Function1 callback) {
        Context ctx = new ContextThemeWrapper(c, android.R.style.Theme_DeviceDefault_Dialog_Alert);
        EditText input = new EditText(ctx);
        input.setText(currentValue);
        input.setSelection(currentValue.length());
        input.setHint(title);
        input.setContentDescription(title);
        input.setSingleLine(true);
        LinearLayout container = new LinearLayout(ctx);
        container.setPadding(48, 16, 48, 0);
        container.addView(
                input,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        AlertDialog dialog =
                new AlertDialog.Builder(ctx)
                        .setTitle(title)
                        .setView(container)
                        .setPositiveButton(
                                android.R.string.ok,
                                (d, w) -> {
                                    callback.invoke(input.getText().toString());
                                })
                        .setNegativeButton(android.R.string.cancel, null)
                        .create();
        Window w = dialog.getWindow();
        if (w != null) {
            w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        // The dialog window gets the accessibility overlay type before show; an exception from
        // show is swallowed and leaves the dialog unshown.
        Window win = dialog.getWindow();
        if (win != null) win.setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
        try {
            dialog.show();
        } catch (Throwable ignored) {
        }
        input.requestFocus();
    }

    public static void showChoiceDialog(
            Context c, String title, List options, Function1 callback) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(
                        new ContextThemeWrapper(
                                c, android.R.style.Theme_DeviceDefault_Dialog_Alert));
        AlertDialog dialog =
                builder.setTitle(title)
                        .setItems(
                                (CharSequence[]) options.toArray(new String[0]),
                                (d, which) -> {
                                    // Passes the zero-based index of the tapped item; Cancel and
                                    // back-dismissal do nothing.
                                    callback.invoke(which);
                                })
                        .setNegativeButton(android.R.string.cancel, (d, w) -> {})
                        .setOnCancelListener(dlg -> {})
                        .create();
        Window win = dialog.getWindow();
        if (win != null) win.setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
        try {
            dialog.show();
        } catch (Throwable ignored) {
        }
    }

    // Converts to 16-bit mono at 48 kHz (at most 5 s) and pads to at least 300 ms.
    public static PixelData toMono48k(PixelData data) {
        // byteLength serves as the size of one frame in bytes; a zero frame size or sample rate
        // skips conversion and only pads.
        int frameSize = data.byteLength();
        if (frameSize > 0) {
            int sampleRate = data.height;
            if (sampleRate > 0) {
                byte[] pcm = data.pixels;
                int channels = data.width;
                int bits = data.bitsPerPixel;
                // Data that is already 16-bit mono at 48 kHz and no longer than 5000 ms goes
                // straight to padding; 96000 bytes at 2 bytes per frame is 1000 ms and qualifies.
                if (bits == 16 && channels == 1 && sampleRate == 48000
                        && (double) pcm.length / frameSize / sampleRate * 1000.0 <= 5000) {
                    return padToMillis(data, 300);
                }
                // Any trailing partial frame is dropped, and each frame is downmixed by averaging
                // its channels as floats in roughly -1 to 1.
                int frames = pcm.length / frameSize;
                ByteBuffer input = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
                int bytesPerSample = bits / 8;
                float[] mono = new float[frames];
                for (int frame = 0; frame < frames; frame++) {
                    float sum = 0.0F;
                    for (int ch = 0; ch < channels; ch++) {
                        int pos = ch * bytesPerSample + frame * frameSize;
                        float sample;
                        if (bits == 8) {
                            // 8-bit PCM is unsigned and centred on 128.
                            sample = ((pcm[pos] & 0xff) - 128) / 128.0F;
                        } else if (bits == 16) {
                            sample = input.getShort(pos) / 32768.0F;
                        } else if (bits == 24) {
                            // The top byte is not masked, so the signed Java byte supplies the
                            // sign extension of the 24-bit value.
                            int value = pcm[pos + 2] << 16 | (pcm[pos + 1] & 0xff) << 8 | pcm[pos] & 0xff;
                            sample = value / 8388608.0F;
                        } else {
                            // Any sample size other than 8, 16 or 24 is read as 32-bit signed.
                            sample = input.getInt(pos) / 2147483648.0F;
                        }
                        sum += sample;
                    }
                    mono[frame] = sum / channels;
                }
                long targetRate = 48000;
                // Output length is the source length rescaled to 48 kHz and capped at 240000
                // frames (5 s); 22050 frames at 22050 Hz become 48000, and a non-empty input keeps
                // at least one frame.
                int outFrames = Math.min((int) (frames * targetRate / sampleRate), (int) (targetRate * 5000 / 1000));
                int minFrames = frames > 0 ? 1 : 0;
                if (outFrames < minFrames) {
                    outFrames = minFrames;
                }
                ByteBuffer output = ByteBuffer.allocate(outFrames * 2).order(ByteOrder.LITTLE_ENDIAN);
                for (int i = 0; i < outFrames; i++) {
                    // linear interpolation between neighbouring source frames
                    double position = (double) i * sampleRate / 48000;
                    // Output frame i maps to source position i * sampleRate / 48000; both
                    // neighbours are clamped to the last frame, so the tail repeats the final
                    // sample.
                    int index = (int) position;
                    int last = frames - 1;
                    if (index > last) {
                        index = last;
                    }
                    int nextIndex = index + 1;
                    if (nextIndex > last) {
                        nextIndex = last;
                    }
                    float fraction = (float) (position - index);
                    float current = mono[index];
                    // Clamping to 0.99997 keeps the scaled value at most 32767 so the short cast
                    // cannot wrap, while -1.0 maps to -32768.
                    output.putShort((short) (int) (UtilsKt.coerceIn((mono[nextIndex] - current) * fraction + current, -1.0F, 0.99997F) * 32768.0F));
                }
                return padToMillis(new PixelData(48000, 1, 16, output.array()), 300);
            }
        }
        return padToMillis(data, 300);
    }

    public static PixelData padToMillis(PixelData data, int millis) {
        int sampleRate = data.height;
        // Target length in bytes is the frame count for the duration times the frame size; at
        // 48000 Hz, 300 ms and 2-byte frames that is 14400 frames, 28800 bytes. Data already that
        // long comes back unchanged.
        int minLength = (int) ((long) sampleRate * millis / 1000 * data.byteLength());
        byte[] pcm = data.pixels;
        if (pcm.length >= minLength) {
            return data;
        }
        // copyOf fills the extension with zeros, which is silence for signed samples.
        byte[] padded = Arrays.copyOf(pcm, minLength);
        int bits = data.bitsPerPixel;
        if (bits == 8) {
            // unsigned 8-bit PCM is silent at the midpoint
            Arrays.fill(padded, pcm.length, minLength, (byte) -128);
        }
        return new PixelData(sampleRate, data.width, bits, padded);
    }

    public static PixelData parseWav(byte[] audioData) {
        // Returns null unless the bytes start with a RIFF header whose form type is WAVE.
        if (audioData.length < 12) return null;
        if (!new String(audioData, 0, 4, Charsets.US_ASCII).equals("RIFF")
                || !new String(audioData, 8, 4, Charsets.US_ASCII).equals("WAVE")) return null;
        ByteBuffer buf = ByteBuffer.wrap(audioData).order(ByteOrder.LITTLE_ENDIAN);
        int sampleRate = 0;
        int channels = 0;
        int bitsPerPixel = 0;
        byte[] pcmData = null;
        int fmtAudioFormat = -1;
        int off = 12;
        // Walks chunks from offset 12, each an 8-byte id and size header followed by its body.
        while (off + 8 <= audioData.length) {
            String chunkId = new String(audioData, off, 4, Charsets.US_ASCII);
            int chunkSize = buf.getInt(off + 4);
            int dataStart = off + 8;
            // The size is read as unsigned and the body is clamped to the end of the array, so a
            // truncated file still yields what is present.
            int chunkEnd = (int) Math.min(audioData.length, dataStart + (chunkSize & 0xFFFFFFFFL));
            // Fields are read relative to the chunk start: format at body offset 0, channels at 2,
            // sample rate at 4, bits per sample at 14; a fmt body under 16 bytes is ignored.
            if (chunkId.equals("fmt ") && (chunkEnd - dataStart) >= 16) {
                fmtAudioFormat = buf.getShort(dataStart) & 0xFFFF;
                channels = buf.getShort(off + 10);
                sampleRate = buf.getInt(off + 12);
                bitsPerPixel = buf.getShort(off + 22);
            }
            // If several data chunks exist, the last one wins.
            if (chunkId.equals("data")) pcmData = java.util.Arrays.copyOfRange(audioData, dataStart, chunkEnd);
            // A body of odd length is followed by one pad byte, which is skipped.
            off = chunkEnd + (chunkEnd - dataStart) % 2;
            // A size of 2^31 or more reads as negative here, and the walk stops after that chunk.
            if (chunkSize < 0) break;
        }
        // Only uncompressed PCM, format 1, with a data chunk and positive channel count and rate
        // is accepted.
        if (fmtAudioFormat != 1 || pcmData == null || channels <= 0 || sampleRate <= 0) return null;
        if (bitsPerPixel != 8 && bitsPerPixel != 16 && bitsPerPixel != 24 && bitsPerPixel != 32)
            return null;
        int frameSize = channels * bitsPerPixel / 8;
        // Drops a trailing partial frame; 1003 bytes of 16-bit stereo, 4-byte frames, become 1000.
        int alignedSize = (pcmData.length / frameSize) * frameSize;
        pcmData = java.util.Arrays.copyOf(pcmData, alignedSize);
        return new PixelData(sampleRate, channels, bitsPerPixel, pcmData);
    }

    // Skips leading silence and keeps at most 60 ms, fading out over the last 10 ms.
    public static PixelData trimToShortClip(PixelData data) {
        int bits = data.bitsPerPixel;
        // Only 16-bit data is trimmed; other sample sizes come back unchanged.
        if (bits != 16) {
            return data;
        }
        int frameSize = data.byteLength();
        byte[] pcm = data.pixels;
        ByteBuffer input = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        int frames = pcm.length / frameSize;
        int channels = data.width;
        int start = 0;
        // start stops at the first frame where any channel exceeds 300 in magnitude.
        while (start < frames) {
            boolean loud = false;
            for (int ch = 0; ch < channels; ch++) {
                if (Math.abs(input.getShort((start * channels + ch) * 2)) > 300) {
                    loud = true;
                }
            }
            if (loud) {
                break;
            }
            start++;
        }
        // An all-quiet clip is kept from its beginning rather than emptied.
        if (start >= frames) {
            start = 0;
        }
        int sampleRate = data.height;
        // At 48000 Hz the clip is at most 2880 frames and the fade covers the final 480; a clip
        // shorter than the fade length fades over its whole length.
        int length = Math.min(frames - start, sampleRate * 60 / 1000);
        int fadeLength = Math.min(length, sampleRate / 100);
        ByteBuffer output = ByteBuffer.allocate(frameSize * length).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < length; i++) {
            for (int ch = 0; ch < channels; ch++) {
                int sample = input.getShort(((start + i) * channels + ch) * 2);
                int remaining = length - i;
                if (remaining < fadeLength) {
                    // Linear ramp: remaining counts down to 1, so the last frame is scaled by
                    // 1/fadeLength.
                    sample = sample * remaining / fadeLength;
                }
                // Output keeps the same interleaved channel layout as the input.
                output.putShort((i * channels + ch) * 2, (short) sample);
            }
        }
        return new PixelData(sampleRate, channels, bits, output.array());
    }

    public static byte[] toWavBytes(PixelData result) {
        byte[] pcm = result.pixels;
        int dataSize = pcm.length;
        // A fixed 44-byte header: the RIFF descriptor, a 16-byte fmt chunk and the data chunk
        // header.
        int wavSize = 44 + dataSize;
        ByteBuffer wav = ByteBuffer.allocate(wavSize).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(Charsets.UTF_8));
        // The RIFF size excludes the 8 bytes of the RIFF id and this size field.
        wav.putInt(wavSize - 8);
        wav.put("WAVEfmt ".getBytes(Charsets.UTF_8));
        wav.putInt(16);
        wav.putShort((short) 1);
        wav.putShort((short) result.width);
        wav.putInt(result.height);
        // Byte rate is bytes per frame times sample rate; the block align that follows is the
        // bytes per frame.
        wav.putInt(result.byteLength() * result.height);
        wav.putShort((short) result.byteLength());
        wav.putShort((short) result.bitsPerPixel);
        wav.put("data".getBytes(Charsets.UTF_8));
        wav.putInt(dataSize);
        wav.put(pcm);
        return wav.array();
    }
}
