/*
 * Turns two little-endian bytes into a Float by splitting the 16 bits into a sign, a 5-bit
 * exponent and a 10-bit mantissa.
 */
package com.draratro.mocopilibrary.math

/**
 * Decodes IEEE 754 half-precision values as the sensor packets carry them.
 */
class HalfFloat {
    /**
     * Half float to float.
     *
     * @param bytes The two bytes of one half float in little-endian order, [low, high]
     * @return The value as a Float (zero, subnormals, infinity and NaN included)
     */
    fun halfFloatToFloat(bytes: ByteArray): Float {
        val bits = (bytes[0].toInt() and 0xFF) or ((bytes[1].toInt() and 0xFF) shl 8)
        val sign = if (bits and 0x8000 != 0) -1.0f else 1.0f
        val exponent = (bits shr 10) and 0x1F
        val mantissa = bits and 0x3FF
        // Normal values are (1024 + mantissa) × 2^(exponent − 25). For 0x3C00 the exponent is 15
        // and the mantissa 0, giving 1024 × 2^-10 = 1. NaN ignores the sign.
        return when (exponent) {
            // Zero and subnormals: mantissa × 2^-24
            0 -> sign * mantissa * Math.scalb(1.0f, -24)
            0x1F -> if (mantissa == 0) sign * Float.POSITIVE_INFINITY else Float.NaN
            else -> sign * (1024 + mantissa) * Math.scalb(1.0f, exponent - 25)
        }
    }
}
