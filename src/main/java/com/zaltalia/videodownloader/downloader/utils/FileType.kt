/*
 * Result categories of FileChecker's extension check; UNKNOWN means no extension or an
 * unrecognized one.
 */
package com.zaltalia.videodownloader.downloader.utils

enum class FileType {
    IMAGE,
    VIDEO,
    AUDIO,
    UNKNOWN
}
