/*
 * Static helpers for the app. They scan a document tree for small audio files, apply the locale
 * chosen in settings, list installed accessibility services and resolve labels, and pass the app's
 * string resources to Core, alongside stream, range and collection helpers. Core is shared state
 * here: applyAppLocale loads it before reading "app_locale", and loadStrings does nothing until it
 * reports ready. collectAudioDocuments and readLines both close their resource through
 * closeFinally so that a failure while closing never hides an earlier exception.
 */
package app.util;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.shizuku.ComponentFilters;

import app.reader.ActionListener;

import app.actions.AudioItem;
import app.actions.ItemComparator;

import kotlin.Pair;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.collections.MapsKt;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.io.TextStreamsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.ClassReference;



import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.ranges.IntProgressionIterator;



import kotlin.text.StringsKt;

import kotlin.reflect.KClass;

public abstract class UtilsKt {
    public static boolean enabled;

    // Walks a document tree (at most 3 levels deep, stopping once 2000 items are collected)
    // and collects audio files of up to 3 MiB.
    public static final void collectAudioDocuments(ArrayList list, Uri uri, Context context, String str, int i) {
        // i is the current depth, and each subdirectory recurses with i + 1. The 2000 check runs
        // only on entry to a call, so a single directory listing can still push the list past that
        // count.
        if (i > 3 || list.size() >= 2000) {
            return;
        }
        // The column order is fixed because the loop below reads the columns by index 0 to 3.
        String[] strArr = {"document_id", "_display_name", "mime_type", "_size"};
        // str is the document id of the directory being listed. uri stays the tree root for every
        // level so that child URIs resolve inside the same grant.
        Uri uriBuildChildDocumentsUriUsingTree = DocumentsContract.buildChildDocumentsUriUsingTree(uri, str);
        try {
            Cursor cursorQuery = context.getContentResolver().query(uriBuildChildDocumentsUriUsingTree, strArr, null, null, null);
            // A provider that returns no cursor adds nothing, and the walk ends quietly for this
            // branch.
            if (cursorQuery == null) {
                return;
            }
            Closeable closeable = cursorQuery;
            try {
                Cursor cursor = (Cursor) closeable;
                while (cursor.moveToNext()) {
                    String string = cursor.getString(0);
                    if (string != null) {
                        String string2 = cursor.getString(1);
                        if (string2 == null) {
                            string2 = "";
                        }
                        String string3 = cursor.getString(2);
                        if (string3 == null) {
                            string3 = "";
                        }
                        // A directory recurses with its own document id and is never itself
                        // checked as audio.
                        if (string3.equals("vnd.android.document/directory")) {
                            collectAudioDocuments(list, uri, context, string, i + 1);
                        } else {
                            // 3145728 is 3 × 1024 × 1024. A row with an unknown size (a null
                            // column) is accepted, while a file of 3,145,729 bytes is skipped.
                            if (isAudioFile(string3, string2) && (cursor.isNull(3) || cursor.getLong(3) <= 3145728)) {
                                Uri uriBuildDocumentUriUsingTree = DocumentsContract.buildDocumentUriUsingTree(uri, string);
                                Intrinsics.checkNotNullExpressionValue(uriBuildDocumentUriUsingTree, "buildDocumentUriUsingTree(...)");
                                list.add(new AudioItem(uriBuildDocumentUriUsingTree, string2, 0L));
                            }
                        }
                    }
                }
            } catch (Throwable th) {
                // closeFinally closes the cursor and attaches any close error to th as suppressed;
                // th is then rethrown to the outer catch.
                closeFinally(closeable, th);
                throw th;
            }
            closeFinally(closeable, null);
        } catch (Throwable th) {
            // Every failure, including one thrown while closing, is only logged. Items added
            // before the failure stay in the list.
            Log.w("FSR.AudioImport", "tree", th);
        }
    }

    public static Context applyAppLocale(Context context) {
        Intrinsics.checkNotNullParameter(context, "base");
        Core core = Core.INSTANCE;
        // Loading uses the application context when there is one, so Core is not tied to a
        // short-lived base context.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }
        core.load(applicationContext);
        String str = core.get("app_locale");
        // An empty setting returns the context unchanged, with the system's Locale as the default
        // again (an earlier choice may have changed it).
        if (str.length() == 0) {
            Locale.setDefault(Resources.getSystem().getConfiguration().getLocales().get(0));
            return context;
        }
        // The tag is parsed as BCP 47, for example "fr-CA". Setting the default also changes
        // Locale.getDefault() for code that formats without an explicit locale.
        Locale localeForLanguageTag = Locale.forLanguageTag(str);
        Locale.setDefault(localeForLanguageTag);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(localeForLanguageTag);
        // The layout direction follows the locale, so a right-to-left language also mirrors
        // layouts in the returned context.
        configuration.setLayoutDirection(localeForLanguageTag);
        // The result is a new context; the passed context and its resources are left as they were.
        Context contextCreateConfigurationContext = context.createConfigurationContext(configuration);
        Intrinsics.checkNotNullExpressionValue(contextCreateConfigurationContext, "createConfigurationContext(...)");
        return contextCreateConfigurationContext;
    }

