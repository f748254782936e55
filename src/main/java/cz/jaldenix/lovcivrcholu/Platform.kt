/*
 * Declares a named-platform abstraction and a factory that supplies the Android implementation.
 */
package cz.jaldenix.lovcivrcholu

interface Platform {
  val name: String
}

/**
 * Each call returns a new AndroidPlatform instance.
 */
fun getPlatform(): Platform = AndroidPlatform()
