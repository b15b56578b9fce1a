/*
 * Immutable grouping of a VoicePack with two integers.
 */
package app.reader;

public final class PackSelection {
	public final VoicePack pack;
	public final int first;
	public final int second;

	public PackSelection(VoicePack voicePack, int first, int second) {
		this.pack = voicePack;
		this.first = first;
		this.second = second;
	}
}
