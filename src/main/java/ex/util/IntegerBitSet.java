package ex.util;

/**
 * A bit set held as a fixed number of 32-bit words; bit {@code b} is bit {@code b % 32} of word
 * {@code b / 32}. The word array is what a switch scan substep carries.
 */
public class IntegerBitSet {
	private final int[] words;

	/** An empty set of no words. */
	public IntegerBitSet() {
		words = new int[0];
	}

	/** A set holding a copy of {@code words}. */
	public IntegerBitSet(int[] words) {
		// The array is cloned, so later changes to the caller's array do not reach the set.
		this.words = (words == null) ? new int[0] : words.clone();
	}

	/** A set of {@code bits} cleared bits, rounded up to whole words. */
	public IntegerBitSet(int bits) {
		// Example: 33 bits gives (33+31)/32 = 2 words; zero or negative gives none.
		words = new int[(Math.max(0, bits) + 31) / 32];
	}

	/**
	 * A copy, so callers cannot change the set through it.
	 */
	public int[] toArray() { return words.clone(); }

	/**
	 * The index of the first word that differs from {@code other}, -1 when both are equal. When
	 * one set is a prefix of the other, the first word only the longer one has differs.
	 */
	public int diffOffset(IntegerBitSet other) {
		int n = Math.min(words.length, other.words.length);
		for (int i = 0; i < n; i++)
			if (words[i] != other.words[i])
				return i;
		// Example: words {1,2} against {1,2,3} gives 2.
		return (words.length == other.words.length) ? -1 : n;
	}

	/** The words from {@code offset} on; empty past the end. */
	public IntegerBitSet subset(int offset) {
		int from = Math.min(Math.max(0, offset), words.length);
		return new IntegerBitSet(java.util.Arrays.copyOfRange(words, from, words.length));
	}

	public void set(int bit) {
		// The array never grows. A bit past the last word, or a negative bit, throws. Example: bit
		// 33 sets bit 1 of word 1.
		words[bit / 32] |= 1 << (bit % 32);
	}
}
