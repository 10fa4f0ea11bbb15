/*
 * Tags a field with an int column index, kept at runtime so BOHelper can find it by reflection.
 */
package com.valbetor.excel.driver;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ColIndex {
	int value();
}
