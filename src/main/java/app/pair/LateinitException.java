/*
 * Thrown when a lateinit property is read before it has been initialized.
 */
package app.pair;

public final class LateinitException extends RuntimeException {

	public LateinitException(String message) {
		super(message);
	}
}
