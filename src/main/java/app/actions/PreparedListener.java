/*
 * Starts playback once the current preview player is prepared. It requests audio focus when a
 * focus request exists, starts the player and schedules stopRunnable 6000 ms later;
 * CompletionListener and ErrorListener can end the preview sooner.
 */
package app.actions;

import android.media.AudioFocusRequest;
import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class PreparedListener implements MediaPlayer.OnPreparedListener {
    public final SoundPreviewPlayer host;

    public PreparedListener(SoundPreviewPlayer host) {
        this.host = host;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        SoundPreviewPlayer host = this.host;
        Intrinsics.checkNotNullParameter(host, "this$0");
        // A player that has been replaced since preparation began is ignored.
        if (host.player == mp) {
            AudioFocusRequest audioFocusRequest = host.focusRequest;
            if (audioFocusRequest != null) {
                host.audioManager.requestAudioFocus(audioFocusRequest);
            }
            mp.start();
            host.handler.postDelayed(host.stopRunnable, 6000);
        }
    }
}
