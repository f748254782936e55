/*
 * Callback receiving the phone's orientation as azimuth, pitch and roll values.
 */
package cz.jaldenix.lovcivrcholu.utils.listeners

interface OnPhoneOrientationChanged {
    fun onPhoneOrientationChanged(
        azimuth: Float,
        pitch: Float,
        roll: Float
    )
}
