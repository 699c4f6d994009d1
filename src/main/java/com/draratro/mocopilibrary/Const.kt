/*
 * Holds the library's shared constants in one object, with nested objects that group related
 * codes. These cover sensor packet sizes, timing and retry limits, file and directory names, BVH
 * header keywords and progress marks, firmware update limits, status and error codes, BLE UUIDs,
 * and config JSON keys with their defaults. Kotlin inlines const vals at compile time into the
 * code that reads them, so changing a value needs a rebuild of every caller. Some groups pair up
 * by name, such as ConfigJsonKey with ConfigJsonDefault, so an edit to one usually needs the
 * matching edit to the other.
 */
package com.draratro.mocopilibrary

object Const {

    /** Device filter name */
    val DEVICE_FILTER = arrayOf("PDX7001", "QM-SS1")

    /** Sensor data */
    const val SENSOR_DATA_SIZE = 45 // sensor data size.
    /**
     * 8 bytes is the width of one Kotlin Long, and the 2 bytes on the next line are the width of
     * one Short.
     */
    const val TIMESTAMP_SIZE = 8    // timestamp size.
    const val SHORT_BYTE_SIZE = 2   // 1short = 2byte
    /**
     * 8192 is 2^13, and being a Float it keeps division in floating point: a raw value of 4096
     * divided by it gives 0.5 rather than 0.
     */
    const val QUAT_COEFF = 8192.0f  // conversion coefficient value.

    /** Sensor Parameters */
    const val BATTERY_READ_RETRY = 3
    const val RTC_WAIT_TIME = 50
    /**
     * 5 * 60 * 1000 evaluates to 300000, which is five minutes when read as milliseconds and fits
     * easily in an Int.
     */
    const val OFFSET_CALC_WAIT_TIME = 5 * 60 * 1000
    const val ADD_RTC_WAIT_TIME = 10
    const val OFFSET_RETRY = 5
    const val ADD_GRACE_COUNT = 5
    const val SET_RTC_RETRY = 5
    const val START_COMMAND_RETRY = 5

    const val OFFSET_EMPTY_RUN = 3
    const val ACCURACY_MIN_TIME = 0
    /**
     * The accuracy window spans 0 to 150 ms and the offset window spans -1000 to 1000 ms, so the
     * offset window is 2000 ms wide and admits negative values while the accuracy window does not.
     */
    const val ACCURACY_MAX_TIME = 0 + 150 //ms
    const val OFFSET_MIN_TIME = -1000
    const val OFFSET_MAX_TIME = 0 + 1000 //ms
    const val SENSOR_REGULAR_LOG = 3000

    // The bonding timeout value
    const val BONDING_WAIT_COUNT = 60

    /** Files */
    const val ASSETS_MOCOPI_DIR_NAME = "mocopidata"
    /**
     * The assets names and the storage names below hold equal strings but are separate constants,
     * so renaming one side leaves the other unchanged.
     */
    const val ASSETS_RESOURCES_DIR_NAME = "resources"
    const val ASSETS_BVH_PRESET_DIR_NAME = "bvh_preset"

    const val MOCOPI_DIR_NAME = "mocopidata"
    const val RESOURCES_DIR_NAME = "resources"
    const val NPOSE_FILE_NAME = "mocopi_npose.json"
    const val CONFIG_FILE_NAME = "mocopi_config.json"
    const val INPUT_DIR_NAME = "input_data"
    const val OUTPUT_DIR_NAME = "output_data"

    //Capacity is set as a constant, 300MB = 300 * 1024 * 1024 (byte)
    const val STORAGE_AVAILABLE_CAPACITY_SIZE = 300 * 1024 * 1024

    const val RECORDER_DIR_NAME = "MocopiLog"
    const val RECORDER_HEADER_TMP_NAME = "bvh_header.tmp"
    const val RECORDER_BODY_TMP_NAME = "bvh_body.tmp"
    const val RECORDER_OUTPUT_NAME = "output.TMP"
    const val STREAMING_TMP_FILE_NAME = "streaming_tmp_body.BVH"
    const val STREAMING_BATCH_WRITE_MAX = 5

