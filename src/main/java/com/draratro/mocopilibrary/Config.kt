/*
 * Keeps the library's user settings in memory and persists them as one JSON object in a file under
 * the app's private files directory. loadConfiguration either creates that file from the Const
 * defaults when it is absent, or copies each present, non-null key into the matching property.
 * Properties for absent keys are left unchanged. Callers change the public properties, the
 * per-part sensor list and the external storage setting in memory only. Nothing reaches the file
 * until saveConfiguration or resetUserData writes every field back, with the sensor list stored as
 * a Gson-encoded array inside a string value.
 */
package com.draratro.mocopilibrary

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import com.google.gson.Gson
import com.draratro.mocopilibrary.annotation.MocopiLibraryAPI
import com.draratro.mocopilibrary.utility.FileManager
import org.json.JSONObject

/**
 * One instance holds one copy of the settings. Two instances on the same context share only the
 * file, so a save by one is seen by the other only after it calls loadConfiguration.
 */
@MocopiLibraryAPI
class Config(private val context: Context) {
    /**
     * Log tag passed to every Logger call in this class.
     */
    private val tag = "Config"

    //ベース情報
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var height: Float = Const.ConfigJsonDefault.HEIGHT
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var targetBody: Int = Const.ConfigJsonDefault.TARGET_BODY
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var trackingApp: Int = Const.ConfigJsonDefault.TRACKING_APP
    /**
     * Nullable. org.json removes a key that is put with null, so a null value is left out of the
     * written file. The next read then finds the key null and leaves this property as it is.
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var viewerIp: String? = Const.ConfigJsonDefault.VIEWER_IP  //初期値
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var viewerPort: Int = Const.ConfigJsonDefault.VIEWER_PORT   //初期値

    //センサーデータ
    private inner class SensorData(var name: String, var address:String, val part: Int)
    /**
     * Entries are matched by part. setSensor keeps one entry per part, but a list read from the
     * file is used as parsed, so every lookup takes the first entry with a given part.
     */
    private var sensorDataList: ArrayList<SensorData> = ArrayList()

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var resourcesInstalledAppVersion: String? = Const.ConfigJsonDefault.INSTALLED_APP_VERSION
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var resourcesMocopiConfigVersion: String? = Const.ConfigJsonDefault.MOCOPI_CONFIG_VERSION

    /**
     * Private and changed only through setExternalStorageUri or a load. getExternalStorageUri
     * interprets the value instead of returning it raw.
     */
    private var externalStorageUri: String = Const.ConfigJsonDefault.EXTERNAL_STORAGE_URI

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var heightUnit: Int = Const.ConfigJsonDefault.HEIGHT_UNIT
    /**
     * Written with JSONObject.put(String, double), which throws JSONException for NaN or infinite
     * values. Such a value makes writeConfiguration throw instead of returning false.
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var motionFrameRate: Double = Const.ConfigJsonDefault.MOTION_FRAME_RATE

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var timecodeMode: Int = Const.ConfigJsonDefault.TIMECODE_MODE
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var timecodeFrameRate: Int = Const.ConfigJsonDefault.TIMECODE_FRAME_RATE
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var timecodeIsDropFrame: Boolean = Const.ConfigJsonDefault.TIMECODE_IS_DROP_FRAME
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var timecodeNtpUrl: String? = Const.ConfigJsonDefault.TIMECODE_NTP_URL
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var timecodeTentacleDeviceName: String = Const.ConfigJsonDefault.TIMECODE_TENTACLE_DEVICE_NAME

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var timecodeMicrophoneDeviceName: String = Const.ConfigJsonDefault.TIMECODE_MICROPHONE_DEVICE_NAME

    /**
     * Serializes sensorDataList to and from the string stored under SENSOR_DATA.
     */
    private val gson = Gson()

