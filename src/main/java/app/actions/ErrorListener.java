/*
 * Handles an error from the preview player: an error on the current player stops the preview.
 * Returning true marks the error as handled, so MediaPlayer does not also call the completion
 * listener.
 */
package app.actions;

import android.media.MediaPlayer;

import kotlin.jvm.internal.Intrinsics;

public final class ErrorListener implements MediaPlayer.OnErrorListener {
    public final SoundPreviewPlayer host;

    public ErrorListener(SoundPreviewPlayer host) {
        this.host = host;
    }

    @Override
    public boolean onError(MediaPlayer mp, int i, int i2) {
        SoundPreviewPlayer host = this.host;
        Intrinsics.checkNotNullParameter(host, "this$0");
        if (host.player == mp) {
            host.stop();
        }
        return true;
    }
}
