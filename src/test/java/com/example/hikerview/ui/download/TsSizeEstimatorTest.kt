/*
 * Checks getEstimatedTotalSize against averages worked by hand.
 */
package com.example.hikerview.ui.download

import org.junit.Assert.assertEquals
import org.junit.Test

class TsSizeEstimatorTest {

    @Test
    fun dropsTheSmallestAndLargestTenthBeforeAveraging() {
        // Dropping 1 and 1000 leaves eight 10s: 10 × 100 = 1000.
        val sizes = listOf(1L) + List(8) { 10L } + listOf(1000L)
        assertEquals(1000L, getEstimatedTotalSize(sizes, 100))
    }

    @Test
    fun emptyListGivesZeroAndFewSizesAreAveragedWhole() {
        assertEquals(0L, getEstimatedTotalSize(emptyList(), 100))
        // Five sizes drop none: 2020 / 5 = 404, and 404 × 5 = 2020.
        assertEquals(2020L, getEstimatedTotalSize(listOf(1L, 10L, 10L, 1000L, 999L), 5))
    }
}
