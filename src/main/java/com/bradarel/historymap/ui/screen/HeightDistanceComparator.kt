/*
 * Orders numbers by their absolute distance from a fixed height, nearest first.
 */
package com.bradarel.historymap.ui.screen

import kotlin.comparisons.compareValues
import kotlin.math.abs

class HeightDistanceComparator<T>(private val currentHeight: Float) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Non-Number elements fail this cast at runtime.
        val dA = abs((a as Number).toFloat() - currentHeight)
        val dB = abs((b as Number).toFloat() - currentHeight)
        return compareValues(dA, dB)
    }
}
