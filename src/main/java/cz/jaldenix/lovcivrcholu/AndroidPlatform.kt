/*
 * Reports the platform name as "Android" followed by the device's SDK level.
 */
package cz.jaldenix.lovcivrcholu

import android.os.Build

class AndroidPlatform : Platform {
    /**
     * Computed once at construction, so the value is fixed for that instance.
     */
    override val name: String = "Android ${Build.VERSION.SDK_INT}"
}
