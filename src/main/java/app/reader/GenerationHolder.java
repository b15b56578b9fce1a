/*
 * Holds a generation counter whose volatile writes become visible to every reading thread.
 */
package app.reader;

public final class GenerationHolder {
    public volatile int generation;
}
