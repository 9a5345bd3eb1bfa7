// Stand-in for the Fetch2 download library (com.tonyodev.fetch2.Download), written from this app's
// callers: a snapshot of one download's record, taken when it is handed out.
package com.tonyodev.fetch2

class Download internal constructor(
    val request: Request,
    val status: Status,
    /** Bytes in the file so far. */
    val downloaded: Long,
    /** Size of the whole file in bytes, -1 while unknown. */
    val total: Long,
    val error: Error,
    /** When the download was enqueued (System.currentTimeMillis). */
    val created: Long,
) {
    val id: Int get() = request.id
    val url: String get() = request.url
    val file: String get() = request.file
    val group: Int get() = request.groupId

    /** Percent done, -1 while the size is unknown. */
    val progress: Int
        get() = when {
            status == Status.COMPLETED -> 100
            total > 0 -> (downloaded * 100 / total).toInt()
            else -> -1
        }
}
