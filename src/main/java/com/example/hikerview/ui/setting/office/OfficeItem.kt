package com.example.hikerview.ui.setting.office

/**
 * One row of a settings screen: its title, a summary on the right, and its icon state (0 arrow,
 * 1 filled box, other values an empty box).
 */
data class OfficeItem(var title: String?, var desc: String? = null, var selected: Int = 0)
