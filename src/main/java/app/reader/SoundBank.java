package app.reader;

import android.content.Context;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.Log;

import kotlin.jvm.functions.Function1;
import kotlin.io.FilesKt;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Event earcons: resolves each event's source (silent, custom file, tone, built-in or user pack),
 * loads it into a SoundPool and plays it. When sounds go to the MEDIA channel and the keep-alive
 * audio is running, the decoded PCM is played through it instead of the pool.
 */
public final class SoundBank {

    public static volatile boolean enabled;
    /**
     * Parallel to PACK_LABELS; index n is previewed by code 900 + n.
     */
    public static final String[] PACK_NAMES = {"classic", "talkback"};
    public static final int[] PACK_LABELS = {R.string.pack_classic, R.string.pack_talkback};
    /**
     * 97 entries; the index is the event code. EVENT_LABELS, every 97-sized array and the loops
     * rely on this order and count. Preference keys are "ec_src_" and "ec_vol_" plus the name.
     */
    public static final String[] EVENT_NAMES = {"focus", "focus_action", "activate", "long_press", "scroll", "edge",
            "gesture", "error", "window", "toggle", "ocr_done", "swipe_right", "swipe_left", "swipe_up", "swipe_down",
            "swipe_back_forth", "tap_multi", "hold_multi", "swipe_multi", "first_item", "last_item", "next_item",
            "prev_item", "scroll_left", "scroll_right", "scroll_up", "scroll_down", "copy", "copy_append", "charger_on",
            "charger_off", "battery_low", "reader_on", "reader_off", "speech_on", "speech_off", "progress",
            "screen_off", "screen_on", "unlock", "back", "selectable", "switch_on", "switch_off", "check_on",
            "check_off", "link", "actionable", "expandable", "menu_focus", "editable", "not_focusable",
            "actions_available", "load_complete", "page_change", "cancel", "timer_duration", "hour_chime", "popup",
            "notification", "gesture_start", "gesture_end", "timer_start", "timer_end", "asr_start", "asr_end",
            "asr_success", "asr_fail", "asr_cancel", "charge_full", "prev_text", "next_text", "volume_up",
            "volume_down", "delete_text", "paste", "actions_menu", "extract", "edit_box", "slider", "translate",
            "ocr_start", "ocr_fail", "camera", "screenshot", "clear_notifications", "keyboard_shown", "keyboard_hidden",
            "speech_pause", "speech_resume", "typing", "text_select", "toggle_on", "toggle_off", "app_change",
            "gesture_fail", "device_lock"};
    public static final int[] EVENT_LABELS = {R.string.snd_k_focus, R.string.snd_k_focus_action,
            R.string.snd_k_activate, R.string.snd_k_long_press, R.string.snd_k_scroll, R.string.snd_k_edge,
            R.string.snd_k_gesture, R.string.snd_k_error, R.string.snd_k_window, R.string.snd_k_toggle,
            R.string.snd_k_ocr, R.string.snd_k_swipe_right, R.string.snd_k_swipe_left, R.string.snd_k_swipe_up,
            R.string.snd_k_swipe_down, R.string.snd_k_swipe_back_forth, R.string.snd_k_tap_multi,
            R.string.snd_k_hold_multi, R.string.snd_k_swipe_multi, R.string.snd_k_first_item,
            R.string.snd_k_last_item, R.string.snd_k_next_item, R.string.snd_k_prev_item,
            R.string.snd_k_scroll_left, R.string.snd_k_scroll_right, R.string.snd_k_scroll_up,
            R.string.snd_k_scroll_down, R.string.snd_k_copy, R.string.snd_k_copy_append, R.string.snd_k_charger_on,
            R.string.snd_k_charger_off, R.string.snd_k_battery_low, R.string.snd_k_reader_on,
            R.string.snd_k_reader_off, R.string.snd_k_speech_on, R.string.snd_k_speech_off, R.string.snd_k_progress,
            R.string.snd_k_screen_off, R.string.snd_k_screen_on, R.string.snd_k_unlock, R.string.snd_k_back,
            R.string.snd_k_selectable, R.string.snd_k_switch_on, R.string.snd_k_switch_off,
            R.string.snd_k_check_on, R.string.snd_k_check_off, R.string.snd_k_link, R.string.snd_k_actionable,
            R.string.snd_k_expandable, R.string.snd_k_menu_focus, R.string.snd_k_editable,
            R.string.snd_k_not_focusable, R.string.snd_k_actions_available, R.string.snd_k_load_complete,
            R.string.snd_k_page_change, R.string.snd_k_cancel, R.string.snd_k_timer_duration,
            R.string.snd_k_hour_chime, R.string.snd_k_popup, R.string.snd_k_notification,
            R.string.snd_k_gesture_start, R.string.snd_k_gesture_end, R.string.snd_k_timer_start,
            R.string.snd_k_timer_end, R.string.snd_k_asr_start, R.string.snd_k_asr_end, R.string.snd_k_asr_success,
            R.string.snd_k_asr_fail, R.string.snd_k_asr_cancel, R.string.snd_k_charge_full,
            R.string.snd_k_prev_text, R.string.snd_k_next_text, R.string.snd_k_volume_up,
            R.string.snd_k_volume_down, R.string.snd_k_delete_text, R.string.snd_k_paste,
            R.string.snd_k_actions_menu, R.string.snd_k_extract, R.string.snd_k_edit_box, R.string.snd_k_slider,
            R.string.snd_k_translate, R.string.snd_k_ocr_start, R.string.snd_k_ocr_fail, R.string.snd_k_camera,
            R.string.snd_k_screenshot, R.string.snd_k_clear_notifications, R.string.snd_k_keyboard_shown,
            R.string.snd_k_keyboard_hidden, R.string.snd_k_speech_pause, R.string.snd_k_speech_resume,
            R.string.snd_k_typing, R.string.snd_k_text_select, R.string.snd_k_toggle_on, R.string.snd_k_toggle_off,
            R.string.snd_k_app_change, R.string.snd_k_gesture_fail, R.string.snd_k_device_lock};

