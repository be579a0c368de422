package ex.platform;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Names the instrument's status codes from the error classes of ex.spec.
 */
public class Errors
{
	/**
	 * Searched in this order; the first class with a matching field names the code.
	 */
	private static final String[] ERROR_CLASSES = {
		"ex.spec.CommonErrors",
		"ex.spec.DmmErrors",
		"ex.spec.LxisyncErrors",
	};

	/** The name of a known code with the code in hex; an unknown code in hex alone. */
	public static String toString(int code) {
		String hex = String.format("0x%08x", code);
		for (String name : ERROR_CLASSES) {
			try {
				for (Field f : Class.forName(name).getFields()) {
					// Fields ending in _BASE are skipped, so a code equal to a base value takes
					// another name or stays in hex.
					if (Modifier.isStatic(f.getModifiers()) && f.getType() == int.class
							&& f.getInt(null) == code && !f.getName().endsWith("_BASE"))
						return f.getName() + " (" + hex + ")";
				}
			} catch (ClassNotFoundException e) {
				//A missing error class only leaves its names out.
			} catch (IllegalAccessException e) {
				//Public fields are always readable.
			}
		}
		return hex;
	}
}
