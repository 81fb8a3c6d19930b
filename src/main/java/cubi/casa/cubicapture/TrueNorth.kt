/* Whether azimuth and location are recorded, and whether the location permission is asked for. */
package cubi.casa.cubicapture

enum class TrueNorth {
    DISABLED, ENABLED, ENABLED_AND_REQUEST
}
