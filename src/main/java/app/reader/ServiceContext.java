/*
 * Turns one JSON action description into a device effect and reports the outcome as speech, or
 * through a result callback when there is no accessibility service. runAction reads the fields
 * type, param, mode, value and extra, then dispatches on type. The helpers it calls use platform
 * services, the accessibility service's global actions and node tree, or shell commands run
 * through ShizukuShell. Most results go through speak, which chooses between the speech engine and
 * the result sink. Helpers that need the accessibility service call requireService, which throws
 * NoServiceException when it is absent. The constructor starts a background handler thread and
 * looks up the torch camera, and setTorch toggles from the torchOn flag rather than querying the
 * camera.
 */
package app.reader;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;

import app.actions.ActionCatalog;
import app.interop.DispatchRunnable;
import app.interop.InstalledApp;
import app.interop.InteropHelper;
import app.interop.RuleBroadcastTask;
import app.util.UtilsKt;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

// Runs configured actions (described as JSON) through the accessibility service or the
// Shizuku shell, and reports the result by speech or to the result sink.
public final class ServiceContext {

    /**
     * Source of system services and strings, and the context used to start activities; the helpers
     * read from it rather than from service.
     */
    public final Context context;

    // Non-null when called from the accessibility service. null otherwise.
    public final ReaderService service;

    // Receives the result text when there is no accessibility service.
    public final Function1 resultSink;

    /**
     * Id of the first camera that reports a flash unit, set once in the constructor. It stays null
     * when there is none or the lookup throws, and setTorch then speaks a failure.
     */
    public String torchCameraId;
    // Maintained from the torch callback.
    public boolean torchOn;

    // Background handler for delayed work.
    public final android.os.Handler handler;

    /**
     * Each construction starts a new named HandlerThread, and its looper backs handler.
     */
    public ServiceContext(Context c, ReaderService service, Function1 resultSink) {
        this.context = c;
        this.service = service;
        this.resultSink = resultSink;

        android.os.HandlerThread t = new android.os.HandlerThread("fsr-actions");
        t.start();
        this.handler = new android.os.Handler(t.getLooper());

        // Scans camera ids in order and keeps the first whose FLASH_INFO_AVAILABLE is true;
        // Boolean.TRUE.equals treats a missing key as no flash. Any exception, including a missing
        // CameraManager, leaves torchCameraId null and skips the callback registration.
        try {
            android.hardware.camera2.CameraManager cm = context.getSystemService(android.hardware.camera2.CameraManager.class);
            for (String id : cm.getCameraIdList()) {
                android.hardware.camera2.CameraCharacteristics ch = cm.getCameraCharacteristics(id);
                if (Boolean.TRUE.equals(ch.get(android.hardware.camera2.CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    torchCameraId = id;
                    break;
                }
            }
            // A null handler makes the camera service deliver torch callbacks on the current
            // thread's looper.
            cm.registerTorchCallback(new TorchListener(this), null);
        } catch (Throwable e) {
            // torch unavailable
        }
    }

    // Runs one action described by a JSON object (type, param, mode, value, extra).
    @SuppressWarnings("unchecked")
    public void runAction(final org.json.JSONObject action) throws java.io.IOException, IllegalAccessException, InterruptedException, java.lang.reflect.InvocationTargetException {
        // optString gives an empty string for a missing key and optInt falls back to -1 here, so
        // absent fields never throw. Later branches test for empty or non-positive values instead.
        String type =   action.optString("type");
        String param =  action.optString("param");
        String mode =   action.optString("mode");
        int value =     action.optInt("value", -1);
        String extra =  action.optString("extra");

        // Types listed in ActionCatalog.unstableActionNames are refused with a spoken notice
        // before any dispatch.
        if (ActionCatalog.unstableActionNames.contains(type)) {
            speak(getString(com.bralavan.screenreader.lite.R.string.lite_max_only));
            return;
        }

        // Every case returns, so only a type that no case matches reaches the unknown-action
        // handling after the switch.
        switch (type) {

            // ─────────────────────────────────────────────────────────────────
            // App & Connectivity (Shizuku shell)
            // ─────────────────────────────────────────────────────────────────

            case "OPEN_APP":
                // getLaunchIntentForPackage gives null for a package that is not installed or has
                // no launcher activity, and that is spoken as a missing app.
                Intent li = context.getPackageManager().getLaunchIntentForPackage(param);
                if (li != null) startIntent(li); else speak(getString(com.bralavan.screenreader.lite.R.string.act_app_missing));
                return;

            case "SYS_FORCE_STOP":
                // The package name is quoted for the shell; a blank param does nothing and says
                // nothing.
                if (!StringsKt.isBlank(param))
                    runShell("am force-stop " + com.bralavan.screenreader.shizuku.ShizukuShell.quote(param), false);
                return;

            case "DIAL_NUMBER":
                // Uri.encode escapes characters such as # and + before the number goes into the
                // tel: URI. ACTION_DIAL only fills in the dialer; it does not place the call.
                startIntent(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(param))));
                return;

            case "CUSTOM_INTENT": {
                try {
                    // param must be a full intent URI in the intent: scheme. A parse error is
                    // spoken here as a failure, while a start failure is handled inside
                    // startIntent.
                    startIntent(Intent.parseUri(param, Intent.URI_INTENT_SCHEME));
                } catch (Throwable t) {
                    speak(getString(com.bralavan.screenreader.lite.R.string.act_failed));
                }
                return;
            }

            // Each toggle pairs a state reader with a command source, both built with small
            // numeric selectors that toggleSetting passes through without inspecting. Location and
            // do-not-disturb take shared command mappings from CommandMapper instead of a
            // ToggleAction.
            case "NET_WIFI":       toggleSetting(mode, com.bralavan.screenreader.lite.R.string.a_net_wifi,
                                       new RadioStateCheck(this, 0),
                                       new ToggleAction(this, 2, false)); return;
            case "NET_AIRPLANE":   toggleSetting(mode, com.bralavan.screenreader.lite.R.string.a_net_airplane,
                                       new RadioStateCheck(this, 3),
                                       new ToggleAction(this, 5, false)); return;
            case "NET_NFC":        toggleSetting(mode, com.bralavan.screenreader.lite.R.string.a_net_nfc,
                                       new RadioStateCheck(this, 5),
                                       new ToggleAction(this, 6, false)); return;
            case "NET_LOCATION":   toggleSetting(mode, com.bralavan.screenreader.lite.R.string.a_net_location,
                                       new RadioStateCheck(this, 4),
                                       CommandMapper.LOCATION); return;

            case "SYS_BLUETOOTH":  toggleSetting(mode, com.bralavan.screenreader.lite.R.string.a_sys_bluetooth,
                                       new RadioStateCheck(this, 1),
                                       new ToggleAction(this, 3, false)); return;

            case "SYS_MOBILE_DATA":
                toggleSetting(mode, com.bralavan.screenreader.lite.R.string.a_sys_mobile_data,
                        new RadioStateCheck(this, 2),
                        new ToggleAction(this, 4, false));
                return;
            case "SYS_DND":        toggleSetting(mode, com.bralavan.screenreader.lite.R.string.a_sys_dnd,
                                       new RadioStateCheck(this, 6),
                                       CommandMapper.DND); return;

            // The hotspot command source is an ActionListener built from param and extra, so its
            // commands depend on the configured fields.
            case "SYS_HOTSPOT":
                toggleSetting(mode, com.bralavan.screenreader.lite.R.string.a_sys_hotspot,
                        new RadioStateCheck(this, 7),
                        new ActionListener(param, extra));
                return;

            case "TOGGLE_FLASHLIGHT":
                // mode ON or OFF forces the state; any other mode flips it using torchOn.
                setTorch(mode); return;

            case "SOUND_RINGER":
                setRingerMode(mode);
                return;

            case "SOUND_VOLUME":
                // Mind the argument order: adjustVolume takes its stream name from this action's
                // mode, and its operation (UP, DOWN, MUTE or a percentage set) from extra.
                adjustVolume(value, mode, extra);
                return;

            case "SOUND_VIBRATE": {
                // A missing or non-positive value becomes 300 ms. Through the service the length
                // is clamped to 5..2000 ms, otherwise to 10..5000 ms. So value 4000 vibrates for
                // 2000 ms through the service and 4000 ms without it. Failures are silent.
                if (value <= 0) value = 300;
                ReaderService vs = service;
                if (vs != null) {
                    try {
                        Vibrator v = vs.vibrator;
                        if (v != null) v.vibrate(VibrationEffect.createOneShot(UtilsKt.coerceIn(value, 5L, 2000L), -1));
                    } catch (Throwable ignored) { }
                } else {
                    try {
                        Vibrator v = context.getSystemService(Vibrator.class);
                        if (v != null) v.vibrate(VibrationEffect.createOneShot(UtilsKt.coerceIn(value, 10L, 5000L), -1));
                    } catch (Throwable ignored) { }
                }
                return;
            }

            case "MEDIA_PLAY":
            case "MEDIA_PAUSE":
            case "MEDIA_PLAY_PAUSE":
            case "MEDIA_NEXT":
            case "MEDIA_PREV":
            case "MEDIA_BACK10":
            case "MEDIA_FWD10":
                // All seven media types share one handler. It maps the type to a key code and
                // falls back to clicking an on-screen control.
                dispatchMediaKey(type);
                return;

            case "FOCUS_PASTE": {
                // Throws NoServiceException when there is no accessibility service, which ends
                // runAction before anything is spoken.
                ReaderService c = requireService();
                // Paste into the accessibility-focused field if it is editable, else into the input-focused one.
                AccessibilityNodeInfo target = null;
                try {
                    AccessibilityNodeInfo af = c.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY);
                    if (af != null && af.isEditable()) target = af;
                    if (target == null) {
                        AccessibilityNodeInfo inf = c.findFocus(AccessibilityNodeInfo.FOCUS_INPUT);
                        if (inf != null && inf.isEditable()) target = inf;
                    }
                } catch (Throwable ignored) { }

                // Every branch plays a cue and then speaks one message: not editable, empty
                // clipboard, pasted, or failed. Only the successful paste uses a different cue
                // number.
                String msg;
                if (target == null) {
                    c.getSounds().playCue(7);
                    msg = c.getString(com.bralavan.screenreader.lite.R.string.paste_not_editable);
                } else {
                    String clip = ScreenUtils.readClipboard(c);
                    if (clip == null || clip.length() == 0) {
                        c.getSounds().playCue(7);
                        msg = c.getString(com.bralavan.screenreader.lite.R.string.paste_empty);
                    } else if (ScreenUtils.pasteClipboard(c, target)) {
                        c.getSounds().playCue(75);
                        msg = c.getString(com.bralavan.screenreader.lite.R.string.paste_done);
                    } else {
                        c.getSounds().playCue(7);
                        msg = c.getString(com.bralavan.screenreader.lite.R.string.act_failed);
                    }
                }
                speak(msg);
                return;
            }

            case "YT_PLAY":
                // The spoken text is whatever title searchYouTube returns for the search term in
                // param.
                String title = ScreenUtils.searchYouTube(requireService(), param, new ToggleAction(this, 8, false));
                speak(title);
                return;

            case "EDIT_CHAR_PREV":
            case "EDIT_CHAR_NEXT":
            case "EDIT_WORD_PREV":
            case "EDIT_WORD_NEXT":
            case "EDIT_LINE_PREV":
            case "EDIT_LINE_NEXT":
                // editText receives the type string itself, so it decides the unit and the
                // direction. A null result means there is nothing to say.
                String sr = ScreenUtils.editText(requireService(), type);
                if (sr != null) speak(sr);
                return;

            case "LAUNCH_ACTIVITY":
                launchActivity(param);
                return;

            case "SYS_SETTING": {
                // param is trimmed and split at the first whitespace run into at most two parts,
                // so "secure  foo bar" gives scope secure and key "foo bar".
                String key = StringsKt.trim(param).toString();
                List<String> parts = new Regex("\\s+").split(key, 2);

                // Only "<scope> <key>" under system, secure or global; an empty value deletes the key.
                List<String> scopes = Arrays.asList("system", "secure", "global");
                // A single word, or a scope other than system, secure or global, is rejected
                // before any shell command runs.
                if (parts.size() != 2 || !scopes.contains(parts.get(0))) {
                    speak(getString(com.bralavan.screenreader.lite.R.string.act_failed));
                    return;
                }
                String scope = parts.get(0);
                // Key and value are shell-quoted but the scope is not; the check above limits the
                // scope to the three listed words.
                String skey = com.bralavan.screenreader.shizuku.ShizukuShell.quote(parts.get(1));
                String val = extra;
                String cmd;
                // extra comes from optString, so a missing extra is the empty string and leads to
                // a delete rather than a put.
                if (val.isEmpty()) {
                    cmd = "settings delete " + scope + " " + skey;
                } else {
                    cmd = "settings put " + scope + " " + skey + " "
                            + com.bralavan.screenreader.shizuku.ShizukuShell.quote(val);
                }
                runShell(cmd, false);
                return;
            }

            case "SYS_SHELL":
                // The raw param is the whole command. relayOutput true makes non-blank output be
                // spoken, cut to 600 characters.
                runShell(param, true);
                return;

            case "SYS_A11Y_SERVICE":
                // param is a flattened component name; mode ON or OFF forces the state and
                // anything else toggles it.
                setServiceEnabled(param, mode);
                return;

            case "SYS_LOCK":
                AccessibilityService ls = service;
                // The shell route is taken both when there is no service and when
                // performGlobalAction returns false.
                if (ls == null || !ls.performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN)) {
                    // fall back to the sleep key over the shell
                    runShell("input keyevent 223", false);
                }
                return;
            case "SYS_UNLOCK":
                unlockDevice();
                return;

