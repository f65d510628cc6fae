package com.mivirix.app.lib.utils

import com.mivirix.app.init.AppInit
import java.nio.charset.Charset

/**
 * Reads 16-pixel-high dot-matrix glyphs from font files in the assets: an ASCII font of 8x16
 * (16 bytes a glyph, by code) and a GB2312 font of 16x16 (32 bytes a glyph, by area/position).
 * Each glyph is a list of 16 rows of 0/1 pixels; a glyph that cannot be read is [[-1]].
 */
class Font16 {

    fun drawAsciiString(str: String, asset: String): List<IntArray> =
        glyph(asset, (str.firstOrNull()?.code ?: 0) * 16L, 1)

    fun drawGb2312String(str: String, asset: String): List<IntArray> {
        val bytes = str.take(1).toByteArray(Charset.forName("GB2312"))
        if (bytes.size < 2) return NONE
        val area = (bytes[0].toInt() and 0xff) - 0xa1
        val pos = (bytes[1].toInt() and 0xff) - 0xa1
        if (area < 0 || pos < 0) return NONE
        return glyph(asset, (94L * area + pos) * 32, 2)
    }

    private fun glyph(asset: String, offset: Long, bytesPerRow: Int): List<IntArray> = try {
        val data = ByteArray(16 * bytesPerRow)
        AppInit.context.assets.open(asset).use { input ->
            var skipped = 0L
            while (skipped < offset) {
                val n = input.skip(offset - skipped)
                if (n <= 0) return NONE
                skipped += n
            }
            var read = 0
            while (read < data.size) {
                val n = input.read(data, read, data.size - read)
                if (n < 0) return NONE
                read += n
            }
        }
        List(16) { row ->
            IntArray(8 * bytesPerRow) { col ->
                (data[row * bytesPerRow + col / 8].toInt() shr (7 - col % 8)) and 1
            }
        }
    } catch (e: Exception) {
        NONE
    }

    companion object {
        private val NONE = listOf(intArrayOf(-1))
    }
}
