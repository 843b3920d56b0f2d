/*
 * Part of the stand-in for the ActiveAndroid ORM (see com.activeandroid.Model): names a field's column.
 * On fields only, so that Kotlin puts it on a constructor property's backing field.
 */
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    String name();
}
