/* Part of the stand-in for the ActiveAndroid ORM (see com.activeandroid.Model): reflection helpers. */
package com.activeandroid.util;

public final class ReflectionUtils {
    private ReflectionUtils() {}

    /** The value of a field declared by clazz on instance, whatever its access; null on any failure. */
    public static Object getPrivateField(Class<?> clazz, Object instance, String fieldName) {
        try {
            java.lang.reflect.Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(instance);
        } catch (Exception e) {
            return null;
        }
    }
}
