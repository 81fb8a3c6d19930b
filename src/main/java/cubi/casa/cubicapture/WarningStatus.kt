package cubi.casa.cubicapture

enum class WarningStatus {
    ERROR_SHUTDOWN
}
