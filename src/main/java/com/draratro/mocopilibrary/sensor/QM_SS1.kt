/*
 * Holds the fixed protocol data for one sensor type: UUID strings, complete command frames,
 * command prefixes, expected response frames, and a few size and firmware-version constants. Four
 * builder functions each make a new command. They copy a prefix from Command into a fresh array
 * and append a payload, which is either little-endian integers or a small flag byte, followed by
 * zero bytes. No builder keeps state between calls, so they can be called in any order.
 */
package com.draratro.mocopilibrary.sensor

object QM_SS1 {
    // MTU size
    const val MTU_SIZE_ALGO_DISABLE = 108
    const val MTU_SIZE_ALGO_ENABLE = 36

    const val SET_RTC_ENABLE_FIRMWARE_VERSION = "1.0.0.16_timesyn"
    const val FIRMWARE_VERSION_1_0_0_30 = "1.0.0.30"
    const val FIRMWARE_VERSION_SIZE = 4

    // ----------------------------------------------------------------------------------------------------------------
    // UUID
    // ----------------------------------------------------------------------------------------------------------------

    object UUID {
        /**
         * CMD, CMD_RECEIVE, CMD_RESPONSE and OTA are 16-bit Bluetooth UUIDs written out in full
         * with the Bluetooth Base UUID suffix, while the other entries are plain 128-bit values.
         */
        const val CMD = "0000ff00-0000-1000-8000-00805f9b34fb"
        const val CMD_RECEIVE = "0000ff01-0000-1000-8000-00805f9b34fb"
        const val CMD_RESPONSE = "0000ff03-0000-1000-8000-00805f9b34fb"
        const val SENSOR_DATA = "25047e64-657c-4856-afcf-e315048a965b"

        const val OTA = "0000fef5-0000-1000-8000-00805f9b34fb"
        const val OTA_SEND = "457871E8-D516-4CA1-9116-57D0B17B9CB2"
        const val OTA_MEM_DEV = "8082CAA8-41A6-4021-91C6-56F9B954CC34"
        const val OTA_GPIO_MAP = "724249F0-5EC3-4B5F-8804-42345AF08651"
        const val OTA_PATCH_LEN = "9D84B9A3-000C-49D8-9183-855B673FDA31"
        const val OTA_PATCH_DATA_SIZE = "42C3DFDD-77BE-4D9C-8454-8F875267FB3B"
        const val OTA_MTU = "B7DE1EEA-823D-43BB-A3AF-C4903DFCE23C"
    }
    // ----------------------------------------------------------------------------------------------------------------
    // COMMAND
    // ----------------------------------------------------------------------------------------------------------------
    object Command {
        /**
         * Two kinds of entry live here: complete frames, and the four prefixes SET_RTC_MS,
         * OPEN_CLOSE_ALGO_FLAG, MODIFY_CALIBRATION_PARAMETERS and BUTTON_NOFITY_SWITCH, which a
         * builder below completes. In each prefix the second byte equals the count of bytes its
         * builder appends: 0x0A for ten, 0x0E for fourteen and 0x03 for three.
         */
        val START_SENSOR = byteArrayOf(0x7E, 0x03, 0x18, 0xD6.toByte(), 0x01, 0x00, 0x00)
        /**
         * Identical to START_SENSOR except for the fifth byte, 0x11 instead of 0x01.
         */
        val START_SENSOR_V1_15 = byteArrayOf(0x7E, 0x03, 0x18, 0xD6.toByte(), 0x11, 0x00, 0x00)
        val REBOOT_SENSOR = byteArrayOf(0x7E, 0x02, 0x18, 0x19, 0x09, 0xC2.toByte())
        val GET_BATTERY_LEVEL = byteArrayOf(0x7E, 0x02, 0x09, 0x02, 0x9A.toByte(), 0xDA.toByte())
        var SET_RTC_MS = byteArrayOf(0x7E, 0x0A, 0x18, 0x1E)
        val GET_RTC_MS: ByteArray = byteArrayOf(0x7E, 0x02, 0x18, 0x1F, 0x00, 0x00)
        val OPEN_CLOSE_ALGO_FLAG = byteArrayOf(0x7E, 0x03, 0x18, 0xD2.toByte())
        val MODIFY_CALIBRATION_PARAMETERS = byteArrayOf(0x7E, 0x0E, 0x01, 0x0A.toByte())
        val BUTTON_NOFITY_SWITCH = byteArrayOf(0x7E, 0x03, 0x01, 0x0B)
        val OTA_MEMORY_TYPE = byteArrayOf(0x00, 0x00, 0x00, 0x13)
        val OTA_MEMORY_PARAM = byteArrayOf(0x00, 0x03, 0x06, 0x05)
        val OTA_END = byteArrayOf(0x00, 0x00, 0x00, 0xFE.toByte())
    }

