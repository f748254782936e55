/*
 * Callback with a single rotation event that takes no arguments.
 */
package cz.jaldenix.lovcivrcholu.utils.listeners

interface OnRotateListener {
    fun onRotate()
}
