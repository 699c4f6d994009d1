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
 * Holds the library settings in memory and mirrors them to one JSON file in the app's internal
 * storage. Field changes stay in memory until saveConfiguration or resetUserData writes them.
 */
@MocopiLibraryAPI
class Config(private val context: Context) {
    private val tag = "Config"

    //ベース情報
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var height: Float = 1.65f
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var targetBody: Int = 0
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var trackingApp: Int = 0
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var viewerIp: String? = "192.168.0.1"  //初期値
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var viewerPort: Int = 12351   //初期値

    //センサーデータ
    private inner class SensorData(var name: String, var address:String, val part: Int)
    private var sensorDataList: ArrayList<SensorData> = ArrayList()

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var resourcesInstalledAppVersion: String? = "0.0"
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var resourcesMocopiConfigVersion: String? = "2.0.0"

    private var externalStorageUri: String = ""

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var heightUnit: Int = 0
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var motionFrameRate: Double = 50.0

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var timecodeMode: Int = 0
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var timecodeFrameRate: Int = 30
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var timecodeIsDropFrame: Boolean = false
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var timecodeNtpUrl: String? = ""
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var timecodeTentacleDeviceName: String = ""

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    var timecodeMicrophoneDeviceName: String = ""

    private val gson = Gson()

    /**
     * For example, the path is <filesDir>/mocopidata/mocopi_config.json.
     */
    private fun getMocopiConfigFilePath():String{
        return (context.filesDir.path + "/mocopidata" + "/mocopi_config.json")
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun loadConfiguration(): Boolean {
        return readConfiguration()
    }

    private fun readConfiguration(): Boolean {
        // 設定ファイルが無い場合はデフォルト値で作成する
        if (!FileManager(context).checkExistsFile(getMocopiConfigFilePath())) {
            Logger.logInfo(tag, "Create default setting data")

            // On first run only this default file is written and the fields keep their
            // initializers, so the two sets of values must match.
            val jsonObject = JSONObject().apply {
                put("Height", 1.65f)
                put("TargetBody", 0)
                put("TrackingApp", 0)
                put("ViewerIp", "192.168.0.1")
                put("ViewerPort", 12351)
                // The sensor list is stored as a JSON string nested inside the object, not as a
                // JSON array, so readers must use getString and parse it again.
                put("SensorData", gson.toJson(sensorDataList.toArray(), Array<SensorData>::class.java))

                put("InstalledAppVersion", "0.0")
                put("MocopiConfigVersion", "2.0.0")

                put("ExternalStorageUri", "")

                put("HeightUnit", 0)
                put("MotionFrameRate", 50.0)

                put("TimecodeMode", 0)
                put("TimecodeFrameRate", 30)
                put("TimecodeIsDropFrame", false)
                // This key spelling is shared by the default file, the reader and the writer;
                // changing it in only one place drops the stored value.
                put("TimecodeNtpUr;", "")
                put("TimecodeDeviceName", "")
            }

            val result = FileManager(context).writeFileString(getMocopiConfigFilePath(), jsonObject.toString(), false)
            if (!result) {
                Logger.logError(tag, Logger.Config.FAILED_TO_DEFAULT_WRITE, "Failure to write default setting data")
            }
            return result
        }
        else
        {
            Logger.logDebug(tag, "Update existing setting data")
        }


        // キーが存在しない場合はデフォルト値で補完する
        val jsonObject = JSONObject(FileManager(context).readFile(getMocopiConfigFilePath()))
        if (!jsonObject.isNull("Height")) {
            // Read as a string and converted, so both a number and a numeric string load. A
            // non-numeric string throws NumberFormatException.
            val newHeight = jsonObject.getString("Height")
            height = newHeight.toFloat()
        } else {
            jsonObject.put("Height", height)
        }
        if (!jsonObject.isNull("TargetBody")) {
            targetBody = jsonObject.getInt("TargetBody")
        } else {
            jsonObject.put("TargetBody", targetBody)
        }
        if (!jsonObject.isNull("TrackingApp")) {
            trackingApp = jsonObject.getInt("TrackingApp")
        } else {
            jsonObject.put("TrackingApp", trackingApp)
        }
        if (!jsonObject.isNull("ViewerIp")) {
            viewerIp = jsonObject.getString("ViewerIp")
        } else {
            jsonObject.put("ViewerIp", viewerIp)
        }
        if (!jsonObject.isNull("ViewerPort")) {
            viewerPort = jsonObject.getInt("ViewerPort")
        } else {
            jsonObject.put("ViewerPort", viewerPort)
        }
        if (!jsonObject.isNull("SensorData")) {
            val jsonStr = jsonObject.getString("SensorData")
            // An empty string keeps the current list instead of clearing it.
            if (!jsonStr.isNullOrEmpty()) {
                sensorDataList = gson.fromJson(jsonStr, Array<SensorData>::class.java).toCollection(ArrayList())
            }
        } else {
            jsonObject.put("SensorData", gson.toJson(sensorDataList.toArray(), Array<SensorData>::class.java))
        }
        if (!jsonObject.isNull("InstalledAppVersion")) {
            resourcesInstalledAppVersion = jsonObject.getString("InstalledAppVersion")
        } else {
            jsonObject.put("InstalledAppVersion",resourcesInstalledAppVersion)
        }
        if (!jsonObject.isNull("MocopiConfigVersion")) {
            resourcesMocopiConfigVersion = jsonObject.getString("MocopiConfigVersion")
        } else {
            jsonObject.put("MocopiConfigVersion", resourcesMocopiConfigVersion)
        }

        if (!jsonObject.isNull("ExternalStorageUri")) {
            externalStorageUri = jsonObject.getString("ExternalStorageUri")
        } else {
            jsonObject.put("ExternalStorageUri", externalStorageUri)
        }

        if (!jsonObject.isNull("HeightUnit")) {
            heightUnit = jsonObject.getInt("HeightUnit")
        } else {
            jsonObject.put("HeightUnit", heightUnit)
        }

        if (!jsonObject.isNull("MotionFrameRate")) {
            motionFrameRate = jsonObject.getDouble("MotionFrameRate")
        } else {
            jsonObject.put("MotionFrameRate", motionFrameRate)
        }

        if (!jsonObject.isNull("TimecodeMode")) {
            timecodeMode = jsonObject.getInt("TimecodeMode")
        } else {
            jsonObject.put("TimecodeMode", timecodeMode)
        }
        if (!jsonObject.isNull("TimecodeFrameRate")) {
            timecodeFrameRate = jsonObject.getInt("TimecodeFrameRate")
        } else {
            jsonObject.put("TimecodeFrameRate", timecodeFrameRate)
        }
        if (!jsonObject.isNull("TimecodeIsDropFrame")) {
            timecodeIsDropFrame = jsonObject.getBoolean("TimecodeIsDropFrame")
        } else {
            jsonObject.put("TimecodeIsDropFrame", timecodeIsDropFrame)
        }
        if (!jsonObject.isNull("TimecodeNtpUr;")) {
            timecodeNtpUrl = jsonObject.getString("TimecodeNtpUr;")
        } else {
            jsonObject.put("TimecodeNtpUr;", timecodeNtpUrl)
        }

        if (!jsonObject.isNull("TimecodeDeviceName")) {
            timecodeTentacleDeviceName = jsonObject.getString("TimecodeDeviceName")
        } else {
            jsonObject.put("TimecodeDeviceName", timecodeTentacleDeviceName)
        }

        if (!jsonObject.isNull("TimecodeMicrophoneName")) {
            timecodeMicrophoneDeviceName = jsonObject.getString("TimecodeMicrophoneName")
        } else {
            jsonObject.put("TimecodeMicrophoneName", timecodeMicrophoneDeviceName)
        }

        // Defaults filled in above stay in this local object only. This path always returns true
        // once the file parses.
        return true
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun saveConfiguration(): Boolean {
        // A failed write returns false and leaves the fields as they are. After a successful one
        // the reload also resets the fields to what the file holds.
        return writeConfiguration() && readConfiguration()
    }

    private fun writeConfiguration(): Boolean {
        val jsonObject = JSONObject().apply {
            put("Height", height)
            put("TargetBody", targetBody)
            put("TrackingApp", trackingApp)
            put("ViewerIp", viewerIp)
            put("ViewerPort", viewerPort)
            put("SensorData", gson.toJson(sensorDataList.toArray(), Array<SensorData>::class.java))
            put("InstalledAppVersion", resourcesInstalledAppVersion)
            put("MocopiConfigVersion", resourcesMocopiConfigVersion)

            put("ExternalStorageUri",externalStorageUri)

            put("HeightUnit", heightUnit)
            put("MotionFrameRate", motionFrameRate)

            put("TimecodeMode", timecodeMode)
            put("TimecodeFrameRate", timecodeFrameRate)
            put("TimecodeIsDropFrame", timecodeIsDropFrame)
            put("TimecodeNtpUr;", timecodeNtpUrl)
            put("TimecodeDeviceName", timecodeTentacleDeviceName)
            put("TimecodeMicrophoneName", timecodeMicrophoneDeviceName)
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
        // Entries are keyed by part. Through this method there is at most one entry per part, and
        // a second call updates it in place.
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
        val data = getSensorDataFromList(part)
        data?.also {
            // Only the first entry with this part is removed. A loaded file with duplicate parts
            // can leave others behind.
            sensorDataList.remove(data)
        }
    }

    private fun getSensorDataFromList(part: Int): SensorData? {
        // Returns null when no sensor is set for the part.
        return sensorDataList.firstOrNull { data -> data.part == part }
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun getExternalStorageUri(): String? {
        var uri : String? = null
        // An empty string means no external storage was chosen.
        if(externalStorageUri == "")
        {
            //外部ストレージを選択していない場合
            uri = null
        }
        else
        {
            // This fixed key is returned as is, without any DocumentFile check.
            if(externalStorageUri == "saf_setting_key")
            {
                //従来型ストレージへアクセス可能にするための特殊なkey
                uri = externalStorageUri
            }
            else
            {
                //外部ストレージのUriを取得
                val docFile = DocumentFile.fromTreeUri(context, Uri.parse(externalStorageUri))
                // When no DocumentFile can be built, the stored string is returned without
                // checking it.
                if(docFile != null)
                {
                    // A tree that no longer exists yields null, but the stored string is kept. It
                    // returns again once the location is back.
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
        // Stored without any check and kept only in memory until the next save.
        this.externalStorageUri = externalStorageUri
    }

    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun resetUserData() {
        height = 1.65f
        targetBody = 0
        trackingApp = 0
        viewerIp = "192.168.0.1"  //初期値
        viewerPort = 12351   //初期値
        heightUnit = 0
        motionFrameRate = 50.0
        timecodeMicrophoneDeviceName = ""
        sensorDataList.clear()
        writeConfiguration()
    }
}
