package app.reader;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;

/**
 * Plays a tap sound on the service's effects thread, unless a newer tap has bumped the tap generation
 * since it was posted. An accented sound plays at a higher pitch.
 */
public final class PlaySoundTask implements Runnable {
    public final ReaderService service;
    public final int generation;
    /** Why the sound was requested, e.g. "tap". */
    public final String reason;
    /** Event index of the sound. */
    public final int sound;
    public final boolean accent;

    public PlaySoundTask(ReaderService service, int generation, String reason, int sound, boolean accent) {
        this.service = service;
        this.generation = generation;
        this.reason = reason;
        this.sound = sound;
        this.accent = accent;
    }

    @Override
    public final void run() {
        // Stale: a later tap has been registered since this sound was posted.
        if (service.tapGeneration.generation != generation) return;
        if (!Core.INSTANCE.flag("sounds_on")) return;
        service.getSounds().playWithVolume(sound, accent ? 1.25f : 1f, false);
    }
}
