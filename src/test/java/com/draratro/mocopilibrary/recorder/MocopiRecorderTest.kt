package com.draratro.mocopilibrary.recorder

import android.app.Activity
import android.net.Uri
import com.draratro.mocopilibrary.Callbacks
import com.draratro.mocopilibrary.Config
import com.draratro.mocopilibrary.Const
import com.draratro.mocopilibrary.utility.FileManager
import com.draratro.stubs.ExternalStorageProvider
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MocopiRecorderTest {
    @get:Rule
    val temporaryFolder = TemporaryFolder()

    private val context = RuntimeEnvironment.getApplication()
    private val callbacks = Callbacks().register()
    private lateinit var treeUri: Uri
    private lateinit var documents: File
    private lateinit var recorder: MocopiRecorder

    @Before
    fun setUp() {
        FileManager(context).initialize()
        treeUri = ExternalStorageProvider.install(temporaryFolder.root)
        documents = File(temporaryFolder.root, "Documents")
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        recorder = MocopiRecorder(context, Config(context))
        assertTrue(recorder.initialize())
    }

    private fun storeFolder(uri: String) = Config(context).apply {
        loadConfiguration()
        setExternalStorageUri(uri)
        saveConfiguration()
    }

    private fun copyAsset(name: String, target: String = name) =
        context.assets.open("bvh_preset/$name").use { File(documents, target).writeBytes(it.readBytes()) }

    private fun record(lines: List<String>) {
        callbacks.calls.clear()
        recorder.startRecording("HIERARCHY\nROOT root\n{\n}\n")
        callbacks.await("onRecordingStatusUpdated") { it[0] == 1 }
        lines.forEach { recorder.postFrameData(it) }
        // Full batches are written by a worker thread; the rest waits in memory for convertBvh.
        val written = lines.take(lines.size / 51 * 51).joinToString("")
        val body = File(context.filesDir, "mocopidata/MocopiLog/bvh_body.tmp")
        Callbacks.waitFor { body.length() >= written.length }
        recorder.stopRecording()
    }

    @Test
    fun initializeMakesTheFolderAndClearsAStalePlaceholder() {
        storeFolder(Const.SAF_SETTING_KEY)
        assertTrue(MocopiRecorder(context, Config(context)).initialize())
        assertTrue(File(context.filesDir, "mocopidata/MocopiLog").isDirectory)
        assertNull(Config(context).apply { loadConfiguration() }.getExternalStorageUri())
    }

    @Test
    fun selectingAFolderStoresItAndCancellingReportsFalse() {
        recorder.selectBvhExternalStorageUri()
        answerFolderPicker(treeUri)
        assertEquals(listOf(true), callbacks.await("onRecordingBvhExternalStorageUriSelected"))
        assertEquals(treeUri.toString(), Config(context).apply { loadConfiguration() }.getExternalStorageUri())

        callbacks.calls.clear()
        recorder.selectBvhExternalStorageUri()
        answerFolderPicker(null)
        assertEquals(listOf(false), callbacks.await("onRecordingBvhExternalStorageUriSelected"))
        assertNull(Config(context).apply { loadConfiguration() }.getExternalStorageUri())
    }

    @Test
    fun recordingsConvertToNumberedBvhFiles() {
        // A locale that writes a decimal comma.
        Locale.setDefault(Locale.GERMANY)
        storeFolder(treeUri.toString())
        val lines = (1..60).map { "$it 0.0 0.0\n" }
        record(lines)
        assertTrue(recorder.isExistRecordingFiles())
        recorder.convertBvh("walk.bvh")
        val done = callbacks.await("onRecordingStatusUpdated") { it[0] == 0 }
        assertEquals(listOf(0, false, treeUri.toString(), treeUri.toString().length), done)
        assertEquals(100, callbacks.of("onRecordingConvertProgress").last()[0])
        assertEquals(
            "HIERARCHY\nROOT root\n{\n}\nMOTION\nFrames: 60\nFrame Time: 0.020000\n" + lines.joinToString(""),
            File(documents, "walk.bvh").readText()
        )
        assertFalse(recorder.isExistRecordingFiles())

        // A frame posted at once, before the recorder's worker has made its files, is kept.
        callbacks.calls.clear()
        recorder.startRecording("HIERARCHY\nROOT root\n{\n}\n")
        recorder.postFrameData("61 0.0 0.0\n")
        callbacks.await("onRecordingStatusUpdated") { it[0] == 1 }
        recorder.stopRecording()
        recorder.convertBvh("walk.bvh")
        callbacks.await("onRecordingStatusUpdated") { it[0] == 0 }
        assertTrue(File(documents, "walk (1).BVH").readText().endsWith("Frames: 1\nFrame Time: 0.020000\n61 0.0 0.0\n"))
    }

    @Test
    fun recordingFilesExistOnlyOnceStarted() {
        assertFalse(recorder.isExistRecordingFiles())
        recorder.startRecording("HIERARCHY\n")
        callbacks.await("onRecordingStatusUpdated") { it[0] == 1 }
        assertTrue(recorder.isExistRecordingFiles())
    }

    @Test
    fun recordedFileInformationListsOnlyBvhFiles() {
        storeFolder(treeUri.toString())
        File(documents, "b.BVH").writeText("12345")
        File(documents, "a.bvh").writeText("123")
        File(documents, "c.txt").writeText("1")
        assertTrue(recorder.getBvhFileInformations())
        val (names, sizes) = callbacks.of("onGetRecordedBvhFileInformations").single()
        assertArrayEquals(arrayOf("a.bvh", "b.BVH"), names as Array<*>)
        assertArrayEquals(longArrayOf(3, 5), sizes as LongArray)
    }

    @Test
    fun assetPresetsListOnlyBvhFiles() {
        assertTrue(recorder.getAssetsBvhFiles())
        val (names, sizes) = callbacks.of("onGetAssetsBvhFiles").single()
        assertEquals(listOf("mocopi_walk.bvh", "other_jump.BVH"), (names as Array<*>).sortedBy { it.toString() })
        assertEquals(2, (sizes as LongArray).size)
        assertEquals(setOf(5368L, 350L), sizes.toSet())
    }

    @Test
    fun renameAndDeleteWorkInTheFolder() {
        storeFolder(treeUri.toString())
        File(documents, "old.bvh").writeText("x")
        recorder.renameBvh("old.bvh", "new.bvh")
        assertEquals(listOf(true), callbacks.await("onRenameBvhFileCompleted"))
        assertTrue(File(documents, "new.bvh").exists())
        recorder.deleteBvh("new.bvh")
        assertEquals(listOf(true), callbacks.await("onDeleteBvhFileCompleted"))
        assertFalse(File(documents, "new.bvh").exists())
    }

    @Test
    fun formatCheckTellsThisSkeletonOtherBvhAndNoBvh() {
        storeFolder(treeUri.toString())
        copyAsset("mocopi_walk.bvh")
        copyAsset("other_jump.BVH")
        copyAsset("notes.txt", "notes.bvh")
        // A valid hierarchy under a wrong first word is no BVH.
        File(documents, "skeleton.bvh").writeText(File(documents, "other_jump.BVH").readText().replaceFirst("HIERARCHY", "SKELETON"))
        for ((name, code) in listOf("mocopi_walk.bvh" to 0, "other_jump.BVH" to 1, "notes.bvh" to -1, "notes.txt" to -1, "skeleton.bvh" to -1)) {
            callbacks.calls.clear()
            recorder.checkBvhFormat(name)
            assertEquals(name, listOf(code), callbacks.await("onCheckBvhFormatCompleted"))
        }
    }

    @Test
    fun streamingReadsFramesOfThisSkeletonAndOfOtherBvh() {
        storeFolder(treeUri.toString())
        copyAsset("mocopi_walk.bvh")
        copyAsset("other_jump.BVH")
        val frames = File(documents, "mocopi_walk.bvh").readLines().takeLast(3)

        recorder.startBvhStreamingRead("mocopi_walk.bvh", 0)
        val started = callbacks.await("onRecordingStreamingReadStarted")
        assertTrue((started[1] as String).startsWith("HIERARCHY\nROOT root\n"))
        assertTrue((started[1] as String).endsWith("MOTION\n"))
        assertEquals(listOf(frames[0] + "\n", 3, 0.02f), started.drop(2))
        recorder.readBvhFrame(2)
        assertEquals(listOf("mocopi_walk.bvh", frames[2] + "\n"), callbacks.await("onRecordingStreamingReadFrame"))
        // Each read closes the file it opened.
        val openFiles = File("/proc/self/fd").list()!!.size
        repeat(50) { recorder.readBvhFrame(1) }
        assertTrue(File("/proc/self/fd").list()!!.size < openFiles + 10)
        recorder.stopBvhStreamingRead()
        assertEquals(1, callbacks.of("onRecordingStreamingReadStopped").size)

        recorder.startBvhStreamingRead("other_jump.BVH", 1)
        val other = callbacks.await("onRecordingStreamingReadOtherBvh")
        assertEquals(listOf(2, 0.033333f), other.drop(3))
        assertTrue((other[2] as String).startsWith("0.0 0.0 0.0 0.0 0.0 0.0 1.0 2.0 3.0\n"))
        recorder.stopBvhStreamingRead()
    }

    @Test
    fun recordingCallsOutOfOrderAreRefused() {
        storeFolder(treeUri.toString())
        recorder.postFrameData("1\n")
        assertEquals(listOf(3, false, "", 0), callbacks.of("onRecordingStatusUpdated").single())
        recorder.startRecording("HIERARCHY\n")
        recorder.startRecording("HIERARCHY\n")
        recorder.convertBvh("walk.bvh")
        callbacks.await("onRecordingStatusUpdated") { it[0] == 1 }
        val codes = callbacks.of("onRecordingStatusUpdated").map { it[0] }
        assertTrue(codes.toString(), codes.containsAll(listOf(3, 2, 4)))
    }

    @Test
    fun aConversionThatCannotWriteLeavesTheRecorderFree() {
        storeFolder(treeUri.toString())
        record(listOf("1 0.0 0.0\n"))
        // The recorder's folder is gone, so the frame still in memory cannot be written.
        File(context.filesDir, "mocopidata/MocopiLog").deleteRecursively()
        recorder.convertBvh("walk.bvh")
        callbacks.await("onRecordingStatusUpdated") { it[0] == 7 }
        assertTrue(recorder.initialize())
        callbacks.calls.clear()
        recorder.startRecording("HIERARCHY\n")
        assertEquals(1, callbacks.await("onRecordingStatusUpdated")[0])
    }

    @Test
    fun missingFilesAndFramesFail() {
        storeFolder(treeUri.toString())
        recorder.renameBvh("missing.bvh", "new.bvh")
        assertEquals(listOf(false), callbacks.await("onRenameBvhFileCompleted"))
        recorder.deleteBvh("missing.bvh")
        assertEquals(listOf(false), callbacks.await("onDeleteBvhFileCompleted"))

        recorder.readBvhFrame(0)
        copyAsset("mocopi_walk.bvh")
        recorder.startBvhStreamingRead("mocopi_walk.bvh", 0)
        callbacks.await("onRecordingStreamingReadStarted")
        recorder.readBvhFrame(3)
        recorder.readBvhFrame(-1)
        assertEquals(3, callbacks.of("onRecordingStreamingReadFrameFailed").size)
        recorder.stopBvhStreamingRead()

        // A Frames count that disagrees with the body.
        File(documents, "short.bvh").writeText(File(documents, "mocopi_walk.bvh").readText().replace("Frames: 3", "Frames: 5"))
        recorder.startBvhStreamingRead("short.bvh", 0)
        assertEquals(listOf("short.bvh"), callbacks.await("onRecordingStreamingReadStartFailed"))
    }
}
