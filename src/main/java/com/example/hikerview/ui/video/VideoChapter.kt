/*
 * Holds a chapter's title and URL; PlayerChooser plays the first chapter with use set.
 */
package com.example.hikerview.ui.video

class VideoChapter {
    var title: String? = null
    var url: String? = null
    var use: Boolean = false
}
