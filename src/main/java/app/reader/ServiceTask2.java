package app.reader;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.bralavan.screenreader.core.Core;
import com.bralavan.screenreader.lite.R;
import com.bralavan.screenreader.service.ReaderService;
import com.bralavan.screenreader.ui.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import app.actions.CallbackRunnable;
import kotlin.jvm.functions.Function1;
import app.util.UtilsKt;

// Runnable shared by several posted callbacks: tap replay, OCR tap rescan, TTS watchdog, sound import and sound reload.
public final class ServiceTask2 implements Runnable {
	/** Selects which callback this instance runs. */
	public final int kind;
	/** Captured index or sequence number. */
	public final int index;
	/** Captured owner object. */
	public final Object target;
	/** Captured argument. */
	public final Object payload;

	/**
	 * Kind 2: speech watchdog for generation expected; payload is the text to queue again.
	 */
	public ServiceTask2(int expected, SpeechController activity, String text) {
		this.kind = 2;
		this.index = expected;
		this.target = activity;
		this.payload = text;
	}

	/**
	 * Kind 1: OCR tap rescan. Index holds the ocrTapCounter value to match, and payload is the
	 * listener for the scan's completion.
	 */
	public ServiceTask2(ReaderService screenReader, int accelX, int accelY, Function1 done) {
		this.kind = 1;
		this.target = screenReader;
		this.index = accelX;
		this.payload = done;
	}

	/**
	 * Kind 3: imports the sound at uri into event slot index.
	 */
	public ServiceTask2(MainActivity activity, int index, Uri uri) {
		this.kind = 3;
		this.target = activity;
		this.index = index;
		this.payload = uri;
	}

	/**
	 * General form. Kind 0 needs a TapPoint payload. Any kind above 3 needs a SoundBank target
	 * and a MainActivity payload.
	 */
	public ServiceTask2(Object target, Object payload, int index, int kind) {
		this.kind = kind;
		this.target = target;
		this.payload = payload;
		this.index = index;
	}

	@Override
	public final void run() {
		switch (kind) {
			case 0:
				this.replayTap(this.index, (TapPoint) payload);
				break;
			case 1:
				this.rescanAfterTap(this.index, (Function1) payload);
				break;
			case 2:
				this.speechWatchdog(this.index, (String) payload);
				break;
			case 3:
				this.importSound(this.index, (Uri) payload);
				break;
			default:
				this.replaySound(this.index, (SoundBank) target);
				break;
		}
	}

