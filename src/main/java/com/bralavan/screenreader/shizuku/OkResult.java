/*
 * Immutable value for a successful result: the new value string, whether anything changed, and
 * whether the item is enabled afterwards. Equality, hash and text form all use all three fields.
 */
package com.bralavan.screenreader.shizuku;

import kotlin.jvm.internal.Intrinsics;

/** Ok result carrying the new value. */
public final class OkResult {
	public final String newValue;
	public final boolean changed;
	public final boolean enabledAfter;
	public OkResult(String newValue, boolean changed, boolean enabledAfter) {
		this.newValue = newValue;
		this.changed = changed;
		this.enabledAfter = enabledAfter;
	}
	public final boolean equals(Object object) {
		if (this == object) return true;
		if (!(object instanceof OkResult)) return false;
		OkResult that = (OkResult) object;
		if (!Intrinsics.areEqual(newValue, that.newValue)) return false;
		if (changed != that.changed) return false;
		return enabledAfter == that.enabledAfter;
	}
	public final int hashCode() {
		return (((Boolean.hashCode(changed) + (newValue.hashCode() * 31)) * 31) + Boolean.hashCode(enabledAfter));
	}
	public final String toString() {
		return ("Ok(newValue=" + newValue + ", changed=" + changed + ", enabledAfter=" + enabledAfter + ")");
	}
}
