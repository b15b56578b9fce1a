/*
 * Forwards each change in the active audio recordings to MicMuteController.applyMute as the number
 * of recording configurations, treating a null list as zero.
 */
package app.reader;

import android.media.AudioManager;

import java.util.List;

public final class RecordingCallback extends AudioManager.AudioRecordingCallback {
    public final MicMuteController target;

    public RecordingCallback(MicMuteController target) {
        this.target = target;
    }

    @Override
    public final void onRecordingConfigChanged(List configs) {
        int count = configs != null ? configs.size() : 0;
        target.applyMute(count);
    }
}
