package app.reader;

import android.media.AudioAttributes;
import android.media.AudioManager;

import com.bralavan.screenreader.lite.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Audio output channel of speech and sounds, stored by name in the speech_channel and sound_channel
 * settings.
 */
public enum SoundChannel {
    ACCESSIBILITY(R.string.ch_accessibility, AudioManager.STREAM_ACCESSIBILITY,
            AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY, false, false),
    MEDIA(R.string.stream_media, AudioManager.STREAM_MUSIC, AudioAttributes.USAGE_MEDIA, true, false),
    // The two legacy media modes below are rewritten to MEDIA by ReaderUtils.migrateMediaChannels
    // and are not offered by filterSupportedModes: media volume without audio focus, and media with
    // the low-latency flag.
    MEDIA_A11Y(R.string.stream_media, AudioManager.STREAM_MUSIC, AudioAttributes.USAGE_MEDIA, false, false),
    MEDIA_FAST(R.string.stream_media, AudioManager.STREAM_MUSIC, AudioAttributes.USAGE_MEDIA, true, true);

    /** All channels in declaration order. */
    public static final List<SoundChannel> entries = Collections.unmodifiableList(Arrays.asList(values()));

    /** String id of the channel's name in the channel chooser. */
    public final int labelRes;
    /** AudioManager stream, passed to TextToSpeech as KEY_PARAM_STREAM. */
    public final int streamType;
    private final int usage;
    private final boolean focus;
    private final boolean lowLatency;

    SoundChannel(int labelRes, int streamType, int usage, boolean focus, boolean lowLatency) {
        this.labelRes = labelRes;
        this.streamType = streamType;
        this.usage = usage;
        this.focus = focus;
        this.lowLatency = lowLatency;
    }

    /** Attributes of this channel: speech content for forSpeech, otherwise sonification (earcons). */
    public final AudioAttributes audioAttributes(boolean forSpeech) {
        AudioAttributes.Builder builder = new AudioAttributes.Builder()
                .setUsage(usage)
                .setContentType(forSpeech ? AudioAttributes.CONTENT_TYPE_SPEECH : AudioAttributes.CONTENT_TYPE_SONIFICATION);
        if (lowLatency) builder.setFlags(AudioAttributes.FLAG_LOW_LATENCY);
        return builder.build();
    }

    /** Whether speech on this channel requests transient audio focus, so other media ducks. */
    public final boolean usesFocus() {
        return focus;
    }
}
