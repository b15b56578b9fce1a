/*
 * Sets up focus work on its own thread. The constructor starts a HandlerThread named "fsr-focus"
 * at priority -8 and binds handler to its looper, so anything posted through handler runs off the
 * main thread. The atomic pending and running fields and the volatile lastEventTime are there for
 * handoff between threads. binder is a DeferredTask built with mode 3 and this tracker.
 */
package app.reader;

import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;

import com.bralavan.screenreader.shizuku.DeferredTask;
import com.bralavan.screenreader.shizuku.ShellAction;

import kotlin.jvm.functions.Function1;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class FocusTracker {
	public final Function1 mapper;
	public final HandlerThread thread;
	public final Handler handler;
	public final AtomicReference pending;
	public final AtomicBoolean running;
	public final DeferredTask binder;
	public final Rect bounds;
	public volatile long lastEventTime;

	public FocusTracker(ShellAction commit) {
		this.mapper = commit;
		HandlerThread handlerThread = new HandlerThread("fsr-focus", -8);
		handlerThread.start();
		this.thread = handlerThread;
		this.handler = new Handler(handlerThread.getLooper());
		this.pending = new AtomicReference(null);
		this.running = new AtomicBoolean(false);
		this.binder = new DeferredTask(3, this);
		this.bounds = new Rect();
	}
}
