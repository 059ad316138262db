package com.example.hikerview.ui.setting.file

/**
 * A media file, or a folder (children: its media files). type is "video" or "audio"; url and path
 * are the file's path.
 */
class MediaItem(
    val title: String, val url: String, val path: String, val size: String, val type: String,
    val children: MutableList<MediaItem>?
)
