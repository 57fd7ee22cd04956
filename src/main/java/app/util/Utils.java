/*
 * Provides a clamp into the range from zero to a maximum, and throws a LateinitException for an
 * unset property with this class's frames trimmed from the trace.
 */
package app.util;

import app.pair.LateinitException;

import java.util.Arrays;

public abstract class Utils {

	public static float clamp(float value, float maximum) {
		float minimum = 0.0F;
		// A negative maximum leaves no valid range; otherwise clamp(5, 3) gives 3 and clamp(-1, 3)
		// gives 0.
		if (minimum > maximum) {
			throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maximum + " is less than minimum " + minimum + '.');
		}
		return (minimum > value) ? minimum : ((value > maximum) ? maximum : value);
	}

	// Rethrows the given throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void throwUnchecked(Throwable throwable) throws T {
		// Erasure makes this cast unchecked, so the throwable is thrown unchanged while callers never
		// have to declare it.
		throw (T) throwable;
	}


	/**
	 * Throws the exception for an uninitialized lateinit property, with this
	 * class's frames removed from the stack trace.
	 */
	public static void throwUninitialized(String name) {
		String exceptionMessage = "lateinit property " + name + " has not been initialized";

		LateinitException throwable
			= new LateinitException(exceptionMessage);

		String className = Utils.class.getName();

		int lastUtilsFrame = -1;
		var stackTrace = throwable.getStackTrace();
		int size = stackTrace.length;
		// The loop keeps the last index holding a Utils frame, so every frame up to and including
		// it is cut.
		for (int i = 0; i < size; ++i) {
			if (className.equals(stackTrace[i].getClassName())) {
				lastUtilsFrame = i;
			}
		}
		// When no Utils frame is found, lastUtilsFrame stays -1, the offset becomes 0 and the whole
		// trace is kept.
		int offset = 1 + lastUtilsFrame;
		var requiredStackTrace = Arrays.copyOfRange(stackTrace, offset, size);
		throwable.setStackTrace(requiredStackTrace);

		// Naming RuntimeException as T spares callers a throws clause, and the method never
		// returns normally.
		Utils.<RuntimeException>throwUnchecked(throwable);
	}
}
