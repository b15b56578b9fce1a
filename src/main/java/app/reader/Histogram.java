package app.reader;

/**
 * Fixed 64 slots. count is tracked apart from the array length.
 */
public final class Histogram {
	public final int[] values = new int[64];
	public int count;
}