    const val BVH_FILE_NAME_KEY = "default_file_name_key"
    /**
     * Holds a fully qualified activity class name inside this library's package.
     */
    const val RECORDER_ACT_PKG_NAME = "com.draratro.mocopilibrary.recorder.MocopiRecorderActivity"

    /**
     * The authority of Android's external storage documents provider, paired with a document id on
     * the primary volume; together they name the shared Documents folder in DocumentsContract URI
     * form.
     */
    const val RECORDER_URI_STORAGE = "com.android.externalstorage.documents"
    const val RECORDER_URI_DOCUMENT = "primary:Documents"

    // Temporary disk usage
    const val RECORDING_FREE_SPACE_SIZE: Long = 300 * 1024 * 1024

    // Record and TEMP file extracted data
    const val RECORDING_CODE = 0
    /**
     * With TMP_SPLIT_CODE as separator, a line such as "7,1234,data" splits into three fields
     * whose positions 0, 1 and 2 equal the INDEX_POST_* values below.
     */
    const val TMP_SPLIT_CODE = ","
    const val TMP_LF_CODE = "\n"
    const val TMP_Space = " "
    const val INDEX_POST_NUMBER = 0
    const val INDEX_POST_TIMESTAMP = 1
    const val INDEX_POST_DATA = 2

    /**
     * The extension is upper case, while the parentheses pattern accepts BVH or bvh but not mixed
     * case. For example, "walk (2).BVH" matches it, while "walk(2).BVH" (no whitespace) and "walk
     * (2).Bvh" do not.
     */
    const val BVH_EXTENSION: String = ".BVH"

    // Regular expression matching a " (n).BVH" suffix at the end of a file name
    const val BVH_FILE_PARENTHESES_PATTERN = "\\s\\([0-9]+\\)\\.(BVH|bvh)$"

    // Regular expression of consecutive numbers contained in valid file names.
    const val BVH_FILE_CONSECUTIVE_NUMBER_PATTERN = "\\d+"

    const val SAF_SETTING_KEY = "saf_setting_key"
    /**
     * 10 * 60 evaluates to 600, which is ten minutes when read as seconds.
     */
    const val SAF_WAIT_TIME = 10 * 60

    /** BVH conversion */
    const val SAF_WRITE_LINE_SIZE = 100
    const val BVH_FORMAT_CHECK_MAX_LINE = 1000
    /**
     * 0.02 seconds per frame is 1/50, the same rate as the MOTION_FRAME_RATE default of 50.0 in
     * ConfigJsonDefault.
     */
    const val BVH_FRAME_TIME = 0.02f // frame_rate = 50

    // Progress values
    const val BVH_POST_SIZE = 50
    /**
     * The write marks run 0, 50, 100 and the read marks run 0, 1, 99, so reading tops out one
     * below the final write mark. Because all of them derive from BVH_POST_SIZE, changing it to 60
     * moves the marks to 60, 120 and 119.
     */
    const val BVH_PROGRESS_WROTE_START = 0
    const val BVH_PROGRESS_WROTE_HEAD = BVH_POST_SIZE
    const val BVH_PROGRESS_WROTE_BODY = BVH_POST_SIZE * 2
    const val BVH_PROGRESS_READ_START = 0
    const val BVH_PROGRESS_READ_HEAD = 1
    const val BVH_PROGRESS_READ_BODY = BVH_POST_SIZE * 2 - 1