    public final Context context;
    public final boolean preloadAll;

    // SoundPool and the sound ids of each event's source. Indexed the same as EVENT_NAMES.
    public SoundPool pool;
    public final int[] loadedIds = new int[97];
    public final boolean[] loaded = new boolean[97];
    // Event requested while its sound was still loading, and when.
    public volatile int lastEvent = -1;
    public volatile long lastQueuedTime;

    // Per-event volume (0.0..1.0): master sound volume times the event's own volume.
    public final float[] volumes = new float[97];
    {
        // Full volume until the first loadAll reads the preferences.
        for (int i = 0; i < volumes.length; i++) volumes[i] = 1f;
    }

    // Events whose source is "silent", or that are silent by default when no source is set.
    public final boolean[] silent = new boolean[97];

    // Generated tone of each event, loaded only when preloadAll is set.
    public final int[] ttsIds           = new int[97];
    public final boolean[] hasFallback  = new boolean[97];
    public final File dir;
    public final File customDir;

    // Sounds of the selectable packs (PACK_NAMES), loaded on first preview; 0 means "not loaded yet".
    public final int[] packIds        = new int[PACK_NAMES.length];
    public final boolean[] packLoaded = new boolean[PACK_NAMES.length];

    // Per-slot load state; failed[] is reported by statusOf().
    public final boolean[] failed   = new boolean[97];
    public final boolean[] ttsReady = new boolean[97];

    // Per-event copy converted under earcons/tts/, handed to the listener after loading. Null when the
    // event has no source or the conversion failed.
    public final File[] files = new File[97];

    // 48 kHz mono PCM16 of each event's source and of its generated tone, for the keep-alive audio.
    public final short[][] pcmCache = new short[97][];
    public final short[][] ttsPcm   = new short[97][];

    // Output channel of the sounds; the keep-alive path is only used when it is MEDIA.
    public volatile SoundChannel channel = SoundChannel.ACCESSIBILITY;

    // Code whose playback failed in playCode, and when.
    public volatile int pendingEvent     = -1;
    public volatile long lastRetryTime;

    // Sound id of the silent warm-up clip.
    public int warmSoundId;
    public boolean warmed;
    public volatile Function1 listener;
    public volatile int lastPlayResult;
    public volatile int lastStreamId;

    public SoundBank(Context context, boolean preloadAll) {
        this.context = context;
        this.preloadAll = preloadAll;
        // Generated and converted sounds live under the app's files dir.
        dir = new File(context.getFilesDir(), "earcons");
        customDir = new File(dir, "custom");
    }