	private void importSound(int i, Uri uri) {
		// Copies a picked sound file into the per-event slot (3 MB cap), records
		// its source and display name, then reports the result on the main handler.
		long copyTotal = 0;
		Context ctx = ((MainActivity) target).getApplicationContext();
		int err = R.string.snd_err_read;
		SoundBank n = new SoundBank(ctx, false);
		try {
			String name = "";
			long size = -1;
			// Size and display name are optional. An absent or null size stays -1 and passes the
			// size check, so only the copy loop's running total always enforces the cap.
			Cursor c0 = ctx.getContentResolver().query(uri, null, null, null, null);
			@SuppressWarnings("CloseMayThrow")
			Throwable c0Thrown = null;
			try {
				if (c0 != null && c0.moveToFirst()) {
					int si = c0.getColumnIndex(android.provider.OpenableColumns.SIZE);
					int ni = c0.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME);
					if (si >= 0 && !c0.isNull(si)) size = c0.getLong(si);
					if (ni >= 0) {
						String x = c0.getString(ni);
						if (x != null) name = x;
					}
				}
			}
			catch (Throwable rr) {
				// Recorded before rethrowing so the finally block closes the cursor with the
				// failure that is propagating.
				c0Thrown = rr;
				throw rr;
			}
			finally {
				if (c0 != null) {
					UtilsKt.closeFinally(c0, c0Thrown);
				}
			}
			boolean done = false;
			// 3145728 bytes is 3 × 1024 × 1024, i.e. 3 MB.
			if (size <= 3145728L) {
				File dir = n.customDir;
				dir.mkdirs(); // needed before the file can be opened for write
				File dst = new File(dir, SoundBank.EVENT_NAMES[i]);
				// Copied beside the slot first, so a failed or oversize copy leaves the previous sound.
				File part = new File(dir, SoundBank.EVENT_NAMES[i] + ".part");
				InputStream is = ctx.getContentResolver().openInputStream(uri);
				@SuppressWarnings("CloseMayThrow")
				Throwable isThrown = null;
				boolean tooBig = false;
				try {
					if (is != null) {
						FileOutputStream cos = new FileOutputStream(part);
						@SuppressWarnings("CloseMayThrow")
						Throwable cosThrown = null;
						try {
							byte[] buf = new byte[16384];
							for (;;) {
								int len = is.read(buf);
								if (len < 0) {
									done = true;
									break;
								}
								// Checked before writing, so a chunk that crosses the cap is never
								// written.
								if ((copyTotal = copyTotal + len) > 3145728L) {
									cos.close();
									part.delete(); // ran over mid-copy: never load a partial
									tooBig = true;
									break;
								}
								cos.write(buf, 0, len);
							}
						}
						catch (Throwable rr2) {
							cosThrown = rr2;
							throw rr2;
						}
						finally {
							UtilsKt.closeFinally(cos, cosThrown);
						}
					}
				}
				catch (Throwable rr3) {
					isThrown = rr3;
					throw rr3;
				}
				finally {
					if (is != null) {
						UtilsKt.closeFinally(is, isThrown);
					}
				}
				if (done) done = part.renameTo(dst);
				if (tooBig) {
					err = R.string.snd_err_big;
				}
			}
			else {
				err = R.string.snd_err_big;
			}
			// done is set only when the stream reached end of data. A null stream, a failure or an
			// oversize file leave the source and name settings unchanged.
			if (done) {
				Core.INSTANCE.set("ec_src_" + SoundBank.EVENT_NAMES[i], "file");
				Core.INSTANCE.set("ec_name_" + SoundBank.EVENT_NAMES[i], name);
				err = 0;
			}
		}
		catch (Throwable rr4) {
			// Any failure keeps the read-error string, which the post that follows still reports.
			Log.w("FSR.Sounds", "import", rr4);
		}
		((MainActivity) target).mainHandler.post((new ReaderTask(err, ((MainActivity) target), i, 6)));
	}

	/**
	 * Scans only while expected equals ocrTapCounter.value; any other value skips the scan
	 * entirely.
	 */
	private void rescanAfterTap(int expected, Function1 done) {
		// Runs a full-screen OCR probe if no newer tap arrived in the meantime.
		if (expected == ((ReaderService) target).ocrTapCounter.generation) {
			((ReaderService) target).getOcr();
			((ReaderService) target).getOcr().onDone = done;
			DiagnosticLog.logLine("ocr rescan: reason=tap (probe)");
			((ReaderService) target).getOcr().reason = "tap";
			((ReaderService) target).getOcr().probe = true;
			((ReaderService) target).getOcr().scan(0, 0L, "0 0 100000 100000");
		}
	}

	private void replayTap(int expected, TapPoint done) {
		// Replays the captured tap at its point and duration.
		((ReaderService) target).tapOcrItem(done.x, done.y, done.timeMs, expected, false);
	}

	private void replaySound(int i, SoundBank n) {
		// Reloads the player, then posts playback of the slot shortly after.
		MainActivity activity = (MainActivity) payload;
		n.reload();
		// Playback is posted 150 ms after reload rather than run at once.
		activity.mainHandler.postDelayed((new CallbackRunnable(n, i, 2)), 150L);
	}

	private void speechWatchdog(int expected, String text) {
		// If speech for this generation never started, re-create the engine and
		// queue the text again, at most once every 5 s.
		SpeechController tsc = (SpeechController) target;
		// Acts only for the current generation, while startedGeneration is below expected and speech is
		// not silenced.
		if (expected == tsc.generation && tsc.startedGeneration < expected && !tsc.silenced) {
			long now = SystemClock.elapsedRealtime();
			// Zero means no earlier re-init. Otherwise at least 5000 ms of elapsedRealtime must
			// pass between re-inits, and a call inside that window does nothing.
			if (tsc.lastReinitMs == 0 || now - tsc.lastReinitMs >= 5000) {
				tsc.lastReinitMs = now;
				Log.w("FSR.Speech", "watchdog: no onStart in 800 ms: re-init TTS and re-speak");
				tsc.recreateEngine();
				tsc.pendingText = text;
			}
		}
	}
}
