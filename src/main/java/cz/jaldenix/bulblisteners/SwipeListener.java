/*
 * Callback that receives one int value for a swipe event.
 */
package cz.jaldenix.bulblisteners;

public interface SwipeListener {
    void swipe(int i);
}
