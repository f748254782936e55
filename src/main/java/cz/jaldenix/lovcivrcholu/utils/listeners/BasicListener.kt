/*
 * Callback interface with one event method that takes no arguments.
 */
package cz.jaldenix.lovcivrcholu.utils.listeners

interface BasicListener {
    fun onEvent()
}
