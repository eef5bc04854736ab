package co.fenlafen.android.util;

import java.util.LinkedHashMap;
import java.util.Map;

/** Beans as plain data. */
public class DataUtils {
	/** The bean's properties as a mutable map; null for null */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMap(Object bean) {
		return bean == null ? null : JsonUtils.MAPPER.convertValue(bean, LinkedHashMap.class);
	}
}
