/*
 * Callback with separate notifications for process completion and for data posting completion.
 */
package cz.jaldenix.lovcivrcholu.utils.listeners

interface CheckInProcessListener {
    fun processComplete()

    fun dataPostComplete()
}
