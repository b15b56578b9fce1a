package app.reader;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;

/** Speaks an AI answer on the main thread: kind 0 an image description, kind 1 a translation. */
public final class ShowResult implements Runnable {
    public final String text;
    public final int kind;

    public ShowResult(String text, int kind) {
        this.text = text;
        this.kind = kind;
    }

    @Override
    public final void run() {
        String say = this.text;
        // A translation arrives with its failure text already filled in. A description can come
        // back empty, which would leave the user waiting after "Describing, please wait".
        if (this.kind == 0 && (say == null || say.trim().isEmpty())) {
            ReaderService service = ReaderService.instance;
            if (service == null) {
                return;
            }
            say = service.getString(R.string.ai_desc_fail);
        }
        if (say != null) {
            Core.speak(say, false, false);
        }
    }
}
