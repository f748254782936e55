/*
 * Runtime-retained field annotation describing a column: its name, value type and modifiers such
 * as primary key, auto increment or index, defaulting to an empty name, STRING and none.
 */
package cz.jaldenix.bulbsqlite.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ColumnAnnotation {

	public enum DataType {
		STRING, LONG, INTEGER, DATE, BOOLEAN, DOUBLE
	};

	public enum MODIFICATORS {
		PRIMARY_KEY, AUTO_INCREMENT, INDEX
	};

	String columnName() default "";

	DataType dataType() default DataType.STRING;

	MODIFICATORS[] modificators() default {};
}
