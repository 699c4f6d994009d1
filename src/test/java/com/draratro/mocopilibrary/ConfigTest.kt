/*
 * Checks Config's round trip through mocopidata/mocopi_config.json in the files folder. It covers
 * the defaults written on first load, every saved field and sensor slot reloading in a fresh
 * Config, a reset back to defaults, a failed write, an older file with missing keys, and the
 * external-storage URI rules. Each test reads the file back through new Config instances, so it
 * sees only what was saved.
 */
package com.draratro.mocopilibrary

import android.content.Context
import android.content.ContextWrapper
import org.robolectric.RuntimeEnvironment
import com.draratro.mocopilibrary.utility.FileManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val configFile get() = File(context.filesDir, "mocopidata/mocopi_config.json")

    @Before
    fun setUp() {
        // Registers a Callbacks so Config's log messages have an interface to reach, and
        // initializes FileManager before any Config, as the host does.
        Callbacks().register()
        FileManager(context).initialize()
    }

    @Test
    fun firstLoadWritesTheDefaults() {
        val config = Config(context)
        assertTrue(config.loadConfiguration())

        val json = JSONObject(configFile.readText())
        assertEquals(12351, json.getInt("ViewerPort"))
        assertEquals("192.168.0.1", json.getString("ViewerIp"))
        assertEquals(50.0, json.getDouble("MotionFrameRate"), 0.0)
        // Sensor slots are stored as a JSON string holding an array, which is empty on first load.
        assertEquals("[]", json.getString("SensorData"))
        assertEquals(1.65f, config.height)
    }

    @Test
    fun savedFieldsAndSensorsReloadUntilReset() {
        val config = Config(context)
        config.loadConfiguration()
        config.height = 1.8f
        config.targetBody = Const.TargetBodyType.LOWER_BODY
        config.viewerIp = "127.0.0.1"
        config.viewerPort = 5000
        config.heightUnit = Const.HeightUnitType.INCH
        config.motionFrameRate = 60.0
        config.timecodeMode = 2
        config.timecodeNtpUrl = "ntp.invalid"
        config.setSensor("QM-SS1 A", "AA:BB:CC:DD:EE:01", 0)
        config.setSensor("QM-SS1 B", "AA:BB:CC:DD:EE:02", 1)
        // A second setSensor on slot 1 replaces the first, so slot 1 reloads with the :03 address.
        config.setSensor("QM-SS1 C", "AA:BB:CC:DD:EE:03", 1)
        assertTrue(config.saveConfiguration())

        val reloaded = Config(context)
        reloaded.loadConfiguration()
        assertEquals(1.8f, reloaded.height)
        assertEquals(Const.TargetBodyType.LOWER_BODY, reloaded.targetBody)
        assertEquals("127.0.0.1", reloaded.viewerIp)
        assertEquals(5000, reloaded.viewerPort)
        assertEquals(Const.HeightUnitType.INCH, reloaded.heightUnit)
        assertEquals(60.0, reloaded.motionFrameRate, 0.0)
        assertEquals(2, reloaded.timecodeMode)
        assertEquals("ntp.invalid", reloaded.timecodeNtpUrl)
        assertEquals("QM-SS1 A", reloaded.getSensorName(0))
        assertEquals("AA:BB:CC:DD:EE:03", reloaded.getSensorAddress(1))

        reloaded.removeSensor(0)
        reloaded.saveConfiguration()
        assertNull(Config(context).apply { loadConfiguration() }.getSensorName(0))

        // resetUserData needs no separate save: a fresh Config then loads the defaults again
        // (height 1.65 and port 12351) with the sensor slots emptied.
        reloaded.resetUserData()
        val reset = Config(context)
        reset.loadConfiguration()
        assertEquals(1.65f, reset.height)
        assertEquals(12351, reset.viewerPort)
        assertNull(reset.getSensorAddress(1))
    }

    @Test
    fun aSaveThatCannotWriteFailsAndKeepsTheFields() {
        Config(context).loadConfiguration()
        // The save's write goes to a folder that does not exist; the reads after it find the file.
        var calls = 0
        val config = Config(object : ContextWrapper(context) {
            // The counter makes only the first getFilesDir call see the missing folder.
            override fun getFilesDir(): File = if (calls++ == 0) File(super.getFilesDir(), "missing") else super.getFilesDir()
        })
        config.height = 1.8f
        assertFalse(config.saveConfiguration())
        // A failed save leaves the fields as set; it does not reload or reset them.
        assertEquals(1.8f, config.height)
    }

    @Test
    fun anOlderFileMissingKeysGetsThemFilled() {
        // Height stored as a string and ViewerPort as a number are both accepted; every key absent
        // from the file takes its default.
        configFile.writeText("""{"Height":"1.7","ViewerPort":4000}""")
        val config = Config(context)
        assertTrue(config.loadConfiguration())
        assertEquals(1.7f, config.height)
        assertEquals(4000, config.viewerPort)
        assertEquals("192.168.0.1", config.viewerIp)
        assertEquals(50.0, config.motionFrameRate, 0.0)
        assertNull(config.getExternalStorageUri())
    }

    @Test
    fun externalStorageUriIsNullWhenUnsetAndKeepsThePlaceholder() {
        val config = Config(context)
        config.loadConfiguration()
        config.setExternalStorageUri("")
        assertNull(config.getExternalStorageUri())
        // Const.SAF_SETTING_KEY, which MocopiRecorder stores before starting the folder picker,
        // comes back unchanged after a save and reload, unlike an empty or unreachable value.
        config.setExternalStorageUri(Const.SAF_SETTING_KEY)
        config.saveConfiguration()
        assertEquals(Const.SAF_SETTING_KEY, Config(context).apply { loadConfiguration() }.getExternalStorageUri())
        // A tree that no provider answers for does not exist.
        config.setExternalStorageUri("content://com.android.externalstorage.documents/tree/primary%3AGone")
        assertNull(config.getExternalStorageUri())
    }
}
