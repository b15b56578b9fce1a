/*
 * Abstract class declaring no fields or methods of its own.
 */
package app.reader;

public abstract class BaseMarker {
}