    private fun getMocopiConfigFilePath():String{
        // Built fresh on each call as filesDir/MOCOPI_DIR_NAME/CONFIG_FILE_NAME in the app-private
        // files directory.
        return (context.filesDir.path + "/" + Const.MOCOPI_DIR_NAME + "/" + Const.CONFIG_FILE_NAME)
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun loadConfiguration(): Boolean {
        // Returns true after reading an existing file, or the write result when the default file
        // had to be created.
        return readConfiguration()
    }

    private fun readConfiguration(): Boolean {
        // 設定ファイルが無い場合はデフォルト値で作成する
        if (!FileManager(context).checkExistsFile(getMocopiConfigFilePath())) {
            Logger.logInfo(tag, "Create default setting data")

            // Values come from Const defaults, except sensor data, which is whatever
            // sensorDataList holds now. On a fresh instance that is an encoded empty array.
            val jsonObject = JSONObject().apply {
                put(Const.ConfigJsonKey.HEIGHT, Const.ConfigJsonDefault.HEIGHT)
                put(Const.ConfigJsonKey.TARGET_BODY, Const.ConfigJsonDefault.TARGET_BODY)
                put(Const.ConfigJsonKey.TRACKING_APP, Const.ConfigJsonDefault.TRACKING_APP)
                put(Const.ConfigJsonKey.VIEWER_IP, Const.ConfigJsonDefault.VIEWER_IP)
                put(Const.ConfigJsonKey.VIEWER_PORT, Const.ConfigJsonDefault.VIEWER_PORT)
                put(Const.ConfigJsonKey.SENSOR_DATA, gson.toJson(sensorDataList.toArray(), Array<SensorData>::class.java))

                put(Const.ConfigJsonKey.INSTALLED_APP_VERSION, Const.ConfigJsonDefault.INSTALLED_APP_VERSION)
                put(Const.ConfigJsonKey.MOCOPI_CONFIG_VERSION, Const.ConfigJsonDefault.MOCOPI_CONFIG_VERSION)

                put(Const.ConfigJsonKey.EXTERNAL_STORAGE_URI, Const.ConfigJsonDefault.EXTERNAL_STORAGE_URI)

                put(Const.ConfigJsonKey.HEIGHT_UNIT, Const.ConfigJsonDefault.HEIGHT_UNIT)
                put(Const.ConfigJsonKey.MOTION_FRAME_RATE, Const.ConfigJsonDefault.MOTION_FRAME_RATE)

                put(Const.ConfigJsonKey.TIMECODE_MODE, Const.ConfigJsonDefault.TIMECODE_MODE)
                put(Const.ConfigJsonKey.TIMECODE_FRAME_RATE, Const.ConfigJsonDefault.TIMECODE_FRAME_RATE)
                put(Const.ConfigJsonKey.TIMECODE_IS_DROP_FRAME, Const.ConfigJsonDefault.TIMECODE_IS_DROP_FRAME)
                // This key is spelled as stored files already hold it; the default file, the
                // reader and the writer all take it from Const.
                put(Const.ConfigJsonKey.TIMECODE_NTP_URL, Const.ConfigJsonDefault.TIMECODE_NTP_URL)
                // The default object ends here. The microphone device name is written only by
                // writeConfiguration, so until then reads keep that property's current value.
                put(Const.ConfigJsonKey.TIMECODE_TENTACLE_DEVICE_NAME, Const.ConfigJsonDefault.TIMECODE_TENTACLE_DEVICE_NAME)
            }

            val result = FileManager(context).writeFileString(getMocopiConfigFilePath(), jsonObject.toString(), false)
            if (!result) {
                Logger.logError(tag, Logger.Config.FAILED_TO_DEFAULT_WRITE, "Failure to write default setting data")
            }
            // Returns right after writing, so the defaults are not parsed back and the properties
            // keep whatever values they held before the call.
            return result
        }
        else
        {
            Logger.logDebug(tag, "Update existing setting data")
        }


        // キーが存在しない場合はデフォルト値で補完する
        val jsonObject = JSONObject(FileManager(context).readFile(getMocopiConfigFilePath()))
        // A file that is not valid JSON makes the JSONObject constructor throw. isNull is true
        // both for an absent key and for an explicit JSON null, so either case keeps the current
        // property value. Height goes through getString then toFloat: a stored 170.5 becomes
        // "170.5" and then 170.5f, while a non-numeric string throws NumberFormatException out of
        // loadConfiguration.
        if (!jsonObject.isNull(Const.ConfigJsonKey.HEIGHT)) {
            val newHeight = jsonObject.getString(Const.ConfigJsonKey.HEIGHT)
            height = newHeight.toFloat()
        } else {
            jsonObject.put(Const.ConfigJsonKey.HEIGHT, height)
        }
        // getInt and the other typed getters coerce numeric strings, so "1" gives 1. A value that
        // cannot be converted throws JSONException.
        if (!jsonObject.isNull(Const.ConfigJsonKey.TARGET_BODY)) {
            targetBody = jsonObject.getInt(Const.ConfigJsonKey.TARGET_BODY)
        } else {
            jsonObject.put(Const.ConfigJsonKey.TARGET_BODY, targetBody)
        }
        if (!jsonObject.isNull(Const.ConfigJsonKey.TRACKING_APP)) {
            trackingApp = jsonObject.getInt(Const.ConfigJsonKey.TRACKING_APP)
        } else {
            jsonObject.put(Const.ConfigJsonKey.TRACKING_APP, trackingApp)
        }
        if (!jsonObject.isNull(Const.ConfigJsonKey.VIEWER_IP)) {
            viewerIp = jsonObject.getString(Const.ConfigJsonKey.VIEWER_IP)
        } else {
            jsonObject.put(Const.ConfigJsonKey.VIEWER_IP, viewerIp)
        }
        if (!jsonObject.isNull(Const.ConfigJsonKey.VIEWER_PORT)) {
            viewerPort = jsonObject.getInt(Const.ConfigJsonKey.VIEWER_PORT)
        } else {
            jsonObject.put(Const.ConfigJsonKey.VIEWER_PORT, viewerPort)
        }
        // The stored value is itself the text of a JSON array, not a nested array.
        if (!jsonObject.isNull(Const.ConfigJsonKey.SENSOR_DATA)) {
            val jsonStr = jsonObject.getString(Const.ConfigJsonKey.SENSOR_DATA)
            // An empty string leaves the in-memory list untouched. Otherwise the list is replaced
            // by a new one parsed by Gson, which drops any entries set before loading.
            if (!jsonStr.isNullOrEmpty()) {
                sensorDataList = gson.fromJson(jsonStr, Array<SensorData>::class.java).toCollection(ArrayList())
            }
        } else {
            jsonObject.put(Const.ConfigJsonKey.SENSOR_DATA, gson.toJson(sensorDataList.toArray(), Array<SensorData>::class.java))
        }
        if (!jsonObject.isNull(Const.ConfigJsonKey.INSTALLED_APP_VERSION)) {
            resourcesInstalledAppVersion = jsonObject.getString(Const.ConfigJsonKey.INSTALLED_APP_VERSION)
        } else {
            jsonObject.put(Const.ConfigJsonKey.INSTALLED_APP_VERSION,resourcesInstalledAppVersion)
        }
        if (!jsonObject.isNull(Const.ConfigJsonKey.MOCOPI_CONFIG_VERSION)) {
            resourcesMocopiConfigVersion = jsonObject.getString(Const.ConfigJsonKey.MOCOPI_CONFIG_VERSION)
        } else {
            jsonObject.put(Const.ConfigJsonKey.MOCOPI_CONFIG_VERSION, resourcesMocopiConfigVersion)
        }

        // The raw string is kept here; whether it still points to existing storage is checked only
        // in getExternalStorageUri.
        if (!jsonObject.isNull(Const.ConfigJsonKey.EXTERNAL_STORAGE_URI)) {
            externalStorageUri = jsonObject.getString(Const.ConfigJsonKey.EXTERNAL_STORAGE_URI)
        } else {
            jsonObject.put(Const.ConfigJsonKey.EXTERNAL_STORAGE_URI, externalStorageUri)
        }

        if (!jsonObject.isNull(Const.ConfigJsonKey.HEIGHT_UNIT)) {
            heightUnit = jsonObject.getInt(Const.ConfigJsonKey.HEIGHT_UNIT)
        } else {
            jsonObject.put(Const.ConfigJsonKey.HEIGHT_UNIT, heightUnit)
        }

        // getDouble keeps the fractional part, so a stored 29.97 is read back as 29.97.
        if (!jsonObject.isNull(Const.ConfigJsonKey.MOTION_FRAME_RATE)) {
            motionFrameRate = jsonObject.getDouble(Const.ConfigJsonKey.MOTION_FRAME_RATE)
        } else {
            jsonObject.put(Const.ConfigJsonKey.MOTION_FRAME_RATE, motionFrameRate)
        }

        if (!jsonObject.isNull(Const.ConfigJsonKey.TIMECODE_MODE)) {
            timecodeMode = jsonObject.getInt(Const.ConfigJsonKey.TIMECODE_MODE)
        } else {
            jsonObject.put(Const.ConfigJsonKey.TIMECODE_MODE, timecodeMode)
        }
        if (!jsonObject.isNull(Const.ConfigJsonKey.TIMECODE_FRAME_RATE)) {
            timecodeFrameRate = jsonObject.getInt(Const.ConfigJsonKey.TIMECODE_FRAME_RATE)
        } else {
            jsonObject.put(Const.ConfigJsonKey.TIMECODE_FRAME_RATE, timecodeFrameRate)
        }
        if (!jsonObject.isNull(Const.ConfigJsonKey.TIMECODE_IS_DROP_FRAME)) {
            timecodeIsDropFrame = jsonObject.getBoolean(Const.ConfigJsonKey.TIMECODE_IS_DROP_FRAME)
        } else {
            jsonObject.put(Const.ConfigJsonKey.TIMECODE_IS_DROP_FRAME, timecodeIsDropFrame)
        }
        if (!jsonObject.isNull(Const.ConfigJsonKey.TIMECODE_NTP_URL)) {
            timecodeNtpUrl = jsonObject.getString(Const.ConfigJsonKey.TIMECODE_NTP_URL)
        } else {
            jsonObject.put(Const.ConfigJsonKey.TIMECODE_NTP_URL, timecodeNtpUrl)
        }

        if (!jsonObject.isNull(Const.ConfigJsonKey.TIMECODE_TENTACLE_DEVICE_NAME)) {
            timecodeTentacleDeviceName = jsonObject.getString(Const.ConfigJsonKey.TIMECODE_TENTACLE_DEVICE_NAME)
        } else {
            jsonObject.put(Const.ConfigJsonKey.TIMECODE_TENTACLE_DEVICE_NAME, timecodeTentacleDeviceName)
        }

        if (!jsonObject.isNull(Const.ConfigJsonKey.TIMECODE_MICROPHONE_DEVICE_NAME)) {
            timecodeMicrophoneDeviceName = jsonObject.getString(Const.ConfigJsonKey.TIMECODE_MICROPHONE_DEVICE_NAME)
        } else {
            jsonObject.put(Const.ConfigJsonKey.TIMECODE_MICROPHONE_DEVICE_NAME, timecodeMicrophoneDeviceName)
        }

        // Returns true whenever the file existed and every present key parsed. Parse errors
        // surface as exceptions, not as false.
        return true
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun saveConfiguration(): Boolean {
        // A failed write returns false and leaves the fields as they are. After a successful one
        // the reload also resets the fields to what the file holds.
        return writeConfiguration() && readConfiguration()
    }

    /**
     * Builds the full object from the current properties, including the microphone device name,
     * and passes it to FileManager to replace the stored configuration. Returns the FileManager
     * result after logging it.
     */
    private fun writeConfiguration(): Boolean {
        val jsonObject = JSONObject().apply {
            put(Const.ConfigJsonKey.HEIGHT, height)
            put(Const.ConfigJsonKey.TARGET_BODY, targetBody)
            put(Const.ConfigJsonKey.TRACKING_APP, trackingApp)
            put(Const.ConfigJsonKey.VIEWER_IP, viewerIp)
            put(Const.ConfigJsonKey.VIEWER_PORT, viewerPort)
            // Stored as a string holding the Gson-encoded array, which is what readConfiguration
            // expects under SENSOR_DATA.
            put(Const.ConfigJsonKey.SENSOR_DATA, gson.toJson(sensorDataList.toArray(), Array<SensorData>::class.java))
            put(Const.ConfigJsonKey.INSTALLED_APP_VERSION, resourcesInstalledAppVersion)
            put(Const.ConfigJsonKey.MOCOPI_CONFIG_VERSION, resourcesMocopiConfigVersion)

            put(Const.ConfigJsonKey.EXTERNAL_STORAGE_URI,externalStorageUri)

            put(Const.ConfigJsonKey.HEIGHT_UNIT, heightUnit)
            put(Const.ConfigJsonKey.MOTION_FRAME_RATE, motionFrameRate)

            put(Const.ConfigJsonKey.TIMECODE_MODE, timecodeMode)
            put(Const.ConfigJsonKey.TIMECODE_FRAME_RATE, timecodeFrameRate)
            put(Const.ConfigJsonKey.TIMECODE_IS_DROP_FRAME, timecodeIsDropFrame)
            put(Const.ConfigJsonKey.TIMECODE_NTP_URL, timecodeNtpUrl)
            put(Const.ConfigJsonKey.TIMECODE_TENTACLE_DEVICE_NAME, timecodeTentacleDeviceName)
            put(Const.ConfigJsonKey.TIMECODE_MICROPHONE_DEVICE_NAME, timecodeMicrophoneDeviceName)
        }
        val result = FileManager(context).writeFileString(getMocopiConfigFilePath(), jsonObject.toString(), false)
        if (!result) {
            Logger.logError(tag, Logger.Config.FAILED_TO_WRITE, "Failed to save setting data")
        } else {
            Logger.logDebug(tag, "Setting data saved successfully")
        }
        return result
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun getSensorName(part: Int): String? {
        // Null when no entry has this part. Names come from setSensor or from the loaded file.
        val data = getSensorDataFromList(part)
        return data?.name
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun getSensorAddress(part: Int): String? {
        val data = getSensorDataFromList(part)
        return data?.address
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun setSensor(name: String, address: String, part: Int) {
        // Updates the first entry with this part in place, or appends a new one, so repeated calls
        // for one part add no duplicates. Nothing is saved until saveConfiguration.
        val data = getSensorDataFromList(part)
        data?.also {
            it.name = name
            it.address = address
        } ?: run {
            val newData = SensorData(name, address, part)
            sensorDataList.add(newData)
        }
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun removeSensor(part: Int) {
        // Removes only the first entry with this part and does nothing when none matches. The
        // change stays in memory until saved.
        val data = getSensorDataFromList(part)
        data?.also {
            sensorDataList.remove(data)
        }
    }

    private fun getSensorDataFromList(part: Int): SensorData? {
        return sensorDataList.firstOrNull { data -> data.part == part }
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun getExternalStorageUri(): String? {
        var uri : String? = null
        // Four outcomes: an empty string gives null, and the SAF key is returned as is. A tree Uri
        // whose DocumentFile exists is returned unchanged, and one whose DocumentFile does not
        // exist gives null.
        if(externalStorageUri == "")
        {
            //外部ストレージを選択していない場合
            uri = null
        }
        else
        {
            if(externalStorageUri == Const.SAF_SETTING_KEY)
            {
                //従来型ストレージへアクセス可能にするための特殊なkey
                uri = externalStorageUri
            }
            else
            {
                //外部ストレージのUriを取得
                val docFile = DocumentFile.fromTreeUri(context, Uri.parse(externalStorageUri))
                // When fromTreeUri gives no DocumentFile, the stored string is returned without an
                // existence check.
                if(docFile != null)
                {
                    // exists() asks the document provider on each call. A false result yields null
                    // here, while externalStorageUri itself keeps the old string.
                    if (docFile.exists()) {
                        //外部ストレージが見つかる場合
                        uri = externalStorageUri
                    }
                    else{
                        //外部ストレージが見つからない場合
                        uri = null
                    }
                }
                else
                {
                    uri = externalStorageUri
                }
            }
        }
        return uri
    }


    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun setExternalStorageUri(externalStorageUri: String) {
        // Stored as given, with no validation. getExternalStorageUri checks it on each read, and
        // the file changes only on the next save.
        this.externalStorageUri = externalStorageUri
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun resetUserData() {
        // Resets only these values and the sensor list. The version strings, the external storage
        // setting and the timecode mode, frame rate, drop-frame flag, NTP URL and Tentacle device
        // name keep their values.
        height = Const.ConfigJsonDefault.HEIGHT
        targetBody = Const.ConfigJsonDefault.TARGET_BODY
        trackingApp = Const.ConfigJsonDefault.TRACKING_APP
        viewerIp = Const.ConfigJsonDefault.VIEWER_IP  //初期値
        viewerPort = Const.ConfigJsonDefault.VIEWER_PORT   //初期値
        heightUnit = Const.ConfigJsonDefault.HEIGHT_UNIT
        motionFrameRate = Const.ConfigJsonDefault.MOTION_FRAME_RATE
        timecodeMicrophoneDeviceName = Const.ConfigJsonDefault.TIMECODE_MICROPHONE_DEVICE_NAME
        sensorDataList.clear()
        // Writes at once and ignores the write result. Unlike saveConfiguration, no reload
        // follows, so the properties keep the reset values even if the write fails.
        writeConfiguration()
    }
}
