/*
 * One danmu search hit; DanmuSearchAdapter shows its title.
 */
package com.example.hikerview.ui.video.model

class DanmuSearchResult {
    var title: String? = null
    var url: String? = null
}
