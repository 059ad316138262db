/*
 * Finds video or audio files on external storage. loadVideoFiles and loadMusicFiles share
 * loadFolders and differ only in the extension set and in the type string stored on each
 * MediaItem. The walk reads the whole tree synchronously and blocks for as long as it takes.
 */
package com.example.hikerview.ui.setting.file

import android.os.Environment
import android.text.format.Formatter
import com.example.hikerview.App
import java.io.File

private val videoExtensions = setOf("mp4", "mkv", "avi", "mov", "flv", "wmv", "webm", "m4v", "3gp", "ts", "rmvb")
private val musicExtensions = setOf("mp3", "m4a", "aac", "flac", "wav", "ogg", "wma", "opus", "ape")

fun loadVideoFiles(): MutableList<MediaItem> = loadFolders(videoExtensions, "video")

fun loadMusicFiles(): MutableList<MediaItem> = loadFolders(musicExtensions, "audio")

/**
 * Walks external storage and gives one folder item per folder holding files of the extensions,
 * those files being its children.
 */
private fun loadFolders(extensions: Set<String>, type: String): MutableList<MediaItem> {
    val folders = ArrayList<MediaItem>()
    val root = Environment.getExternalStorageDirectory()
    root.walkTopDown()
        .onEnter { it == root || !it.name.startsWith(".") }
        .filter { it.isDirectory }
        .forEach { dir ->
            val files = dir.listFiles { f -> f.isFile && f.extension.lowercase() in extensions }
                ?.sortedBy { it.name } ?: return@forEach
            if (files.isEmpty()) return@forEach
            val children: MutableList<MediaItem> = files.map {
                MediaItem(it.name, it.absolutePath, it.absolutePath, formatSize(it.length()), type, null)
            }.toMutableList()
            // The folder size adds up only its matching files, not its subfolders: files of 1 MB
            // and 2 MB give 3 MB.
            folders.add(MediaItem(dir.name, dir.absolutePath, dir.absolutePath, formatSize(files.sumOf { it.length() }), type, children))
        }
    return folders
}

private fun formatSize(bytes: Long): String = Formatter.formatFileSize(App.getContext(), bytes)
