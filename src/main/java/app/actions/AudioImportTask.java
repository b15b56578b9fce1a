/*
 * Collects audio entries for an import list from one of two sources and hands them to
 * ListRefreshTask on the activity's mainHandler. A non-null tree Uri wins, and its document tree
 * is walked by collectAudioDocuments. Otherwise, when useMediaStore is set, the media store is
 * queried; with neither, the result is empty. Both source results are sorted with SortComparator
 * around case-insensitive string order. A failure in either source is only logged, so entries
 * gathered before it are still sorted and delivered.
 */
package app.actions;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralavan.screenreader.ui.MainActivity;

import app.util.UtilsKt;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public final class AudioImportTask implements Runnable {

    /**
     * When null, the task falls back to the media store or to an empty result, depending on
     * useMediaStore.
     */
    public final Uri treeUri;
    public final MainActivity activity;
    public final boolean useMediaStore;
    /**
     * Shared list that ListRefreshTask clears and refills in place with the result.
     */
    public final ArrayList items;
    public final ItemAdapter adapter;
    public final TextView status;
    public final LinearLayout root;

    public AudioImportTask(Uri uri, MainActivity activity, boolean useMediaStore, ArrayList items, ItemAdapter adapter, TextView status, LinearLayout root) {
        this.treeUri = uri;
        this.activity = activity;
        this.useMediaStore = useMediaStore;
        this.items = items;
        this.adapter = adapter;
        this.status = status;
        this.root = root;
    }

    @Override
    public final void run() {
        int[] navGroupLabels = MainActivity.navGroupLabels;
        MainActivity this$0 = activity;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        ArrayList items = this.items;
        Intrinsics.checkNotNullParameter(items, "$items");
        ItemAdapter adapter = this.adapter;
        Intrinsics.checkNotNullParameter(adapter, "$adapter");
        TextView status = this.status;
        Intrinsics.checkNotNullParameter(status, "$status");
        LinearLayout root = this.root;
        Intrinsics.checkNotNullParameter(root, "$root");
        Uri treeUri = this.treeUri;
        List found;
        if (treeUri != null) {
            Context appCtx = this$0.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(appCtx, "getApplicationContext(...)");
            ArrayList out = new ArrayList();
            try {
                String rootDoc = DocumentsContract.getTreeDocumentId(treeUri);
                Intrinsics.checkNotNullExpressionValue(rootDoc, "getTreeDocumentId(...)");
                // Fills out starting from the tree's root document; if the walk throws partway,
                // what it already added stays in out.
                UtilsKt.collectAudioDocuments(out, treeUri, appCtx, rootDoc, 0);
            } catch (Throwable th) {
                Log.w("FSR.AudioImport", "tree root", th);
            }
            Comparator<String> CASE_INSENSITIVE_ORDER = String.CASE_INSENSITIVE_ORDER;
            Intrinsics.checkNotNullExpressionValue(CASE_INSENSITIVE_ORDER, "CASE_INSENSITIVE_ORDER");
            // sortedWith returns a new list and leaves out unchanged.
            found = CollectionsKt.sortedWith(out, new SortComparator(2, CASE_INSENSITIVE_ORDER));
        } else if (useMediaStore) {
            Context appCtx2 = this$0.getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(appCtx2, "getApplicationContext(...)");
            ArrayList out2 = new ArrayList();
            // API 29 and later use the volume name "external"; older versions use the fixed
            // external content Uri.
            Uri externalUri = Build.VERSION.SDK_INT >= 29 ? MediaStore.Audio.Media.getContentUri("external") : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Columns are read back by position, so this order fixes the indexes 0 to 3 used
            // below.
            String[] projection = {"_id", "_display_name", "title", "duration", "_size"};
            try {
                // Only audio files of at most 3 MiB are listed.
                Cursor cur = appCtx2.getContentResolver().query(externalUri, projection, "_size <= ?", new String[]{"3145728"}, null);
                if (cur != null) {
                    try {
                        while (cur.moveToNext()) {
                            long id = cur.getLong(0);
                            String name = cur.getString(1);
                            // Name fallback is display name, then title, then the row id. A
                            // display name of "" is not null, so it skips the title and becomes
                            // the id, e.g. id 42 gives "42".
                            if (name == null) {
                                name = cur.getString(2);
                            }
                            if (name == null) {
                                name = "";
                            }
                            if (name.length() == 0) {
                                name = String.valueOf(id);
                            }
                            // Each item's Uri is the collection Uri with the row id appended.
                            Uri uri = ContentUris.withAppendedId(externalUri, id);
                            Intrinsics.checkNotNullExpressionValue(uri, "withAppendedId(...)");
                            out2.add(new AudioItem(uri, name, cur.getLong(3)));
                        }
                    } catch (Throwable th2) {
                        // On a failure the cursor is closed with that failure attached, and the
                        // failure is thrown on to the outer catch, which logs it.
                        try {
                            throw th2;
                        } catch (Throwable th3) {
                            UtilsKt.closeFinally(cur, th2);
                            throw th3;
                        }
                    }
                    // Normal path: the cursor is closed after the last row.
                    UtilsKt.closeFinally(cur, null);
                }
            } catch (Throwable th4) {
                Log.w("FSR.AudioImport", "mediastore", th4);
            }
            Comparator<String> CASE_INSENSITIVE_ORDER2 = String.CASE_INSENSITIVE_ORDER;
            Intrinsics.checkNotNullExpressionValue(CASE_INSENSITIVE_ORDER2, "CASE_INSENSITIVE_ORDER");
            found = CollectionsKt.sortedWith(out2, new SortComparator(2, CASE_INSENSITIVE_ORDER2));
        } else {
            // With no source, the empty list makes ListRefreshTask show the empty message.
            found = CollectionsKt.emptyList();
        }

        // The result is delivered through the activity's mainHandler, not applied here.
        this$0.mainHandler.post(new ListRefreshTask(items, found, adapter, status, this$0, root));
    }
}
