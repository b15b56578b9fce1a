/*
 * Backs the Context-taking tweak actions of TweakRunner, with the variant selecting animation
 * restore, standby bucket set or restore, renice, refresh-rate selection or animation off. The
 * save/restore pairs keep their earlier state in Core under a key that is filled once before the
 * change and cleared only after a successful restore. Each branch runs shell commands through
 * ShizukuShell.exec and returns its ShellResult, or the null that exec returns. The default branch
 * instead looks up an accessibility node by id on the ReaderService receiver.
 */
package com.bralavan.screenreader.shizuku;

import android.content.Context;
import android.os.Handler;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.service.ReaderService;

import app.interop.CallbackAdapter;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;
import kotlin.ranges.IntRange;
import kotlin.sequences.SequencesKt;
import kotlin.text.StringsKt;
import kotlin.Triple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Function reference used for the tweak actions of {@link TweakRunner}; the variant picks the action.
 */
public final class ShellAction extends FunctionReferenceImpl implements Function1 {

    /**
     * Fixed per instance; TweakRunner builds one instance per action with variants 0 to 5, and any
     * other value reaches the node lookup.
     */
    public final int variant;

    public ShellAction(Object receiver, Class owner, String name, String signature, int variant) {
        super(1, receiver, owner, name, signature, 0);
        this.variant = variant;
    }