    /**
     * Returns a new 14-byte array: the 4-byte SET_RTC_MS prefix followed by the 10-byte payload.
     * For example, time = 0x0102 yields the prefix, then 02 01, then eight zero bytes. A negative
     * time comes out in two's complement, since each shifted value is masked to its low byte.
     */
    fun CreateSetRtcMsCommand(time:Long): ByteArray {
        // Little-endian 64-bit timestamp followed by two zero bytes
        val timeByteArray = byteArrayOf(
            (time shr 0 and 0xFF).toByte(),
            (time shr 8 and 0xFF).toByte(),
            (time shr 16 and 0xFF).toByte(),
            (time shr 24 and 0xFF).toByte(),
            (time shr 32 and 0xFF).toByte(),
            (time shr 40 and 0xFF).toByte(),
            (time shr 48 and 0xFF).toByte(),
            (time shr 56 and 0xFF).toByte(),
            0x00, 0x00)
        // The prefix is copied first, so the payload starts at offset 4, directly after it.
        val command = ByteArray(Command.SET_RTC_MS.size + timeByteArray.size)
        System.arraycopy(Command.SET_RTC_MS, 0, command, 0, Command.SET_RTC_MS.size)
        System.arraycopy(timeByteArray, 0, command, Command.SET_RTC_MS.size, timeByteArray.size)
        return command
    }

    /**
     * Returns a new 7-byte array: the 4-byte OPEN_CLOSE_ALGO_FLAG prefix followed by 01 00 00 when
     * isOpen is true, or 00 00 00 when it is false. The two branches differ only in that first
     * payload byte.
     */
    fun CreateOpenCloseAlgoCommand(isOpen: Boolean): ByteArray {
        return if(isOpen) {
            val fixedBytes = byteArrayOf(0x01, 0x00, 0x00)
            val command = ByteArray(Command.OPEN_CLOSE_ALGO_FLAG.size + fixedBytes.size)
            System.arraycopy(Command.OPEN_CLOSE_ALGO_FLAG, 0, command, 0, Command.OPEN_CLOSE_ALGO_FLAG.size)
            System.arraycopy(fixedBytes, 0, command, Command.OPEN_CLOSE_ALGO_FLAG.size, fixedBytes.size)
            command

        } else {
            val fixedBytes = byteArrayOf(0x00, 0x00, 0x00)
            val command = ByteArray(Command.OPEN_CLOSE_ALGO_FLAG.size + fixedBytes.size)
            System.arraycopy(Command.OPEN_CLOSE_ALGO_FLAG, 0, command, 0, Command.OPEN_CLOSE_ALGO_FLAG.size)
            System.arraycopy(fixedBytes, 0, command, Command.OPEN_CLOSE_ALGO_FLAG.size, fixedBytes.size)
            command
        }
    }

    /**
     * Returns a new 18-byte array: the 4-byte prefix, three 32-bit little-endian integers, then
     * two zero bytes. Float.toInt drops the fraction toward zero, maps NaN to 0 and clamps values
     * beyond the Int range. So stableTimeSec = 2.9 becomes 2, written 02 00 00 00, and range =
     * -1.5 becomes -1, written FF FF FF FF.
     */
    fun CreateModifyCalibrationParametersCommand(stableTimeSec :Float, range: Float, timeoutSec: Float): ByteArray {
        // Each parameter is truncated to an Int and written little-endian
        val paramsByteArray = byteArrayOf(
            (stableTimeSec.toInt() shr 0 and 0xFF).toByte(), (stableTimeSec.toInt() shr 8 and 0xFF).toByte(),
            (stableTimeSec.toInt() shr 16 and 0xFF).toByte(), (stableTimeSec.toInt() shr 24 and 0xFF).toByte(),
            (range.toInt() shr 0 and 0xFF).toByte(),
            (range.toInt() shr 8 and 0xFF).toByte(),
            (range.toInt() shr 16 and 0xFF).toByte(),
            (range.toInt() shr 24 and 0xFF).toByte(),
            (timeoutSec.toInt() shr 0 and 0xFF).toByte(),
            (timeoutSec.toInt() shr 8 and 0xFF).toByte(),
            (timeoutSec.toInt() shr 16 and 0xFF).toByte(),
            (timeoutSec.toInt() shr 24 and 0xFF).toByte(),
            0x00, 0x00)
        val command = ByteArray(Command.MODIFY_CALIBRATION_PARAMETERS.size + paramsByteArray.size)
        System.arraycopy(Command.MODIFY_CALIBRATION_PARAMETERS, 0,
            command, 0,
            Command.MODIFY_CALIBRATION_PARAMETERS.size)
        System.arraycopy(paramsByteArray, 0,
            command, Command.MODIFY_CALIBRATION_PARAMETERS.size,
            paramsByteArray.size)
        return command
    }

