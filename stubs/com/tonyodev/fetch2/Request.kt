// Stand-in for the Fetch2 download library (com.tonyodev.fetch2.Request), written from this app's
// callers: what to download (url) and where to (file path).
package com.tonyodev.fetch2

class Request(val url: String, val file: String) {
    /** Derived from url and file; the download this request starts has the same id. */
    val id: Int = url.hashCode() * 31 + file.hashCode()

    var groupId: Int = 0
}