            case "SYS_SCREEN_OFF":
                runShell("input keyevent 223", false); // KEYCODE_SLEEP
                return;

            case "SYS_BRIGHTNESS":
                // AUTO_ON and AUTO_OFF only switch the brightness mode. Any other mode turns
                // automatic brightness off and then writes a level.
                if (Objects.equals(mode, "AUTO_ON")) runShell("settings put system screen_brightness_mode 1", false);
                else if (Objects.equals(mode, "AUTO_OFF")) runShell("settings put system screen_brightness_mode 0", false);
                else {
                    // value is a percentage; the setting takes 0..255
                    int bv = UtilsKt.coerceIn(value, 0, 100) * 255 / 100;
                    // Worked example: value 60 gives 60 * 255 / 100 = 153, and value 150 is
                    // clamped to 100 and gives 255. A missing value of -1 is clamped to 0. Both
                    // settings go in one shell call joined by a semicolon.
                    runShell("settings put system screen_brightness_mode 0; settings put system screen_brightness " + bv, false);
                }
                return;
            case "SYS_SCREENSHOT":
                ReaderService shot = service;
                // The cue plays before the action. Without the service performGlobal has no key
                // for a screenshot, so it throws NoServiceException after no cue.
                if (shot != null) shot.getSounds().playCue(84);
                performGlobal(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT);
                return;
            case "CALL_END":
                // CALL_END and CALL_REJECT send the same key code; CALL_ANSWER sends a different
                // one.
                runShell("input keyevent 6", false);
                return;
            case "CALL_ANSWER": runShell("input keyevent 5", false); return;
            case "CALL_REJECT": runShell("input keyevent 6", false); return;

