/*
 * Function0 that, when invoked, opens an InputStream for its Uri through the context's
 * ContentResolver; both mode branches do the same thing. Any throwable, checked exceptions
 * included, leaves invoke unchanged through sneakyThrow.
 */
package app.reader;

import android.content.Context;
import android.net.Uri;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class UriStreamOpener extends Lambda implements Function0 {
    public final int mode;

    public final Context context;

    public final Uri uri;

    public UriStreamOpener(Context context, Uri uri, int mode) {
        super(0);
        this.mode = mode;
        this.context = context;
        this.uri = uri;
    }

    @Override
    public final Object invoke() {
        try {
            switch (mode) {
                case 0:
                    return context.getContentResolver().openInputStream(uri);
                default:
                    return context.getContentResolver().openInputStream(uri);
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally; the throw keyword only lets this compile as an
            // exit from the method.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions such as FileNotFoundException without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
