// Stand-in for the Fetch2 download library (com.tonyodev.fetch2 Status, Error, NetworkType), written
// from this app's callers.
package com.tonyodev.fetch2

enum class Status { ADDED, QUEUED, DOWNLOADING, PAUSED, COMPLETED, FAILED, REMOVED, DELETED }

enum class Error {
    NONE,
    /** The server answered with a status other than 2xx. */
    REQUEST_NOT_SUCCESSFUL,
    /** The connection, the transfer or the file write failed. */
    UNKNOWN_IO_ERROR,
}

/** Which networks downloads may use: any, or Wi-Fi only (others wait, queued). */
enum class NetworkType { ALL, WIFI_ONLY }
