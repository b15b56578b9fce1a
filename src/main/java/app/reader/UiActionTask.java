/*
 * Each task stores a ServiceContext, a string payload and a kind fixed at construction, and run
 * dispatches on the kind once. The JSON and clipboard paths turn every failure into a spoken
 * message; the toast path has no catch, so an error there propagates out of run.
 */
package app.reader;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;

import org.json.JSONObject;
import kotlin.text.StringsKt;

/**
 * Posted work for a {@link ServiceContext}: kind 0 runs a JSON action and speaks
 * a hint when it fails, kind 1 shows a toast, any other kind appends text to
 * the clipboard.
 */
public final class UiActionTask implements Runnable {
    public final int kind;
    public final ServiceContext owner;
    public final String payload;

    public UiActionTask(ServiceContext owner, String payload, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                UiActionTask.runJson(owner, payload);
                break;
            case 1:
                UiActionTask.showToast(owner, payload);
                break;
            default:
                UiActionTask.copyAppend(owner, payload);
                break;
        }
    }

    private static void showToast(ServiceContext runner, String msg) {
        Toast.makeText(runner.context, msg, Toast.LENGTH_LONG).show();
    }

    private static void runJson(ServiceContext runner, String json) {
        String msg;
        try {
            // A successful action returns at once, so nothing is spoken. NoServiceException is
            // caught before the general Throwable, so it gets its own message.
            runner.runAction(new JSONObject(json));
            return;
        } catch (NoServiceException e) {
            msg = runner.getString(R.string.act_needs_reader);
        } catch (Throwable t) {
            msg = runner.getString(R.string.act_failed);
        }
        runner.speak(msg);
    }

    private static void copyAppend(ServiceContext runner, String text) {
        Context c = runner.context;
        try {
            ClipboardManager cm = c.getSystemService(ClipboardManager.class);
            String prev;
            try {
                ClipData cur = cm.getPrimaryClip();
                // A missing or empty clip, or an error while reading it, leaves prev null, and
                // prev then becomes "".
                ClipData data = cur != null && cur.getItemCount() > 0 ? cur : null;
                ClipData.Item item = data != null ? data.getItemAt(0) : null;
                CharSequence text2 = item != null ? item.coerceToText(c) : null;
                prev = text2 != null ? text2.toString() : null;
            } catch (Throwable ignored) {
                prev = null;
            }
            if (prev == null) prev = "";
            // Example: clip "a" and text "b" give "a\nb"; an empty clip gives just "b".
            String appended = prev.isEmpty() ? text : (prev + "\n" + text);
            // The whole clip is replaced by a plain-text clip labeled "fsr", so non-text content
            // from the old clip survives only as its coerced text.
            cm.setPrimaryClip(ClipData.newPlainText("fsr", appended));
            // requireService can throw after the clipboard has already been written. In that case
            // the failure message is spoken instead of the confirmation.
            final ReaderService svc = runner.requireService();
            svc.getSounds().play(28);
            // The confirmation quotes at most the first 80 characters of the appended text.
            runner.speak(runner.getString(R.string.copy_appended, StringsKt.take(text, 80)));
        } catch (Throwable t) {
            runner.speak(runner.getString(R.string.act_failed));
        }
    }
}