    /** Header component */
    const val BVH_FORMAT_HEADER_HIERARCHY = "HIERARCHY"
    const val BVH_FORMAT_HEADER_MOTION = "MOTION"
    const val BVH_FORMAT_HEADER_FRAMES = "Frames:"
    const val BVH_FORMAT_HEADER_FRAME_TIME = "Frame Time:"
    /**
     * There is one ROOT line plus 26 JOINT lines: seven torso, two neck, one head, four per arm
     * and four per leg. Each keyword is separated from its name by exactly one space, so an exact
     * string comparison misses lines spaced differently.
     */
    const val BVH_FORMAT_HEADER_ROOT = "ROOT root"
    const val BVH_FORMAT_HEADER_TORSO_1 = "JOINT torso_1"
    const val BVH_FORMAT_HEADER_TORSO_2 = "JOINT torso_2"
    const val BVH_FORMAT_HEADER_TORSO_3 = "JOINT torso_3"
    const val BVH_FORMAT_HEADER_TORSO_4 = "JOINT torso_4"
    const val BVH_FORMAT_HEADER_TORSO_5 = "JOINT torso_5"
    const val BVH_FORMAT_HEADER_TORSO_6 = "JOINT torso_6"
    const val BVH_FORMAT_HEADER_TORSO_7 = "JOINT torso_7"
    const val BVH_FORMAT_HEADER_NECK_1 = "JOINT neck_1"
    const val BVH_FORMAT_HEADER_NECK_2 = "JOINT neck_2"
    const val BVH_FORMAT_HEADER_HEAD = "JOINT head"
    const val BVH_FORMAT_HEADER_LEFT_SHOULDER = "JOINT l_shoulder"
    const val BVH_FORMAT_HEADER_LEFT_UP_ARM = "JOINT l_up_arm"
    const val BVH_FORMAT_HEADER_LEFT_LOW_ARM = "JOINT l_low_arm"
    const val BVH_FORMAT_HEADER_LEFT_HAND = "JOINT l_hand"
    const val BVH_FORMAT_HEADER_RIGHT_SHOULDER = "JOINT r_shoulder"
    const val BVH_FORMAT_HEADER_RIGHT_UP_ARM = "JOINT r_up_arm"
    const val BVH_FORMAT_HEADER_RIGHT_LOW_ARM = "JOINT r_low_arm"
    const val BVH_FORMAT_HEADER_RIGHT_HAND = "JOINT r_hand"
    const val BVH_FORMAT_HEADER_LEFT_UP_LEG = "JOINT l_up_leg"
    const val BVH_FORMAT_HEADER_LEFT_LOW_LEG = "JOINT l_low_leg"
    const val BVH_FORMAT_HEADER_LEFT_FOOT = "JOINT l_foot"
    const val BVH_FORMAT_HEADER_LEFT_TOES = "JOINT l_toes"
    const val BVH_FORMAT_HEADER_RIGHT_UP_LEG = "JOINT r_up_leg"
    const val BVH_FORMAT_HEADER_RIGHT_LOW_LEG = "JOINT r_low_leg"
    const val BVH_FORMAT_HEADER_RIGHT_FOOT = "JOINT r_foot"
    const val BVH_FORMAT_HEADER_RIGHT_TOES = "JOINT r_toes"
    /**
     * These bare keywords let a line be classified by its first token without knowing any joint
     * names; in BVH, End begins an end-site block.
     */
    const val BVH_FORMAT_GENERAL_HEADER_ROOT = "ROOT"
    const val BVH_FORMAT_GENERAL_HEADER_JOINT = "JOINT"
    const val BVH_FORMAT_GENERAL_HEADER_END = "End"
    const val BVH_FORMAT_GENERAL_HEADER_OFFSET = "OFFSET"
    const val BVH_FORMAT_GENERAL_HEADER_CHANNELS = "CHANNELS"
    const val BVH_FORMAT_GENERAL_HEADER_OPEN_BRACE = "{"
    const val BVH_FORMAT_GENERAL_HEADER_CLOSE_BRACE = "}"

    /** Firmware */
    const val ASSET_FIRMWARE_IMG_DIR = "sensor_firmware"
    const val BATTERY_MIN_SIZE = 30
    const val OTA_RW_RETRY = 2
    const val PARALLEL_UPDATE_SIZE = 4
    const val OTA_SEND_SLEEP_TIME = 40L

