/*
 * Runs one deferred job chosen by mode. For modes 0 and 1 the first constructor carries a time and
 * two strings. Mode 0 puts a formatted entry into PerfStats' bounded in-memory queues under one
 * lock, then appends it to PerfStats.logFile. Mode 1 appends a line to DiagnosticLog.logFile. Any
 * other mode, set by the second constructor, turns the event source's range into a percent and
 * hands it to the service's progressLimiter, which decides whether a sound plays. Both log files
 * are cut back to their newest half once they pass a size cap, then appended.
 */
package app.reader;

import android.os.SystemClock;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import app.util.UtilsKt;

import kotlin.collections.ArrayDeque;

import com.bralavan.screenreader.service.ReaderService;

import kotlin.io.FilesKt;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import kotlin.text.StringsKt;
import kotlin.text.Charsets;

/**
 * Deferred job picked by mode: 0 records a perf log line, 1 appends a debug log line,
 * 2 reports the range position of an accessibility event's source node.
 */
public final class BackgroundTask implements Runnable {
	/**
	 * Selects the branch in run; the second constructor always stores 2, which takes the default
	 * branch.
	 */
	public final int mode;
	public final long time;
	/**
	 * Holds the kind or message string in modes 0 and 1, and the AccessibilityEvent in mode 2; run
	 * casts it to match the mode.
	 */
	public final Object first;
	public final Object second;

	public BackgroundTask(long time, String first, String second, int mode) {
		this.mode = mode;
		this.time = time;
		this.first = first;
		this.second = second;
	}

	public BackgroundTask(AccessibilityEvent event, ReaderService service, long time) {
		this.mode = 2;
		this.first = event;
		this.second = service;
		this.time = time;
	}

	@Override
	public final void run() {
		int percent = -1;
		switch (this.mode) {
		case 0:
			long entryTime = this.time;
			String kind = (String) this.first;
			String entry = (String) this.second;
			Intrinsics.checkNotNullParameter(kind, "$kind");
			Intrinsics.checkNotNullParameter(entry, "$body");
			String text = PerfStats.timeFormat.format(new Date(entryTime)) + " [" + kind + "] " + entry;
			ArrayDeque nodeQueue = PerfStats.actionLines;
			// The lock on actionLines also guards stallLines and hitchLines, so all three queues
			// change together.
			synchronized (nodeQueue) {
				nodeQueue.add(text);
				// over the limit: drop the oldest " [path] " line, else the oldest line
				while (nodeQueue.size() > 400) {
					// Finds the index of the first entry containing " [path] ", or -1 if there is
					// none.
					Iterator it = nodeQueue.iterator();
					int index = 0;
					while (true) {
						if (!it.hasNext()) {
							index = -1;
							break;
						} else if (StringsKt.contains((String) it.next(), " [path] ", false)) {
							break;
						} else {
							index++;
						}
					}
					if (index >= 0) {
						nodeQueue.remove(index);
					} else {
						nodeQueue.remove(0);
					}
				}
				// Only "stall" and "hitch" entries are copied to their own queues, which keep the
				// newest 40 and 60 entries; every other kind lives only in actionLines.
				if (kind.equals("stall")) {
					PerfStats.stallLines.add(text);
					while (true) {
						ArrayDeque stallNodeQueue = PerfStats.stallLines;
						stallNodeQueue.getClass();
						if (stallNodeQueue.size() <= 40) {
							break;
						}
						stallNodeQueue.removeFirst();
					}
				} else if (kind.equals("hitch")) {
					PerfStats.hitchLines.add(text);
					while (true) {
						ArrayDeque hitchNodeQueue = PerfStats.hitchLines;
						hitchNodeQueue.getClass();
						if (hitchNodeQueue.size() <= 60) {
							break;
						}
						hitchNodeQueue.removeFirst();
					}
				}
			}
			try {
				File file = PerfStats.logFile;
				if (file != null) {
					long length = file.length();
					// Past 524288 chars' worth of file length, the file is rewritten with its last
					// 262144 chars, starting after the first newline so no partial line survives.
					// If that tail holds no newline, substringAfter returns the whole tail.
					if (length > 524288) {
						String readText = FilesKt.readText(file, Charsets.UTF_8);
						String takeLast = StringsKt.takeLast(readText, 262144);
						FilesKt.writeText(file, StringsKt.substringAfter(takeLast, '\n', takeLast), Charsets.UTF_8);
					}
					FilesKt.appendText(file, text + "\n", Charsets.UTF_8);
					return;
				}
				return;
			} catch (Throwable e) {
				return;
			}
		case 1:
			long lineTime = this.time;
			String message = (String) this.first;
			String prefix = (String) this.second;
			Intrinsics.checkNotNullParameter(message, "$line");
			Intrinsics.checkNotNullParameter(prefix, "$p");
			File debugFile = DiagnosticLog.logFile;
			if (debugFile != null) {
				try {
					long debugLength = debugFile.length();
					// Same trimming as mode 0, with a 262144 cap and a 131072-char tail.
					if (debugLength > 262144) {
						String debugText = FilesKt.readText(debugFile, Charsets.UTF_8);
						String debugTail = StringsKt.takeLast(debugText, 131072);
						FilesKt.writeText(debugFile, StringsKt.substringAfter(debugTail, '\n', debugTail), Charsets.UTF_8);
					}
					// Each line is the US-formatted timestamp with zone offset, then the message,
					// then the prefix, joined by " | ".
					FilesKt.appendText(debugFile, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS Z", Locale.US).format(new Date(lineTime)) + " | " + message + " | " + prefix + "\n", Charsets.UTF_8);
					return;
				} catch (Throwable e) {
					return;
				}
			}
			return;
		default:
			long[] delays = ReaderService.tapDelaysMs;
			AccessibilityEvent event = (AccessibilityEvent) this.first;
			Intrinsics.checkNotNullParameter(event, "$c");
			ReaderService service = (ReaderService) this.second;
			Intrinsics.checkNotNullParameter(service, "this$0");
			AccessibilityNodeInfo.RangeInfo rangeInfo = null;
			try {
				AccessibilityNodeInfo source = event.getSource();
				if (source != null) {
					rangeInfo = source.getRangeInfo();
				}
			} catch (Throwable e) {
			}
			if (rangeInfo != null) {
				float current = rangeInfo.getCurrent();
				float min = rangeInfo.getMin();
				float max = rangeInfo.getMax();
				// Example: current 30, min 10, max 50 gives 100*20/40 = 50. If max is not above
				// min, percent stays -1 and is still passed on.
				if (max > min) {
					percent = UtilsKt.coerceIn((int) ((100.0f * (current - min)) / (max - min)), 0, 100);
				}
				long uptime = SystemClock.uptimeMillis();
				// A positive result is used as the volume for the sound; zero or less plays
				// nothing.
				float record = service.progressLimiter.smoothLevel(this.time, percent, uptime);
				if (record > 0.0f) {
					service.getSounds().playWithVolume(36, record, false);
					return;
				}
				return;
			}
			return;
		}
	}
}
