/*
 * Holds an immutable, serializable pair of a boxed Integer and Long that compares by value.
 */
package app.pair;

import java.io.Serializable;

public final class IntLongPair implements Serializable {

	public final Integer first;
	public final Long second;
	public IntLongPair(Integer first_, Long second_) {
		first = first_;
		second = second_;
	}

	@Override
	public final boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof IntLongPair)) {
			return false;
		}
		IntLongPair other = (IntLongPair)o;
		// Both equals and hashCode throw NullPointerException when a component is null.
		return first.equals(other.first) && second.equals(other.second);
	}
	@Override
	public final int hashCode() {
		// The pair (1, 2L) hashes to 1 * 31 + 2 = 33.
		return first.hashCode() * 31 + second.hashCode();
	}
	@Override
	public final String toString() {
		return "(" + first + ", " + second + ")";
	}
}