    /** Others */
    const val RESOURCES_BUFFER_SIZE = 10 * 1024 * 1024
    /**
     * Both delay and period are Long, and 6000 is six seconds when read as milliseconds.
     */
    const val LOOP_TIMER_DELAY = 0L
    const val LOOP_TIMER_PERIOD = 6000L
    const val DISCONNECTED_WAIT_TIME = 2000
    /**
     * As a Double it keeps the fraction when an Int is divided by it: 365 / 10.0 is 36.5, while
     * 365 / 10 would be 36.
     */
    const val THERMAL_DIGIT_ADJUSTMENT = 10.0

    // The timeout value to attempt to acquire a Semaphore
    const val TRY_ACQUIRE_SEMAPHORE_TIMEOUT = 25L

    const val MAX_ENCRYPTION_COUNT = 25

    const val SCHEDULE_WITH_INITIAL_DELAY = 0L
    const val SCHEDULE_WITH_DELAY = 200L

    /** Target body */
    object TargetBodyType {
        /**
         * The values are not contiguous (0, 1, 2, 5, 240), so compare them by equality rather than
         * treating them as a dense range or index.
         */
        const val FULL_BODY = 0
        const val FULL_BODY_HAND = 1
        const val UPPER_HAND = 2
        const val LOWER_BODY = 5
        const val FULL_BODY_WITH_HAND = 240
    }

    /** Target software */
    object TrackingAppType {
        /**
         * INVALID_APP is -1 and lies outside the valid codes 0 and 1.
         */
        const val INVALID_APP = -1
        const val MOCOPI = 0
        const val MOCOPI_VR = 1
    }

    /** The type of sensor-values to get */
    object SensorDataType {
        /**
         * The codes run contiguously from 0 to 6.
         */
        const val MOTION_MAIN = 0
        const val MOTION_HIGH = 1
        const val ACCEL_SUPER = 2
        const val GYRO_HIGH = 3
        const val MAGNETIC = 4
        const val PRESSURE = 5
        const val AHRS = 6
    }

    /** JSON key of sensor-values */
    object SensorDataKey {
        const val VELOCITY = "velocity"
        const val ROTATION = "rotation"
        const val POSITION = "position"
    }

    /** Key name of sensor’s location */
    object BodyPartKey {
        /**
         * These are case-sensitive keys for ten sensor locations, with two further hand keys
         * below.
         */
        const val HIP = "Hip"
        const val HEAD = "Head"
        const val R_UPPER_ARM = "R_Upper_Arm"
        const val R_WRIST = "R_Wrist"
        const val L_UPPER_ARM = "L_Upper_Arm"
        const val L_WRIST = "L_Wrist"
        const val R_UPPER_LEG = "R_Upper_Leg"
        const val R_FOOT = "R_Foot"
        const val L_UPPER_LEG = "L_Upper_Leg"
        const val L_FOOT = "L_Foot"

        // Handdata
        const val R_HAND = "R_Hand"
        const val L_HAND = "L_Hand"
    }

    /** The number of posture sensors to update */
    object BodyPartsNum {
        /**
         * FULL_BODY_WITH_HAND exceeds FULL_BODY by two, which equals the number of hand keys in
         * BodyPartKey.
         */
        const val FULL_BODY = 6
        const val FULL_BODY_WITH_HAND = 8
    }

    /** Height unit */
    object HeightUnitType {
        const val METER = 0
        const val INCH = 1
    }

    /** Authorization state */
    object AuthorizationStatus {
        /**
         * ON is 0 and OFF is 1, the reverse of a nonzero-means-on convention.
         */
        const val ON = 0
        const val OFF = 1
    }

    /** Gyro-Bias calibration state */
    object GyroBiasCalibStatus {
        const val CALIBRATING = 0
        const val TIMEOUT = 1
        const val CALIBRATED = 2
    }

