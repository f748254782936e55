/*
 * Builds a greeting string that embeds the current platform's name.
 */
package cz.jaldenix.lovcivrcholu

class Greeting {
  /**
   * Resolved once when a Greeting is created, then reused by each greet call.
   */
  private val platform: Platform = getPlatform()

  fun greet(): String {
    return "Hello, ${platform.name}!"
  }
}
