package app.reader;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.PowerManager;
import android.util.Log;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.shizuku.DeferredTask;

import java.util.concurrent.ConcurrentLinkedQueue;

import app.interop.DispatchRunnable;

/**
 * Keep-alive AudioTrack on the MEDIA channel that keeps the output awake and mixes earcons into it
 * (the mixer loop is DispatchRunnable mode 6).
 */
public final class KeepAliveAudio {
    /** Frames added to the track buffer for each new underrun (5 ms at 48 kHz). */
    public static int bufferStep = 240;
    /** Output buffer of the running track in ms, updated when the mixer grows it. */
    public static volatile int latencyMs;

    /** The running track, or null when the keep-alive audio is stopped. */
    public volatile AudioTrack track;
    /** Sounds waiting to join the mix; the mixer drains it before each block. */
    public final ConcurrentLinkedQueue<SampleBuffer> queue = new ConcurrentLinkedQueue<>();
    /** Set to make the mixer drop the sounds it is playing. */
    public volatile boolean clearRequested;

    /**
     * Starts or stops the keep-alive audio to match the settings: it runs while the mixer is enabled
     * (HOT_MIXER), sounds go to the MEDIA channel and the screen is on. The start runs on the
     * service's sound thread.
     */
    public final void applyAudioSettings(ReaderService service) {
        PowerManager power = service.getSystemService(PowerManager.class);
        boolean want = Core.INSTANCE.hot(Core.HOT_MIXER, true)
                && service.getSounds().channel == SoundChannel.MEDIA
                && (power == null || power.isInteractive());
        AudioTrack t = track;
        if (want) {
            if (t == null) service.soundHandler.post(new DeferredTask(5, this));
        } else if (t != null) {
            closeTrack(t);
        }
    }

    /** Opens a 48 kHz mono PCM16 track and starts the mixer thread, unless one is running. */
    public final synchronized void start() {
        if (track != null) return;
        AudioTrack t;
        try {
            AudioAttributes attrs = new AudioAttributes.Builder(SoundChannel.MEDIA.audioAttributes(false))
                    .setFlags(AudioAttributes.FLAG_LOW_LATENCY).build();
            AudioFormat format = new AudioFormat.Builder().setSampleRate(48000)
                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build();
            int minBytes = AudioTrack.getMinBufferSize(48000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            t = new AudioTrack.Builder().setAudioAttributes(attrs).setAudioFormat(format)
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setPerformanceMode(AudioTrack.PERFORMANCE_MODE_LOW_LATENCY)
                    .setBufferSizeInBytes(Math.max(minBytes, 240 * 2)).build();
        } catch (Throwable e) {
            Log.w("FSR.Sounds", "keep-alive track", e);
            return;
        }
        queue.clear();
        clearRequested = false;
        latencyMs = t.getBufferSizeInFrames() * 1000 / 48000;
        track = t;
        new Thread(new DispatchRunnable(this, t, 6), "fsr-mixer").start();
    }

    /**
     * Stops and releases t. When it is the running track, the keep-alive audio stops and the mixer
     * thread ends.
     */
    public final synchronized void closeTrack(AudioTrack t) {
        if (track == t) track = null;
        try {
            t.stop();
        } catch (Throwable ignored) {
        }
        try {
            t.release();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Queues 48 kHz mono PCM for the mixer at the given volume and rate (2.0 doubles pitch and
     * halves length). Returns false when no track runs, so the caller uses the SoundPool instead.
     * Every caller passes isTimer false; it does not change how the sound is queued.
     */
    public final boolean playPcm(short[] pcm, float volume, float rate, boolean isTimer) {
        // A rate of 0 or less would never advance the mixer's read position.
        if (track == null || pcm == null || pcm.length == 0 || !(rate > 0f)) return false;
        queue.add(new SampleBuffer(pcm, volume, rate));
        return true;
    }
}
