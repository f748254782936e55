/*
 * Callback that receives a direction type passed as a plain string.
 */
package cz.jaldenix.lovcivrcholu.utils.listeners

interface DirectionTypeListener {
    fun onEvent(type: String)
}
