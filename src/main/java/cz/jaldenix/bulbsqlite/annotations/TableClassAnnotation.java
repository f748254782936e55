/*
 * Runtime-retained class annotation giving a table name and a processing type; left unset, the
 * name is empty and the type is NONE.
 */
package cz.jaldenix.bulbsqlite.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.TYPE })
@Retention(RetentionPolicy.RUNTIME)
public @interface TableClassAnnotation {

	public enum TABLE_PROCESSING_TYPE {
		ANNOTATONS, TYPES, NONE
	};

	String tableName() default "";

	TABLE_PROCESSING_TYPE processingType() default TABLE_PROCESSING_TYPE.NONE;

}
