package app.actions;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bralavan.screenreader.shizuku.DeferredTask;

import java.io.File;

/**
 * Previews an audio file (an import row's AudioItem, or a pack's sound File) with a MediaPlayer, for
 * at most 6 seconds, holding transient audio focus while it plays.
 */
public final class SoundPreviewPlayer implements SpeechPlayer {
    public final Context context;
    public final AudioManager audioManager;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Stops the preview; posted 6 s after start and 400 ms after the clip ends. */
    public final Runnable stopRunnable = new DeferredTask(10, this);
    /** The player of the current preview, or null. Listener calls from older players are ignored. */
    public MediaPlayer player;
    public AudioFocusRequest focusRequest;

    public SoundPreviewPlayer(Context context) {
        this.context = context;
        this.audioManager = context.getSystemService(AudioManager.class);
    }

    @Override
    public final void speak(Object item) {
        stop();
        Uri uri;
        if (item instanceof AudioItem) {
            uri = ((AudioItem) item).uri;
        } else if (item instanceof File) {
            uri = Uri.fromFile((File) item);
        } else {
            return;
        }
        AudioAttributes attrs = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
        // Gain 3 is AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK; it is requested once the clip is prepared.
        focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK).setAudioAttributes(attrs).build();
        MediaPlayer mp = new MediaPlayer();
        player = mp;
        try {
            mp.setAudioAttributes(attrs);
            mp.setOnPreparedListener(new PreparedListener(this));
            mp.setOnCompletionListener(new CompletionListener(this));
            mp.setOnErrorListener(new ErrorListener(this));
            mp.setDataSource(context, uri);
            mp.prepareAsync();
        } catch (Throwable t) {
            Log.w("FSR.Sounds", "preview " + uri, t);
            stop();
        }
    }

    /** Ends the preview: cancels the pending stop, releases the player and abandons audio focus. */
    @Override
    public final void stop() {
        handler.removeCallbacks(stopRunnable);
        MediaPlayer mp = player;
        player = null;
        if (mp != null) {
            try {
                mp.stop();
            } catch (Throwable ignored) {
            }
            mp.release();
        }
        AudioFocusRequest request = focusRequest;
        focusRequest = null;
        if (request != null) {
            try {
                audioManager.abandonAudioFocusRequest(request);
            } catch (Throwable ignored) {
            }
        }
    }
}
