/*
 * A function object whose kind selects the behaviour. As a one-argument function, kinds 2 to 6
 * turn a Boolean into shell commands that switch Wi-Fi, Bluetooth, mobile data, airplane mode or
 * NFC. Kind 8 starts an Intent, and kind 7 or any other kind speaks a String. As a two-argument
 * function, kind 0 speaks the outcome of a live send and any other kind speaks the outcome of a
 * chat send. The constructor used sets the arity given to Lambda.
 */
package app.reader;

import android.content.Intent;

import com.bralavan.screenreader.lite.R;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;

public final class ToggleAction extends Lambda implements Function2, Function1 {
    public final ServiceContext owner;
    public final int kind;

    // Two-argument form: reports the result of a send.
    public ToggleAction(ServiceContext owner, int kind) {
        super(2);
        this.owner = owner;
        this.kind = kind;
    }

    // Single-argument form: builds shell commands, speaks a message or starts an intent.
    public ToggleAction(ServiceContext owner, int kind, boolean unary) {
        super(1);
        this.owner = owner;
        this.kind = kind;
    }

    /**
     * An argument of the wrong type for the kind fails with a ClassCastException at the cast. A
     * null Boolean fails when it is unboxed.
     */
    @Override
    public Object invoke(Object obj) {
        switch (kind) {
            case 2:
                return wifiCommands((Boolean) obj);
            case 3:
                return bluetoothCommands((Boolean) obj);
            case 4:
                return mobileDataCommands((Boolean) obj);
            case 5:
                return airplaneCommands((Boolean) obj);
            case 6:
                return nfcCommands((Boolean) obj);
            case 7:
                return label((String) obj);
            case 8:
                return actionIntent((Intent) obj);
            default:
                return label((String) obj);
        }
    }

    @Override
    public Object invoke(Object obj, Object obj2) {
        switch (kind) {
            case 0:
                return liveResult(obj, obj2);
            default:
                return chatResult(obj, obj2);
        }
    }

    /**
     * stateWord supplies the on or off word. Each builder returns a list of command strings rather
     * than running them.
     */
    private Object wifiCommands(boolean on) {
        return CollectionsKt.listOf("svc wifi " + ServiceContext.stateWord(owner, on));
    }

    private Object bluetoothCommands(boolean on) {
        // Bluetooth and mobile data yield two commands each, one cmd form and one svc form. The
        // order is cmd then svc for Bluetooth and svc then cmd for data.
        return CollectionsKt.listOf(new String[]{"cmd bluetooth_manager " + ServiceContext.stateWord(owner, on), "svc bluetooth " + ServiceContext.stateWord(owner, on)});
    }

    private Object mobileDataCommands(boolean on) {
        return CollectionsKt.listOf(new String[]{"svc data " + ServiceContext.stateWord(owner, on), "cmd phone data " + ServiceContext.stateWord(owner, on)});
    }

    private Object airplaneCommands(boolean on) {
        return CollectionsKt.listOf("cmd connectivity airplane-mode " + ServiceContext.stateWord(owner, on));
    }

    private Object nfcCommands(boolean on) {
        return CollectionsKt.listOf("svc nfc " + ServiceContext.stateWord(owner, on));
    }

    private Object actionIntent(Intent intent) {
        owner.startIntent(intent);
        return Unit.INSTANCE;
    }

    private Object label(String str) {
        owner.speak(str);
        return Unit.INSTANCE;
    }

    // Empty message for a plain success, which is then not spoken.
    private Object chatResult(Object code, Object text) {
        // Status -2 and 2 both speak chat_old_max, and -1 speaks live_no_max. Any other status
        // uses the given text unless it is null or blank; then status 1 becomes empty and anything
        // else becomes live_failed. Example: status 0 with text "  " speaks live_failed, while
        // status 3 with "ok" speaks "ok".
        int status = ((Number) code).intValue();
        String message = (String) text;
        ServiceContext owner = this.owner;
        if (status != -2) {
            if (status == -1) {
                message = owner.getString(R.string.live_no_max);
            } else if (status != 2) {
                if (message == null || StringsKt.isBlank(message)) {
                    if (status == 1) {
                        message = "";
                    } else {
                        message = owner.getString(R.string.live_failed);
                    }
                }
            } else {
                message = owner.getString(R.string.chat_old_max);
            }
        } else {
            message = owner.getString(R.string.chat_old_max);
        }
        if (!StringsKt.isBlank(message)) {
            owner.speak(message);
        }
        return Unit.INSTANCE;
    }

    private Object liveResult(Object code, Object text) {
        // Uses the same mapping as chatResult but with the live strings: -2 and 2 give
        // live_old_max, and -1 gives live_no_max. A null or blank text becomes live_sent for
        // status 1 and live_failed otherwise. Example: status 1 with null speaks live_sent.
        int status = ((Number) code).intValue();
        String message = (String) text;
        ServiceContext owner = this.owner;
        if (status != -2) {
            if (status != -1) {
                if (status != 2) {
                    if (message == null || StringsKt.isBlank(message)) {
                        message = owner.getString(status == 1 ? R.string.live_sent : R.string.live_failed);
                    }
                } else {
                    message = owner.getString(R.string.live_old_max);
                }
            } else {
                message = owner.getString(R.string.live_no_max);
            }
        } else {
            message = owner.getString(R.string.live_old_max);
        }
        // Unlike chatResult, there is no blank check here, so a non-blank caller text or a
        // resource string is always spoken.
        owner.speak(message);
        return Unit.INSTANCE;
    }
}
