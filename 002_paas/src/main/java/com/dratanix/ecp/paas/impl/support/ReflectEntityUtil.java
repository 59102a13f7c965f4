/*
 * Builds an object from a map, first instantiating the class through its no-argument constructor.
 * For each non-null entry whose key names a field declared directly on that class, it converts the
 * value's string form to the field's type and calls the matching setter. Fields of types other
 * than String, char, boolean and the numeric primitives and their wrappers are skipped without
 * error.
 */
package com.dratanix.ecp.paas.impl.support;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * 反射实体类
 * @ClassName: ReflectEntityUtil
 *
 */
public class ReflectEntityUtil {
	
	/**
	 * 反射实体类
	 * @param clazz
	 * @param item
	 * @return
	 * @throws InstantiationException
	 * @throws IllegalAccessException
	 * @throws SecurityException
	 * @throws NoSuchMethodException
	 * @throws IllegalArgumentException
	 * @throws InvocationTargetException
	 */
	
	public static <T> T toEntity(Class clazz, Map<String,?> item)
			throws InstantiationException, IllegalAccessException, SecurityException, NoSuchMethodException, IllegalArgumentException, InvocationTargetException {
		T entity = (T) clazz.newInstance();
		for (String fieldName : item.keySet()) {
			Object value = item.get(fieldName);
			if (value==null) {
				continue;
			}
		
			// The setter name capitalises the first letter, so "userName" becomes setUserName; an
			// empty key would throw here.
			String setterMethod = "set" + String.valueOf((fieldName.charAt(0))).toUpperCase()
					+ fieldName.substring(1);
			Field field = null;
			try {
				field = entity.getClass().getDeclaredField(fieldName);
			} catch (NoSuchFieldException e) {
				// 实体中没有该字段时跳过
				continue;
			}
			String parameterType = field.getType().getSimpleName();
			// A declared setter taking exactly the field's type is required, otherwise
			// NoSuchMethodException propagates.
			Method method = entity.getClass().getDeclaredMethod(setterMethod, field.getType());
			String val = value.toString();
			if (parameterType.equals("String")) {
				method.invoke(entity, val);
			} else if (parameterType.equals("Character")
					|| parameterType.equals("char")) {
				method.invoke(entity, val.charAt(0));
			} else if (parameterType.equals("Boolean")
					|| parameterType.equals("boolean")) {

				// Only "true" or "1" give true; "TRUE" or "yes" give false.
				method.invoke(entity, (val.equals("true") || val.equals("1")));
			} else if (parameterType.equals("Short")
					|| parameterType.equals("short")) {
				method.invoke(entity, Short.parseShort(val));
			} else if (parameterType.equals("Integer")
					|| parameterType.equals("int")) {
				Integer valInt = 0;
				// A decimal string is truncated toward zero, so "3.9" sets 3 and "-3.9" sets -3.
				if (val.indexOf(".") > -1) {
					valInt = Double.valueOf(val).intValue();
				} else {
					valInt = Integer.parseInt(val);
				}
				method.invoke(entity, valInt);
			} else if (parameterType.equals("Float")
					|| parameterType.equals("float")) {
				method.invoke(entity, Float.parseFloat(val));
			} else if (parameterType.equals("Long")
					|| parameterType.equals("long")) {
				method.invoke(entity, Long.parseLong(val));
			} else if (parameterType.equals("Double") || parameterType.equals("double")) {
				method.invoke(entity, Double.parseDouble(val));
			}
		}
		return entity;
	}
}
