/*
 * Immutable pair of a RefusalReason and a detail string. Equality, hash and text form use both
 * fields, and the reason is compared by identity because each enum constant exists only once.
 */
package com.bralavan.screenreader.shizuku;

import kotlin.jvm.internal.Intrinsics;

/** Refused result with a reason and detail. */
public final class RefusedResult {
	public final RefusalReason reason;
	public final String detail;
	public RefusedResult(RefusalReason reason, String detail) {
		this.reason = reason;
		this.detail = detail;
	}
	public final boolean equals(Object object) {
		if (this == object) return true;
		if (!(object instanceof RefusedResult)) return false;
		RefusedResult that = (RefusedResult) object;
		if (reason != that.reason) return false;
		return Intrinsics.areEqual(detail, that.detail);
	}
	public final int hashCode() {
		return ((reason.hashCode() * 31) + detail.hashCode());
	}
	public final String toString() {
		return ("Refused(reason=" + reason + ", detail=" + detail + ")");
	}
}