            case "PERF_LOG_SEND": {
                speak(getString(com.bralavan.screenreader.lite.R.string.perf_sending));
                // Only the sending notice is spoken here; what follows depends on the listener
                // passed to sendNotice.
                PerfStats.sendNotice(context, "manual",
                        new ActionListener(new ToggleAction(this, 9, false), context, 2));
                return;
            }

            case "STALL_LOG_SHARE": {
                // A false return from shareLog is taken as having no log to share.
                if (!DiagnosticLog.shareLog(context, DiagnosticLog.deviceInfo(context))) {
                    speak(getString(com.bralavan.screenreader.lite.R.string.stall_empty));
                }
                return;
            }

            case "FMD_CHAT_TOGGLE": {
                ReaderService chat = service;
                if (chat != null) {
                    // Looks for any installed app entry with the lite flag and passes the result
                    // to startVoice, together with false for chat; the live case below passes
                    // true.
                    boolean anyLite = false;
                    for (Object app : InteropHelper.installedApps(context)) {
                        if (((InstalledApp) app).lite) {
                            anyLite = true;
                            break;
                        }
                    }
                    // A true return ends the action. A false return, or having no service, falls
                    // back to a broadcast request carrying the chat toggle action.
                    if (LightningAssistant.startVoice(chat, false, anyLite)) return;
                }
                // Otherwise ask the companion app to do the toggle.
                InteropHelper.requestLiveToggle(context,
                        "com.gesturecommander.app.action.TOGGLE_VOICE_CHAT",
                        121L,
                        new ToggleAction(this, 1));
                return;
            }

            case "FMD_LIVE_TOGGLE": {
                ReaderService live = service;
                if (live != null) {
                    boolean anyLite = false;
                    for (Object app : InteropHelper.installedApps(context)) {
                        if (((InstalledApp) app).lite) {
                            anyLite = true;
                            break;
                        }
                    }
                    // Same flow as the chat toggle, with true for live mode and the live action
                    // string in the fallback request.
                    if (LightningAssistant.startVoice(live, true, anyLite)) return;
                }
                // Otherwise ask the companion app to do the toggle.
                InteropHelper.requestLiveToggle(context,
                        "com.gesturecommander.app.action.TOGGLE_LIVE",
                        117L,
                        new ToggleAction(this, 0));
                return;
            }

            case "PASS_THROUGH_TOGGLE":
                ReaderService pt = service;
                // The toggle runs on the service's main handler rather than the calling thread.
                // Without the service nothing happens and nothing is spoken.
                if (pt != null) pt.mainHandler.post(new ServiceActionTask(0, pt));
                return;

            case "SPEECH_MUTE_TOGGLE":
                ReaderService mute = service;
                if (mute != null) mute.toggleSpeechMute();
                return;

            case "SPEECH_MODE_TOGGLE":
                // Needs the service. Speech is stopped before silenced becomes true, and silencing
                // and unsilencing play different cue numbers.
                SpeechController sc = requireService().getSpeech();
                boolean silence = !sc.silenced;
                if (silence) sc.stopSpeaking();
                sc.silenced = silence;
                requireService().getSounds().playCue(silence ? 88 : 89, true);
                return;

            case "READER_SCREEN_SUMMARY":
                ScreenUtils.summarizeScreen(requireService());
                return;

            case "READER_AI_DESCRIBE":
                ImageDescriber.startDescribe(requireService());
                return;

            case "READER_AI_TRANSLATE": {
                ReaderService srv = requireService();
                // Three gates run in order before any work: the ai_translate feature flag, a
                // non-blank API key, and no translation already marked in progress. Each refusal
                // is spoken through speakResource.
                if (!Core.INSTANCE.flag("ai_translate")) {
                    SpeechUtil.speakResource(srv, com.bralavan.screenreader.lite.R.string.ai_tr_off, "getString(...)", false, false);
                    return;
                }
                String trKey = LightningAssistant.getApiKey(srv);
                if (StringsKt.isBlank(trKey)) {
                    SpeechUtil.speakResource(srv, com.bralavan.screenreader.lite.R.string.ai_tr_nokey, "getString(...)", false, false);
                    return;
                }
                // A translation is already running.
                if (GeminiClient.inProgress) {
                    SpeechUtil.speakResource(srv, com.bralavan.screenreader.lite.R.string.ai_tr_working, "getString(...)", false, false);
                    return;
                }

                // Read the accessibility-focused node at press time.
                AccessibilityNodeInfo tf = null;
                // Focus is read at press time. A lookup error leaves tf null, which later ends as
                // an empty source and the empty message.
                try { tf = srv.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY); } catch (Throwable ignored) { }
                // Password fields are refused, so their text is never sent for translation.
                if (tf != null && tf.isPassword()) {
                    SpeechUtil.speakResource(srv, com.bralavan.screenreader.lite.R.string.ai_desc_password, "getString(...)", false, false);
                    return;
                }
                // Source text: the node's text, else its description, else its hint. When both text and
                // description are present and neither contains the other they are joined; otherwise the
                // longer one is kept.
                String src = "";
                if (tf != null) {
                    CharSequence t = tf.getText();
                    String tText = t == null ? null : t.toString();
                    CharSequence cd = tf.getContentDescription();
                    String desc = cd == null ? null : cd.toString();
                    String hint;
                    try { CharSequence cdd = tf.getHintText(); hint = cdd == null ? null : cdd.toString(); }
                    catch (Throwable th) { hint = null; }
                    String txt = StringsKt.trim(tText == null ? "" : tText).toString();
                    String dsc = StringsKt.trim(desc == null ? "" : desc).toString();
                    String merged;
                    // Worked examples: text "Save" with description "Save file" keeps the longer
                    // "Save file", because one contains the other ignoring case. Text "OK" with
                    // description "Dialog" becomes "Dialog. OK". Empty text and description fall
                    // back to the trimmed hint.
                    if (txt.length() == 0) {
                        merged = dsc.length() == 0 ? StringsKt.trim(hint == null ? "" : hint).toString() : dsc;
                    } else if (dsc.isEmpty()
                            || StringsKt.contains(txt, dsc, true)
                            || StringsKt.contains(dsc, txt, true)) {
                        // nothing separate, or one already contains the other → take the longer one
                        merged = dsc.length() > txt.length() ? dsc : txt;
                    } else {
                        merged = SpeechUtil.concat3(dsc, ". ", txt);
                    }
                    // Collapse whitespace runs into single spaces, then cap the length.
                    merged = merged.replaceAll("\\s+", " ");
                    // The 1500-character cap applies after whitespace is collapsed, so it counts
                    // the normalized text.
                    src = StringsKt.take(merged, 1500);
                }
                if (StringsKt.isBlank(src)) {
                    SpeechUtil.speakResource(srv, com.bralavan.screenreader.lite.R.string.ai_tr_empty, "getString(...)", false, false);
                    return;
                }

                // Count letters and Arabic letters: a source that is at least half Arabic is not Latin.
                int letters = 0, arabic = 0;
                // Only letters count, so digits, spaces and punctuation leave the ratio unchanged.
                // The ranges test single UTF-16 chars.
                for (int i = 0, n = src.length(); i < n; i++) {
                    char ch = src.charAt(i);
                    if (Character.isLetter(ch)) {
                        letters++;
                        if ((ch >= 0x0600 && ch < 0x0700) || (ch >= 0x0750 && ch < 0x0780)
                                || (ch >= 0x08A0 && ch < 0x0900) || (ch >= 0xFB50 && ch < 0xFE00)
                                || (ch >= 0xFE70 && ch < 0xFF00)) arabic++;
                    }
                }
                // Worked example: 6 letters with 3 Arabic gives 3 * 2 >= 6, so latinSource is
                // false; with 2 Arabic it is true. A source with no letters at all counts as
                // Latin.
                boolean latinSource = !(letters > 0 && arabic * 2 >= letters); // >=50% Arabic → not latin
                boolean isArUi;
                // Any failure reading the locale treats the interface as Arabic.
                try { isArUi = Objects.equals(srv.getResources().getConfiguration().getLocales().get(0).getLanguage(), "ar"); }
                catch (Throwable th) { isArUi = true; }
                boolean direction = latinSource;

