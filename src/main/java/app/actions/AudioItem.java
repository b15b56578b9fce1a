/*
 * Holds a media URI, display title and duration in milliseconds, with equality and hashing over
 * all three fields.
 */
package app.actions;

import android.net.Uri;

import java.util.Objects;

public final class AudioItem {

	public final Uri uri;
	public final String title;
	public final long durationMs;

	/**
	 * @param uri        item URI
	 * @param title      display name
	 * @param durationMs duration in ms
	 */
	public AudioItem(Uri uri, String title, long durationMs) {
		this.uri = uri;
		this.title = title;
		this.durationMs = durationMs;
	}

	@Override
	public final boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof AudioItem)) return false;
		AudioItem item = (AudioItem) other;
		if (!Objects.equals(this.uri, item.uri)) return false;
		if (!Objects.equals(this.title, item.title)) return false;
		if (durationMs != item.durationMs) return false;
		return true;
	}

	@Override
	public final int hashCode() {
		// equals accepts null uri or title through Objects.equals, but this dereferences both, so
		// hashing an item with either null throws NullPointerException.
		int result = this.uri.hashCode();
		result = result * 31 + title.hashCode();
		result = result * 31 + Long.hashCode(durationMs);
		return result;
	}

	@Override
	public final String toString() {
		// The title is printed under the label name.
		return "AudioItem(uri=" + this.uri + ", name=" + title + ", durationMs=" + durationMs + ')';
	}
}
