/*
 * Enumerates the three server environments the code can select between.
 */
package it.lorrolor.app2app.utility

enum class App2AppDomain {
    INTEGRATION,
    STAGING,
    PRODUCTION,
}
