/*
 * Posted runnable that defers one tapWithStyle call on the service, passing every captured value
 * through unchanged.
 */
package app.reader;

import com.bralavan.screenreader.service.ReaderService;

import java.util.List;

/** Runnable that forwards its captured arguments to ReaderService.tapWithStyle. */
public final class ServiceCallTask implements Runnable {
	public final ReaderService service;
	public final int actionIndex;
	public final float probeX;
	public final float probeY;
	public final int expectedSeq;
	public final String targetPackage;
	public final List list;
	/**
	 * All fields are final and set once in the constructor. The call made at run time therefore
	 * uses the values given at construction, even if the caller's state has changed since then.
	 */
	public final long enqueuedUptimeMs;

	public ServiceCallTask(ReaderService outer, int actionIndex, float probeX, float probeY, int expectedSeq, String targetPackage, List list, long enqueuedUptimeMs) {
		this.service = outer;
		this.actionIndex = actionIndex;
		this.probeX = probeX;
		this.probeY = probeY;
		this.expectedSeq = expectedSeq;
		this.targetPackage = targetPackage;
		this.list = list;
		this.enqueuedUptimeMs = enqueuedUptimeMs;
	}

	@Override
	public final void run() {
		service.tapWithStyle(actionIndex, probeX, probeY, expectedSeq, targetPackage, list, enqueuedUptimeMs);
	}
}
