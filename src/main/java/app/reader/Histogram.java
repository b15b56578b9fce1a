/*
 * Holds 64 integer buckets and a count, all starting at zero.
 */
package app.reader;

public final class Histogram {
	public final int[] buckets = new int[64];
	public int count;
}
