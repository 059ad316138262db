package com.example.hikerview.ui.download

/**
 * 基于去掉 10% 离群最小/离群最大后的均值估算整体 TS 文件总大小
 */
fun getEstimatedTotalSize(downloaded: List<Long>, totalSegmentCount: Int): Long {
    // An empty list returns 0, because average() of nothing would be NaN.
    if (downloaded.isEmpty()) return 0L
    val sorted = downloaded.sorted()
    // 过滤掉前 10%（离群最小）和后 10%（离群最大），取中间 80% 求均值
    val filtered = if (sorted.size <= 5) {
        // 片段太少时不过滤，直接平均
        downloaded
    } else {
        val lo = (sorted.size * 0.1f).toInt()
        val hi = (sorted.size * 0.9f).toInt().coerceAtMost(sorted.size - 1)
        // With 10 sizes, lo is 1 and hi is 9, so the exclusive end keeps indices 1 through 8 and
        // drops both the smallest and the largest.
        sorted.subList(lo, hi)
    }
    val avg = filtered.average()
    return (avg * totalSegmentCount).toLong()
}
