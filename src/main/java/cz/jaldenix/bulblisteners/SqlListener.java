/*
 * Declares no methods, so it can act only as a marker type.
 */
package cz.jaldenix.bulblisteners;

public interface SqlListener {
}
