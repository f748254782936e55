/*
 * Callback that receives the int index of a clicked tab.
 */
package cz.jaldenix.bulblisteners;

public interface TabClickListener {
    void tabClicked(int i);
}