                final boolean dir = direction;
                // inProgress is set on the calling thread before the work is posted, so a second
                // press is refused by the check above even before the worker starts.
                GeminiClient.inProgress = true;
                // Id of this translation request.
                final int reqId = ++GeminiClient.requestCounter;
                final String key = trKey;
                // The working notice goes straight to Core rather than through speak, so it is
                // spoken even when a result sink is set.
                Core.speak(srv.getString(com.bralavan.screenreader.lite.R.string.ai_tr_working), false, false);
                final long trStartMs = android.os.SystemClock.uptimeMillis();
                ((Handler) GeminiClient.workerHandler.getValue()).post(
                        new TranslateRunnable(srv, key, dir, isArUi, src, trStartMs, reqId));
                // Delayed check for this request after 25 s.
                ((Handler) GeminiClient.workerHandler.getValue()).postDelayed(
                        new DelayedCheck(reqId, 1), 25_000L);
                return;
            }

            case "READER_TIME":
                // READER_STATUS below joins the same two texts with a period and a space.
                speak(ScreenUtils.currentTimeText(context));
                return;
            case "READER_BATTERY":
                speak(ScreenUtils.describeBattery(context));
                return;
            case "READER_STATUS":
                speak(SpeechUtil.concat3(ScreenUtils.currentTimeText(context), ". ", ScreenUtils.describeBattery(context)));
                return;

            case "READER_VOL_UP": case "READER_VOL_DOWN":
                // Always adjusts the music stream with no flags, then speaks the level and maximum
                // read back after the change.
                android.media.AudioManager am = context.getSystemService(android.media.AudioManager.class);
                am.adjustStreamVolume(android.media.AudioManager.STREAM_MUSIC,
                        type.endsWith("UP") ? android.media.AudioManager.ADJUST_RAISE : android.media.AudioManager.ADJUST_LOWER, 0);
                speak(context.getString(com.bralavan.screenreader.lite.R.string.st_volume,
                        am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC),
                        am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)));
                return;

            case "READER_PITCH_UP": case "READER_PITCH_DOWN":
                Core core = Core.INSTANCE;
                // Pitch is kept as a string setting in Core with 100 as the default. Steps of 10
                // are clamped to 50..200, so a first press up from the default gives 110 and 200
                // plus 10 stays 200.
                int p = core.int_("speech_pitch", 100);
                p = UtilsKt.coerceIn(p + (type.endsWith("UP") ? +10 : -10), 50, 200);
                core.set("speech_pitch", Integer.toString(p));
                // The engine is refreshed only when there is a service; the new value is stored
                // either way.
                if (service != null) service.getSpeech().refreshEngine();
                speak(context.getString(com.bralavan.screenreader.lite.R.string.st_pitch, p));
                return;

            case "READER_FMD_RULE": {
                // mode names the target app (the first installed one when blank); param is the rule.
                Context c = context;
                // value is read again here as a long with default 0, unlike the int default of -1
                // used above.
                long optLong = action.optLong("value", 0L);
                ActionListener callback = new ActionListener(this, param, 0);
                String target = mode;
                if (StringsKt.isBlank(target)) {
                    // A blank mode picks the first installed app entry. With none installed the
                    // callback receives 3 and nothing is posted.
                    InstalledApp first = (InstalledApp) CollectionsKt.firstOrNull(InteropHelper.installedApps(c));
                    target = first != null ? first.pkg : null;
                }
                if (target == null) {
                    callback.invoke(3);
                    return;
                }
                // The same BooleanRef goes to both the completion runnable and the broadcast task,
                // which is posted to InteropHelper's main handler.
                Ref.BooleanRef ref = new Ref.BooleanRef();
                DispatchRunnable done = new DispatchRunnable(ref, callback, 0);
                InteropHelper.mainHandler.post(new RuleBroadcastTask(target, optLong, param, c, done, ref, callback));
                return;
            }

            case "READER_OPEN_SETTINGS":
                // Explicit intent for this app's settings screen; startIntent adds the new-task
                // flag and speaks any start failure.
                Intent sIntent = new Intent(context, com.bralavan.screenreader.ui.MainActivity.class);
                startIntent(sIntent);
                return;

            case "READER_LOCATION":
                LocationHelper.requestLocation(context, new ToggleAction(this, 7, false));
                return;

            case "SHOW_TOAST":
                // The toast task is posted to the main looper, so it works whatever thread
                // runAction is called on.
                new Handler(Looper.getMainLooper()).post(new UiActionTask(this, param, 1));
                return;

            case "NOTIF_SHOW":
                showNotification(param, extra);
                return;

            // ─────────────────────────────────────────────────────────────────
            // Interaction & Hardware
            // ─────────────────────────────────────────────────────────────────

            case "UI_GLOBAL": {
                // An unknown or empty mode falls back to BACK, and the back cue plays only when
                // the resolved action is BACK.
                Integer gid = globalActionMap.get(mode);
                int gaction = gid != null ? gid : AccessibilityService.GLOBAL_ACTION_BACK;
                if (gaction == AccessibilityService.GLOBAL_ACTION_BACK) {
                    ReaderService bk = service;
                    if (bk != null) bk.getSounds().playCue(40);
                }
                performGlobal(gaction);
                return;
            }

            case "UI_BACK": {
                ReaderService bc = service;
                if (bc != null) bc.getSounds().playCue(40);
                performGlobal(AccessibilityService.GLOBAL_ACTION_BACK);
                return;
            }
            case "UI_HOME":
                Log.i("FSR-ACT", "action: home screen");
                performGlobal(AccessibilityService.GLOBAL_ACTION_HOME);
                return;
            case "UI_RECENTS":
                Log.i("FSR-ACT", "action: recent apps");
                performGlobal(AccessibilityService.GLOBAL_ACTION_RECENTS);
                return;
            case "UI_NOTIFS":
                performGlobal(AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS);
                return;
            case "UI_QUICK":
                performGlobal(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS);
                return;

            case "UI_INTERACTION":
                // mode LONG_CLICK asks for a long click; any other mode asks for a plain click.
                clickByText(param, Objects.equals(mode, "LONG_CLICK"));
                return;

            case "ITEM_ACTION_NEXT":
                // Tries in order: move the caret forward, adjust a slider, then cycle the item's
                // actions. Each later step runs only when the earlier one returned false.
                if (!ScreenUtils.moveCaret(+1, requireService()) && !ScreenUtils.adjustSlider(+1, requireService())) FocusNav.cycleActions(+1, requireService());
                return;
            case "ITEM_ACTION_PREV":
                if (!ScreenUtils.moveCaret(-1, requireService()) && !ScreenUtils.adjustSlider(-1, requireService())) FocusNav.cycleActions(-1, requireService());
                return;
            case "ITEM_CONTENT": {
                ReaderService rc = requireService();
                AccessibilityNodeInfo fn = null;
                try { fn = rc.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY); } catch (Throwable ignored) { }
                // With no focused node the action ends without speaking.
                if (fn == null) return;
                StringBuilder sb = new StringBuilder();
                Ref.IntRef ctc = new Ref.IntRef();
                // collectText fills sb starting from the focused node at depth 0, with ctc as a
                // shared counter. An exception keeps whatever was gathered before it.
                try { FocusNav.collectText(ctc, sb, fn, 0); } catch (Throwable ignored) { }
                String all = sb.toString();
                if (all.length() == 0) all = rc.getString(com.bralavan.screenreader.lite.R.string.ia_empty);
                Core.speak(all, false, false);
                return;
            }
            case "ITEM_SPELL":
                CharacterSpeller.speakFocusedText(requireService());
                return;
            case "COPY_APPEND":
                copyFocusedText();
                return;

            case "ITEM_ADJUST_UP":  FocusNav.adjustProgress(+1, requireService()); return;
            case "ITEM_ADJUST_DOWN":FocusNav.adjustProgress(-1, requireService()); return;

            case "UI_SWIPE": {
                DisplayMetrics dm = context.getResources().getDisplayMetrics();
                // Worked example on 1080 x 2400: UP goes from (540, 1800) to (540, 600), and LEFT
                // from (864, 1200) to (216, 1200). Any mode other than UP, DOWN or LEFT swipes
                // right.
                float w = dm.widthPixels;
                float h = dm.heightPixels;
                Path path = new Path();
                // Vertical swipes run through the center between 25% and 75% of the height;
                // horizontal ones between 20% and 80% of the width.
                switch (mode) {
                    case "UP":   path.moveTo(w / 2, h * 0.75f); path.lineTo(w / 2, h * 0.25f); break;
                    case "DOWN": path.moveTo(w / 2, h * 0.25f); path.lineTo(w / 2, h * 0.75f); break;
                    case "LEFT": path.moveTo(w * 0.80f, h / 2); path.lineTo(w * 0.20f, h / 2); break;
                    default:     path.moveTo(w * 0.20f, h / 2); path.lineTo(w * 0.80f, h / 2); break;
                }
                // requireService throws first when there is no service; otherwise the gesture is
                // dispatched from the service's main handler.
                requireService().mainHandler.post(new DispatchRunnable(this, path, 3));
                return;
            }
        }

        // Unknown action: report it, or signal that no accessibility service is available.
        if (service != null) {
            // With a service an unknown type is spoken as a failure. Without one,
            // NoServiceException tells the caller that the action could not run in this context.
            speak(getString(com.bralavan.screenreader.lite.R.string.act_failed));
        } else {
            throw new NoServiceException();
        }
    }

    // ── primitive helpers ────────────────────────────────────────────────────────────────────

    public static final Map<String, Integer> globalActionMap;
    /**
     * Maps the stream names used by volume actions to AudioManager stream constants. adjustVolume
     * falls back to STREAM_MUSIC for a name not listed.
     */
    public static final Map<String, Integer> streamTypeMap;
    static {
        // Maps UI_GLOBAL mode names to global action ids; runAction falls back to BACK for a name
        // not listed.
        globalActionMap = MapsKt.mapOf(new Pair[]{
                new Pair("BACK",          AccessibilityService.GLOBAL_ACTION_BACK),
                new Pair("HOME",          AccessibilityService.GLOBAL_ACTION_HOME),
                new Pair("RECENTS",       AccessibilityService.GLOBAL_ACTION_RECENTS),
                new Pair("NOTIFICATIONS", AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS),
                new Pair("QUICK_SETTINGS",AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS),
                new Pair("POWER_DIALOG",  AccessibilityService.GLOBAL_ACTION_POWER_DIALOG),
                new Pair("LOCK_SCREEN",   AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN),
                new Pair("SCREENSHOT",    AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT),
                new Pair("SPLIT_SCREEN",  AccessibilityService.GLOBAL_ACTION_TOGGLE_SPLIT_SCREEN)
        });
        streamTypeMap = MapsKt.mapOf(new Pair[]{
                new Pair("MEDIA",AudioManager.STREAM_MUSIC),
                new Pair("RING", AudioManager.STREAM_RING),
                new Pair("ALARM",AudioManager.STREAM_ALARM),
                new Pair("NOTIFICATION",AudioManager.STREAM_NOTIFICATION),
                new Pair("CALL", AudioManager.STREAM_VOICE_CALL),
                new Pair("ACCESSIBILITY",AudioManager.STREAM_ACCESSIBILITY)
        });
    }

    /**
     * The word is picked by the boolean alone.
     */
    public static String stateWord(ServiceContext owner, boolean on) { return on ? "enable" : "disable"; }

    /**
     * Gate for actions that need the accessibility service; the exception propagates out of
     * runAction to its caller.
     */
    public ReaderService requireService() {
        ReaderService s = service;
        if (s == null) throw new NoServiceException();
        return s;
    }

    public void setTorch(String mode) {
        String cam = torchCameraId;
        if (cam == null) { speak(getString(com.bralavan.screenreader.lite.R.string.act_failed)); return; }
        // Worked example: ON gives true and OFF gives false. Any other mode gives the opposite of
        // torchOn, so the toggle direction depends on torchOn being current.
        boolean target = mode.equals("ON") || (!mode.equals("OFF") && !torchOn);
        try {
            context.getSystemService(android.hardware.camera2.CameraManager.class).setTorchMode(cam, target);
            // Success is spoken from the requested state; the camera is not asked for it
            // afterwards.
            speak(getString(target ? com.bralavan.screenreader.lite.R.string.act_state_on : com.bralavan.screenreader.lite.R.string.act_state_off,
                    getString(com.bralavan.screenreader.lite.R.string.a_flashlight)));
        } catch (Throwable t) {
            speak(getString(com.bralavan.screenreader.lite.R.string.act_failed));
        }
    }

    public void unlockDevice() {
        KeyguardManager km = context.getSystemService(KeyguardManager.class);
        // A missing KeyguardManager is treated the same as an unlocked device.
        if (km == null || !km.isKeyguardLocked()) {
            speak(getString(com.bralavan.screenreader.lite.R.string.unlock_already));
            return;
        }
        // Separate messages for a secure lock (PIN, pattern or password) and a lock without
        // credentials.
        speak(getString(km.isDeviceSecure() ? com.bralavan.screenreader.lite.R.string.unlock_secure
                : com.bralavan.screenreader.lite.R.string.unlock_doing));
        try {
            Intent i = new Intent(context, com.bralavan.screenreader.ui.UnlockActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startIntent(i);
        } catch (Throwable ignored) { }
        // 900 ms later a follow-up task holding the keyguard manager runs on the background
        // handler. A failed activity start is ignored, so the follow-up is still posted.
        handler.postDelayed(new DispatchRunnable(km, this, 4), 900);
    }

    // Raises, lowers, mutes or sets (by percentage) the volume of the named stream.
    public void adjustVolume(int value, String stream, String mode) {
        AudioManager am = context.getSystemService(AudioManager.class);
        Integer sType = streamTypeMap.get(stream);
        int st = sType != null ? sType : AudioManager.STREAM_MUSIC;
        try {
            switch (mode) {
                // UP and DOWN play their cue through the static ReaderService.instance rather than
                // the service field, so the cue depends on that instance and not on this context.
                case "UP":   am.adjustStreamVolume(st, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                    ReaderService up = ReaderService.instance;
                    if (up != null) up.getSounds().playCue(72); return;
                case "DOWN": am.adjustStreamVolume(st, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                    ReaderService down = ReaderService.instance;
                    if (down != null) down.getSounds().playCue(73); return;
                // MUTE toggles the mute state of the stream and plays no cue.
                case "MUTE": am.adjustStreamVolume(st, AudioManager.ADJUST_TOGGLE_MUTE, AudioManager.FLAG_SHOW_UI); return;
                default:
                    int max = am.getStreamMaxVolume(st);
                    // Worked example: value 50 with max 15 gives (750 + 50) / 100 = 8, where the
                    // +50 rounds to the nearest step. A missing value of -1 clamps to 0 and sets
                    // level 0.
                    int target = (UtilsKt.coerceIn(value, 0, 100) * max + 50) / 100;
                    am.setStreamVolume(st, target, AudioManager.FLAG_SHOW_UI);
            }
        } catch (Throwable t) {
            speak(getString(com.bralavan.screenreader.lite.R.string.act_failed));
        }
    }

    public void dispatchMediaKey(String type) {
        Context svc = context;
        // keyCode stays 0 for an unmapped type, which skips the key dispatch and goes straight to
        // the on-screen search.
        int keyCode = 0;
        switch (type) {
            case "MEDIA_PLAY":      keyCode = KeyEvent.KEYCODE_MEDIA_PLAY;     break;
            case "MEDIA_PAUSE":     keyCode = KeyEvent.KEYCODE_MEDIA_PAUSE;    break;
            case "MEDIA_PLAY_PAUSE":keyCode = KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE;break;
            case "MEDIA_NEXT":      keyCode = KeyEvent.KEYCODE_MEDIA_NEXT;     break;
            case "MEDIA_PREV":      keyCode = KeyEvent.KEYCODE_MEDIA_PREVIOUS; break;
            case "MEDIA_FWD10":     keyCode = KeyEvent.KEYCODE_MEDIA_FAST_FORWARD; break;
            case "MEDIA_BACK10":    keyCode = KeyEvent.KEYCODE_MEDIA_REWIND;   break;
        }
        boolean handled = false;
        if (keyCode != 0) {
            // Send the key. Play/pause keys count as handled when the playing state changes within
            // 8 polls of 80 ms (or was already the requested one); other keys when something was playing.
            AudioManager am = svc.getSystemService(AudioManager.class);
            // The playing state is sampled before the key is sent so that the polling below can
            // see a change.
            boolean before = ScreenUtils.isMediaPlaying(am);
            long t = SystemClock.uptimeMillis();
            boolean sent = false;
            try {
                am.dispatchMediaKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0));
                am.dispatchMediaKeyEvent(new KeyEvent(t, t, KeyEvent.ACTION_UP, keyCode, 0));
                sent = true;
            } catch (Throwable ignored) { }
            if (sent) {
                switch (type) {
                    case "MEDIA_PLAY":
                    case "MEDIA_PAUSE":
                    case "MEDIA_PLAY_PAUSE":
                        boolean changed = false;
                        // Blocks the calling thread for up to 8 x 80 = 640 ms, stopping at the
                        // first change.
                        for (int poll = 0; poll < 8; poll++) {
                            try { Thread.sleep(80); } catch (Throwable ignored) { }
                            if (ScreenUtils.isMediaPlaying(am) != before) { changed = true; break; }
                        }
                        handled = changed
                                || (type.equals("MEDIA_PLAY") && before)   // already playing
                                || (type.equals("MEDIA_PAUSE") && !before); // already paused
                        break;
                    default:
                        // Next, previous and seek keys measure no change; they count as handled
                        // only when something was already playing.
                        handled = before;
                        break;
                }
            }
        }
        if (!handled) {
            // Otherwise click a matching media control on screen, searching every window's root.
            AccessibilityService clickSvc = service;
            boolean clicked = false;
            if (clickSvc != null) {
                List<AccessibilityNodeInfo> roots;
                try {
                    roots = new ArrayList<>();
                    // A window listing error gives an empty list, and the active window's root is
                    // tried instead.
                    for (AccessibilityWindowInfo w : clickSvc.getWindows()) {
                        AccessibilityNodeInfo root = w.getRoot();
                        if (root != null) roots.add(root);
                    }
                } catch (Throwable ignored) {
                    roots = Collections.emptyList();
                }
                if (roots.isEmpty()) {
                    AccessibilityNodeInfo active = null;
                    try { active = clickSvc.getRootInActiveWindow(); } catch (Throwable ignored) { }
                    roots = active != null ? Collections.singletonList(active) : Collections.<AccessibilityNodeInfo>emptyList();
                }
                // Only the first root holding a matching node is tried. Its click result decides,
                // and later roots are not searched even if that click fails.
                for (AccessibilityNodeInfo root : roots) {
                    AccessibilityNodeInfo hit = ScreenUtils.findMediaNode(root, type, 0);
                    if (hit == null) continue;
                    try {
                        clicked = hit.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                    } catch (Throwable ignored) { }
                    break;
                }
            }
            handled = clicked;
        }
        // MEDIA_PLAY_PAUSE takes the default toggle message.
        speak(!handled ? getString(com.bralavan.screenreader.lite.R.string.media_none) : switch (type) {
            case "MEDIA_PLAY":  yield getString(com.bralavan.screenreader.lite.R.string.media_play_done);
            case "MEDIA_PAUSE": yield getString(com.bralavan.screenreader.lite.R.string.media_pause_done);
            case "MEDIA_NEXT":  yield getString(com.bralavan.screenreader.lite.R.string.media_next_done);
            case "MEDIA_PREV":  yield getString(com.bralavan.screenreader.lite.R.string.media_prev_done);
            case "MEDIA_BACK10":yield getString(com.bralavan.screenreader.lite.R.string.media_back_done);
            case "MEDIA_FWD10": yield getString(com.bralavan.screenreader.lite.R.string.media_fwd_done);
            default:  yield getString(com.bralavan.screenreader.lite.R.string.media_toggle_done);
        });
    }

    public void showNotification(String text, String title) {
        Context svc = context;
        try {
            NotificationManager nm = svc.getSystemService(NotificationManager.class);
            // On Android 13 and later, disabled notifications are spoken and nothing is posted;
            // earlier versions skip this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !nm.areNotificationsEnabled()) {
                speak(getString(com.bralavan.screenreader.lite.R.string.act_notif_perm));
                return;
            }
            // Creating a channel with an existing id is allowed, so this runs on every call. A
            // blank title falls back to the app name below.
            nm.createNotificationChannel(new NotificationChannel("fsr_actions", getString(com.bralavan.screenreader.lite.R.string.notif_channel), NotificationManager.IMPORTANCE_DEFAULT));
            Notification n = new Notification.Builder(svc, "fsr_actions")
                    .setSmallIcon(com.bralavan.screenreader.lite.R.drawable.ic_notification)
                    .setContentTitle(StringsKt.isBlank(title) ? getString(com.bralavan.screenreader.lite.R.string.app_name) : title)
                    .setContentText(text)
                    .setAutoCancel(true)
                    .build();
            // Using one fixed id means each new notification replaces the previous one posted
            // here.
            nm.notify(8, n);
        } catch (Throwable t) {
            speak(getString(com.bralavan.screenreader.lite.R.string.act_failed));
        }
    }

    // Direct mode set first; the shell command is the fallback.
    public void setRingerMode(String mode) {
        AudioManager am = context.getSystemService(AudioManager.class);
        // Any mode other than SILENT or VIBRATE selects normal ringing.
        int m = mode.equals("SILENT") ? AudioManager.RINGER_MODE_SILENT
                : mode.equals("VIBRATE") ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL;
        try {
            // If setRingerMode throws, the shell command is tried with the name of the same mode.
            am.setRingerMode(m);
        } catch (Throwable t) {
            runShell("cmd audio set-ringer-mode " + (m == AudioManager.RINGER_MODE_SILENT ? "SILENT"
                    : m == AudioManager.RINGER_MODE_VIBRATE ? "VIBRATE" : "NORMAL"), false);
        }
    }

    /**
     * Formats through the context, so formatArgs must match the placeholders of the string
     * resource.
     */
    public String getString(int resId, Object... formatArgs) {
        return context.getString(resId, formatArgs);
    }

    public void copyFocusedText() {
        ReaderService svc = requireService();
        AccessibilityNodeInfo fn = null;
        // Text is preferred, then the content description. Whitespace-only content counts as empty
        // and only plays a cue.
        try { fn = requireService().findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY); }
        catch (Throwable ignored) { }
        CharSequence txt = fn == null ? null : fn.getText();
        if (txt == null && fn != null) txt = fn.getContentDescription();
        String selected = txt == null ? null : StringsKt.trim(txt.toString()).toString();
        if (selected == null) selected = "";
        if (selected.length() == 0) {
            svc.getSounds().playCue(7, false);
            return;
        }
        // The copy task runs on the service's main handler with the trimmed text.
        svc.mainHandler.post(new UiActionTask(this, selected, 2));
    }

    // Speaks the result, or hands it to the result sink when there is no accessibility service.
    public void speak(String text) {
        // Speech is used whenever there is a service, or when no sink was given. Only the
        // no-service case with a sink hands the text back to the caller.
        if (service != null || resultSink == null) {
            Core.speak(text, false, false);
        } else {
            resultSink.invoke(text);
        }
    }

    public void runShell(String command, boolean relayOutput) {
        Context c = context;
        // A null from exec means the shell gave no answer. The spoken reason is the string
        // resource that checkShizukuStatus returns, or a generic no-response message when it
        // returns null.
        com.bralavan.screenreader.shizuku.ShellResult r = com.bralavan.screenreader.shizuku.ShizukuShell.exec(c, command);
        if (r == null) {
            Integer status = com.bralavan.screenreader.shizuku.ShizukuShell.checkShizukuStatus(c);
            speak(getString(status != null ? status : com.bralavan.screenreader.lite.R.string.shz_no_response));
        } else if (!r.isSuccess()) {
            speak(getString(com.bralavan.screenreader.lite.R.string.act_failed));
        } else if (relayOutput && !StringsKt.isBlank(r.output)) {
            // Successful commands are silent unless relayOutput is set; relayed output is cut to
            // its first 600 characters.
            speak(StringsKt.take(r.output, 600));
        }
    }

    public void startIntent(Intent i) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context,
            // and it is added to the caller's intent itself. Every start failure is spoken as the
            // same failure.
            context.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Throwable t) {
            speak(getString(com.bralavan.screenreader.lite.R.string.act_failed));
        }
    }

    // Performs a global action through the accessibility service; without the service the
    // matching key event is sent over the shell.
    public void performGlobal(int globalAction) {
        // The service path returns right after the attempt; the key-event fallback runs only when
        // there is no service.
        AccessibilityService svc = service;
        if (svc != null) {
            // A refused global action must never read OK: speak the failure instead of nothing.
            if (!svc.performGlobalAction(globalAction)) speak(getString(com.bralavan.screenreader.lite.R.string.act_failed));
            return;
        }
        // Without a service, only back, home, recents, notifications and lock map to a key.
        // Screenshot, quick settings and the other actions throw NoServiceException.
        Integer keycode = null;
        switch (globalAction) {
            case AccessibilityService.GLOBAL_ACTION_BACK:          keycode = 4;   break;
            case AccessibilityService.GLOBAL_ACTION_HOME:          keycode = 3;   break;
            case AccessibilityService.GLOBAL_ACTION_RECENTS:       keycode = 187; break;
            case AccessibilityService.GLOBAL_ACTION_NOTIFICATIONS: keycode = 83;  break;
            case AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN:   keycode = 223; break; // KEYCODE_SLEEP
            default:                                               keycode = null; break;
        }
        if (keycode == null) {
            throw new NoServiceException(); // no key event for this global action
        }
        runShell("input keyevent " + keycode, false);
    }

    // Traverses the node hierarchy up to 6 levels to reach the nearest clickable ancestor before acting.
    public void clickByText(String searchTerm, boolean isLongClick) {
        AccessibilityService svc = requireService();
        AccessibilityNodeInfo root = null;
        try { root = svc.getRootInActiveWindow(); } catch (Throwable ignored) { }
        if (root == null) {
            speak(getString(com.bralavan.screenreader.lite.R.string.act_failed));
            return;
        }
        AccessibilityNodeInfo node = null;
        try {
            // findAccessibilityNodeInfosByText matches text containing the term, ignoring case,
            // and only the first match is used.
            List<AccessibilityNodeInfo> matches = root.findAccessibilityNodeInfosByText(searchTerm);
            node = (AccessibilityNodeInfo) CollectionsKt.firstOrNull(matches);
        } catch (Throwable ignored) { }
        int depth = 0;
        // Climbs at most 6 parents from the first match until a node accepts the requested kind of
        // click. After 6 steps the current node is used anyway, and performAction decides.
        while (node != null && (isLongClick ? !node.isLongClickable() : !node.isClickable()) && depth < 6) {
            node = node.getParent();
            depth++;
        }
        boolean ok = node != null && node.performAction(isLongClick
                ? AccessibilityNodeInfo.ACTION_LONG_CLICK : AccessibilityNodeInfo.ACTION_CLICK);
        // No match, a climb that runs out of parents, or a refused click all speak the same
        // not-found message naming the search term.
        if (!ok) speak(getString(com.bralavan.screenreader.lite.R.string.act_not_found, searchTerm));
    }

    // Starts "package/class"; when the activity is not exported, retries with "am start" over the shell.
    public void launchActivity(String component) {
        Context c = context;
        // Worked example: "a/b" splits at index 1 into package a and class b. "/b" and "a/" fail
        // the bounds check and are spoken as failures.
        int slash = StringsKt.indexOf(component, '/', 0, false);
        String pkg = null;
        String cls = null;
        if (slash > 0 && slash < component.length() - 1) {
            pkg = component.substring(0, slash);
            cls = component.substring(slash + 1);
        }
        if (pkg == null) {
            speak(getString(com.bralavan.screenreader.lite.R.string.act_failed));
            return;
        }
        try {
            c.startActivity(new Intent().setComponent(new ComponentName(pkg, cls)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (SecurityException e) {
            if (com.bralavan.screenreader.shizuku.ShizukuShell.checkShizukuStatus(c) == null) {
                com.bralavan.screenreader.shizuku.ShellResult r = com.bralavan.screenreader.shizuku.ShizukuShell.exec(c,
                        "am start -n " + com.bralavan.screenreader.shizuku.ShizukuShell.quote(pkg + "/" + cls));
                if (r != null && r.isSuccess() && !StringsKt.contains(r.output, "Error", false)) {
                    return;
                }
            }
            speak(getString(com.bralavan.screenreader.lite.R.string.act_not_exported));
        } catch (ActivityNotFoundException e) {
            speak(getString(com.bralavan.screenreader.lite.R.string.act_app_missing));
        } catch (Throwable t) {
            speak(getString(com.bralavan.screenreader.lite.R.string.act_failed));
        }
    }

    // ── building-block primitives ────────────────────────────────────────────────────────────

    // Switches a setting on, off, or to the opposite of its current state (read through
    // readCurrent), using the shell commands that actionFor gives for the target state.
    @SuppressWarnings("unchecked")
    public void toggleSetting(String mode, int labelRes, Function0 readCurrent, Function1 actionFor) {
        boolean cur;
        // A reader that throws counts as off, so a toggle then tries to switch on.
        try { cur = (Boolean) readCurrent.invoke(); } catch (Throwable t) { cur = false; }
        // Worked example: mode TOGGLE with cur true gives target false; ON and OFF ignore cur.
        boolean target = mode.equals("ON") || (!mode.equals("OFF") && !cur);
        List<String> cmds = (List<String>) actionFor.invoke(target);
        Context c = context;
        // Try the commands in turn until one succeeds; stop at once when the shell gives no answer.
        com.bralavan.screenreader.shizuku.ShellResult r = null;
        // Worked example: with commands [a, b], a failing a is followed by b, and b's result
        // decides. A null from any exec stops the loop and is reported as no shell answer; an
        // empty list leaves r null and reads the same.
        for (String cmd : cmds) {
            r = com.bralavan.screenreader.shizuku.ShizukuShell.exec(c, cmd);
            if (r == null || r.isSuccess()) break;
        }
        if (r == null) {
            Integer status = com.bralavan.screenreader.shizuku.ShizukuShell.checkShizukuStatus(c);
            speak(getString(status != null ? status : com.bralavan.screenreader.lite.R.string.shz_no_response));
        } else if (!r.isSuccess()) {
            speak(getString(com.bralavan.screenreader.lite.R.string.act_failed));
        } else {
            // Success speaks the requested state with the label; the setting is not read back.
            speak(getString(target ? com.bralavan.screenreader.lite.R.string.act_state_on : com.bralavan.screenreader.lite.R.string.act_state_off,
                    getString(labelRes)));
        }
    }

    // Enables, disables or toggles an accessibility service by rewriting
    // enabled_accessibility_services over the shell. Our own service is never removed.
    @SuppressWarnings("unchecked")
    public void setServiceEnabled(String component, String mode) {
        // A blank component is refused before any shell call.
        if (StringsKt.isBlank(component)) { speak(getString(com.bralavan.screenreader.lite.R.string.act_failed)); return; }
        Context c = context;
        String label = UtilsKt.getAppLabel(c, component);
        com.bralavan.screenreader.shizuku.ShellResult cur =
                com.bralavan.screenreader.shizuku.ShizukuShell.exec(c, "settings get secure enabled_accessibility_services");
        if (cur == null) {
            Integer status = com.bralavan.screenreader.shizuku.ShizukuShell.checkShizukuStatus(c);
            speak(getString(status != null ? status : com.bralavan.screenreader.lite.R.string.shz_no_response));
            return;
        }
        if (!cur.isSuccess()) { speak(getString(com.bralavan.screenreader.lite.R.string.act_failed)); return; }

        // Flattened name of our own service. It is used both to refuse disabling it and to check
        // that the rewritten list keeps it.
        String fsr = (new ComponentName(c, ReaderService.class)).flattenToString();
        // want is null for any mode other than ON or OFF, which toggles according to whether the
        // component is already listed.
        Boolean want = mode.equals("ON") ? Boolean.TRUE : mode.equals("OFF") ? Boolean.FALSE : null;
        String raw = cur.output;
        List<String> current = com.bralavan.screenreader.shizuku.ComponentFilters.parseComponentList(raw);
        Object plan;
        // An unparseable list, or a component not matching COMPONENT_PATTERN, is refused before
        // anything is written.
        if (current == null) {
            plan = new com.bralavan.screenreader.shizuku.RefusedResult(
                    com.bralavan.screenreader.shizuku.RefusalReason.BAD_LIST, StringsKt.take(raw, 200));
        } else if (!((Pattern) com.bralavan.screenreader.shizuku.ComponentFilters.COMPONENT_PATTERN.toPattern()).matcher(component).matches()) {
            plan = new com.bralavan.screenreader.shizuku.RefusedResult(
                    com.bralavan.screenreader.shizuku.RefusalReason.BAD_COMPONENT, component);
        } else {
            boolean present = com.bralavan.screenreader.shizuku.ComponentFilters.isComponentListed(current, component);
            boolean enable = want != null ? want : !present;
            // Disabling a component that normalizes to our own service is refused, and that
            // refusal is spoken as the protected message.
            if (!enable && Objects.equals(
                    com.bralavan.screenreader.shizuku.ComponentFilters.normalizeComponent(component),
                    com.bralavan.screenreader.shizuku.ComponentFilters.normalizeComponent(fsr))) {
                plan = new com.bralavan.screenreader.shizuku.RefusedResult(
                        com.bralavan.screenreader.shizuku.RefusalReason.PROTECTED, component);
            } else {
                List<String> updated;
                // Worked example: current [A, B], component B, mode OFF gives updated [A] and
                // removed [B], and the plan writes "A" with changed true. Enabling a component
                // already listed leaves updated equal to current, so nothing is written.
                if (enable && !present) {
                    updated = (List<String>) CollectionsKt.plus(current, component);
                } else if (!enable && present) {
                    updated = new ArrayList<>();
                    for (String entry : current) {
                        if (!Objects.equals(com.bralavan.screenreader.shizuku.ComponentFilters.normalizeComponent(entry),
                                com.bralavan.screenreader.shizuku.ComponentFilters.normalizeComponent(component))) {
                            updated.add(entry);
                        }
                    }
                } else {
                    updated = current;
                }
                // removed collects every current entry that normalizes to the component, so
                // different spellings of the same component are dropped together.
                List<String> removed = new ArrayList<>();
                for (String entry : current) {
                    if (Objects.equals(com.bralavan.screenreader.shizuku.ComponentFilters.normalizeComponent(entry),
                            com.bralavan.screenreader.shizuku.ComponentFilters.normalizeComponent(component))) {
                        removed.add(entry);
                    }
                }
                // Every old entry must be kept or deliberately removed, and our own service must survive.
                for (String entry : current) {
                    if (!updated.contains(entry) && !removed.contains(entry)) {
                        throw new IllegalStateException("lost an entry");
                    }
                }
                // These checks throw IllegalStateException out of the method instead of speaking,
                // so a broken rule reaches the caller as an exception.
                if (com.bralavan.screenreader.shizuku.ComponentFilters.isComponentListed(current, fsr)
                        && !com.bralavan.screenreader.shizuku.ComponentFilters.isComponentListed(updated, fsr)) {
                    throw new IllegalStateException("lost our own service");
                }
                // Entries are joined with colons, the separator the setting uses. changed compares
                // the new list with the old one, and enabledAfter records the state that was
                // decided.
                plan = new com.bralavan.screenreader.shizuku.OkResult(CollectionsKt.joinToString(updated, ":", "", "", -1, "...", null),
                        !updated.equals(current), enable);
            }
        }

        if (plan instanceof com.bralavan.screenreader.shizuku.RefusedResult) {
            com.bralavan.screenreader.shizuku.RefusedResult refused = (com.bralavan.screenreader.shizuku.RefusedResult) plan;
            speak(refused.reason == com.bralavan.screenreader.shizuku.RefusalReason.PROTECTED
                    ? getString(com.bralavan.screenreader.lite.R.string.a11y_own_protected)
                    : getString(com.bralavan.screenreader.lite.R.string.act_failed));
            return;
        }

        com.bralavan.screenreader.shizuku.OkResult ok = (com.bralavan.screenreader.shizuku.OkResult) plan;
        if (ok.changed) {
            // An empty list deletes the setting rather than writing an empty string.
            com.bralavan.screenreader.shizuku.ShellResult r = com.bralavan.screenreader.shizuku.ShizukuShell.exec(c, ok.newValue.length() == 0
                    ? "settings delete secure enabled_accessibility_services"
                    : "settings put secure enabled_accessibility_services "
                    + com.bralavan.screenreader.shizuku.ShizukuShell.quote(ok.newValue));
            if (r == null || !r.isSuccess()) {
                speak(getString(com.bralavan.screenreader.lite.R.string.act_failed));
                return;
            }
            if (ok.enabledAfter) {
                // The master accessibility switch is turned on only when enabling, and the result
                // of that call is not checked.
                com.bralavan.screenreader.shizuku.ShizukuShell.exec(c, "settings put secure accessibility_enabled 1");
            }
            // Read the list back; when it can be parsed it must show the requested state.
            r = com.bralavan.screenreader.shizuku.ShizukuShell.exec(c, "settings get secure enabled_accessibility_services");
            String actual = r == null ? null : r.output;
            List<String> after = actual == null ? null
                    : com.bralavan.screenreader.shizuku.ComponentFilters.parseComponentList(actual);
            // If the readback fails or cannot be parsed, the write is taken as done; only a parsed
            // list in the wrong state is spoken as a failure.
            if (after != null
                    && com.bralavan.screenreader.shizuku.ComponentFilters.isComponentListed(after, component) != ok.enabledAfter) {
                speak(getString(com.bralavan.screenreader.lite.R.string.act_failed));
                return;
            }
        }
        // Also reached when nothing changed, so a request already in effect still speaks its state
        // with the app label.
        speak(getString(ok.enabledAfter ? com.bralavan.screenreader.lite.R.string.act_state_on
                : com.bralavan.screenreader.lite.R.string.act_state_off, label));
    }
}
