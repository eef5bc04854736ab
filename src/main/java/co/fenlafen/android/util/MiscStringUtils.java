package co.fenlafen.android.util;

/** String helpers. */
public class MiscStringUtils {
	/** The text as a String, null for null */
	public static String toString(CharSequence text) {
		return text == null ? null : text.toString();
	}

	public static String join(Object[] items, String separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) sb.append(separator);
			sb.append(items[i]);
		}
		return sb.toString();
	}
}