    public static void checkRadix(int i) {
        IntRange intRange = new IntRange(2, 36);
        // The range 2..36 is inclusive: a radix of 36 passes and 37 throws.
        if (2 > i || i > intRange.getLast()) {
            throw new IllegalArgumentException("radix " + i + " was not in valid range " + new IntRange(2, 36));
        }
    }

    public static final void closeFinally(Closeable closeable, Throwable th) throws IOException, IllegalAccessException,
            InvocationTargetException {
        if (closeable != null) {
            // With no earlier exception, an error from close propagates to the caller.
            if (th == null) {
                closeable.close();
                return;
            }
            try {
                closeable.close();
            } catch (Throwable th2) {
                // Adding a throwable as suppressed to itself throws IllegalArgumentException,
                // hence the identity check.
                if (th != th2) {
                    th.addSuppressed(th2);
                }
            }
        }
    }

    public static float coerceIn(float f, float f2, float f3) {
        // An empty range (min > max) throws. Otherwise a value of 5 in [0, 3] returns 3 and -1
        // returns 0. A NaN fails both comparisons and is returned unchanged.
        if (f2 > f3) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + f3 + " is less than minimum " + f2 + ".");
        }
        if (f < f2) {
            return f2;
        }
        return f > f3 ? f3 : f;
    }

    public static int coerceIn(int i, int i2, int i3) {
        if (i2 > i3) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + i3 + " is less than minimum " + i2 + ".");
        }
        if (i < i2) {
            return i2;
        }
        return i > i3 ? i3 : i;
    }

    public static long coerceIn(long j, long j2, long j3) {
        if (j2 > j3) {
            throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + j3 + " is less than minimum " + j2 + ".");
        }
        if (j < j2) {
            return j2;
        }
        return j > j3 ? j3 : j;
    }

    /**
     * Orders null before any non-null value, and two nulls (or the same reference) compare as
     * equal without calling compareTo.
     */
    public static int compareValues(Comparable comparable, Comparable comparable2) {
        if (comparable == comparable2) {
            return 0;
        }
        if (comparable == null) {
            return -1;
        }
        if (comparable2 == null) {
            return 1;
        }
        return comparable.compareTo(comparable2);
    }

    public static void copyTo(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] bArr = new byte[8192];
        // Copies in 8 KiB chunks until read returns -1. Neither stream is closed or flushed here.
        for (int i = inputStream.read(bArr); i >= 0; i = inputStream.read(bArr)) {
            outputStream.write(bArr, 0, i);
        }
    }

    public static final boolean equalsIgnoreCase(char c, char c2, boolean z) {
        if (c == c2) {
            return true;
        }
        if (!z) {
            return false;
        }
        char upperCase = Character.toUpperCase(c);
        char upperCase2 = Character.toUpperCase(c2);
        // After the uppercase forms differ, the lowercase forms of those uppercase values are
        // compared as well, to catch characters whose case mappings are not symmetric.
        return upperCase == upperCase2 || Character.toLowerCase(upperCase) == Character.toLowerCase(upperCase2);
    }

    // Formats a duration (clamped to one day) from its non-zero hour, minute, second and millisecond parts.
    public static String formatDuration(long j, String[] strArr, String str) {
        // Negative input becomes 0 and anything over a day becomes 86,400,000. For example,
        // 3,723,004 ms splits into {1 h, 2 min, 3 s, 4 ms}.
        long jCoerceIn = coerceIn(j, 0L, 86400000L);
        long[] jArr = {jCoerceIn / 3600000, (jCoerceIn / 60000) % 60, (jCoerceIn / 1000) % 60, jCoerceIn % 1000};
        IntRange intRange = new IntRange(0, 3);
        ArrayList arrayList = new ArrayList();
        IntProgressionIterator intRangeIterator = (IntProgressionIterator) intRange.iterator();
        while (intRangeIterator.hasNext()) {
            Object next = intRangeIterator.next();
            // Only indices of non-zero parts are kept. 60,000 ms keeps just index 1 (minutes), and
            // 0 ms keeps none, so the joined result is "".
            if (jArr[((Number) next).intValue()] > 0) {
                arrayList.add(next);
            }
        }
        // Each kept index is turned into text by ActionListener, built from the parts and strArr,
        // and the results are joined with str. A limit of -1 means no truncation.
        return CollectionsKt.joinToString(arrayList, str, "", "", -1, "...", new ActionListener(jArr, strArr, 4));
    }

    public static final String getAppLabel(Context context, String str) {
        Intrinsics.checkNotNullParameter(context, "c");
        // Both sides are normalized with the same function, so two spellings of one component can
        // still match.
        String strNormalizeComponent = ComponentFilters.normalizeComponent(str);
        Iterator it = getAccessibilityServices(context).iterator();
        Object next;
        Pair pair;
        do {
            // The loop stops at the first service whose normalized component equals the target;
            // next stays null if none does.
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            pair = (Pair) next;
        } while (!Intrinsics.areEqual(ComponentFilters.normalizeComponent((String) pair.getFirst()), strNormalizeComponent));
        Pair found = (Pair) next;
        if (found != null) {
            return (String) found.getSecond();
        }
        // Not an installed accessibility service: fall back to the package's application label.
        String label = StringsKt.substringBefore(str, '/', str);
        try {
            // If the package is unknown, the exception is swallowed and the bare package name is
            // returned.
            label = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(label, 0))
                    .toString();
        } catch (Throwable ignored) {
        }
        return label;
    }

    public static final List getAccessibilityServices(Context context) {
        Intrinsics.checkNotNullParameter(context, "c");
        try {
            Object systemService = context.getSystemService(AccessibilityManager.class);
            // getSystemService may return null. The resulting exception, like any other failure
            // here, is caught below and yields an empty list.
            Iterable<AccessibilityServiceInfo> installedAccessibilityServiceList = ((AccessibilityManager) systemService).getInstalledAccessibilityServiceList();
            Intrinsics.checkNotNullExpressionValue(installedAccessibilityServiceList, "getInstalledAccessibilityServiceList(...)");
            ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(installedAccessibilityServiceList, 10));
            for (AccessibilityServiceInfo accessibilityServiceInfo : installedAccessibilityServiceList) {
                ServiceInfo serviceInfo = accessibilityServiceInfo.getResolveInfo().serviceInfo;
                String strFlattenToString = new ComponentName(serviceInfo.packageName, serviceInfo.name).flattenToString();
                CharSequence charSequenceLoadLabel = accessibilityServiceInfo.getResolveInfo().loadLabel(context.getPackageManager());
                String label = charSequenceLoadLabel != null ? charSequenceLoadLabel.toString() : null;
                // Each entry pairs the flattened component name with the service's label, or with
                // the package name when the label is null or blank.
                arrayList.add(new Pair(strFlattenToString, label != null && !StringsKt.isBlank(label) ? label : serviceInfo.packageName));
            }
            HashSet hashSet = new HashSet();
            ArrayList arrayList2 = new ArrayList();
            for (Object next : arrayList) {
                // HashSet.add returns false for a component name already seen, so only the first
                // entry for each component is kept.
                if (hashSet.add((String) ((Pair) next).getFirst())) {
                    arrayList2.add(next);
                }
            }
            // The sort runs after de-duplication, using ItemComparator(1).
            return CollectionsKt.sortedWith(arrayList2, new ItemComparator(1));
        } catch (Throwable unused) {
            return CollectionsKt.emptyList();
        }
    }

    public static boolean isAudioFile(String str, String str2) {
        // The MIME prefix check is case-sensitive. Otherwise the file name's extension is
        // lowercased, so "Song.MP3" with type "application/octet-stream" matches "mp3". A name
        // without a dot gives "", which is not in the set.
        return StringsKt.startsWith(str, "audio/", false) || str.equals("application/ogg") || setOf(new String[]{"mp3", "wav", "ogg", "oga", "opus", "m4a", "aac", "flac", "amr", "mid", "3gp"}).contains(StringsKt.substringAfterLast(str2, '.', "").toLowerCase(Locale.ROOT));
    }

    public static boolean isBlankChar(char c) {
        // Counts both Java whitespace and Unicode space separators, so a no-break space is blank
        // too.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    public static void loadStrings(Context context) {
        Intrinsics.checkNotNullParameter(context, "c");
        Core core = Core.INSTANCE;
        // Until Core is ready, nothing is sent and the previous strings stay in place.
        if (!core.getReady()) {
            return;
        }
        int i = 0;
        // The keys come as one newline-separated string, and the values are sent in that same
        // order.
        Iterable iterableSplit = StringsKt.split(Core.stringKeys(), new char[]{'\n'}, false, 0);
        StringBuilder sb = new StringBuilder();
        for (Object obj : iterableSplit) {
            int i2 = i + 1;
            // i only goes negative after int overflow, in which case the loop throws instead of
            // continuing with a wrong index.
            if (i < 0) {
                throw new ArithmeticException("Index overflow has happened.");
            }
            String str = (String) obj;
            if (i > 0) {
                // Char 30 goes before every entry except the first, so n keys give n - 1
                // separators.
                sb.append((char) 30);
            }
            int identifier = context.getResources().getIdentifier(str, "string", context.getPackageName());
            // A key with no matching resource still takes its slot as an empty value, which keeps
            // positions aligned. For example, keys "a\nb" with b missing give the value of a, then
            // char 30, then nothing.
            if (identifier != 0) {
                sb.append(context.getString(identifier));
            }
            i = i2;
        }
        String string = sb.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        Core.setStrings(string);
    }

    public static final byte[] readBytes(InputStream inputStream) throws IOException {
        // The buffer starts at whichever is larger, 8192 bytes or the stream's available()
        // estimate. The stream is read to its end but not closed.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(Math.max(8192, inputStream.available()));
        copyTo(inputStream, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        Intrinsics.checkNotNullExpressionValue(byteArray, "toByteArray(...)");
        return byteArray;
    }

    public static final ArrayList readLines(BufferedReader bufferedReader) throws IOException, IllegalAccessException,
            InvocationTargetException {
        Closeable closeable = bufferedReader;
        ArrayList arrayList = new ArrayList();
        try {
            // The reader is read lazily line by line, with line terminators dropped.
            Iterator it = TextStreamsKt.lineSequence(bufferedReader).iterator();
            while (it.hasNext()) {
                String str = (String) it.next();
                Intrinsics.checkNotNullParameter(str, "it");
                arrayList.add(str);
            }
        } catch (Throwable th) {
            // The reader is closed on both paths, and a close error during a failure is added as
            // suppressed.
            closeFinally(closeable, th);
            throw th;
        }
        closeFinally(closeable, null);
        return arrayList;
    }

    public static final String readText(Reader reader) throws IOException {
        StringWriter stringWriter = new StringWriter();
        char[] cArr = new char[8192];
        // Reads to the end in 8 KiB chunks, and the reader is left open.
        for (int i = reader.read(cArr); i >= 0; i = reader.read(cArr)) {
            stringWriter.write(cArr, 0, i);
        }
        String string = stringWriter.toString();
        Intrinsics.checkNotNullExpressionValue(string, "toString(...)");
        return string;
    }

    public static Set setOf(Object... objArr) {
        int length = objArr.length;
        // No arguments give the shared empty set, and one gives an immutable singleton.
        Set set = SetsKt.emptySet();
        if (length > 0) {
            int length1 = objArr.length;
            if (length1 != 0) {
                if (length1 != 1) {
                    // Two or more give a LinkedHashSet, which keeps first-seen order and drops
                    // duplicates.
                    set = new LinkedHashSet(MapsKt.mapCapacity(objArr.length));
                    for (int i = 0; i < objArr.length; i++) {
                        set.add(objArr[i]);
                    }
                } else {
                    set = Collections.singleton(objArr[0]);
                    Intrinsics.checkNotNullExpressionValue(set, "singleton(...)");
                }
            }
        }
        return set;
    }

    public static final Pair createEntry(String str, ViewGroup viewGroup) {
        return new Pair(str, viewGroup);
    }

    public static final long parseLongOrZero(String str) {
        Long longOrNull = StringsKt.toLongOrNull(StringsKt.trim(str).toString());
        // Surrounding whitespace is trimmed first. Unparseable text gives 0 and negatives are
        // raised to 0, so " 42 " gives 42 while "-5" and "abc" both give 0.
        return longOrNull != null ? RangesKt.coerceAtLeast(longOrNull.longValue(), 0L) : 0L;
    }

    public static final Class javaObjectType(KClass kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        Class jClass = ((ClassReference) kClass).getJClass();
        // Reference types are returned as they are; only primitive classes are swapped for their
        // wrapper classes.
        if (!jClass.isPrimitive()) {
            return jClass;
        }
        String name = jClass.getName();
        switch (name) {
            case "boolean":
                return Boolean.class;
            case "char":
                return Character.class;
            case "byte":
                return Byte.class;
            case "short":
                return Short.class;
            case "int":
                return Integer.class;
            case "float":
                return Float.class;
            case "long":
                return Long.class;
            case "double":
                return Double.class;
            case "void":
                return Void.class;
            default:
                return jClass;
        }
    }
}
