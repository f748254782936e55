/*
 * Callback notified once map filtering has finished.
 */
package cz.jaldenix.lovcivrcholu.utils.listeners

interface MapFilterBarListener {
    fun filteringComplete()
}
