/*
 * Reads color range and color standard from a decoder output format and remaps them to small codes
 * of its own. A missing key gives 0.
 */
package selnonia.lowlatencyplayer

import android.media.MediaFormat

class ColorRangeExtractor {
    data class ColorParams (
        val colorRange: Int = 0,
        val colorSpace: Int = 0
    )

    companion object {

        fun getColorRange(videoOutputFormat: MediaFormat): ColorParams {
            val colorRangeValue = if (videoOutputFormat.containsKey("color-range"))
                // A color-range of 1 stays 1; any other present value becomes 2.
                if (videoOutputFormat.getInteger("color-range") == 1)
                    1
                else
                    2
            else
                0

            val colorSpaceValue =
                if (videoOutputFormat.containsKey("color-standard")) {
                    // Unlisted standards fall back to 0, the same as a missing key.
                    when (videoOutputFormat.getInteger("color-standard")) {
                        1 -> 2
                        2, 4 -> 1
                        6 -> 3
                        else -> 0
                    }
                } else {
                    0
                }

            return ColorParams(colorRangeValue, colorSpaceValue)
        }
    }
}
