/*
 * Handles completion of the preview MediaPlayer. When the current player finishes, any pending
 * stopRunnable is dropped and it is rescheduled 400 ms later, so only one stop is queued.
 */
package app.actions;

import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class CompletionListener implements MediaPlayer.OnCompletionListener {
    public final SoundPreviewPlayer host;

    public CompletionListener(SoundPreviewPlayer host) {
        this.host = host;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        SoundPreviewPlayer host = this.host;
        Intrinsics.checkNotNullParameter(host, "this$0");
        // Callbacks from a player that has since been replaced are ignored.
        if (host.player == mp) {
            host.handler.removeCallbacks(host.stopRunnable);
            host.handler.postDelayed(host.stopRunnable, 400);
        }
    }
}
