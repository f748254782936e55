/*
 * Checked exception that carries only a message string.
 */
package cz.jaldenix.bulbsqlite.exceptions;

public class TableNotCreated extends Exception {

	private static final long serialVersionUID = 1L;

	public TableNotCreated(String string) {
		super(string);
	}

}