    /** Recording statuses */
    object RecordingStatus {
        /**
         * Code 0 means completed and 1 means started; every value from 2 to 10 is an error.
         */
        const val RECORDING_COMPLETED = 0
        const val RECORDING_STARTED = 1
        const val ERROR_RECORDING_ALREADY_STARTED = 2
        const val ERROR_RECORDING_NOT_STARTED = 3
        const val ERROR_RECORDING_NOT_STOPPED = 4
        const val ERROR_START_RECORDING_FAILED = 5
        const val ERROR_STORAGE_NO_SPACE = 6
        const val ERROR_WRITING_FAILED = 7
        const val ERROR_CURRENTLY_CONVERTING = 8
        const val ERROR_BVH_CREATION_FAILED = 9
        const val ERROR_RECORDABLE_TIME_REACHED = 10
    }

    /** Firmware update statuses */
    object FirmwareUpdateStatus {
        /**
         * This group follows the same shape as RecordingStatus: 0 is completed, 1 is in progress,
         * and 2 to 11 are errors.
         */
        const val FIRMWARE_UPDATE_COMPLETED = 0
        const val FIRMWARE_UPDATE = 1
        const val ERROR_FIRMWARE_UPDATE_ALREADY_STARTED = 2
        const val ERROR_INSUFFICIENT_BATTERY = 3
        const val ERROR_BATTERY_RECEIVE_FAILED = 4
        const val ERROR_IMAGE_READ_FAILED = 5
        const val ERROR_UPDATE_SETTINGS_FAILED = 6
        const val ERROR_PATCH_WRITE_FAILED = 7
        const val ERROR_SENSOR_NOT_CONNECTED = 8
        const val ERROR_SENSOR_DISCONNECTED = 9
        const val ERROR_RESPONSE_TIMEOUT = 10
        const val ERROR_INVALID_FIRMWARE = 11
    }

    /** File write statues */
    object FileManagerWriteStatus {
        /**
         * Only 0 means success; 1 and 2 are failures.
         */
        const val WRITE_COMPLETED = 0
        const val ERROR_WRITE_FAILED = 1
        const val ERROR_INSUFFICIENT_STORAGE_FREE_SPACE = 2
    }

    /** Thermal of smartMocopi */
    object DeviceThermalStatus {
        /**
         * The error code is negative and the success code is 0.
         */
        const val ERROR_DEVICE_THERMAL = -1
        const val GET_DEVICE_THERMAL_COMPLETED = 0
    }

    /** USB Status */
    object UsbStatus {
        /**
         * These codes start at 1, and no zero or success code is defined.
         */
        const val ERROR_USB_ACCESSORY_OPEN_FAILED = 1
        const val ERROR_RECEIVED_DATA_IO_EXCEPTION = 2
        const val ERROR_SEND_DATA_IO_EXCEPTION = 3
    }

    /** Various UUID */
    object UUID {
        /**
         * These are custom 128-bit UUIDs, unlike the Bluetooth base-UUID forms below.
         */
        const val BLE_PX_SERVICE = "91a7608d-4456-479d-b9b1-4706e8711cf8"
        const val BLE_PX_ACC_GYR_CHAR = "25047e64-657c-4856-afcf-e315048a965b"

        /**
         * Both are 16-bit assigned numbers written in the Bluetooth base UUID form: 0x180A is the
         * Device Information service and 0x2A28 is its Software Revision String characteristic.
         */
        const val COMMON = "0000180A-0000-1000-8000-00805f9b34fb"
        const val COMMON_GET_FW_VERSION = "00002A28-0000-1000-8000-00805f9b34fb"

        /**
         * 0x2902 is the Client Characteristic Configuration Descriptor; writing to it on a
         * characteristic enables notifications or indications.
         */
        const val COMMON_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb"
    }

    /** Sensor connection error codes */
    object SensorConnectionErrorCode {
        /**
         * CONNECTION_FAILED is -1, while the other codes run from 0 to 4.
         */
        const val REMOVED_PAIRING_KEY = 0
        const val BONDING_FAILED = 1        // Bonding failed
        const val NOT_BONDED = 2            // No bonding
        const val NOT_FOUND_SENSOR = 3      // No sensor found
        const val NOT_START_SENSOR = 4      // Sensor failed to start
        const val CONNECTION_FAILED = -1    // Connection failed
    }

