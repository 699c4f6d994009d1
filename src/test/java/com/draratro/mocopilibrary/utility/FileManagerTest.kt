package com.draratro.mocopilibrary.utility

import com.draratro.mocopilibrary.Callbacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowStatFs
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val callbacks = Callbacks().register()
    private val fileManager = FileManager(context)

    @Test
    fun initializeMakesTheDataFolders() {
        assertTrue(fileManager.initialize())
        val root = File(context.filesDir, "mocopidata")
        assertTrue(root.isDirectory)
        assertEquals(File(root, "input_data").path + "/", fileManager.getInputDataDirPath())
        assertEquals(File(root, "output_data").path + "/", fileManager.getOutputDataDirPath())
        assertTrue(File(fileManager.getInputDataDirPath()).isDirectory)
        assertTrue(File(fileManager.getOutputDataDirPath()).isDirectory)
    }

    @Test
    fun filesAreWrittenAppendedReadAndDeleted() {
        fileManager.initialize()
        val first = fileManager.getOutputDataDirPath() + "a.txt"
        val second = fileManager.getInputDataDirPath() + "b.txt"
        assertTrue(fileManager.writeFileString(first, "one", false))
        assertTrue(fileManager.writeFileString(first, "+two", true))
        assertTrue(fileManager.writeFileString(second, "old", false))
        assertTrue(fileManager.writeFileString(second, "new", false))

        assertEquals("one+two", fileManager.readFile(first))
        assertEquals("new", fileManager.readFile(second))
        assertTrue(fileManager.deleteFile(first))
        assertFalse(fileManager.checkExistsFile(first))
        assertTrue(fileManager.checkExistsFile(second))
        assertEquals("", fileManager.readFile(first))
        assertFalse(fileManager.deleteFile(first))
    }

    @Test
    fun writeFileReportsWrittenFailedOrShortOfSpace() {
        fileManager.initialize()
        val path = fileManager.getOutputDataDirPath() + "c.txt"
        val missingFolder = fileManager.getOutputDataDirPath() + "none/c.txt"

        ShadowStatFs.registerStats(context.filesDir, 200_000, 150_000, 100_000)
        assertEquals(100_000L * ShadowStatFs.BLOCK_SIZE, fileManager.getStorageFreeSpaceSize())
        fileManager.writeFile(path, "data", false)
        fileManager.writeFile(missingFolder, "data", false)
        assertEquals("data", fileManager.readFile(path))

        ShadowStatFs.registerStats(context.filesDir, 200_000, 1_000, 1_000)
        fileManager.writeFile(path, "more", true)
        assertEquals("data", fileManager.readFile(path))

        assertEquals(
            listOf(listOf(0, path), listOf(1, missingFolder), listOf(2, path)),
            callbacks.of("onFileManagerWriteUpdated")
        )
    }
}
