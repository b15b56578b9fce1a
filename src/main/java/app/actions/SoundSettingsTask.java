/*
 * Two jobs over a list passed in by the activity, chosen by mode. Mode 0 takes picked document
 * Uris and returns PendingRequest entries for every usable sound. Plain audio files are opened
 * later through their Uri. Zip archives are read right away, and each matching audio entry is
 * copied into memory. Any other mode takes installed TextToSpeech engines and opens a choice
 * dialog with a leading default row. The dialog is handed an OptionSelectListener in engine mode,
 * which saves the chosen engine name.
 */
package app.actions;

import android.content.Context;
import android.net.Uri;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.ui.MainActivity;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import app.reader.SwitchSupplier;
import app.reader.ScreenUtils;
import app.reader.PendingRequest;
import app.reader.UriStreamOpener;
import kotlin.jvm.internal.Lambda;
import kotlin.text.StringsKt;
import app.util.UtilsKt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class SoundSettingsTask extends Lambda implements Function0 {
    public final int mode;
    public final MainActivity activity;
    public final ArrayList items;

    public SoundSettingsTask(MainActivity activity, ArrayList items, int mode) {
        super(0);
        this.mode = mode;
        this.activity = activity;
        this.items = items;
    }

    @Override
    public Object invoke() {
        // For mode 0 the list holds Uri values; for the engine chooser it holds
        // TextToSpeech.EngineInfo.
        ArrayList items = this.items;
        MainActivity activity = this.activity;
        switch (this.mode) {
            case 0: {
                // Collects sound sources from picked files; zip archives are unpacked into memory.
                Context context = activity.getApplicationContext();
                ArrayList list = new ArrayList<>();
                for (Uri uri : (ArrayList<Uri>) items) {
                    String name = ScreenUtils.INSTANCE.queryDisplayName(context, uri);
                    String type;
                    try {
                        // A null type or a failed lookup both become "", so only the name test can
                        // then classify the file.
                        type = context.getContentResolver().getType(uri);
                        if (type == null) {
                            type = "";
                        }
                    } catch (Throwable e) {
                        type = "";
                    }
                    String lowerName = name.toLowerCase(Locale.ROOT);
                    // A file counts as a zip if its lowercased name ends in ".zip" or its MIME
                    // type is one of the two zip types. Anything else must look like audio by name
                    // or by an "audio/" type, or it is skipped.
                    if (!StringsKt.endsWith(lowerName, ".zip", false) && !type.equals("application/zip")
                            && !type.equals("application/x-zip-compressed")) {
                        if (!ScreenUtils.INSTANCE.isAudioFile(name) && !StringsKt.startsWith(type, "audio/", false)) {
                            continue;
                        }
                        // No bytes are read here. The opener is kept so the file can be read
                        // later.
                        UriStreamOpener opener = new UriStreamOpener(context, uri, 1);
                        list.add(new PendingRequest(name, opener));
                        continue;
                    }
                    ArrayList entries = new ArrayList<>();
                    try {
                        InputStream input = context.getContentResolver().openInputStream(uri);
                        if (input != null) {
                            // Try-with-resources closes the zip stream, and with it the input,
                            // even when reading fails partway. A null stream from the resolver
                            // gives no entries.
                            try (ZipInputStream zip = new ZipInputStream(input)) {
                                while (true) {
                                    // data is reset for every entry, so an oversized or skipped
                                    // entry can never reuse the bytes of the one before it.
                                    byte[] data = null;
                                    // At most 300 entries are taken from one archive. Anything
                                    // beyond that is ignored.
                                    if (entries.size() >= 300) {
                                        break;
                                    }
                                    ZipEntry entry = zip.getNextEntry();
                                    if (entry == null) {
                                        break;
                                    }
                                    String entryName = entry.getName();
                                    // Folder paths are dropped, so "sounds/click.ogg" becomes
                                    // "click.ogg". Entries with the same file name in different
                                    // folders therefore get the same name.
                                    String fileName = StringsKt.substringAfterLast(entryName, '/', entryName);
                                    if (!entry.isDirectory()) {
                                        Set extensions = UtilsKt.setOf(new String[]{"wav", "ogg", "mp3", "m4a", "aac",
                                                "flac", "opus", "amr", "3gp", "mid", "wma", "oga"});
                                        // The extension is the text after the last dot,
                                        // lowercased, so "Beep.WAV" gives "wav". A name without a
                                        // dot gives "", which is not in the set.
                                        String extension = StringsKt.substringAfterLast(fileName, '.', "")
                                                .toLowerCase(Locale.ROOT);
                                        // Names starting with "." are skipped even when their
                                        // extension matches.
                                        if (extensions.contains(extension) && !StringsKt.startsWith(fileName, ".", false)) {
                                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                            byte[] chunk = new byte[16384];
                                            // Entries larger than 3 MiB are skipped.
                                            do {
                                                int read = zip.read(chunk);
                                                if (read < 0) {
                                                    data = buffer.toByteArray();
                                                    break;
                                                }
                                                buffer.write(chunk, 0, read);
                                            } while (buffer.size() <= 3145728L);
                                            if (data != null) {
                                                SwitchSupplier supplier = new SwitchSupplier(0, data);
                                                entries.add(new PendingRequest(fileName, supplier));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Any failure while reading is only logged. Entries already collected from
                        // that archive are still added below, because entries lives outside the
                        // try.
                        Log.w("FSR.Packs", "zip", e);
                    }
                    // Results keep the order of the picked Uris, and each archive's entries keep
                    // their order inside the archive.
                    CollectionsKt.addAll(list, entries);
                }
                return list;
            }
            default: {
                List defaultLabel = CollectionsKt.listOf(activity.str(R.string.rd_engine_default, new Object[0]));
                ArrayList labels = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
                Iterator iterator = items.iterator();
                while (iterator.hasNext()) {
                    labels.add(((TextToSpeech.EngineInfo) iterator.next()).label);
                }
                // options and engineNames are built in the same order with one extra leading
                // element, so row i of the dialog matches engineNames[i]. For example, with
                // engines A and B, row 0 is the default (""), row 1 is A and row 2 is B.
                List options = CollectionsKt.plus(defaultLabel, labels);
                List defaultName = CollectionsKt.listOf("");
                ArrayList names = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(items, 10));
                Iterator nameIterator = items.iterator();
                while (nameIterator.hasNext()) {
                    names.add(((TextToSpeech.EngineInfo) nameIterator.next()).name);
                }
                List engineNames = CollectionsKt.plus(defaultName, names);
                UiBuilder uiBuilder = activity.getUiBuilder();
                String title = activity.str(R.string.rd_engine);
                // A stored engine that is not among the installed ones gives -1, so the default
                // row is shown as selected.
                int indexOf = engineNames.indexOf(Core.INSTANCE.get("speech_engine"));
                uiBuilder.showChoiceDialog(title, options, indexOf >= 0 ? indexOf : 0,
                        new OptionSelectListener(engineNames, activity, 3));
                return Unit.INSTANCE;
            }
        }
    }
}
