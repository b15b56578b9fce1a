/*
 * Receives audio focus changes and does nothing with any of them.
 */
package app.reader;

public final class NoOpAudioFocusListener implements android.media.AudioManager.OnAudioFocusChangeListener {

    @Override
    public final void onAudioFocusChange(int focusChange) {
    }
}