    // Decode a compressed audio file into PCM16 via MediaExtractor/MediaCodec, keeping the
    // decoder's sample rate and channel count. Null when there is no audio track, no output or an error.
    public static PixelData decodeAudio(File src) {
        android.media.MediaExtractor ex = new android.media.MediaExtractor();
        try {
            ex.setDataSource(src.getAbsolutePath());
            int track = -1;
            for (int i = 0, n = ex.getTrackCount(); i < n; i++) {
                String mime = ex.getTrackFormat(i).getString(android.media.MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/")) { track = i; break; }
            }
            if (track < 0) return null;
            ex.selectTrack(track);
            android.media.MediaFormat fmt = ex.getTrackFormat(track);
            int rate = fmt.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE);
            int ch   = fmt.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
            android.media.MediaCodec codec = android.media.MediaCodec.createDecoderByType(
                    fmt.getString(android.media.MediaFormat.KEY_MIME));
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            android.media.MediaCodec.BufferInfo info = new android.media.MediaCodec.BufferInfo();
            boolean inputDone = false;
            // Cap at ~10s of PCM16 stereo@48k - a runaway guard against a corrupt stream.
            final int maxOut = 48000 * 2 * 2 * 10;
            try {
                // Configured and started inside the try, so a format the decoder refuses still releases it.
                codec.configure(fmt, null, null, 0);
                codec.start();
                // The step cap ends the loop even if the decoder never signals end of stream. Each
                // dequeue waits up to 5 ms.
                for (int steps = 0; steps < 200000; steps++) {
                    if (!inputDone) {
                        int ii = codec.dequeueInputBuffer(5_000);
                        if (ii >= 0) {
                            java.nio.ByteBuffer ib = codec.getInputBuffer(ii);
                            int sz = ex.readSampleData(ib, 0);
                            if (sz < 0) {
                                // Once the extractor is exhausted, an empty buffer carries the
                                // end-of-stream flag.
                                codec.queueInputBuffer(ii, 0, 0, 0, android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                inputDone = true;
                            } else {
                                codec.queueInputBuffer(ii, 0, sz, ex.getSampleTime(), 0);
                                ex.advance();
                            }
                        }
                    }
                    int io = codec.dequeueOutputBuffer(info, 5_000);
                    if (io == android.media.MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        android.media.MediaFormat of = codec.getOutputFormat();
                        // The decoded format can differ from the container's, so rate and channels
                        // are taken from the decoder.
                        rate = of.getInteger(android.media.MediaFormat.KEY_SAMPLE_RATE);
                        ch   = of.getInteger(android.media.MediaFormat.KEY_CHANNEL_COUNT);
                    } else if (io >= 0) {
                        java.nio.ByteBuffer ob = codec.getOutputBuffer(io);
                        byte[] chunk = new byte[info.size];
                        ob.position(info.offset);
                        ob.get(chunk);
                        out.write(chunk);
                        codec.releaseOutputBuffer(io, false);
                        if ((info.flags & android.media.MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                        if (out.size() > maxOut) break;
                    }
                }
            } finally {
                // stop() can throw in an error state; release() still runs.
                try { codec.stop(); } catch (Throwable ignored) {}
                codec.release();
            }
            byte[] pcm = out.toByteArray();
            if (pcm.length == 0) return null;
            // PCM16 signed LE - the natural MediaCodec output.
            return new PixelData(rate, ch, 16, pcm);
        } catch (Throwable t) {
            Log.w("FSR.Sounds", "decode " + src.getName(), t);
            return null;
        } finally {
            ex.release();
        }
    }

    // Parse a WAV file and return its samples if it is 48 kHz mono PCM16, else null.
    public static short[] readPcm16(File wavFile) {
        try {
            byte[] bytes = FilesKt.readBytes(wavFile);
            PixelData pcm = ReaderUtils.parseWav(bytes);
            if (pcm == null || pcm.bitsPerPixel != 16 || pcm.width != 1
                    || pcm.height != 48000) return null;
            // An odd trailing byte is dropped.
            short[] out = new short[pcm.pixels.length / 2];
            java.nio.ByteBuffer.wrap(pcm.pixels).order(java.nio.ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer().get(out);
            return out;
        } catch (Throwable t) { return null; }
    }

    // Play the event's cached PCM through the keep-alive audio. flags marks defaulted arguments
    // (2: rate, 4: ignoreSilent, 8: isTimer). Returns true when the event was handled here, either
    // played or skipped as silent; false when the caller should fall back to the SoundPool.
    public static boolean tryPlayViaSynth(SoundBank b, int idx, float rate, boolean ignoreSilent, boolean isTimer, int flags) {
        // Set bits replace the passed argument with its default. playWithVolume passes 8, so
        // isTimer is always false from there.
        if ((flags & 2) != 0) rate = 1f;
        boolean handled = false;
        if ((flags & 4) != 0) ignoreSilent = false;
        if ((flags & 8) != 0) isTimer = false;
        if (idx >= 0 && idx < 97) {
            if (!b.silent[idx] || ignoreSilent) {
                KeepAliveAudio synth = b.findSynth();
                // false here, and when neither PCM cache exists or playPcm refuses, makes the
                // caller use the SoundPool.
                if (synth == null) return handled;
                short[] pcm = b.pcmCache[idx];
                if (pcm == null) {
                    pcm = b.ttsPcm[idx];
                    if (pcm == null) return handled;
                }
                // A forced play (preview or statusOf probe) stays audible even when the event's
                // volume is 0.
                float volume = ignoreSilent ? Math.max(b.volumes[idx], 0.15f) : b.volumes[idx];
                if (!synth.playPcm(pcm, volume, rate, isTimer)) return handled;
                b.lastPlayResult = 1;
            }
            // Also true for a silent event when ignoreSilent is false, so the caller returns
            // without touching the SoundPool. An index out of range returns false.
            handled = true;
        }
        return handled;
    }

    /**
     * Only rebuilds a pool that already exists, so setting changes before initialize() create
     * none.
     */
    public final synchronized void reloadIfLoaded() { if (pool != null) loadAll(); }

    public final void loadAll() {
        try {
            // Releasing the pool invalidates every sound id it issued, so all id and load-state
            // arrays are reset before reloading.
            try { if (pool != null) pool.release(); } catch (Throwable ignored) {}
            java.util.Arrays.fill(loadedIds, 0);
            java.util.Arrays.fill(loaded, false);
            java.util.Arrays.fill(ttsReady, false);
            java.util.Arrays.fill(ttsIds, 0);
            java.util.Arrays.fill(hasFallback, false);
            java.util.Arrays.fill(packIds, 0);
            java.util.Arrays.fill(packLoaded, false);
            warmed = false;
            ReaderUtils.migrateMediaChannels();
            SoundChannel engine = ReaderUtils.findModeByName(Core.INSTANCE.get("speech_channel"));
            String sc = Core.INSTANCE.get("sound_channel");
            // "SAME" or an empty value makes sounds follow the speech channel.
            channel = ("SAME".equals(sc) || sc.length() == 0)
                    ? engine : ReaderUtils.findModeByName(sc);
            // sound_low_latency = "1" requests FLAG_LOW_LATENCY for the sound output.
            android.media.AudioAttributes.Builder attrBuilder = new android.media.AudioAttributes.Builder(
                    channel.audioAttributes(false));
            if ("1".equals(Core.INSTANCE.get("sound_low_latency"))) attrBuilder.setFlags(android.media.AudioAttributes.FLAG_LOW_LATENCY);
            android.media.AudioAttributes attrs = attrBuilder.build();
            SoundPool sp = new SoundPool.Builder().setMaxStreams(16).setAudioAttributes(attrs).build();
            java.util.Arrays.fill(failed, false);
            if ("0".equals(Core.INSTANCE.get("fast_mode")) && "voiceover".equals(Core.INSTANCE.get("sound_pack"))) {
                boolean _unify = !"0".equals(Core.INSTANCE.get("vo_pacing"));
            }
            // The listener is attached before any load() so no completion is missed.
            sp.setOnLoadCompleteListener(new SoundLoadListener(this, sp));
            // Published before loading, so players can see the new pool while ids are still 0 or
            // loading.
            pool = sp;

            // Load a short silent 48k mono PCM16 WAV used to warm up the audio path.
            try { warmSoundId = sp.load(createWarmupFile().getAbsolutePath(), 1); }
            catch (Throwable t) { /* best-effort warmup */ }

            // per-event volume = master sound volume * (ec_vol_<NAME>/100).
            float masterVol = Core.INSTANCE.int_("sound_volume", 100) / 100f;
            // Resolve each event's source: silent -> skip; "file" -> custom file under customDir;
            // "tone:N" -> another event's tone; otherwise the selected sound pack. Anything missing
            // falls back to the event's own tone.
            for (int i = 0; i < 97; i++) {
                String src = Core.INSTANCE.get("ec_src_" + EVENT_NAMES[i]);
                // No source set: some events are silent by default.
                silent[i] = src.equals("silent") || (src.length() == 0 && Core.INSTANCE.getReady()
                        && Core.silentByDefault(i));
                volumes[i] = Core.INSTANCE.int_("ec_vol_" + EVENT_NAMES[i], 100) * masterVol / 100f;
                // Nothing of an earlier load stays for an event that is silent now or gets no source.
                files[i] = null;
                pcmCache[i] = null;
                if (silent[i]) continue;
                File source = null;
                if (src.equals("file")) {
                    File custom = new File(customDir, EVENT_NAMES[i]);
                    // A "file" source without a custom file present uses the event's own tone.
                    source = custom.isFile() ? custom : toneFile(i);
                } else if (src.startsWith("tone:")) {
                    // "tone:<idx>" override - reuse another event's tone for this slot.
                    String srcStr = src.substring(5);
                    Integer parsed;
                    try {
                        parsed = Integer.valueOf(srcStr);
                    } catch (NumberFormatException e) {
                        parsed = null;
                    }
                    // Example: "tone:5" uses event 5's tone. "tone:abc" and "tone:200" fall back
                    // to this event's own tone.
                    int srcIdx = (parsed != null) ? parsed : -1;
                    if (srcIdx >= 0 && srcIdx < 97) source = toneFile(srcIdx);
                    if (source == null) source = toneFile(i);
                } else {
                    String profile = Core.INSTANCE.get("sound_pack");
                    if (profile.startsWith("user:")) {
                        // User pack: earcons/user/<name>/map.properties maps event names to files in sounds/.
                        String packName = profile.substring("user:".length());
                        // Without a map file the Properties stay empty, so every event falls back
                        // to its tone.
                        File packDir = new File(new File(context.getFilesDir(), "earcons/user"), packName);
                        Properties map = new Properties();
                        File mapFile = new File(packDir, "map.properties");
                        if (mapFile.isFile()) {
                            try (FileInputStream in = new FileInputStream(mapFile)) {
                                map.load(in);
                            }
                        }
                        String soundName = map.getProperty(EVENT_NAMES[i]);
                        File packed = soundName != null ? new File(packDir, "sounds/" + soundName) : null;
                        source = (packed != null && packed.isFile()) ? packed : null;
                    } else {
                        source = extractPack(profile, i);
                    }
                    if (source == null) source = toneFile(i);
                }
                if (source != null) {
                    // May return the source itself when it cannot be converted. The pool then
                    // loads the raw file.
                    File safe = toSafeWav(source);
                    try {
                        // On failure loadedIds[i] stays 0, so playWithVolume treats the slot as
                        // not loading and uses the fallback tone.
                        loadedIds[i] = sp.load(safe.getAbsolutePath(), 1);
                    } catch (Throwable t) { Log.w("FSR.Sounds", "load " + EVENT_NAMES[i], t); }
                    File ttsFile = null;
                    try {
                        // The name derives from the safe file's name, which includes size and
                        // modification time, so a changed source yields a new copy.
                        File converted = new File(dir, "tts/t1_" + safe.getName());
                        if (!converted.isFile() || converted.length() <= 44L) {
                            File parent = converted.getParentFile();
                            if (parent != null) parent.mkdirs();
                            PixelData pcm = ReaderUtils.parseWav(FilesKt.readBytes(safe));
                            if (pcm != null) {
                                FilesKt.writeBytes(converted, ReaderUtils.toWavBytes(ReaderUtils.trimToShortClip(pcm)));
                            }
                        }
                        if (converted.isFile() && converted.length() > 44L) ttsFile = converted;
                    } catch (Throwable t) {
                        Log.w("FSR.Sounds", "tts earcon", t);
                    }
                    files[i] = ttsFile;
                    // Null unless the safe file is 48 kHz mono PCM16. The keep-alive path then
                    // falls back to ttsPcm or the pool.
                    pcmCache[i] = readPcm16(safe);
                }
            }
            // publish a copy of the per-event files to the listener.
            Function1 cb = listener;
            if (cb != null) {
                // A copy, so the listener cannot alter files[] and a later reload does not change
                // what it holds.
                final File[] snap = java.util.Arrays.copyOf(files, files.length);
                cb.invoke(snap);
            }

            // Also load every event's generated tone as a fallback.
            if (preloadAll) {
                for (int i = 0; i < 97; i++) {
                    File src = toneFile(i);
                    if (src == null) continue;
                    File safe = toSafeWav(src);
                    try {
                        ttsIds[i] = sp.load(safe.getAbsolutePath(), 1);
                    } catch (Throwable t) { /* missing/corrupt fallback; PCM path still works */ }
                    ttsPcm[i] = readPcm16(safe);
                }
            }
        } catch (IOException e) {
            // IOException from loading a user pack's map.properties is rethrown unchecked.
            // initialize() catches it, but reloadIfLoaded() passes it to its caller.
            throw sneakyThrow(e);
        }
    }

    // Report this slot's load state, probing it with a forced play:
    // 0 ok, 1 silent, 2 volume at zero, 3 not loaded, 4 load failed, 5 failed but played,
    // 6 play returned no stream, 7 out of range or no pool.
    public final int statusOf(int idx) {
        if (idx < 0 || idx >= 97) return 7;
        if (pool == null) return 7;
        String src = Core.INSTANCE.get("ec_src_" + EVENT_NAMES[idx]);
        // Neither own sound nor fallback tone is loaded. 4 if loading failed, 3 if it is pending
        // or was never started.
        if (!loaded[idx] && !hasFallback[idx]) return failed[idx] ? 4 : 3;
        // Reset so that 0 afterwards means this probe's play got no stream. The keep-alive path
        // sets 1.
        lastPlayResult = -1;
        int status = 1;
        // ignoreSilent forces even a silent event to play, at 0.15 volume or more.
        playWithVolume(idx, 1f, true);
        if (lastPlayResult == 0) return 6;
        if (failed[idx]) {
            status = 5;
        } else if (!silent[idx] || !"silent".equals(src)) {
            int pctVol = Core.INSTANCE.int_("ec_vol_" + EVENT_NAMES[idx], 100);
            status = (pctVol != 0 && Core.INSTANCE.int_("sound_volume", 100) != 0) ? 0 : 2;
        }
        return status;
    }

    /** Plays the event if sounds are switched on. */
    public final void play(int idx) {
        if (Core.INSTANCE.flag("sounds_on")) playSound(idx, false);
    }

    /** Plays a feedback cue if sounds are switched on. */
    public final void playCue(int idx) {
        playCue(idx, false);
    }

    /**
     * Plays a feedback cue if sounds are switched on; force also plays an event set to silent, at
     * 0.15 volume or more.
     */
    public final void playCue(int idx, boolean force) {
        if (Core.INSTANCE.flag("sounds_on")) playSound(idx, force);
    }

    /** Cuts off the sound still playing, in the pool and in the keep-alive mixer, before a new one. */
    public final void reset() {
        stopLast();
        KeepAliveAudio synth = findSynth();
        if (synth != null) synth.clearRequested = true;
    }

    /** Silences every sound of this bank now playing: all pool streams and the keep-alive mixer. */
    public final void stop() {
        SoundPool sp = pool;
        try {
            if (sp != null) sp.autoPause();
        } catch (Throwable ignored) {}
        KeepAliveAudio synth = findSynth();
        if (synth != null) synth.clearRequested = true;
    }

    /**
     * Loads every event's sound again from the current settings (pack, channel, volumes), creating
     * the pool if there is none yet.
     */
    public final void reload() {
        initialize();
    }

    /**
     * Applies a changed pack or channel: reloads every sound, then plays event idx as confirmation.
     * In the new pool the event is still loading, so it is queued and plays when its load
     * completes. force as in playSound.
     */
    public final void setMode(int idx, boolean force) {
        reload();
        playSound(idx, force);
    }

    /**
     * Periodic keep-alive of the audio output: plays the silent warm-up clip, unless the keep-alive
     * audio already keeps the output busy.
     */
    public final void keepAlive() {
        if (findSynth() == null) warmUp();
    }

    public final synchronized void initialize() {
        try {
            // The directories must exist first; toneFile writes into dir without creating it.
            dir.mkdirs();
            customDir.mkdirs();
            loadAll();
        } catch (Throwable t) {
            Log.w("FSR.Sounds", "init", t);
        }
    }

    // Return the running keep-alive audio when sounds go to the MEDIA channel and it is active,
    // or null.
    public final KeepAliveAudio findSynth() {
        if (channel == SoundChannel.MEDIA && Core.INSTANCE.hot(Core.HOT_MIXER, true)) {
            ReaderService service = ReaderService.instance;
            if (service != null) {
                KeepAliveAudio l = service.keepAlive;
                // A null track means the keep-alive audio is not playing.
                return (l != null && l.track != null) ? l : null;
            }
        }
        return null;
    }

    // Copy a built-in pack's WAV for the event out of the assets (cached under earcons/packs/).
    // Null for "classic", an empty name, or when the asset is missing.
    public final File extractPack(String profile, int idx) {
        if (profile.length() == 0) return null;
        // "classic" has no assets; its events use the generated tones.
        if (profile.equals("classic")) return null;
        File out = new File(dir, "packs/" + profile + "/" + EVENT_NAMES[idx] + ".wav");
        if (out.isFile() && out.length() > 44) return out;
        try {
            File parent = out.getParentFile();
            if (parent != null) parent.mkdirs();
            // The asset opens before the output stream, so a missing asset leaves no empty file
            // behind.
            try (InputStream in = context.getAssets().open(
                    "packs/" + profile + "/" + EVENT_NAMES[idx] + ".wav");
                 FileOutputStream fos = new FileOutputStream(out)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) >= 0) fos.write(buffer, 0, read);
            }
            return out;
        } catch (Throwable ignored) { return null; }
    }

    public final void playSound(int idx, boolean ignoreSilent) {
        playWithVolume(idx, 1f, ignoreSilent);
    }

    /** Plays the event unless it is set to silent. */
    public final void playSound(int idx) {
        playSound(idx, false);
    }

    // Play the event at the given rate. ignoreSilent also plays silent events, at least at 0.15 volume.
    public final void playWithVolume(int idx, float rate, boolean ignoreSilent) {
        if (idx < 0 || idx >= 97) return;
        if (silent[idx] && !ignoreSilent) return;
        if (tryPlayViaSynth(this, idx, rate, ignoreSilent, false, 8)) return;
        SoundPool sp = pool;
        if (sp == null) return;
        boolean isLoaded = loaded[idx];
        // A non-zero id that is neither loaded nor failed is still loading. Only the latest such
        // request is kept.
        if (!isLoaded && loadedIds[idx] != 0 && !failed[idx]) {
            // Still loading: remember the request.
            lastEvent = idx;
            lastQueuedTime = SystemClock.uptimeMillis();
            return;
        }
        int soundId;
        if (isLoaded) {
            soundId = loadedIds[idx];
        } else {
            // Own sound failed or missing: play the generated tone if it loaded, otherwise
            // nothing.
            if (!hasFallback[idx]) return;
            soundId = ttsIds[idx];
        }
        float volume = ignoreSilent ? Math.max(volumes[idx], 0.15f) : volumes[idx];
        try {
            int streamId = sp.play(soundId, volume, volume, 1, 0, rate);
            lastPlayResult = streamId;
            if (streamId != 0) {
                lastStreamId = streamId;
            } else {
                Log.w("FSR.Sounds", "play returned 0 " + EVENT_NAMES[idx]);
            }
        } catch (Throwable t) {
            lastPlayResult = 0;
            Log.w("FSR.Sounds", "play " + EVENT_NAMES[idx], t);
        }
    }

    // Codes: 999 tick; 100..899 generated tone of event code-100; 900..998 pack preview;
    // 0..99 event sound. Returns false when nothing could be played.
    public final boolean tryPlayCode(int code) {
        boolean result;
        if (code == 999) {
            result = playTick();
        } else if (100 <= code && code < 900) {
            result = playFallback(code - 100);
        } else {
            result = true;
            // Only 900 and 901 map to a pack, index into PACK_NAMES. 902 to 998 return false.
            if (900 <= code && code < 999) {
                int pack = code - 900;
                if (pack < 0 || pack >= 2) {
                    result = false;
                } else {
                    SoundPool sp = pool;
                    if (sp == null) {
                        result = false;
                    } else {
                        if (!packLoaded[pack]) {
                            if (packIds[pack] == 0) {
                                // Pack 0 ("classic") previews the generated tone of event 0. Other
                                // packs preview their asset for event 0.
                                File file = pack == 0 ? toneFile(0) : extractPack(PACK_NAMES[pack], 0);
                                if (file != null) {
                                    File safe = toSafeWav(file);
                                    try {
                                        packIds[pack] = sp.load(safe.getAbsolutePath(), 1);
                                    } catch (Throwable ignored) {}
                                }
                            }
                            // Until the pack sound is loaded, the preview plays event 0's tone
                            // instead. The pack sound plays on a later call once packLoaded is
                            // set.
                            return playFallback(0);
                        }
                        try {
                            lastStreamId = sp.play(packIds[pack], 1f, 1f, 1, 0, 1f);
                        } catch (Throwable ignored) {}
                    }
                }
            } else if (code >= 0 && code < 100) {
                // Codes 97 to 99 are within 0..99 but have no event.
                if (code < 0 || code >= 97) {
                    result = false;
                } else {
                    SoundPool sp = pool;
                    if (sp == null) {
                        result = false;
                    } else {
                        // 1: own sound loaded, 2: fallback tone loaded, 3: neither or silent.
                        int mode = 3;
                        if (!silent[code]) {
                            if (loaded[code]) {
                                mode = 1;
                            } else if (hasFallback[code]) {
                                mode = 2;
                            }
                        }
                        if (mode != 1) {
                            // A silent or unloaded event plays the tick. An event with only its
                            // tone loaded plays that tone.
                            result = mode != 2 ? playTick() : playFallback(code);
                        } else {
                            try {
                                // Code playback ignores the silent volume floor of playWithVolume
                                // and always uses at least 0.15.
                                float volume = Math.max(volumes[code], 0.15f);
                                lastStreamId = sp.play(loadedIds[code], volume, volume, 1, 0, 1f);
                            } catch (Throwable ignored) {}
                        }
                    }
                }
            }
        }
        return result;
    }

    // Play the event's generated tone at full volume.
    public final boolean playFallback(int idx) {
        if (idx >= 0 && idx < 97) {
            SoundPool sp = pool;
            if (sp == null) return false;
            short[] pcm = ttsPcm[idx];
            if (pcm != null) {
                KeepAliveAudio synth = findSynth();
                // The keep-alive path is tried first but still requires a pool.
                if (synth != null && synth.playPcm(pcm, 1f, 1f, false)) return true;
            }
            if (!hasFallback[idx]) return false;
            try {
                lastStreamId = sp.play(ttsIds[idx], 1f, 1f, 1, 0, 1f);
            } catch (Throwable ignored) {}
            return true;
        }
        return false;
    }

    // Play a code, dropping a repeat of the same code within 350 ms. A code that could not be
    // played is kept in pendingEvent.
    public final void playCode(int code) {
        // The debounce state is static on ReaderUtils, so repeats are dropped across all SoundBank
        // instances.
        ReaderUtils lock = ReaderUtils.instance;
        long now = SystemClock.uptimeMillis();
        synchronized (lock) {
            // -1 returns before lastCode is written, so it never resets the debounce of the
            // previous code.
            if (code == -1) return;
            if (code == ReaderUtils.lastCode) {
                long elapsed = now - ReaderUtils.lastCodeTime;
                // Debounce: with 350 ms, a repeat at 1000 then 1300 ms is dropped, and one at 1400
                // ms plays. The check and the update share one lock, so two threads cannot both
                // pass for the same code.
                if (0L <= elapsed && elapsed < 350L) return;
            }
            ReaderUtils.lastCode = code;
            ReaderUtils.lastCodeTime = now;
        }
        if (code != -1) {
            // Cuts off the previous stream so consecutive codes do not overlap.
            stopLast();
            if (tryPlayCode(code)) {
                pendingEvent = -1;
            } else {
                pendingEvent = code;
                lastRetryTime = SystemClock.uptimeMillis();
            }
        }
    }

    // Convert a source file into a 48 kHz mono WAV cached under earcons/safe/, keyed by path hash,
    // size and modification time. Returns the source itself when it cannot be converted.
    public final File toSafeWav(File file) {
        try {
            // The mask makes the hash unsigned, so the hex part never has a minus sign. Size and
            // modification time in the name mean a replaced source gets a new cache entry rather
            // than the stale one.
            long pathHash = file.getAbsolutePath().hashCode() & 0xffffffffL;
            String hex = Long.toString(pathHash, 16);
            String name = "safe/n2_" + hex + "_" + file.length() + "_" + file.lastModified() + ".wav";
            File out = new File(dir, name);
            // A file of 44 bytes or less is only a WAV header with no samples, so it is
            // regenerated. extractPack and the tts/ copy use the same threshold.
            if (out.isFile() && out.length() > 44L) return out;
            File parent = out.getParentFile();
            if (parent != null) parent.mkdirs();
            PixelData pcm = ReaderUtils.parseWav(FilesKt.readBytes(file));
            if (pcm == null) {
                pcm = decodeAudio(file);
                if (pcm == null) return file;
            }
            FilesKt.writeBytes(out, ReaderUtils.toWavBytes(ReaderUtils.toMono48k(pcm)));
            return out;
        } catch (Throwable t) {
            Log.w("FSR.Sounds", "safe " + file.getName(), t);
            return file;
        }
    }

    // Stop the last started stream.
    public final void stopLast() {
        int streamId = lastStreamId;
        if (streamId != 0) {
            try {
                SoundPool sp = pool;
                if (sp != null) sp.stop(streamId);
            } catch (Throwable ignored) {}
        }
    }

    // Quiet, fast play of the first event's generated tone.
    public final boolean playTick() {
        SoundPool sp = pool;
        if (sp == null) return false;
        short[] pcm = ttsPcm[0];
        if (pcm != null) {
            KeepAliveAudio synth = findSynth();
            // Rate 2.0 plays the tone at double pitch and half length.
            if (synth != null && synth.playPcm(pcm, 0.25f, 2f, false)) return true;
        }
        if (!hasFallback[0]) return false;
        try {
            lastStreamId = sp.play(ttsIds[0], 0.25f, 0.25f, 1, 0, 2f);
        } catch (Throwable ignored) {}
        return true;
    }

    // Generated tone WAV of the event, written on first use. Null while Core is not ready or on error.
    public final File toneFile(int idx) {
        File file = new File(dir, "v9_" + EVENT_NAMES[idx] + ".wav");
        if (!file.isFile() || file.length() < 100L) {
            // Generation needs Core ready, but an existing file is reused at any time.
            if (!Core.INSTANCE.getReady()) return null;
            try {
                FilesKt.writeBytes(file, Core.toneWav(idx));
            } catch (Throwable t) {
                return null;
            }
        }
        return file;
    }

    // Play the silent warm-up clip at a tiny, non-zero volume.
    public final void warmUp() {
        SoundPool sp = pool;
        if (sp == null) return;
        // Plays only after warmed is set. loadAll clears it, so the previous pool's clip id is
        // never used.
        if (!warmed) return;
        try {
            sp.play(warmSoundId, 0.001f, 0.001f, 0, 0, 1f);
        } catch (Throwable ignored) {}
    }

    // 1440-sample (30 ms) silent 48 kHz mono PCM16 WAV.
    public final File createWarmupFile() throws IOException, IllegalAccessException, InvocationTargetException {
        File file = new File(dir, "warm48.wav");
        // The header fields follow from the format: 2924 bytes = 44-byte header + 2880 data bytes;
        // 2880 = 1440 samples × 2 bytes; RIFF size 2916 = 2924 − 8; byte rate 96000 = 48000 × 1
        // channel × 2 bytes; block align 2. ByteBuffer.allocate zero-fills, so the data is
        // silence. A missing file has length 0, so it is rebuilt too.
        if (file.length() != 2924L) {
            ByteBuffer buffer = ByteBuffer.allocate(2924).order(ByteOrder.LITTLE_ENDIAN);
            buffer.put("RIFF".getBytes(StandardCharsets.UTF_8)).putInt(2916)
                    .put("WAVEfmt ".getBytes(StandardCharsets.UTF_8)).putInt(16).putShort((short) 1)
                    .putShort((short) 1).putInt(48000).putInt(96000).putShort((short) 2).putShort((short) 16)
                    .put("data".getBytes(StandardCharsets.UTF_8)).putInt(2880);
            FilesKt.writeBytes(file, buffer.array());
        }
        return file;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the type variable is erased and never checked, so a checked exception leaves
        // the method unchanged and undeclared. The RuntimeException return type only lets callers
        // write "throw sneakyThrow(e)" so the compiler sees the path end.
        throw (T) thrown;
    }

}
