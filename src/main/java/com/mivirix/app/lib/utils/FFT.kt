/*
 * Computes the magnitude spectrum of a real signal with an in-place iterative radix-2 transform.
 * The input is copied into a real buffer beside a zeroed imaginary one, reordered by bit-reversed
 * index, then merged in butterfly stages whose length doubles from 2 up to n.
 */
package com.mivirix.app.lib.utils

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Radix-2 FFT over [n] points (a power of two); shorter input is zero-padded. */
class FFT(private val n: Int) {

    /** Magnitudes of the n frequency bins of the real signal [x]. */
    fun calculateFFTMagnitude(x: DoubleArray): DoubleArray {
        val re = DoubleArray(n)
        val im = DoubleArray(n)
        // Input longer than n is cut to its first n samples.
        System.arraycopy(x, 0, re, 0, minOf(x.size, n))
        // bit-reversal permutation
        var j = 0
        // Builds j as i with its bits reversed by adding one at the top bit. For n = 8, i = 1
        // gives j = 4 and i = 3 gives j = 6. Swapping only when i < j moves each pair once.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                val t = re[i]; re[i] = re[j]; re[j] = t
            }
        }
        var len = 2
        while (len <= n) {
            // The negative angle gives the forward transform.
            val ang = -2 * Math.PI / len
            for (i in 0 until n step len) {
                for (k in 0 until len / 2) {
                    val wr = cos(ang * k)
                    val wi = sin(ang * k)
                    val a = i + k
                    val b = a + len / 2
                    val tr = re[b] * wr - im[b] * wi
                    val ti = re[b] * wi + im[b] * wr
                    re[b] = re[a] - tr; im[b] = im[a] - ti
                    re[a] += tr; im[a] += ti
                }
            }
            len = len shl 1
        }
        // Each bin is sqrt(re² + im²).
        return DoubleArray(n) { sqrt(re[it] * re[it] + im[it] * im[it]) }
    }
}
