/*
 * Two-value choice between a light and a dark app theme.
 */
package cz.jaldenix.lovcivrcholu.model.enums

enum class AppTheme {
    LIGHT, DARK
}
