/* How a status is logged: INFO for the flow of a scan, ERROR for what went wrong. */
package cubi.casa.cubicapture

enum class LogLevel {
    INFO, ERROR
}
