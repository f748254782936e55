/*
 * Runtime-retained field annotation describing a join to another table: the relation kind, the
 * joined table and the join column.
 */
package cz.jaldenix.bulbsqlite.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ColumnJoinAnnotation {

	public enum JOINTYPE {
		NONE, ONE_TO_ONE, ONE_TO_MANY, MANY_TO_MANY
	};

	// Defaults are NONE and empty table and column names.
	JOINTYPE joinType() default JOINTYPE.NONE;

	String joinTable() default "";

	String joinColumn() default "";

}
