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
		this.words = (words == null) ? new int[0] : words.clone();
	}

	/** A set of {@code bits} cleared bits, rounded up to whole words. */
	public IntegerBitSet(int bits) {
		words = new int[(Math.max(0, bits) + 31) / 32];
	}

	/** The number of words. */
	public int size() { return words.length; }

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
		return (words.length == other.words.length) ? -1 : n;
	}

	/** The words from {@code offset} on; empty past the end. */
	public IntegerBitSet subset(int offset) {
		int from = Math.min(Math.max(0, offset), words.length);
		return new IntegerBitSet(java.util.Arrays.copyOfRange(words, from, words.length));
	}

	public boolean get(int bit) {
		return bit >= 0 && bit / 32 < words.length && (words[bit / 32] & (1 << (bit % 32))) != 0;
	}

	/** @throws IndexOutOfBoundsException when the bit lies outside the words */
	public void set(int bit, boolean value) {
		if (bit < 0 || bit / 32 >= words.length)
			throw new IndexOutOfBoundsException("Bit " + bit + " outside " + words.length + " words");
		if (value)
			words[bit / 32] |= 1 << (bit % 32);
		else
			words[bit / 32] &= ~(1 << (bit % 32));
	}

	public void set(int bit) { set(bit, true); }

	public void clear(int bit) { set(bit, false); }

	@Override
	public boolean equals(Object o) {
		return (o instanceof IntegerBitSet) && java.util.Arrays.equals(words, ((IntegerBitSet) o).words);
	}

	@Override
	public int hashCode() { return java.util.Arrays.hashCode(words); }

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder("[");
		for (int i = 0; i < words.length; i++)
			s.append(i > 0 ? " " : "").append(String.format("%08x", words[i]));
		return s.append("]").toString();
	}
}
