/*
 * Runs one of many main-activity callbacks, chosen by the kind code fixed at construction. The
 * callbacks export and import the Core configuration through a content URI, build labels, handle
 * menu picks, and store settings in Core before notifying the running ReaderService or the
 * activity. Kinds 2, 7, 12 and 14 return a String, and every other kind returns Unit. Any
 * throwable, including checked ones such as the JSONException that kind 6 can raise, leaves invoke
 * unchecked through sneakyThrow.
 */
package app.actions;

import android.net.Uri;
import android.os.Build;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import app.interop.DispatchRunnable;
import app.reader.ReaderUtils;
import app.reader.ServiceActionTask;
import app.reader.SoundBank;
import app.reader.SoundChannel;
import app.reader.SpeechUtil;
import app.util.UtilsKt;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.text.Charsets;

import org.json.JSONObject;

public final class ActivityCallback extends Lambda implements Function1 {
    /**
     * Selects the branch of invoke. Values 0 to 16 have their own case, and any other value,
     * including negatives, takes the default toast branch.
     */
    public final int kind;
    public final MainActivity activity;

    public ActivityCallback(int i, MainActivity mainActivity) {
        // Arity 1 for the Kotlin Lambda base, which matches the single argument invoke receives.
        super(1);
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        try {
            switch (this.kind) {
                case 0: {
                    Uri u = (Uri) obj;
                    Intrinsics.checkNotNullParameter(u, "u");
                    MainActivity self = this.activity;
                    // The failure message is the default. It becomes io_saved only after the bytes
                    // are written and the stream is closed; a Core that isn't ready, a null stream
                    // or any throwable leaves io_failed.
                    int messageRes = R.string.io_failed;
                    if (Core.INSTANCE.getReady()) {
                        try {
                            // Mode "wt" opens for writing with truncation, so a shorter export
                            // leaves none of an older, longer file's bytes behind.
                            OutputStream stream = self.getContentResolver().openOutputStream(u, "wt");
                            if (stream != null) {
                                try {
                                    byte[] bytes = Core.cfgExport().getBytes(Charsets.UTF_8);
                                    Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                                    stream.write(bytes);
                                } catch (Throwable error) {
                                    // On a write failure the stream is closed before rethrowing.
                                    // The outer catch then swallows the error, so the user sees
                                    // the io_failed toast.
                                    UtilsKt.closeFinally(stream, error);
                                    throw error;
                                }
                                UtilsKt.closeFinally(stream, null);
                                messageRes = R.string.io_saved;
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    self.toast(self.str(messageRes));
                    return Unit.INSTANCE;
                }
                case 1: {
                    Uri u = (Uri) obj;
                    Intrinsics.checkNotNullParameter(u, "u");
                    MainActivity self = this.activity;
                    // Stays null when the stream can't be opened or reading throws, which leads to
                    // the io_failed toast below.
                    String content = null;
                    try {
                        InputStream stream = self.getContentResolver().openInputStream(u);
                        if (stream != null) {
                            String read;
                            try {
                                read = new String(UtilsKt.readBytes(stream), Charsets.UTF_8);
                            } catch (Throwable error) {
                                UtilsKt.closeFinally(stream, error);
                                throw error;
                            }
                            UtilsKt.closeFinally(stream, null);
                            content = read;
                        }
                    } catch (Throwable ignored) {
                    }
                    // Oversized files are rejected as unreadable
                    if (content != null && content.length() <= 4000000) {
                        // A Core that isn't ready and a false result from cfgImport both produce
                        // bk_bad_file. A file too long or unreadable produces io_failed instead.
                        if (Core.INSTANCE.getReady() && Core.cfgImport(content)) {
                            try {
                                // With no running service the reload is skipped. A failing reload
                                // is ignored so the success toast still appears.
                                ReaderService service = ReaderService.instance;
                                if (service != null) {
                                    service.reloadConfig();
                                }
                            } catch (Throwable ignored) {
                            }
                            self.toast(self.str(R.string.bk_imported));
                            self.renderTopScreen();
                        } else {
                            self.toast(self.str(R.string.bk_bad_file));
                        }
                    } else {
                        self.toast(self.str(R.string.io_failed));
                    }
                    return Unit.INSTANCE;
                }
                case 2: {
                    Pair pair = (Pair) obj;
                    // The pair holds (size key, display name). ListenStarter uses this kind as the
                    // per-item transform of joinToString, so each applied tweak becomes one
                    // "label: name" line.
                    Intrinsics.checkNotNullParameter(pair, "<name for destructuring parameter 0>");
                    String key = (String) pair.getFirst();
                    String name = (String) pair.getSecond();
                    MainActivity self = this.activity;

                    int sizeLabelRes = MainActivity.sizeLabelRes(key);

                    return SpeechUtil.concat3(self.str(sizeLabelRes), ": ", name);
                }
                case 3: {
                    MainActivity self = this.activity;
                    int selected = ((Number) obj).intValue();

                    // Positions 0 to 3 open "group:1" to "group:4"; for example, position 2 pushes
                    // "group:3".
                    if (selected < 4) {
                        String tag = "group:" + (selected + 1);
                        self.pushScreen(tag);
                    } else {
                        int offset = selected - 4;
                        // The own-gesture entry only exists from API 34 and shifts the later entries by one
                        boolean ownGestureOptionShown = Build.VERSION.SDK_INT >= 34;
                        // On API 34 and later, position 4 toggles own gestures, 5 opens practice
                        // and 6 or higher asks to reset. Below 34, position 4 opens practice and 5
                        // or higher asks to reset.
                        if (ownGestureOptionShown && offset == 0) {
                            boolean enabled = MainActivity.ownGesturesEnabled();
                            // The confirm label reflects the current state. GestureToggleTask
                            // receives that state to act on when confirmed.
                            self.getUiBuilder().showConfirmDialog(self.str(R.string.own_g_title),
                                    self.str(R.string.own_g_msg),
                                    self.str(enabled
                                            ? R.string.own_g_turn_off
                                            : R.string.own_g_turn_on),
                                    new GestureToggleTask(enabled, self));
                        } else if ((ownGestureOptionShown ? selected - 5 : offset) == 0) {
                            self.pushScreen("practice");
                        } else {
                            UiBuilder ui = self.getUiBuilder();
                            String title = self.str(R.string.nav_reset_all);
                            String message = self.str(R.string.rd_reset_confirm);
                            String confirmLabel = self.str(R.string.rd_reset_do);
                            // MenuAction kind 11 runs only if the user confirms the reset dialog.
                            MenuAction action = new MenuAction(11, self);
                            ui.showConfirmDialog(title, message, confirmLabel, action);
                        }
                    }
                    return Unit.INSTANCE;
                }
                case 4: {
                    int neutralIndex = ((Number) obj).intValue();
                    // The index must be inside localeCodes, or the array access throws and the
                    // exception escapes invoke.
                    Core.INSTANCE.set("app_locale", MainActivity.localeCodes[neutralIndex]);

                    ReaderService service = ReaderService.instance;
                    if (service != null) {
                        // A running service re-applies the stored locale and reloads its strings,
                        // so its output follows the new language.
                        UtilsKt.loadStrings(UtilsKt.applyAppLocale(service));
                    }
                    ArrayList arrayList = this.activity.screenStack;
                    // Pops the top screen entry before recreate(). The stack must not be empty,
                    // because remove(-1) throws.
                    arrayList.remove(arrayList.size() - 1);
                    this.activity.recreate();
                    return Unit.INSTANCE;
                }
                case 5: {
                    int index = ((Number) obj).intValue();
                    Core.INSTANCE.set("sound_pack", SoundBank.PACK_NAMES[index]);
                    ReaderService svc = ReaderService.instance;
                    if (svc != null) {
                        // With a running service, ServiceActionTask kind 24 is posted to its sound
                        // handler. Otherwise DispatchRunnable kind 12 runs on the activity
                        // executor with the activity's own SoundBank, and nothing runs when that
                        // bank is null.
                        svc.soundHandler.post(new ServiceActionTask(24, svc));
                    } else {
                        MainActivity host = this.activity;
                        SoundBank lib = host.soundLibrary;
                        if (lib != null) {
                            host.executor.execute(new DispatchRunnable(lib, host, 12));
                        }
                    }
                    // The top screen is redrawn on both paths.
                    this.activity.renderTopScreen();
                    return Unit.INSTANCE;
                }
                case 6: {
                    boolean enabled = ((Boolean) obj).booleanValue();
                    // The PRACTICE_TOGGLE message carries no target value. It is sent only when
                    // the requested state differs from the stored flag, so a repeated request
                    // doesn't flip the mode back.
                    if (enabled != Core.INSTANCE.flag("practice_mode")) {
                        String practiceMsgJson = new JSONObject().put("type", "PRACTICE_TOGGLE").toString();
                        Intrinsics.checkNotNullExpressionValue(practiceMsgJson, "toString(...)");
                        Core.run(practiceMsgJson, false);
                    }
                    // With no service running, the flag is also written directly here.
                    if (ReaderService.instance == null) {
                        Core.INSTANCE.setFlag("practice_mode", enabled);
                    }
                    MainActivity self = this.activity;
                    // Redraws the top screen through ListenStarter kind 1 after a 200 ms delay.
                    self.mainHandler.postDelayed(new ListenStarter(1, self), 200L);
                    return Unit.INSTANCE;
                }
                case 7:
                    // Formats the slider value into the label; for example, 70 is passed as the
                    // single format argument of rd_sound_volume.
                    return this.activity.str(R.string.rd_sound_volume,
                            new Object[]{((Number) obj).intValue()});
                case 8: {
                    int volume = ((Number) obj).intValue();
                    // Core stores the number as text, so 70 is saved as "70".
                    Core.INSTANCE.set("sound_volume", String.valueOf(volume));
                    MainActivity.postServiceUpdate(this.activity);
                    return Unit.INSTANCE;
                }
                case 9: {
                    boolean enabled = ((Boolean) obj).booleanValue();
                    Core.INSTANCE.setFlag("vo_pacing", enabled);
                    MainActivity.postServiceUpdate(this.activity);
                    return Unit.INSTANCE;
                }
                case 10: {
                    boolean enabled = ((Boolean) obj).booleanValue();
                    Core.INSTANCE.setFlag("speech_duck", enabled);
                    // Kinds 10, 11, 13 and 15 call flushServiceOutput instead of
                    // postServiceUpdate.
                    MainActivity.flushServiceOutput(this.activity);
                    return Unit.INSTANCE;
                }
                case 11: {
                    MainActivity self = this.activity;
                    boolean enabled = ((Boolean) obj).booleanValue();
                    Core.INSTANCE.setFlag("speech_split", enabled);
                    MainActivity.flushServiceOutput(self);
                    return Unit.INSTANCE;
                }
                case 12:
                    return this.activity.str(R.string.rd_rate, new Object[]{((Number) obj).intValue()});
                case 13: {
                    int rate = ((Number) obj).intValue();
                    Core.INSTANCE.set("speech_rate", String.valueOf(rate));
                    MainActivity.flushServiceOutput(this.activity);
                    return Unit.INSTANCE;
                }
                case 14:
                    return this.activity.str(R.string.rd_pitch, new Object[]{((Number) obj).intValue()});
                case 15: {
                    int pitch = ((Number) obj).intValue();
                    Core.INSTANCE.set("speech_pitch", String.valueOf(pitch));
                    MainActivity.flushServiceOutput(this.activity);
                    return Unit.INSTANCE;
                }
                case 16: {
                    MainActivity self = this.activity;
                    int index2 = ((Number) obj).intValue();
                    Core core = Core.INSTANCE;
                    // The index refers to the list filterSupportedModes returns, and the enum
                    // name() is stored. The same index is looked up again after the flush to build
                    // the toast label.
                    SoundChannel channel = (SoundChannel) ReaderUtils.filterSupportedModes().get(index2);
                    core.set("speech_channel", channel.name());
                    MainActivity.flushServiceOutput(self);
                    MainActivity.postServiceUpdate(self);
                    SoundChannel mode = (SoundChannel) ReaderUtils.filterSupportedModes().get(index2);
                    String modeName = self.str(mode.labelRes);
                    self.toast(self.str(R.string.ch_changed, new Object[]{modeName}));
                    self.renderTopScreen();
                    return Unit.INSTANCE;
                }
                default: {
                    String text = (String) obj;
                    Intrinsics.checkNotNullParameter(text, "t");
                    // MessageTask kind 1 shows the text as a toast once the main handler runs it.
                    this.activity.mainHandler.post(new MessageTask(this.activity, text, 1));
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions pass through a method that declares none.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as JSONException without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
