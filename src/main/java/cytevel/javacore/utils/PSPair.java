/*
 * Holds two values that are set once in the constructor and read back through getters; the pair
 * serializes along with both values.
 */
package cytevel.javacore.utils;

import java.io.Serializable;

/**
 * A serializable pair of values.
 */
public class PSPair<F, S> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final F mFirst;

	private final S mSecond;

	public PSPair(F first, S second) {
		mFirst = first;
		mSecond = second;
	}

	public F getFirst() {
		return mFirst;
	}

	public S getSecond() {
		return mSecond;
	}
}