    /** ConfigJsonKey */
    object ConfigJsonKey {
        /**
         * Every key except SENSOR_DATA has a default of the same name in ConfigJsonDefault, so a
         * new key normally needs a matching default.
         */
        const val HEIGHT = "Height"                                 // Float
        const val TARGET_BODY = "TargetBody"                       // Int
        const val TRACKING_APP = "TrackingApp"                     // Int
        const val VIEWER_IP = "ViewerIp"                           // String
        const val VIEWER_PORT = "ViewerPort"                       // Int

        const val SENSOR_DATA = "SensorData"                     // String
        const val INSTALLED_APP_VERSION = "InstalledAppVersion"  // String
        const val MOCOPI_CONFIG_VERSION = "MocopiConfigVersion"  // String

        // below are string of Uri, blank is the default.
        const val EXTERNAL_STORAGE_URI = "ExternalStorageUri"

        // Int, 0 is meter 1 is inch
        const val HEIGHT_UNIT = "HeightUnit"

        // Double
        const val MOTION_FRAME_RATE = "MotionFrameRate"

        // Int, 0 is 'not use', 1 is 'Tentacle'
        const val TIMECODE_MODE = "TimecodeMode"
        const val TIMECODE_FRAME_RATE = "TimecodeFrameRate" // Int
        const val TIMECODE_IS_DROP_FRAME = "TimecodeIsDropFrame" // Boolean
        const val TIMECODE_NTP_URL = "TimecodeNtpUr;" // String
        const val TIMECODE_TENTACLE_DEVICE_NAME = "TimecodeDeviceName" // String
        const val TIMECODE_MICROPHONE_DEVICE_NAME = "TimecodeMicrophoneName" // String
    }

    /**
     * ConfigJsonDefault
     */
    object ConfigJsonDefault {
        /**
         * The defaults reference the code objects TargetBodyType, TrackingAppType, HeightUnitType
         * and TimecodeMode. Kotlin allows TimecodeMode to be referenced here even though it is
         * declared later, because these are compile-time constants.
         */
        const val HEIGHT = 1.65f
        const val TARGET_BODY = TargetBodyType.FULL_BODY
        const val TRACKING_APP = TrackingAppType.MOCOPI
        const val VIEWER_IP = "192.168.0.1"
        const val VIEWER_PORT = 12351
        const val INSTALLED_APP_VERSION = "0.0"
        const val MOCOPI_CONFIG_VERSION = "2.0.0"

        // below are string of Uri, blank is the default.
        const val EXTERNAL_STORAGE_URI = ""

        // Int, 0 is meter 1 is inch
        const val HEIGHT_UNIT = HeightUnitType.METER

        // Double
        const val MOTION_FRAME_RATE = 50.0

        // Int, 0 is 'not use', 1 is 'Tentacle'
        const val TIMECODE_MODE = TimecodeMode.NOT_USE
        /**
         * This Int frame rate is separate from the Double MOTION_FRAME_RATE of 50.0.
         */
        const val TIMECODE_FRAME_RATE = 30
        const val TIMECODE_IS_DROP_FRAME = false // Usually drop is false
        const val TIMECODE_NTP_URL = ""
        const val TIMECODE_TENTACLE_DEVICE_NAME = ""
        const val TIMECODE_MICROPHONE_DEVICE_NAME = ""
    }

    /** Timecode mode */
    object TimecodeMode {
        /**
         * Stored as an Int under TIMECODE_MODE; besides 0 and 1, it also defines NTP as 2 and
         * SYSTEM_TIME as 3.
         */
        const val NOT_USE = 0
        const val TENTACLE = 1
        const val NTP = 2
        const val SYSTEM_TIME = 3
    }

    /** BuildTarget */
    object BuildTarget {
        /**
         * These are plain Int codes, so nothing restricts callers to 0 and 1.
         */
        const val MOBILE = 0
        const val MOCOPI_LINK = 1
    }

}
