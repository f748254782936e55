/*
 * Callback that receives one float value for a scroll event.
 */
package cz.jaldenix.bulblisteners;

public interface ScrollListener {
    void scrool(float f);
}
