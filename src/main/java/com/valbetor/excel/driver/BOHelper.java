/*
 * Builds lookup maps in both directions between the values of a class's fields marked with
 * ColIndex and the column numbers those annotations carry. Each field is read with the Class
 * object as the instance argument, which Java ignores for static fields.
 */
package com.valbetor.excel.driver;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class BOHelper {

	/**
	 * Keys are annotation values. If two fields share an index, the field visited later overwrites
	 * the earlier one, and getDeclaredFields gives no fixed order. Any reflection failure is
	 * rethrown unchecked. The cast to T is unchecked, so a field of another type surfaces as
	 * ClassCastException only when the value is used.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Map<Integer, T> createIndexMap(Class<T> klass) {
		Map<Integer, T> indexMap = new HashMap<Integer, T>();
		try {
			Field[] fields = klass.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				ColIndex colIndex = field.getAnnotation(ColIndex.class);
				if (colIndex != null)
					indexMap.put(colIndex.value(), (T) field.get(klass));
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return indexMap;
	}

	/**
	 * Inverse of createIndexMap. Fields holding equal values collapse to one key, keeping
	 * whichever index was stored last.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Map<T, Integer> createNameMap(Class<T> klass) {
		Map<T, Integer> indexMap = new HashMap<T, Integer>();
		try {
			Field[] fields = klass.getDeclaredFields();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				ColIndex colIndex = field.getAnnotation(ColIndex.class);
				if (colIndex != null)
					indexMap.put((T) field.get(klass), colIndex.value());
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return indexMap;
	}
}
