package com.zaltalia.videodownloader.downloader.utils

/**
 * Classifies a file only by the text after its last dot. File contents are never read.
 */
object FileChecker {

    // Manually checks common image, video and audio file formats by their extension
    fun isImageOrVideo(filePath: String): FileType {
        // Get the file extension by checking the string manually
        val fileExtension = getFileExtension(filePath)

        // Matching ignores case, so "clip.MP4" yields "MP4" and is classified as VIDEO.
        return when {
            fileExtension == null -> FileType.UNKNOWN // Handle case where there's no extension

            // List of image extensions
            fileExtension.equals("jpg", true) ||
                    fileExtension.equals("jpeg", true) ||
                    fileExtension.equals("png", true) ||
                    fileExtension.equals("gif", true) ||
                    fileExtension.equals("bmp", true) ||
                    fileExtension.equals("pnj", true) ||
                    fileExtension.equals("gifv", true) ||
                    fileExtension.equals("webp", true) ->
                FileType.IMAGE

            // List of video extensions
            fileExtension.equals("mp4", true) ||
                    fileExtension.equals("mkv", true) ||
                    fileExtension.equals("avi", true) ||
                    fileExtension.equals("wmv", true) ||
                    fileExtension.equals("mov", true) ||
                    fileExtension.equals("flv", true) ||
                    fileExtension.equals("3gp", true) ||
                    fileExtension.equals("m4v", true) ->
                FileType.VIDEO

            // List of audio extensions
            fileExtension.equals("mp3", true) ||
                    fileExtension.equals("wav", true) ||
                    fileExtension.equals("ogg", true) ||
                    fileExtension.equals("aac", true) ->
                FileType.AUDIO

            // If the file extension is not recognized, return UNKNOWN
            else -> FileType.UNKNOWN
        }
    }

    // A helper function to manually extract the file extension from a file path
    private fun getFileExtension(filePath: String): String? {
        // The last dot in the whole path is used, so "/a.b/file" yields "b/file" and "x.mp4?t=1"
        // yields "mp4?t=1". Neither matches a listed extension, so both become UNKNOWN.
        val lastDotIndex = filePath.lastIndexOf(".")

        // Paths with no dot, or ending in a dot such as "file.", give null instead of an empty
        // extension.
        return if (lastDotIndex != -1 && lastDotIndex < filePath.length - 1) {
            filePath.substring(lastDotIndex + 1) // Extract everything after the dot
        } else {
            null // If no dot, or dot is the last character, return null
        }
    }
}