    @Override
    public final Object invoke(Object p0) {
        Object result = null;
        Object receiver = this.receiver;
        switch (this.variant) {
            case 0: {
                // animRestore: puts back the animation scales saved by animOff
                Context c = (Context) p0;
                Intrinsics.checkNotNullParameter(c, "p0");
                String saved = Core.INSTANCE.get("sz_anim_saved");
                String[] delimiters = {","};
                List parts;
                // The saved value is the comma-joined list written by animOff, such as
                // "1.0,0.5,1.0".
                parts = StringsKt.split(saved, delimiters, false, 0);
                // Only a list with exactly three parts, one per animScaleKeys entry, is used; an
                // empty saved value splits into a single part and gives "nothing saved".
                if (parts.size() == 3) {
                    result = parts;
                }
                ShellResult shellResult;
                // "nothing saved" carries exit code 0, so applyAll counts the undo as successful
                // and records the tweak as no longer applied.
                if (result == null) {
                    shellResult = new ShellResult("nothing saved", 0);
                } else {
                    Handler handler = ShizukuShell.mainHandler;
                    Collection keys = TweakRunner.animScaleKeys;
                    // Joins one restore command per key index with " && ", with the adapter
                    // pairing each index with the matching saved value.
                    shellResult = ShizukuShell.exec(c,
                            CollectionsKt.joinToString(new IntRange(0, keys.size() - 1), " && ", "", "", -1, "...",
                                    new CallbackAdapter(1, result)));
                    // The saved scales are cleared only after a successful restore, so a failed
                    // restore can be retried and the next animOff will save fresh values.
                    if (shellResult != null && shellResult.isSuccess()) {
                        Core.INSTANCE.set("sz_anim_saved", "");
                    }
                }
                return shellResult;
            }
            case 1: {
                // bucket: remembers the current standby bucket, then moves the app to "active"
                Context c = (Context) p0;
                Intrinsics.checkNotNullParameter(c, "p0");
                String packageName = c.getPackageName();
                Core core = Core.INSTANCE;
                // The original bucket is captured only when nothing is saved yet, so applying the
                // tweak again does not overwrite it with "active".
                if (Intrinsics.areEqual(core.get("sz_bucket_saved"), "")) {
                    Handler handler = ShizukuShell.mainHandler;
                    ShellResult current = ShizukuShell.exec(c, "am get-standby-bucket " + packageName);
                    if (current != null) {
                        String output = current.output;
                        if (output != null) {
                            String trimmed = StringsKt.trim(output).toString();
                            if (trimmed != null) {
                                // Output that does not parse as an integer leaves nothing saved,
                                // and the bucket is still set to active below.
                                Number bucketValue = StringsKt.toIntOrNull(trimmed);
                                if (bucketValue != null) {
                                    core.set("sz_bucket_saved", String.valueOf(bucketValue.intValue()));
                                }
                            }
                        }
                    }
                }
                Handler handler = ShizukuShell.mainHandler;
                return ShizukuShell.exec(c, "am set-standby-bucket " + packageName + " active");
            }
            case 2: {
                // bucketRestore: maps the saved bucket number back to its name
                Context c = (Context) p0;
                Intrinsics.checkNotNullParameter(c, "p0");
                Core core = Core.INSTANCE;
                String saved = core.get("sz_bucket_saved");
                String bucketName;
                // Maps the numeric bucket saved by the bucket branch back to the name the set
                // command takes; for example, "40" becomes "rare".
                switch (saved) {
                    case "10":
                        bucketName = "active";
                        break;
                    case "30":
                        bucketName = "frequent";
                        break;
                    case "40":
                        bucketName = "rare";
                        break;
                    case "45":
                        bucketName = "restricted";
                        break;
                    default:
                        // An empty or unrecognised saved value restores "working_set".
                        bucketName = "working_set";
                        break;
                }
                Handler handler = ShizukuShell.mainHandler;
                ShellResult shellResult = ShizukuShell.exec(c,
                        "am set-standby-bucket " + c.getPackageName() + " " + bucketName);
                // Clearing the saved bucket only on success lets a later bucket action capture the
                // bucket again.
                if (shellResult != null && shellResult.isSuccess()) {
                    core.set("sz_bucket_saved", "");
                }
                return shellResult;
            }
            case 3: {
                Context c = (Context) p0;
                Intrinsics.checkNotNullParameter(c, "p0");
                // Delegates to TweakRunner.renice, which steps through nice levels from strongest
                // to weakest.
                return TweakRunner.renice(c);
            }
            case 4: {
                // refresh: picks the widest display mode with the highest refresh rate
                Context c = (Context) p0;
                Intrinsics.checkNotNullParameter(c, "p0");
                // A null dump means exec gave no result, and that null is returned unchanged at
                // the end.
                ShellResult dump = ShizukuShell.exec(c, "dumpsys display");
                if (dump != null) {
                    Regex modeRegex = new Regex("width=(\\d+), height=(\\d+), fps=([\\d.]+)");
                    String output = dump.output;
                    if (output.length() < 0) {
                        throw new IndexOutOfBoundsException("Start index out of bounds: 0, input length: "
                                + output.length());
                    }
                    // Each regex match becomes a (width string, height string, fps float) Triple
                    // through ShellCommand.parseDisplayMode.
                    Iterable modes = SequencesKt.toList(SequencesKt.map(modeRegex.findAll(output, 0), ShellCommand.parseDisplayMode));
                    Iterator iterator = modes.iterator();
                    if (iterator.hasNext()) {
                        result = iterator.next();
                        if (iterator.hasNext()) {
                            Triple first = (Triple) result;
                            // The score ranks width first and then whole fps; for example, 1080
                            // wide at 120 fps scores 10800120 and 1440 wide at 60 fps scores
                            // 14400060, so the wider mode wins.
                            int bestScore = Integer.parseInt((String) first.getFirst()) * 10000
                                    + (int) ((Number) first.getThird()).floatValue();
                            do {
                                Object candidate = iterator.next();
                                Triple mode = (Triple) candidate;
                                int score = Integer.parseInt((String) mode.getFirst()) * 10000
                                        + (int) ((Number) mode.getThird()).floatValue();
                                // A strict comparison keeps the first of equally scored modes.
                                if (bestScore < score) {
                                    result = candidate;
                                    bestScore = score;
                                }
                            } while (iterator.hasNext());
                        }
                    }
                    Triple best = (Triple) result;
                    if (best == null) {
                        result = new ShellResult("no display modes found", 1);
                    } else {
                        // Collects every mode with the best mode's width and height, so that the
                        // highest refresh rate for that size is chosen next.
                        ArrayList sameSize = new ArrayList<>();
                        for (Object mode : modes) {
                            Triple triplet = (Triple) mode;
                            if (Intrinsics.areEqual(triplet.getFirst(), best.getFirst()) && Intrinsics.areEqual(triplet.getSecond(), best.getSecond())) {
                                sameSize.add(mode);
                            }
                        }
                        Iterator sameIterator = sameSize.iterator();
                        if (!sameIterator.hasNext()) {
                            // The best mode itself matches its own size, so the list is never
                            // empty here.
                            throw new NoSuchElementException();
                        }
                        Object fastest = sameIterator.next();
                        if (sameIterator.hasNext()) {
                            float fastestFps = ((Number) ((Triple) fastest).getThird()).floatValue();
                            do {
                                Object candidate = sameIterator.next();
                                float fps = ((Number) ((Triple) candidate).getThird()).floatValue();
                                // The fps comparison uses the full float, while the score above
                                // truncated it; for example, this step separates 59.94 from 60.
                                if (Float.compare(fastestFps, fps) < 0) {
                                    fastest = candidate;
                                    fastestFps = fps;
                                }
                            } while (sameIterator.hasNext());
                        }
                        Triple chosen = (Triple) fastest;
                        Handler handler = ShizukuShell.mainHandler;
                        // Requests the chosen width, height and fps as the preferred display mode.
                        result = ShizukuShell.exec(c,
                                "cmd display set-user-preferred-display-mode " + chosen.getFirst() + " " + chosen.getSecond() + " " + chosen.getThird());
                    }
                }
                // Holds null if the dump was null, a "no display modes found" result with exit
                // code 1, or the result of the set command.
                return result;
            }
            case 5: {
                // animOff: saves the current animation scales once, then sets them all to 0
                Context c = (Context) p0;
                Intrinsics.checkNotNullParameter(c, "p0");
                // The current scales are saved only once, so repeated animOff calls cannot
                // overwrite the originals with the zeros set below.
                if (Intrinsics.areEqual(Core.INSTANCE.get("sz_anim_saved"), "")) {
                    List keys = TweakRunner.animScaleKeys;
                    ArrayList savedScales = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(keys, 10));
                    Iterator it = keys.iterator();
                    while (it.hasNext()) {
                        Handler handler = ShizukuShell.mainHandler;
                        // The keys are read one by one in animScaleKeys order, which is the order
                        // animRestore later uses to match values to keys.
                        ShellResult current = ShizukuShell.exec(c, "settings get global " + ((String) it.next()));
                        String value = "1.0";
                        if (current != null && current.output != null) {
                            String trimmed = StringsKt.trim(current.output).toString();
                            // A missing, blank or "null" reading is stored as "1.0", so the
                            // restore always has three usable values.
                            if (trimmed != null && trimmed.length() > 0 && !trimmed.equals("null")) {
                                value = trimmed;
                            }
                        }
                        savedScales.add(value);
                    }
                    Core.INSTANCE.set("sz_anim_saved", CollectionsKt.joinToString(savedScales, ",", "", "", -1, "...", null));
                }
                Handler handler = ShizukuShell.mainHandler;
                ShellCommand resetAnimScale = ShellCommand.resetAnimScale;
                // Sets every animation scale to 0 in one command joined with " && ", so it stops
                // at the first failing setting.
                return ShizukuShell.exec(c, CollectionsKt.joinToString(TweakRunner.animScaleKeys, " && ", "", "", -1, "...", resetAnimScale));
            }
            default: {
                // The node-lookup reference receives a long id and returns the matching node found
                // by the ReaderService receiver.
                long nodeId = ((Number) p0).longValue();
                ReaderService readerService = (ReaderService) receiver;
                long[] delays = ReaderService.tapDelaysMs;
                return readerService.findNodeById(nodeId);
            }
        }
    }
}
