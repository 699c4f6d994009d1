package com.draratro.mocopilibrary.utility

import android.annotation.SuppressLint
import android.content.Context
import android.os.StatFs
import android.util.Log
import com.draratro.mocopilibrary.Const
import com.draratro.mocopilibrary.Logger
import com.draratro.mocopilibrary.MocopiInterfaceManager
import com.draratro.mocopilibrary.annotation.MocopiLibraryAPI
import java.io.File

/**
 * Class that handles device files.
 *
 * @param context Specify the context to use to collect device file information.
 *
 * @attribute tag Set the class name.
 * @property context Specify the context to use to collect device file information.
 */
class FileManager(private val context: Context) {
    private val tag: String = FileManager::class.java.simpleName

    /**
     * Library initialization
     *
     * @return The result of the internal directory preparation is returned as a boolean type, true for success and false for failure.
     */
    @SuppressLint("MissingPermission")
    @MocopiLibraryAPI
    fun initialize(): Boolean {

        // MocopiData directory
        if (!createDirectory(getMocopiDirPath())) {
            // Stops at the first failure, and the remaining directories are not attempted.
            return false
        }

        // InputData directory
        if (!createDirectory(getInputDataDirPath())) {
            return false
        }

        // OutputData directory
        if (!createDirectory(getOutputDataDirPath())) {
            return false
        }

        Logger.logInfo(tag, "Initialize successes")

        return true
    }

    /**
     * Create a directory.
     *
     * @param dirPath Directory path to create
     * @return The result of the internal directory preparation is returned as a boolean type, true for success and false for failure.
     */
    fun createDirectory(dirPath: String): Boolean {
        Log.i(tag, "Create directory($dirPath)")
        try {
            val targetFile = File(dirPath)
            if (!targetFile.exists()) {
                // mkdirs also creates missing parents, so each path can be created on its own.
                targetFile.mkdirs()
            }
            // False when the directory could not be made, or a file already holds the path.
            return targetFile.isDirectory
        } catch (exception: Exception) {
            // Uses android.util.Log rather than Logger. The code is zero-padded to four digits,
            // giving "[1536] ...".
            Log.i(
                tag, String.format(
                    "[%04d] %s",
                    Logger.Io.FAILED_TO_CREATE_DIR,
                    "Failed to create directory(dirPath: $dirPath, e: $exception)"
                )
            )
            exception.printStackTrace()
        }
        return false
    }

    /**
     * Get the root directory path.
     *
     * @return The path of the root directory to get is returned as a character string.
     */
    private fun getMocopiDirPath(): String {
        // The trailing slash lets child names be appended directly, e.g.
        // <filesDir>/mocopidata/input_data/.
        return context.filesDir.path + "/" + Const.MOCOPI_DIR_NAME + "/"
    }

    /**
     * Get the input data directory path.
     *
     * @return The path of the directory to get is returned as a character string.
     */
    @SuppressLint("MissingPermission")
    @MocopiLibraryAPI
    fun getInputDataDirPath(): String {
        return getMocopiDirPath() + Const.INPUT_DIR_NAME + "/"
    }

    /**
     * Get the output data directory path.
     *
     * @return The path of the directory to get is returned as a character string.
     */
    @SuppressLint("MissingPermission")
    @MocopiLibraryAPI
    fun getOutputDataDirPath(): String {
        return getMocopiDirPath() + Const.OUTPUT_DIR_NAME + "/"
    }

    /**
     * Check for the presence of a file.
     *
     * @param file_path Checked file path
     * @return Returns a result that indicates whether the file exists, with true if it exists, or false if it does not exist.
     */
    @SuppressLint("MissingPermission")
    @MocopiLibraryAPI
    fun checkExistsFile(file_path: String): Boolean {
        try {
            // exists() is also true for a directory.
            if (File(file_path).exists()) {
                Logger.logDebug(tag, "File exist(filePath: $file_path)")
                return true
            }
        } catch (exception: Exception) {
            Logger.logError(
                tag, Logger.Io.FAILED_TO_EXISTS_CHECK,
                "Failed to check file(filePath: $file_path, e: $exception)"
            )
            exception.printStackTrace()
        }

        Logger.logDebug(tag, "File not exist(filePath: $file_path)")
        return false
    }

    /**
     * Delete files
     *
     * @param file_path Path of the file to be deleted.
     * @return The processing result is returned as a boolean type and true is returned for success, false for failure.
     */
    @SuppressLint("MissingPermission")
    @MocopiLibraryAPI
    fun deleteFile(file_path: String): Boolean {
        try {
            val deleteFile = File(file_path)
            if (deleteFile.exists() && deleteFile.delete()) {
                Logger.logDebug(tag, "File delete(filePath: $file_path)")
                return true
            }
        } catch (exception: Exception) {
            Logger.logError(
                tag,
                Logger.Io.FAILED_TO_DELETE,
                "Failed to delete file(filePath: $file_path, e: $exception)"
            )
            exception.printStackTrace()
        }

        // A missing file, or one that could not be deleted, ends here and returns false.
        Logger.logDebug(tag, "File didn't delete(filePath: $file_path)")
        return false
    }