    /**
     * Packs the three flags into one bitmask byte, leaves the other two payload bytes at zero, and
     * returns a new 7-byte array after the 4-byte BUTTON_NOFITY_SWITCH prefix. The branches cover
     * all eight combinations, so single plus triple gives 0x01 + 0x04 = 0x05.
     */
    fun createSwitchButtonNotifyCommand(isActiveSingle: Boolean,
                                        isActiveDouble:Boolean,
                                        isActiveTriple: Boolean): ByteArray {
        // Bit 0: single press, bit 1: double press, bit 2: triple press
        val fixedBytes = if(!isActiveSingle && !isActiveDouble && !isActiveTriple) {
            byteArrayOf(0x00, 0x00, 0x00)
        } else if(isActiveSingle && !isActiveDouble && !isActiveTriple) {
            byteArrayOf(0x01, 0x00, 0x00)
        } else if(!isActiveSingle && isActiveDouble && !isActiveTriple) {
            byteArrayOf(0x02, 0x00, 0x00)
        } else if(isActiveSingle && isActiveDouble && !isActiveTriple) {
            byteArrayOf(0x03, 0x00, 0x00)
        } else if(!isActiveSingle && !isActiveDouble && isActiveTriple) {
            byteArrayOf(0x04, 0x00, 0x00)
        } else if(isActiveSingle && !isActiveDouble && isActiveTriple) {
            byteArrayOf(0x05, 0x00, 0x00)
        } else if(!isActiveSingle && isActiveDouble && isActiveTriple) {
            byteArrayOf(0x06, 0x00, 0x00)
        } else if(isActiveSingle && isActiveDouble && isActiveTriple) {
            byteArrayOf(0x07, 0x00, 0x00)
        } else {
            byteArrayOf(0x00, 0x00, 0x00)
        }
        val command = ByteArray(Command.BUTTON_NOFITY_SWITCH.size + fixedBytes.size)
        System.arraycopy(Command.BUTTON_NOFITY_SWITCH, 0, command, 0, Command.BUTTON_NOFITY_SWITCH.size)
        System.arraycopy(fixedBytes, 0, command, Command.BUTTON_NOFITY_SWITCH.size, fixedBytes.size)
        return command
    }

    // ----------------------------------------------------------------------------------------------------------------
    // RESPONSE
    // ----------------------------------------------------------------------------------------------------------------

    object Response {
        /**
         * Expected reply frames. Most start with the same 0x7E byte as the commands, but
         * GET_BATTERY_LEVEL and GET_RTC_MS do not. START_SENSOR_v1_15 differs from START_SENSOR
         * only in its second byte.
         */
        val START_SENSOR = byteArrayOf(0x7E, 0x06, 0x18, 0xD6.toByte(), 0x02, 0x18, 0x00, 0x00)
        val START_SENSOR_v1_15 = byteArrayOf(0x7E, 0x16, 0x18, 0xD6.toByte(), 0x02, 0x18, 0x00, 0x00)
        val GET_BATTERY_LEVEL = byteArrayOf(0x09, 0x02, 0x02, 0x09, 0x00, 0x00)
        val SET_RTC_MS = byteArrayOf(0x7E, 0x06, 0x18, 0x1E, 0x02, 0x18, 0x00, 0x00)
        val GET_RTC_MS = byteArrayOf(0x18, 0x1F, 0x02, 0x18, 0x00, 0x00)
        val OPEN_CLOSE_ALGO_FLAG = byteArrayOf(0x7E, 0x06, 0x18, 0xD2.toByte(), 0x02, 0x18, 0x00, 0x00)
        val MODIFY_CALIBRATION_PARAMETERS = byteArrayOf(0x7E, 0x06, 0x01, 0x0A, 0x02, 0x01, 0x00, 0x00)
        val BUTTON_NOTIFY_SWITCH = byteArrayOf(0x7E, 0x06, 0x01, 0x0B, 0x02, 0x01, 0x00, 0x00)
        /**
         * Holds just two bytes, the same count as START_LEN.
         */
        val BUTTON_PRESS = byteArrayOf(0x7E, 0x01)


        const val START_LEN = 2
        const val CRC_LEN = 2
    }
}
