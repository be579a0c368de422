package ex.util;

/**
 * Array helpers missing from {@link java.util.Arrays}.
 */
public class Arrays {
	/** True when {@code array} holds an element equal to {@code value}; null-safe on both. */
	public static boolean contains(Object[] array, Object value) {
		if (array == null)
			return false;
		for (Object o : array)
			if (o == null ? value == null : o.equals(value))
				return true;
		return false;
	}
}