    /**
     * Reading files
     *
     * @param file_path Path of the file to be read.
     * @return The read file is returned as a character string.
     */
    @SuppressLint("MissingPermission")
    @MocopiLibraryAPI
    fun readFile(file_path: String): String {
        // The empty string is returned for a missing file, an empty file and a read failure alike.
        var fileString = ""
        try {
            val readFile = File(file_path)
            if (readFile.exists()){
                // use closes the reader even if readText throws. Kotlin reads with UTF-8 by
                // default.
                fileString = readFile.bufferedReader().use { it.readText() }
                return fileString
            }
        } catch (exception: Exception) {
            Logger.logError(
                tag,
                Logger.Io.FAILED_TO_READ,
                "File read failure(filePath: $file_path, e: $exception)"
            )
            exception.printStackTrace()
        }

        return fileString
    }

    /**
     * File writing
     *
     * @param file_path Path of the output file.
     * @param data Data to be output.
     * @param isAppend Flag indicating whether the data should be appended.
     * If this flag is set to true, the data is appended to the end of the file.
     * If this flag is set to false, the data is overwritten.
     * @return The processing result is returned as a boolean type and true is returned for success, false for failure.
     */
    @SuppressLint("MissingPermission")
    @MocopiLibraryAPI
    fun writeFileString(file_path: String, data: String, isAppend: Boolean): Boolean {
        try {
            if (isAppend == false) {
                // writeText creates or truncates the file, and appendText creates it if missing;
                // both write UTF-8. A missing parent directory throws, which returns false.
                File(file_path).writeText(data)
            } else {
                File(file_path).appendText(data)
            }
            return true
        } catch (exception: Exception) {
            Logger.logError(
                tag,
                Logger.Io.FAILED_TO_WRITE,
                "File write failure(filePath: $file_path, e: $exception)"
            )
            exception.printStackTrace()
        }

        return false
    }

    /**
     * Write files from queue order.
     *
     * @param file_path Path of the output file.
     * @param data Data to be output.
     * @param isAppend Flag indicating whether the data should be appended.
     * If this flag is set to true, the data is appended to the end of the file.
     * If this flag is set to false, the data is overwritten.
     *
     */
    @SuppressLint("MissingPermission")
    @MocopiLibraryAPI
    fun writeFile(file_path: String, data: String, isAppend: Boolean) {
        // Free area
        val freeSpaceSize = getStorageFreeSpaceSize()

        // Notify callback if less than 300 MB available
        if (freeSpaceSize < Const.STORAGE_AVAILABLE_CAPACITY_SIZE) {
            // 314572800 bytes is 300 × 1024 × 1024. A failed measurement returns -1, which also
            // lands here, so the write is skipped.
            Logger.logWarning(
                tag, Logger.Io.NO_EMPTY_SPACE,
                " (filePath: $file_path, freeSpaceSize: $freeSpaceSize)"
            )
            // Status codes passed here: 2 means not enough space, 0 means written, 1 means the
            // write failed.
            MocopiInterfaceManager.onFileManagerWriteUpdated(
                Const.FileManagerWriteStatus.ERROR_INSUFFICIENT_STORAGE_FREE_SPACE,
                file_path
            )
            return
        }

        // File writing
        if (writeFileString(file_path, data, isAppend)) {
            MocopiInterfaceManager.onFileManagerWriteUpdated(
                Const.FileManagerWriteStatus.WRITE_COMPLETED,
                file_path
            )
        } else {
            MocopiInterfaceManager.onFileManagerWriteUpdated(
                Const.FileManagerWriteStatus.ERROR_WRITE_FAILED,
                file_path
            )
        }
    }

    /**
     * Measure the unused capacity area in the writable area.
     *
     * @return The processing result is returned as a long type, and if it succeeds, the free area is numerically indicated in bytes.
     */
    @SuppressLint("MissingPermission")
    @MocopiLibraryAPI
    fun getStorageFreeSpaceSize(): Long {
        val freeSpaceSize: Long = try {
            val statFs: StatFs = StatFs(context.filesDir.path)
            // Counts only blocks available to the app, e.g. 1,000,000 blocks × 4096 bytes =
            // 4,096,000,000 bytes. The product is a Long.
            statFs.availableBlocksLong * statFs.blockSizeLong
        } catch (e: IllegalArgumentException) {
            // StatFs rejects the path with IllegalArgumentException. The method then returns -1
            // instead of a size.
            Logger.logError(
                tag, Logger.Io.FAILED_TO_GET_STORAGE_FREE_SPACE_SIZE,
                "FreeSpaceSize Loading failed(e: $e)"
            )
            -1L
        }
        return freeSpaceSize
    }
}
