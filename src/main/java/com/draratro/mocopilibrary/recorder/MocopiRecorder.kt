/*
 * Records motion frames posted as BVH text into two temporary files in app storage, then merges
 * them into one BVH document in a Storage Access Framework folder; it also lists, renames,
 * deletes, checks and streams BVH files from that folder. Public calls return at once, do file
 * work on threads started with thread{}, and report results through MocopiInterfaceManager
 * callbacks. currentStatus gates recording: startRecording moves STOP to RECORDING, postFrameData
 * buffers frames and appends them to the body temp file, stopRecording returns to STOP, and
 * convertBvh runs only from STOP. The folder Uri is reloaded from the Config through
 * updateExternalStorageUri before use, and a marker value stored there means a folder selection is
 * in progress. Streaming first indexes a file's frames into a temp file and a seek map with
 * startBvhStreamingRead, after which readBvhFrame returns single frames until
 * stopBvhStreamingRead.
 */
package com.draratro.mocopilibrary.recorder

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.os.storage.StorageManager
import android.os.storage.StorageVolume
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.draratro.mocopilibrary.Config
import com.draratro.mocopilibrary.Const
import com.draratro.mocopilibrary.Logger
import com.draratro.mocopilibrary.MocopiInterfaceManager
import com.draratro.mocopilibrary.annotation.MocopiLibraryAPI
import com.draratro.mocopilibrary.utility.FileManager
import com.unity3d.player.UnityPlayer
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.InputStream
import java.io.RandomAccessFile
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock

/**
 * A class that provides interfaces for creating BVH files using DocumentFile.
 *
 * @property [context] context used by each file
 * @property [configManager] management of config values
 */
@MocopiLibraryAPI
class MocopiRecorder internal constructor(
    internal val context: Context,
    var configManager: Config,
) {
    val tag = MocopiRecorder::class.java.simpleName
    /**
     * Shared by the caller's thread and the worker threads with no lock; each public entry point
     * branches on it, and every error path goes back to STOP through stopRecording.
     */
    private var currentStatus = RecorderStatus.STOP
    /**
     * Cached copy of the Config value, refreshed by updateExternalStorageUri: an empty string
     * means no folder, Const.SAF_SETTING_KEY means a selection is in progress, and any other value
     * is parsed as a tree Uri.
     */
    internal var externalStorageUri = ""
    /**
     * Parallel to fileSizes, index for index; both stay null when the folder holds no BVH files,
     * and the callback then gets nulls rather than empty arrays.
     */
    private var fileNames: Array<String>? = null
    private var fileSizes: LongArray? = null
    /**
     * Same layout as fileNames and fileSizes, filled by getAssetsBvhFiles from the preset assets
     * directory.
     */
    private var assetsFileNames : Array<String>? = null
    private var assetsFileSizes : LongArray? = null
    /**
     * Name passed to the last accepted startBvhStreamingRead; the frame and stop callbacks report
     * it, and stopBvhStreamingRead does not clear it.
     */
    private var streamingFileName = ""
    /**
     * Maps a frame index to its start offset in the streaming temp file, plus one extra key, equal
     * to the frame count, that holds the end offset; frame i spans [map[i], map[i+1]).
     */
    private val streamingDataSeekList = mutableMapOf<Int, Long>()
    /**
     * Frame count parsed from the "Frames:" line; readBvhFrame uses it as its upper bound and
     * stopBvhStreamingRead resets it to 0.
     */
    private var streamingFrames = 0
    /**
     * True from the moment startBvhStreamingRead accepts a file until a failure or
     * stopBvhStreamingRead; readBvhFrame refuses to read while it is false.
     */
    private var isFileStreaming = false
    /**
     * Serializes appends to the body temp file among postFrameData workers and the flush in
     * convertBvh; renameBvh and deleteBvh also take it, so they wait for pending appends.
     */
    internal val postLock = ReentrantLock()
    /**
     * Frames gathered since the last flush, counted by postStrCount; stopRecording leaves them
     * here and convertBvh writes them out before merging.
     */
    private var postStr = ""
    private var postStrCount = 0
    /**
     * True only while startSelectSAF runs selectSAF for a conversion; it lets selectSAF run during
     * CONVERTING and tells it to stop the conversion on failure.
     */
    private var isConverting = false
    /**
     * Both values are rebuilt by startRecording from configManager.motionFrameRate; bvhFrameTime
     * becomes the "Frame Time" of the merged file.
     */
    private var bvhFrameTime = Const.BVH_FRAME_TIME //default motion frame rate
    private var bvhPostSize = Const.BVH_POST_SIZE

    /**
     * Lifecycle of the recorder: STOP accepts startRecording and convertBvh, RECORDING accepts
     * postFrameData, and CONVERTING rejects both until the conversion worker ends.
     */
    enum class RecorderStatus{
        STOP,
        RECORDING,
        CONVERTING
    }

    //check bvh hierarchy status
    enum class BvhHeaderStatus(val rawValue: Int){
        /**
         * Bit flags for checkBvhHeader's state: OFFSET = 1, CHANNELS = 2, JOINT = 4, END = 8;
         * OFFSET may be ORed onto END, giving 9 inside an End Site block.
         */
        NO_STATUS(0),
        OFFSET(1 shl 0),
        CHANNELS(1 shl 1),
        JOINT(1 shl 2),
        END(1 shl 3),
    }

    /**
     * Start and end character offsets of one line in the body temp file; the end includes the
     * newline and equals the next line's start.
     */
    data class StrLength(
        var startSize: Long,
        var endSize: Long
    )

    //check bvh format
    @Suppress("unused")
    enum class BvhFormat (val code: Int){
        /**
         * These codes are sent to onCheckBvhFormatCompleted and come back as the bvhFormat
         * argument of startBvhStreamingRead.
         */
        ERROR(-1),
        MOCOPI(0),
        OTHER(1)
    }

    /**
     * Holds the external storage uri that was set before the last SAF selection.
     */
    companion object{
        /**
         * Set by selectSAF to the Config value read just before the marker is stored, so other
         * code can see which folder was in use before the selection began.
         */
        var lastUri : String = ""
            private set
    }

    /**
     * Initialize an object to be ready for use.
     * This function should be called once before calling other functions of the library.
     *
     * @return The result of initialize operation
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun initialize(): Boolean{
        // The recorder directory must exist before any temp file is written; a false result from
        // createDirectory ends initialization without touching the Uri.
        if(!FileManager(context).createDirectory(getMocopiRecorderDirPath())) {
            //deny file access is false
            return false
        }
        updateExternalStorageUri()
        // A marker still stored at start would make selectSAF refuse as "already set", so it is
        // cleared back to an empty Uri here.
        if(externalStorageUri == Const.SAF_SETTING_KEY){
            initializeExternalStorageUri()
        }
        Logger.logInfo(tag, "Initialize success")
        return true
    }

    /**
     * Start the recording.
     * Create a temporary BVH header and the body files in the directory of MocopiLog.
     * This file is created using the getMocopiRecorderDirPath()
     *
     * @param [bvh_header] BVH file header write to tmp file
     * @see startRecording
     *
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun startRecording(bvh_header: String){
        // Only STOP reaches the else branch; a call while RECORDING or CONVERTING reports an error
        // and leaves every file and buffer unchanged.
        when(currentStatus){
            RecorderStatus.RECORDING -> {
                Logger.logWarning(tag, Logger.Bvh.FAILED_TO_START_RECORDING, "Already recording")
                MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_RECORDING_ALREADY_STARTED, true, "", 0)
            }
            RecorderStatus.CONVERTING -> {
                //error beacause convert bvh cannot recording
                Logger.logWarning(tag, Logger.Bvh.FAILED_TO_START_CONVERTING, "Already converting")
                MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_CURRENTLY_CONVERTING, false, "", 0)
            }
            else -> {
                // The status changes on the caller's thread before the worker starts, so a second
                // startRecording or an early postFrameData sees RECORDING at once.
                currentStatus = RecorderStatus.RECORDING
                // The buffer is cleared here, not in the worker, so frames posted while the worker
                // sets up are kept.
                postStr = ""
                postStrCount = 0

                //delete tmp data
                deleteMocopiRecorderFile(Const.RECORDER_HEADER_TMP_NAME)
                deleteMocopiRecorderFile(Const.RECORDER_BODY_TMP_NAME)
                // Old header, body and output temp files are removed first, so the header and body
                // written below begin empty.
                deleteMocopiRecorderFile(Const.RECORDER_OUTPUT_NAME)

                //set motion frame rate
                bvhPostSize = configManager.motionFrameRate.toInt()
                // The rate is truncated to an Int first; for example, a rate of 60 gives
                // bvhPostSize 60 and a frame time of 1/60, written as 0.016667, while 59.94 gives
                // 59 and 0.016949.
                bvhFrameTime = 1F / bvhPostSize
                Logger.logDebug(tag, "Motion frame rate: $bvhPostSize Frame time: $bvhFrameTime")

                //avoid ANR
                thread{
                    // Creating the files runs off the calling thread; frames posted meanwhile go
                    // only into postStr and do not touch the files.
                    Logger.logInfo(tag, "StartRecording thread start")

                    //check free space
                    if(!checkFreeSpace(Const.RECORDING_FREE_SPACE_SIZE)){
                        Logger.logWarning(tag, Logger.Bvh.FAILED_TO_START_NOT_FREE_SPACE, "No free space")
                        MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_STORAGE_NO_SPACE, false, "", 0)
                        // Returning to STOP makes the next postFrameData report
                        // ERROR_RECORDING_NOT_STARTED instead of appending to files that were
                        // never set up.
                        stopRecording()
                    }
                    else if(FileManager(context).writeFileString(getMocopiRecorderDirPath() + "/" + Const.RECORDER_HEADER_TMP_NAME, bvh_header, false)
                        && FileManager(context).writeFileString(getMocopiRecorderDirPath() + "/" + Const.RECORDER_BODY_TMP_NAME, "", false)){

                        //success create bvh_header.tmp and bvh_body.tmp
                        Logger.logInfo(tag, "StartRecording success")
                        // The header is written with the third argument false and the body is
                        // created empty the same way; postFrameData later passes true to add to
                        // the body.
                        MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.RECORDING_STARTED, true, "", 0)
                    }
                    else{
                        Logger.logWarning(tag, Logger.Bvh.FAILED_TO_START_CREATE_TMP_FILE, "Failed to create TMP file")
                        MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_START_RECORDING_FAILED, false, "", 0)
                        stopRecording()
                    }
                }
            }
        }
    }

    /**
     * Recording a motion frame post data.
     * Write motion frame post data to bvh body file each time more than bvhPostSize posts are collected.
     *
     * @param [bvh_data] Motion frame post data string.
     * @see postFrameData
     *
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun postFrameData(bvh_data: String){
        // Only RECORDING reaches the else branch; STOP and CONVERTING report an error and drop the
        // frame.
        when(currentStatus){
            RecorderStatus.STOP -> {
                Logger.logWarning(tag, Logger.Bvh.FAILED_TO_POST_STOP, "Recording not started")
                MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_RECORDING_NOT_STARTED, false, "", 0)

            }
            RecorderStatus.CONVERTING -> {
                //error beacause convert bvh cannot recording
                Logger.logWarning(tag, Logger.Bvh.FAILED_TO_POST_CONVERTING, "Already converting")
                MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_CURRENTLY_CONVERTING, false, "", 0)
            }
            else -> {
                currentStatus = RecorderStatus.RECORDING

                //check free space
                val fileSize = File(getMocopiRecorderDirPath() + "/" + Const.RECORDER_HEADER_TMP_NAME).length() +
                                    File(getMocopiRecorderDirPath() + "/" + Const.RECORDER_BODY_TMP_NAME).length() +
                                    bvh_data.length
                // The needed size is the whole recording so far plus this post, not just the post;
                // for example, 2,000,000 bytes of temp files and a 500-character frame need
                // 2,000,500 free bytes on every storage volume that has a path.
                if(!checkFreeSpace(fileSize)){
                    Logger.logWarning(tag, Logger.Bvh.FAILED_TO_POST_NOT_FREE_SPACE, "No free space")
                    MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_STORAGE_NO_SPACE, false, "", 0)
                    stopRecording()
                }
                else{
                    // The frame is kept in memory; once postStrCount exceeds bvhPostSize the
                    // buffer is flushed, so with bvhPostSize 60 the 61st post triggers the write
                    // of 61 frames.
                    postStr += bvh_data
                    postStrCount++
                    if(postStrCount > bvhPostSize){
                        //write file
                        val tmpPostStr = postStr //save to thread local
                        // The buffer is handed to the worker and cleared on this thread before the
                        // worker starts, so later posts go into a fresh buffer and are not lost or
                        // written twice.
                        postStr = ""
                        postStrCount = 0
                        //avoid ANR
                        thread {
                            // postLock keeps this append from interleaving with other appends or
                            // with the flush in convertBvh.
                            val resultWriteBody = postLock.withLock {
                                FileManager(context).writeFileString(getMocopiRecorderDirPath() + "/" + Const.RECORDER_BODY_TMP_NAME, tmpPostStr, true)
                            }
                            // A failed append stops recording, so later posts are rejected; the
                            // frames in this batch are dropped.
                            if(!resultWriteBody){
                                MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_WRITING_FAILED, false, "", 0)
                                stopRecording()
                                Logger.logError(tag, Logger.Bvh.FAILED_TO_POST_APPEND, "Post failed")
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Stop the recording operation.
     *
     * @see stopRecording
     *
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun stopRecording(){
        // Only the status changes; buffered frames in postStr and the temp files stay for
        // convertBvh to use.
        currentStatus = RecorderStatus.STOP
        Logger.logInfo(tag, "stopRecording success")
    }

    /**
     * Convert BVH .
     * Combine BVH header and the body into one file and save it to the external storage Url.
     * After a successful conversion the header and the body temporary files will be deleted.
     * The conversion process is handled by a worker thread.
     *
     * @param [bvh_filename] File name to be saved.
     * @see convertBvh
     *
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun convertBvh(bvh_filename: String) {
        Logger.logInfo(tag, "Start convert Bvh(bvh_filename: $bvh_filename)")
        // Conversion is allowed only from STOP, so a recording must be stopped first and only one
        // conversion runs at a time.
        when(currentStatus){
            RecorderStatus.RECORDING -> {
                Logger.logWarning(tag, Logger.Bvh.FAILED_TO_CONVERT_RECORDING, "Already recording")
                MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_RECORDING_NOT_STOPPED, true, "", 0)
            }
            RecorderStatus.CONVERTING -> {
                //Already converting
                Logger.logWarning(tag, Logger.Bvh.FAILED_TO_CONVERT_CONVERTING, "Already converting")
                MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_CURRENTLY_CONVERTING, false, "", 0)
            }
            else -> {
                // Set before the worker starts, so startRecording and postFrameData are refused
                // for the whole merge.
                currentStatus = RecorderStatus.CONVERTING

                //avoid ANR
                val convertThread = object : Thread() {
                    override fun run() {

                            //check free space
                            val fileSize = File(getMocopiRecorderDirPath() + "/" + Const.RECORDER_HEADER_TMP_NAME).length() +
                                File(getMocopiRecorderDirPath() + "/" + Const.RECORDER_BODY_TMP_NAME).length()

                        // The free space needed equals the header and body temp files together,
                        // the size of the merged document.
                        if(!checkFreeSpace(fileSize)){
                            Logger.logWarning(tag, Logger.Bvh.FAILED_TO_CONVERT_NOT_FREE_SPACE, "No free space")
                            MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_STORAGE_NO_SPACE, false, "", 0)
                            stopRecording()
                        }else{
                            //set SAF
                            if(!setSafConfig()){
                                // setSafConfig may open the folder picker and poll for up to
                                // Const.SAF_WAIT_TIME seconds; a false result ends the worker
                                // here.
                                return
                            }
                            MocopiInterfaceManager.onRecordingConvertProgress(Const.BVH_PROGRESS_WROTE_START)

                            //get bvh header data. header data to outputfile
                            val headerData = FileManager(context).readFile(getMocopiRecorderDirPath() + "/" + Const.RECORDER_HEADER_TMP_NAME)

                            //Get bvh body data.
                            if(postStrCount > 0) {
                                //flush postStr.
                                val resultWriteBody = postLock.withLock {
                                    // Frames still buffered after stopRecording are appended under
                                    // postLock so the body temp file is complete before it is
                                    // indexed.
                                    FileManager(context).writeFileString(getMocopiRecorderDirPath() + "/" + Const.RECORDER_BODY_TMP_NAME, postStr, true)
                                }
                                if(!resultWriteBody){
                                    //The file write was not successful for some reason.
                                    Logger.logWarning(tag, Logger.Bvh.FAILED_TO_CONVERT_CREATE_EXTERNAL_FILE, "Write failed.")
                                    MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_WRITING_FAILED, false, "", 0)
                                    stopRecording()
                                    return
                                }
                                // The buffer is cleared only after a successful write, so a failed
                                // flush leaves the frames in postStr.
                                postStrCount = 0
                                postStr = ""
                            }

                            // Each line of the body temp file becomes one entry, and the map size
                            // is written below as the frame count; progress runs from 1 to 49
                            // while this indexing runs.
                            val bodyDataList = readBodyTmp()

                            // An empty header or an empty body cannot form a BVH document, so the
                            // merge stops here without creating an output file.
                            if(headerData == "" || bodyDataList.isEmpty()){
                                MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_BVH_CREATION_FAILED, false, "", 0)
                                stopRecording()
                                return
                            }

                            // Set only when the folder resolves; writeBodyExternalStorage and the
                            // rename both need this Uri after the try block.
                            var outputFile: Uri? = null
                            try {
                                //create output file
                                val lock = ReentrantLock()
                                // The lock is new on each run, so it excludes nothing across
                                // threads; the block runs as plain code.
                                lock.withLock{
                                    val dir = DocumentFile.fromTreeUri(context, Uri.parse(externalStorageUri))
                                    if (dir != null) {
                                        // The document is created under a fixed temporary name and
                                        // given its final name only after the body is written, so
                                        // a failed merge never takes the user's chosen name.
                                        outputFile = dir.createFile("*/*", Const.RECORDER_OUTPUT_NAME)!!.uri
                                        // Mode "wa" opens for append, so the header here and the
                                        // body written later by writeBodyExternalStorage end up
                                        // one after another in the same document.
                                        context.contentResolver.openOutputStream(outputFile!!, "wa")?.use {
                                            //write header
                                            it.write("""${headerData}MOTION
Frames: ${bodyDataList.size}
Frame Time: ${String.format(Locale.ROOT, "%.6f", bvhFrameTime)}
""".toByteArray())
                                            // The text after the header is the BVH MOTION block;
                                            // Frames is the number of body lines indexed above and
                                            // Frame Time uses Locale.ROOT so the decimal separator
                                            // is always a dot.
                                            it.close()
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_BVH_CREATION_FAILED, false, "", 0)
                                stopRecording()
                                return
                            }
                            // Head progress is reported only after the header was written without
                            // an exception.
                            MocopiInterfaceManager.onRecordingConvertProgress(Const.BVH_PROGRESS_WROTE_HEAD)

                            //write file body data.
                            if (!writeBodyExternalStorage(context, Uri.parse(externalStorageUri), outputFile!!, bodyDataList)) {
                                // Failed to write the file.
                                Logger.logWarning(tag, Logger.Bvh.FAILED_TO_CONVERT_CREATE_EXTERNAL_FILE, "Write failed")
                                // A failed body write leaves the partly written document under the
                                // temporary name in the folder, and the temp files stay in place.
                                MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_WRITING_FAILED, false, "", 0)
                                stopRecording()
                                return
                            }

                            // A name already taken in the folder gets a number added, so an
                            // existing recording is not replaced.
                            val numberingFilename = AddNumberingToSameNameFile(bvh_filename)
                            // The return value of the rename is not checked, so completion is
                            // reported even when the document keeps its temporary name.
                            DocumentsContract.renameDocument(context.contentResolver, outputFile!!, numberingFilename)
                            // The status returns to STOP before cleanup, so a new recording may
                            // start while the temp files are still being deleted.
                            stopRecording()
                            deleteMocopiRecorderFile(Const.RECORDER_HEADER_TMP_NAME)
                            deleteMocopiRecorderFile(Const.RECORDER_BODY_TMP_NAME)
                            deleteMocopiRecorderFile(Const.RECORDER_OUTPUT_NAME)
                            Logger.logInfo(tag, "Convert bvh success")
                            // The callback carries the folder's tree Uri string and its length,
                            // not the Uri of the renamed document.
                            val uriString = Uri.parse(externalStorageUri).toString()
                            MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.RECORDING_COMPLETED, false,
                                uriString, uriString.length)
                        }
                    }
                }
                // Errors inside the worker are reported through onRecordingStatusUpdated;
                // convertBvh itself returns nothing.
                convertThread.start()
            }
        }
    }

    /**
     * checking the recording file exists is there or not.
     *
     * @return The result of file is exist
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun isExistRecordingFiles(): Boolean{
        //Return true when bvh header file and body file exist.
        return if(FileManager(context).checkExistsFile(getMocopiRecorderDirPath() + "/" + Const.RECORDER_HEADER_TMP_NAME)
            && FileManager(context).checkExistsFile(getMocopiRecorderDirPath() + "/" + Const.RECORDER_BODY_TMP_NAME)) {

            // Both temp files must exist; only one of them is treated as no recording, which
            // convertBvh needs before it can merge.
            Logger.logDebug(tag, "isExistRecordingFiles true")
            true
        } else {
            Logger.logDebug(tag, "isExistRecordingFiles false")
            false
        }
    }

    /**
     * Get the list of bvh files stored in the selected external storage folder.
     * @return The result of getting list
     * @see getBvhFileInformations
     *
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun getBvhFileInformations(): Boolean{
        // The Uri is reloaded from the Config each call, so a folder chosen through
        // selectBvhExternalStorageUri is used at once.
        updateExternalStorageUri()
        if (externalStorageUri == "") {
            //Destination does not exist.
            Logger.logWarning(tag, Logger.Bvh.FAILED_TO_LIST_SAF_UNREGISTERED, "SAF unregistered")
            return false
        }
        // A false result here means the listing threw, for example a document with no name; no
        // file callback is sent then.
        if(!getBvhFileNamesExternalStorage(context, Uri.parse(externalStorageUri))){
            return false
        }
        Logger.logInfo(tag, "Get BvhFileList success")
        // Both arrays are null when the folder holds no BVH files, and the call still counts as a
        // success.
        MocopiInterfaceManager.onGetRecordedBvhFileInformations(fileNames, fileSizes)
        return true
    }

    /**
     * Get the list of assets bvh files.
     * @return The result of getting list
     * @see getAssetsBvhFiles
     *
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun getAssetsBvhFiles(): Boolean{
        // Reset first, so a run that finds no BVH files reports nulls instead of the arrays from a
        // previous call.
        assetsFileNames = null
        assetsFileSizes = null
        var fileCount = 0
        val assetsFileNamesTmp = arrayListOf<String>()
        val assetsFileSizesTmp = arrayListOf<Long>()
        val assetManager = context.resources.assets
        // AssetManager.list returns null for a failed lookup; that case is reported as a failure,
        // while an empty list gives success with null arrays.
        val fileNameList = assetManager.list(Const.ASSETS_BVH_PRESET_DIR_NAME)

        if(fileNameList == null){
            Logger.logWarning(tag, Logger.Bvh.FAILED_TO_LIST_GET_FILE_NAMES, "Failed to get assets bvh file")
            return false
        }

        fileNameList.forEach {
            // The name is uppercased before its tail is compared, so the extension check ignores
            // case; for example "Walk.bvh" and "WALK.BVH" both pass if the constant is the
            // uppercase extension.
            if (it.uppercase().takeLast(Const.BVH_EXTENSION.length) == Const.BVH_EXTENSION) {
                //extension is .bvh
                assetsFileNamesTmp.add(it)
                // The size is the available() byte count of a newly opened stream, closed again by
                // use.
                assetsFileSizesTmp.add(assetManager.open("${Const.ASSETS_BVH_PRESET_DIR_NAME}/$it").use { stream -> stream.available().toLong() })
                fileCount++
            }
        }

        // The lists are copied into fixed arrays only when at least one file matched.
        if(fileCount > 0){
            assetsFileNames = Array(fileCount){""}
            assetsFileSizes = LongArray(fileCount)
            for(i in 0 until fileCount) {
                assetsFileNames!![i] = assetsFileNamesTmp[i]
                assetsFileSizes!![i] = assetsFileSizesTmp[i]
            }
        }

        Logger.logInfo(tag, "Get assets bvh file list success")
        MocopiInterfaceManager.onGetAssetsBvhFiles(assetsFileNames, assetsFileSizes)
        return true
    }

    /**
     * Change the file name of a BVH file.
     * @param [old_filename] File name to be changed.
     * @param [new_filename] File name to be changed to.
     *
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun renameBvh(old_filename: String, new_filename: String){
        //Avoid ANR
        thread{
            // The whole lookup and rename hold postLock, so they wait for pending body appends and
            // run one at a time with deleteBvh.
            postLock.withLock {
                updateExternalStorageUri()
                var bvhFile: DocumentFile? = null
                // With no folder stored, only a warning is logged and no rename callback is sent.
                if (externalStorageUri != "") {
                    val dir = DocumentFile.fromTreeUri(context, Uri.parse(externalStorageUri))
                    if (dir != null)
                        bvhFile = dir.findFile(old_filename)
                    if (bvhFile != null) {
                        // renameDocument returns the new Uri or null, so a null result is reported
                        // as false; AddNumberingToSameNameFile picks a free name from the stored
                        // folder first.
                        val result = DocumentsContract.renameDocument(context.contentResolver, bvhFile!!.uri,
                            AddNumberingToSameNameFile(new_filename)) != null
                        Logger.logInfo(tag, "rename bvh file")
                        MocopiInterfaceManager.onRenameBvhFileCompleted(result)
                    }
                    else{
                        //File does not exist
                        Logger.logInfo(tag, "rename bvh file failed")
                        MocopiInterfaceManager.onRenameBvhFileCompleted(false)
                    }
                }else {
                    // Unlike a missing file, an unset folder reaches the caller only through the
                    // log.
                    Logger.logWarning(tag, Logger.Bvh.FAILED_TO_LIST_SAF_UNREGISTERED, "SAF unregistered")
                }
            }
        }
    }

    /**
     * Delete a BVH file.
     * @param [bvh_filename] File to be deleted.
     * @see deleteBvh
     *
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun deleteBvh(bvh_filename: String){
        //avoid ANR
        thread {
            // Runs under postLock like renameBvh, so the two do not run at the same time.
            postLock.withLock {
                updateExternalStorageUri()
                var bvhFile: DocumentFile? = null
                var result = false
                if (externalStorageUri != "") {
                    val dir = DocumentFile.fromTreeUri(context, Uri.parse(externalStorageUri))
                    if (dir != null)
                        bvhFile = dir.findFile(bvh_filename)
                    if (bvhFile != null) {
                        // The result of deleteDocument is passed on to the callback unchanged.
                        result = DocumentsContract.deleteDocument(context.contentResolver, bvhFile!!.uri)
                        Logger.logInfo(tag, "delete bvh file")
                        MocopiInterfaceManager.onDeleteBvhFileCompleted(result)
                    }
                    else{
                        //File does not exist
                        Logger.logInfo(tag, "delete bvh file failed")
                        MocopiInterfaceManager.onDeleteBvhFileCompleted(false)
                    }
                }else {
                    // With no folder stored, no delete callback is sent.
                    Logger.logWarning(tag, Logger.Bvh.FAILED_TO_LIST_SAF_UNREGISTERED, "SAF unregistered")
                }
            }
        }
    }

    /**
     * Check the BVH file is mocopi format.
     * The result is reported by MocopiInterfaceManager.onCheckBvhFormatCompleted().
     * @param [file_name] Is file name.
     * @see checkBvhFormat
     *
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun checkBvhFormat(file_name: String){
        // The result comes back through onCheckBvhFormatCompleted as a BvhFormat code; the folder
        // and extension checks below answer at once, the rest on a worker thread.
        Logger.logInfo(tag, "check bvh format(file_name: $file_name)")

        updateExternalStorageUri()
        // Without a folder there is nothing to open, so ERROR is reported before the worker
        // starts.
        if (externalStorageUri == "") {
            //Destination does not exist.
            Logger.logWarning(tag, Logger.Bvh.FAILED_TO_STREAMING_SAF_UNREGISTERED, "File list acquisition destination does not exist")
            MocopiInterfaceManager.onCheckBvhFormatCompleted(BvhFormat.ERROR.code)
            return
        }

        //check file extension
        if (file_name.uppercase().takeLast(Const.BVH_EXTENSION.length) != Const.BVH_EXTENSION) {
            //File extension is not BVH
            Logger.logWarning(tag, Logger.Bvh.FAILED_TO_STREAMING_EXTENSION, "File extension is not BVH")
            MocopiInterfaceManager.onCheckBvhFormatCompleted(BvhFormat.ERROR.code)
            return
        }

        // Any exception in the worker, including a missing file whose lookup makes openInputStream
        // throw, ends in the catch below and reports ERROR.
        thread {
            Logger.logInfo(tag, "Check bvh format")
            try {
                // available() on a fresh stream is the size compared against free space, and that
                // same stream is then read to check the generic BVH layout.
                openInputStream(file_name)!!.use { inputStream ->
                    if (!checkFreeSpace(inputStream.available().toLong())) {
                        //There is insufficient space in the available storage area.
                        Logger.logWarning(tag, Logger.Bvh.FAILED_TO_STREAMING_NOT_FREE_SPACE, "Insufficient storage space")
                        MocopiInterfaceManager.onCheckBvhFormatCompleted(BvhFormat.ERROR.code)
                        return@thread
                    }
                    // checkBvhHeader reads past the header, so the mocopi check below opens the
                    // file again to start from the first byte.
                    val checkBvhHeaderResult = inputStream.bufferedReader().use(::checkBvhHeader)
                    // The second stream is read only when the generic check passed; otherwise it
                    // is just opened and closed.
                    openInputStream(file_name)?.bufferedReader().use {
                        if(checkBvhHeaderResult) {
                            //This is bvh file
                            if (checkMocopiBvhHeader(it)) {
                                //This is mocopi bvh file
                                Logger.logInfo(tag,  "mocopi bvh(file_name: $file_name)")
                                // MOCOPI means every joint name in checkMocopiBvhHeader was found;
                                // OTHER means the file only passed the generic check.
                                MocopiInterfaceManager.onCheckBvhFormatCompleted(BvhFormat.MOCOPI.code)
                            } else {
                                //This is other bvh file
                                Logger.logInfo(tag,  "other bvh(file_name: $file_name)")
                                MocopiInterfaceManager.onCheckBvhFormatCompleted(BvhFormat.OTHER.code)
                            }
                        }
                        else{
                            Logger.logWarning(tag, Logger.Bvh.FAILED_TO_STREAMING_FORMAT_CHECK, "Target file is not BVH file")
                            MocopiInterfaceManager.onCheckBvhFormatCompleted(BvhFormat.ERROR.code)
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Logger.logError(tag, Logger.Bvh.FAILED_TO_STREAMING_EXCEPTION, "Catch (e: $e)")
                MocopiInterfaceManager.onCheckBvhFormatCompleted(BvhFormat.ERROR.code)
            }
        }
    }

    /**
     * Starts streaming BVH file reading.
     * Launch a worker thread that reads the BVH file and generates a BVH file for streaming.
     * @param [file_name] Is file name.
     * @param [bvhFormat] Is bvh format type.
     * @see startBvhStreamingRead
     *
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun startBvhStreamingRead(file_name: String, bvhFormat: Int){
        // Builds the frame index used by readBvhFrame; success is reported by
        // onRecordingStreamingReadStarted or onRecordingStreamingReadOtherBvh, failure by
        // onRecordingStreamingReadStartFailed.
        Logger.logInfo(tag, "startBvhStreamingRead(file_name: $file_name)")

        updateExternalStorageUri()
        if (externalStorageUri == "") {
            //Destination does not exist.
            Logger.logWarning(tag, Logger.Bvh.FAILED_TO_STREAMING_SAF_UNREGISTERED, "File list acquisition destination does not exist")
            MocopiInterfaceManager.onRecordingStreamingReadStartFailed(file_name)
            return
        }

        // Only one file may stream at a time; a second start is refused without changing the first
        // one's state.
        if(isFileStreaming){
            //already streaming
            Logger.logWarning(tag, Logger.Bvh.FAILED_TO_STREAMING_ALREADY, "Already streaming")
            MocopiInterfaceManager.onRecordingStreamingReadStartFailed(file_name)
            return
        }

        //delete old tmp file
        deleteMocopiRecorderFile(Const.STREAMING_TMP_FILE_NAME)
        //There is streaming file.
        isFileStreaming = true
        // The flag is set before the worker starts, so a second call made while the file is still
        // being read is rejected by the check above. A start that fails clears it again.
        streamingFileName = file_name

        //avoid ANR
        thread {
            // Every failure path below clears isFileStreaming, so a failed start leaves streaming
            // fully off.
            Logger.logInfo(tag, "Streaming thread processing start")
            try{
                MocopiInterfaceManager.onRecordingStreamingReadProgress(file_name, Const.BVH_PROGRESS_READ_START)

                // The free-space check compares the source size with every volume's free space,
                // since the body lines are copied into the streaming temp file.
                openInputStream(file_name)!!.use { inputStream ->
                    if (!checkFreeSpace(inputStream.available().toLong())) {
                        //There is insufficient space in the available storage area.
                        Logger.logWarning(tag, Logger.Bvh.FAILED_TO_STREAMING_NOT_FREE_SPACE, "Insufficient storage space")
                        isFileStreaming = false
                        MocopiInterfaceManager.onRecordingStreamingReadStartFailed(file_name)
                        return@thread
                    }

                    // A bvhFormat of ERROR is refused here, inside the worker, after the file was
                    // opened and the space check passed.
                    BufferedReader(inputStream.reader()).use { br ->
                        if(bvhFormat != BvhFormat.ERROR.code){
                            // isBodyStr switches from header mode to body mode once all four
                            // header keywords have been seen.
                            var isBodyStr = false
                            var line: String?
                            val bvhHierarchy = StringBuilder()
                            var skeletonDefinition = ""
                            var frameTime = 0F
                            var bodySize = 0
                            var seekSize = 0
                            val bvhMotion = StringBuilder() //other *.bvh read data
                            val lock = ReentrantLock()
                            // The lock is new on each run and excludes nothing across threads.
                            lock.withLock {
                                var bodyStr = ""
                                var bodyStrLine = 0
                                // Matching uses contains, so a keyword anywhere on a line counts;
                                // a joint name containing one of these words would also mark it as
                                // seen.
                                val headList = arrayOf("HIERARCHY"
                                    , "MOTION"
                                    , "Frames:"
                                    , "Frame Time:")
                                // One flag per keyword in headList, in the same order.
                                val headListCheck = booleanArrayOf(false, false, false, false)
                                var progress = Const.BVH_PROGRESS_READ_HEAD
                                while (br.readLine().also { line = it } != null) {
                                    if (!isBodyStr) {
                                        // Lines are kept up to and including the one containing
                                        // MOTION, because that line's flag is still false when it
                                        // is appended; the Frames and Frame Time lines are not
                                        // kept.
                                        if (!headListCheck[1]) {
                                            bvhHierarchy.append("$line\n")
                                        }
                                        // Frames and Frame Time are parsed by removing the keyword
                                        // and trimming; for example "Frames: 120" gives 120 and
                                        // "Frame Time: 0.016667" gives 0.016667, and text that is
                                        // not a number throws into the catch.
                                        for (i in headList.indices) {
                                            if (line!!.contains(headList[i])) {
                                                headListCheck[i] = true
                                                if (line!!.contains(headList[2])) {
                                                    //This is include Motion line
                                                    //get frame size
                                                    streamingFrames = line!!.replace(headList[2], "").trim().toInt()

                                                } else if (line!!.contains(headList[3])) {
                                                    //get frame time size
                                                    frameTime = line!!.replace(headList[3], "").trim().toFloat()
                                                }
                                            }
                                        }
                                        // Body mode starts only after all four keywords have been
                                        // seen, in any order.
                                        if (headListCheck.all { it }) {
                                            isBodyStr = true
                                            MocopiInterfaceManager.onRecordingStreamingReadProgress(file_name, Const.BVH_PROGRESS_READ_HEAD)
                                        }
                                    } else {
                                        //This is body data
                                        if (line == "") {
                                            // Empty lines are skipped before counting, so they
                                            // take no frame index and no offset.
                                            continue
                                        }
                                        // For files that are not in mocopi format, the motion
                                        // lines are also kept in memory, because the callback for
                                        // those files needs them as one string.
                                        if(bvhFormat == BvhFormat.OTHER.code){
                                            bvhMotion.append("$line\n")
                                        }
                                        // The first motion line is sent in the start callback; an
                                        // empty skeletonDefinition fails the check after the loop.
                                        if (bodySize==0){
                                            //save skeleton definition
                                            skeletonDefinition = line + "\n"
                                        }

                                        //save to file seek-size list
                                        streamingDataSeekList[bodySize] = seekSize.toLong()
                                        // Lines are batched and written every 101 lines:
                                        // bodyStrLine climbs from 0 to 100 over the first 100
                                        // lines, and the 101st line finds it at 100, writes all
                                        // 101 and resets.
                                        bodyStr += line + '\n'
                                        // The offset recorded above was taken before this line was
                                        // added, so each entry marks the start of its frame in the
                                        // temp file.
                                        if (bodyStrLine < 100) {
                                            bodyStrLine++
                                        } else {
                                            // The return value of this append is not checked.
                                            FileManager(context).writeFileString(getMocopiRecorderDirPath() + "/" + Const.STREAMING_TMP_FILE_NAME, bodyStr, true)
                                            //flash
                                            bodyStr = ""
                                            bodyStrLine = 0
                                        }
                                        // Offsets are counted in characters; they match the byte
                                        // positions that readBvhFrame seeks to only while each
                                        // character is stored as one byte.
                                        seekSize += (line + "\n").length
                                        bodySize++
                                        val tmpProgress = (bodySize * Const.BVH_PROGRESS_READ_BODY / streamingFrames.toDouble()).toInt() + 1
                                        // Progress is computed as bodySize *
                                        // Const.BVH_PROGRESS_READ_BODY / streamingFrames + 1 and
                                        // sent only when it rises; files not in mocopi format
                                        // report half, since the other half of their progress is
                                        // reported elsewhere.
                                        if(tmpProgress > progress){
                                            progress = tmpProgress
                                            if(bvhFormat == BvhFormat.OTHER.code) {
                                                MocopiInterfaceManager.onRecordingStreamingReadProgress(file_name, progress / 2)
                                            }
                                            else{
                                                //mocopi motion streaming -> use all progress
                                                MocopiInterfaceManager.onRecordingStreamingReadProgress(file_name, progress)
                                            }
                                        }
                                    }
                                }
                                // Lines left after the last full batch are written here, and the
                                // end offset of the last frame is then stored under key bodySize,
                                // so every frame has both a start and an end entry.
                                if (bodyStr.isNotEmpty()) {
                                    //save remaining string
                                    FileManager(context).writeFileString(getMocopiRecorderDirPath() + "/" + Const.STREAMING_TMP_FILE_NAME, bodyStr, true)
                                }

                                //add last body strlen list
                                streamingDataSeekList[bodySize] = seekSize.toLong()
                            }

                            //check streaming frames - bodysize
                            if(streamingFrames == bodySize
                                && bvhHierarchy.toString() != ""
                                && skeletonDefinition != ""){
                                // The counted body lines must equal the "Frames:" value; for
                                // example, a header declaring 120 frames with 119 motion lines
                                // fails and turns streaming off.
                                Logger.logInfo(tag, "Streaming start success")

                                // isFileStreaming stays true on both success paths, so
                                // readBvhFrame may now be called.
                                if(bvhFormat == BvhFormat.MOCOPI.code) {
                                    Logger.logInfo(tag, "Streaming mocopi bvh")
                                    MocopiInterfaceManager.onRecordingStreamingReadStarted(
                                        file_name,
                                        bvhHierarchy.toString(),
                                        skeletonDefinition,
                                        streamingFrames,
                                        frameTime
                                    )
                                }
                                else{
                                    Logger.logInfo(tag, "Streaming other bvh")
                                    MocopiInterfaceManager.onRecordingStreamingReadOtherBvh(
                                        file_name,
                                        bvhHierarchy.toString(),
                                        bvhMotion.toString(),
                                        streamingFrames,
                                        frameTime
                                    )
                                }
                            }
                            else{
                                //mismatched number of frames
                                Logger.logError(tag,
                                    Logger.Bvh.FAILED_TO_STREAMING_FRAMES
                                    ,"Mismatched number of frames(bodySize: $bodySize, Frames: $streamingFrames)")
                                // The temp file and seek map from this failed pass are kept until
                                // the next start deletes the file.
                                isFileStreaming = false
                                MocopiInterfaceManager.onRecordingStreamingReadStartFailed(file_name)
                            }
                        }
                        else{
                            // An ERROR format code is refused before any line is read.
                            Logger.logWarning(tag, Logger.Bvh.FAILED_TO_STREAMING_FORMAT_CHECK, "Target file is not BVH file")
                            isFileStreaming = false
                            MocopiInterfaceManager.onRecordingStreamingReadStartFailed(file_name)
                        }
                    }
                }
            }
            catch (e: OutOfMemoryError) {
                // OutOfMemoryError is not an Exception, so it needs its own catch; it can come
                // from the in-memory hierarchy and motion builders on large files.
                e.printStackTrace()
                Logger.logError(tag, Logger.Bvh.FAILED_TO_STREAMING_OUT_OF_LENGTH, "Catch (e: $e)")
                isFileStreaming = false
                MocopiInterfaceManager.onRecordingStreamingReadStartFailed(file_name)
            }
            catch (e: Exception) {
                // Also covers a missing file, where the !! in openInputStream throws, and number
                // parse failures in the header lines.
                e.printStackTrace()
                Logger.logError(tag, Logger.Bvh.FAILED_TO_STREAMING_EXCEPTION, "Catch (e: $e)")
                isFileStreaming = false
                MocopiInterfaceManager.onRecordingStreamingReadStartFailed(file_name)
            }
        }
    }

    /**
     * Read streaming motion data frame-by-frame.
     * Read the frame position from the tmp file generated byStartBvhStreamingRead() and output the BVH string data.
     * Frame value is a zero-based index.
     * @param [frame] Frame value to read.
     * @see readBvhFrame
     *
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun readBvhFrame(frame: Int){
        // Frames can only be read after startBvhStreamingRead succeeded and before
        // stopBvhStreamingRead.
        if(!isFileStreaming){
            //file streaming is not started
            Logger.logWarning(tag, Logger.Bvh.FAILED_TO_STREAMING_NOT_STARTED, "Failed to start for some reason")
            MocopiInterfaceManager.onRecordingStreamingReadFrameFailed(streamingFileName)
            return
        }
        // Map entries run from 0 to streamingFrames, and the read below needs both frame and frame
        // + 1; a missing entry makes !! throw, and the catch reports the failure.
        if(frame < 0 || streamingFrames < frame){
            //over streaming frames
            Logger.logWarning(tag, Logger.Bvh.FAILED_TO_STREAMING_ABNOMAL_FRAMES, "Abnormal number of frames(frame: $frame, streamingFrames: $streamingFrames)")
            MocopiInterfaceManager.onRecordingStreamingReadFrameFailed(streamingFileName)
            return
        }
        try{
            // The streaming temp file is opened for every call, so frames can be read in any
            // order.
            val file = File(getMocopiRecorderDirPath() + "/" + Const.STREAMING_TMP_FILE_NAME)
            // The file is closed after each read.
            RandomAccessFile(file, "r").use { randomAccessFile ->
                randomAccessFile.seek(streamingDataSeekList[frame]!!)
                // The frame's length is the gap between its start and the next start; for example,
                // entries 0 → 0 and 1 → 58 give a 58-byte buffer at offset 0 for frame 0,
                // including its newline.
                val bvhBuffer = ByteArray((streamingDataSeekList[frame+1]!! - streamingDataSeekList[frame]!!).toInt())
                // The byte count read is not checked against the buffer size.
                randomAccessFile.read(bvhBuffer)

                //Return new line character
                MocopiInterfaceManager.onRecordingStreamingReadFrame(
                    streamingFileName,
                    String(bvhBuffer)
                )
            }
        } catch (e: Exception) {
            //create bvh data catch except
            Logger.logError(tag, Logger.Bvh.FAILED_TO_STREAMING_READ_FRAME, "Failed to read BVH frame(e: $e)")
            MocopiInterfaceManager.onRecordingStreamingReadFrameFailed(streamingFileName)
        }
    }

    /**
     * Ends the streaming BVH file read.
     * Terminate the worker thread that reads the BVH file and deletes the tmp file generated by StartBvhStreamingRead()
     * @see stopBvhStreamingRead
     *
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun stopBvhStreamingRead(){
        // Stopping while not streaming reports a failure with the last streamed file name.
        Logger.logInfo(tag, "stopBvhStreamingRead.")
        if(!isFileStreaming){
            Logger.logWarning(tag, Logger.Bvh.FAILED_TO_STREAMING_STOP, "Streaming not started.")
            MocopiInterfaceManager.onRecordingStreamingReadStopFailed(streamingFileName)
            return
        }

        // State is reset before the temp file is deleted, so readBvhFrame is refused from this
        // point on.
        streamingFrames = 0
        isFileStreaming = false
        streamingDataSeekList.clear()

        deleteMocopiRecorderFile(Const.STREAMING_TMP_FILE_NAME)

        Logger.logInfo(tag, "Streaming stop.")
        MocopiInterfaceManager.onRecordingStreamingReadStopped()
    }

    /**
     * Get file name and file size list from the path specified by external storage
     * return true if file list is acquired
     */
    private fun getBvhFileNamesExternalStorage(context: Context, uri: Uri): Boolean {
        // Cleared first, so a listing with no BVH files reports null arrays instead of the
        // previous listing.
        fileNames = null
        fileSizes = null
        var fileCount = 0
        val fileNamesTmp = arrayListOf<String>()
        val fileSizesTmp = arrayListOf<Long>()
        try{
            val dir = DocumentFile.fromTreeUri(context, uri)
            if(dir != null){
                // Sorting by name makes the reported order stable between calls.
                val documentFiles = dir.listFiles().sortedBy { it.name }
                for (documentFile in documentFiles) {
                    // A document with a null name makes !! throw; the catch then returns false and
                    // no list is reported.
                    if (documentFile.name!!.uppercase().takeLast(Const.BVH_EXTENSION.length) == Const.BVH_EXTENSION) {
                        fileNamesTmp.add(documentFile.name!!)
                        fileSizesTmp.add(documentFile.length())
                        fileCount++
                    }
                }
            }
        }
        catch (e: Exception){
            Logger.logError(tag, Logger.Bvh.FAILED_TO_LIST_GET_FILE_NAMES, "Failed to get file name list(e: $e)")
            e.printStackTrace()
            return false
        }
        // The gathered names and sizes are copied into fixed arrays only when at least one
        // matched.
        if(fileCount > 0){
            fileNames = Array(fileCount){""}
            fileSizes = LongArray(fileCount)
            for(i in 0 until fileCount){
                fileNames!![i] = fileNamesTmp[i]
                fileSizes!![i] = fileSizesTmp[i]
            }
        }
        return true
    }

    /**
     * Get directory path where mocopi log files are stored.
     *
     * @return path of the recorder directory
     */
    private fun getMocopiRecorderDirPath(): String{
        // Every temp file lives in this directory under the app's internal files dir; initialize
        // creates it.
        return context.filesDir.path + "/" + Const.MOCOPI_DIR_NAME + "/" + Const.RECORDER_DIR_NAME
    }


    /**
     * Delete unnecessary files
     *
     * @param fileName
     */
    private fun deleteMocopiRecorderFile(fileName: String){
        // A missing file is not an error; nothing is deleted or logged.
        if(FileManager(context).checkExistsFile(getMocopiRecorderDirPath() + "/$fileName")){
            FileManager(context).deleteFile(getMocopiRecorderDirPath() + "/$fileName")
            Logger.logDebug(tag, "Deleted unnecessary file(file: $fileName)")
        }
    }

    /**
     * Check the space of the external storage.
     *
     * @return true if saveable space is greater than saveableSize
     */
    private fun checkFreeSpace(saveableSize: Long): Boolean {
        // The check fails if any storage volume with a path has less free space than saveableSize,
        // not only the volume that holds the files.
        var freeByteSize: Long
        val storageManager = context.getSystemService(StorageManager::class.java)!!
        // Volumes whose path is null are skipped, so with no usable volume the check passes.
        for (storageVolume in storageManager.storageVolumes) {

            // API Level 29 or lower compatible
            @Suppress("DEPRECATION")
            val path = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                storageVolume.directory?.absolutePath
            } else {
                // Before Android R there is no public path accessor on StorageVolume, so the
                // hidden getPath method is called through reflection.
                @Suppress("DiscouragedPrivateApi")
                val getPath = StorageVolume::class.java.getDeclaredMethod("getPath")
                getPath.invoke(storageVolume) as String?
            }

            if (path != null) {
                val stat = StatFs(path)
                // Free space is available blocks times block size; for example, 1,000 blocks of
                // 4,096 bytes give 4,096,000 bytes.
                freeByteSize = (stat.availableBlocksLong * stat.blockSizeLong)
                if (freeByteSize < saveableSize) {
                    //saveableSize is over of the free space
                    return false
                }
            }
        }
        return true
    }

    /**
     * Get body.tmp file data
     *
     * @return bodyDataList
     */
    private fun readBodyTmp(): Map<Int, StrLength>{
        // Builds the line index that writeBodyExternalStorage and the Frames count use; on an
        // exception the entries gathered so far are still returned.
        val bodyDataTmpList = mutableMapOf<Int, StrLength>()
        try {
            //open body.tmp file
            val bodyFile = File(getMocopiRecorderDirPath() + "/" + Const.RECORDER_BODY_TMP_NAME)
            val fileSize = bodyFile.length()
            // One mutable cursor carries the running offset; each line gets its own StrLength
            // copy. For example, lines "a b" and "cd" give 0 → (0, 4) and 1 → (4, 7).
            val data = StrLength(0, 0)
            var dataCount = 0
            var seekProgress = 0
            BufferedReader(FileReader(bodyFile)).use { br ->
                var line: String?
                while (br.readLine().also { line = it } != null) {
                    // readLine strips the line break, so one character is added back for it; the
                    // offsets are in characters.
                    data.endSize += (line + "\n").length
                    bodyDataTmpList[dataCount++] = StrLength(data.startSize, data.endSize)
                    //set next seek start point
                    data.startSize = data.endSize

                    // Indexing fills progress 1 to 49; for example, at 500 of 1,000 characters,
                    // 500 * 49 / 1000 gives 24.
                    val tmpProgress = (data.endSize * 49 /fileSize.toDouble()).toInt()
                    if(tmpProgress > seekProgress){
                        seekProgress = tmpProgress
                        MocopiInterfaceManager.onRecordingConvertProgress(seekProgress)
                    }
                }
            }
        } catch (e: Exception) {
            // Errors are only printed; an empty or partial map is handled by the caller's empty
            // check.
            e.printStackTrace()
        }
        // Keys run from 0 to size - 1 with no gaps, which the chunked reads in
        // writeBodyExternalStorage rely on.
        return bodyDataTmpList
    }


    /**
     * Select bvh recording external Storage URI.
     * The result of the selection is reported by MocopiInterfaceManager.onRecordingBvhExternalStorageUriSelected.
     */
    @MocopiLibraryAPI
    @SuppressLint("MissingPermission")
    fun selectBvhExternalStorageUri() : Boolean{
        //avoid ANR
        thread {
            // Cleared before selectSAF runs, so a selection the user asks for is judged by the
            // recorder status and never stops a conversion.
            isConverting = false
            val result = selectSAF()
            MocopiInterfaceManager.onRecordingBvhExternalStorageUriSelected(result)
        }
        // The return value says only that the worker started; the selection result goes to
        // onRecordingBvhExternalStorageUriSelected.
        return true
    }

    /**
     * Select SAF.
     * If the setting is successful, return true.
     */
    private fun selectSAF(): Boolean{
        //Only executable in STOP state
        if(!isConverting && currentStatus != RecorderStatus.STOP){
            // Outside a conversion a selection is allowed only in STOP; during convertBvh the
            // status is CONVERTING, so isConverting lets that path through.
            Logger.logWarning(tag, Logger.Bvh.FAILED_TO_RECORDING_NOT_STOPEP, "RECORDING or CONVERTING status. Disabled state.\n")
            return false
        }
        updateExternalStorageUri()
        // The marker means another selection is still waiting, so a second picker is not opened.
        if(externalStorageUri == Const.SAF_SETTING_KEY){
            //already SAF setting
            Logger.logError(tag, Logger.Bvh.SAF_SETTING_ALREADY, "Failed because SAF is already set")
            return false
        }
        //set fixed value before saf setting
        configManager.getExternalStorageUri()?.let {
            // The current value is kept in lastUri before it is replaced by the marker.
            lastUri = it
        }
        // The marker is stored and saved before the activity starts, so the polling loop below can
        // tell a new choice from no choice.
        configManager.setExternalStorageUri(Const.SAF_SETTING_KEY)
        
        configManager.saveConfiguration()
        try {
            val safIntent = Intent()
            val unityActivity = UnityPlayer.currentActivity

            safIntent.action = Intent.ACTION_MAIN
            // The activity is started by class name from UnityPlayer.currentActivity; only
            // ActivityNotFoundException is caught here.
            safIntent.setClassName(unityActivity, Const.RECORDER_ACT_PKG_NAME)
            unityActivity.startActivity(safIntent)

        } catch (e: ActivityNotFoundException) {
            Logger.logError(tag, Logger.Bvh.FAILED_TO_CONVERT_SAF_CALL_ACTIVITY, "startActivity execution failure(e: $e)")
            // The marker is replaced with an empty Uri so a later selection is not refused as
            // already in progress.
            configManager.setExternalStorageUri("")
            configManager.saveConfiguration()
            if (currentStatus == RecorderStatus.CONVERTING) {
                stopRecording()
                MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_WRITING_FAILED, false, "", 0)
            }
            return false
        }

        // Polls the saved Config once a second, up to Const.SAF_WAIT_TIME times: an empty value
        // ends with failure, any value other than the marker ends with success.
        for(i in 0 until Const.SAF_WAIT_TIME){
            updateExternalStorageUri()
            // An empty value during a conversion also stops it, because the merged file has
            // nowhere to go.
            if (externalStorageUri == "") {
                //uri save is failed
                if (isConverting) {
                    //converting cannot be executed unless the bvh file has a destination
                    stopRecording()
                    MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_WRITING_FAILED, false, "", 0)
                }
                return false
            }
            // Any value other than the marker counts as the chosen folder Uri.
            if(externalStorageUri != Const.SAF_SETTING_KEY){
                //set saf
                break
            }
            //saf is processing setting
            Thread.sleep(1000)
        }

        // Still seeing the marker after the last poll means the wait ran out; the marker is
        // cleared so later selections are not refused.
        if(externalStorageUri == Const.SAF_SETTING_KEY){
            //uri save is failed
            Logger.logError(tag, Logger.Bvh.FAILED_TO_CONVERT_SAF_SETTINGS, "SAF update process failed")
            configManager.setExternalStorageUri("")
            configManager.saveConfiguration()
            if(isConverting){
                //converting cannot be executed unless the bvh file has a destination
                stopRecording()
                MocopiInterfaceManager.onRecordingStatusUpdated(Const.RecordingStatus.ERROR_WRITING_FAILED, false, "", 0)
            }
            return false
        }

        //Success setting
        return true
    }

    /**
     * Set SAF.
     * If the setting is successful, return true.
     */
    private fun setSafConfig(): Boolean{
        // The stored folder is used as is when it resolves; otherwise a selection is started and
        // its result decides whether the conversion goes on.
        updateExternalStorageUri()
        if(externalStorageUri == ""){
            //externalStorageUri is nothing
            return startSelectSAF()
        }

        //check SAF Uri path
        return try {
            // fromTreeUri throws for a value that is not a tree Uri, which the catch below treats
            // like a removed folder.
            val dir = DocumentFile.fromTreeUri(context, Uri.parse(externalStorageUri))
            if (dir != null) {
                // A folder that no longer exists is cleared and a new one is asked for.
                if (!dir.exists()) {
                    // DocumentFile cannot be acquired -> uri saf setting
                    initializeExternalStorageUri()
                    startSelectSAF()
                } else{
                    true
                }
            } else{
                // A null DocumentFile is passed as usable here.
                true
            }
        } catch (e: Exception) {
            //Suspected SAF setting has been deleted.
            e.printStackTrace()
            // The stored value is cleared first, because selectSAF refuses while the marker is
            // stored.
            initializeExternalStorageUri()
            startSelectSAF()
        }
    }

    /**
     * Start select saf
     */
    private fun startSelectSAF(): Boolean{
        // The flag is set only for this call, so selectSAF knows it runs inside a conversion and
        // must stop it when no folder is chosen.
        isConverting = true
        val result = selectSAF()
        isConverting  = false
        return result
    }

    /**
     * write body to external storage
     * @param [context] context used by each file
     * @param [uri] external storage tree uri
     * @param [outputFile] output file uri
     * @param [bodyDataList] body data
     * @return true if the body data was written
     *
     */
    fun writeBodyExternalStorage(context: Context, uri: Uri, outputFile: Uri, bodyDataList: Map<Int, StrLength>): Boolean{
        // Appends the body temp file to outputFile in chunks of Const.SAF_WRITE_LINE_SIZE lines,
        // using the offsets from readBodyTmp, and moves progress from the head value toward
        // Const.BVH_PROGRESS_WROTE_BODY.
        var result = false
        // Declared outside the try so that finally closes it on success and on error alike.
        var randomAccessFile: RandomAccessFile? = null
        try {
            val file = File(getMocopiRecorderDirPath() + "/" + Const.RECORDER_BODY_TMP_NAME)
            // Read-only access to the body temp file lets each chunk be fetched by seeking to its
            // start offset.
            randomAccessFile = RandomAccessFile(file, "r")
            var bvhProgress = Const.BVH_PROGRESS_WROTE_HEAD //max 100
            var count = 0
            val lock = ReentrantLock()
            val dir = DocumentFile.fromTreeUri(context, uri)
            if (dir != null) {
                // Opened in append mode, so the body follows the header already written to the
                // same document.
                context.contentResolver.openOutputStream(outputFile, "wa")?.use { outStream ->
                    while(true){
                        if(count + Const.SAF_WRITE_LINE_SIZE >= bodyDataList.size){
                            //read end of data
                            break
                        }
                        //read 100 size
                        randomAccessFile.seek(bodyDataList[count]!!.startSize)
                        // A chunk runs from the start of its first line to the end of its last
                        // line, so one read covers all its lines and their newlines.
                        val buf = ByteArray((bodyDataList[count + Const.SAF_WRITE_LINE_SIZE - 1]!!.endSize - bodyDataList[count]!!.startSize).toInt())
                        randomAccessFile.read(buf)

                        lock.withLock {
                            outStream.write(buf)
                        }
                        //update progress 50 - 100
                        val tmpProgress = (count * 50 / bodyDataList.size.toDouble()).toInt() + 50
                        // Progress is count * 50 / size + 50, kept below the final body value; for
                        // example, count 500 of 1,000 lines gives 75.
                        if(tmpProgress > bvhProgress && tmpProgress < Const.BVH_PROGRESS_WROTE_BODY){
                            bvhProgress = tmpProgress
                            MocopiInterfaceManager.onRecordingConvertProgress(bvhProgress)
                        }
                        // The count moves by one full chunk, to the next chunk's first line.
                        count += Const.SAF_WRITE_LINE_SIZE
                    }
                    // The tail covers the lines left after the full chunks, ending at the last
                    // entry's end offset.
                    if(count < bodyDataList.size){
                        //read data without 100 size
                        randomAccessFile.seek(bodyDataList[count]!!.startSize)
                        val buf = ByteArray((bodyDataList[bodyDataList.size - 1]!!.endSize - bodyDataList[count]!!.startSize).toInt())
                        randomAccessFile.read(buf)

                        lock.withLock {
                            outStream.write(buf)
                        }
                    }
                    // Closed before the final progress report so the whole body is written out
                    // when that report arrives.
                    outStream.close()
                    MocopiInterfaceManager.onRecordingConvertProgress(Const.BVH_PROGRESS_WROTE_BODY)
                }
            }
            result = true
        } catch (e: Exception) {
            e.printStackTrace()
            result = false
        } finally {
            randomAccessFile?.close()
        }
        return result
    }

    /**
     * Reset fixed value before saf setting
     */
    private fun initializeExternalStorageUri() {
        // Both the cached field and the saved Config are cleared, so the next reload also sees no
        // folder.
        externalStorageUri = ""
        configManager.setExternalStorageUri(externalStorageUri)
        configManager.saveConfiguration()
    }

    /**
     * update external storage Uri
     */
    internal fun updateExternalStorageUri() {
        // The Config is reloaded from storage every time, so values changed elsewhere, such as
        // while selectSAF polls, are seen here.
        with(configManager) {
            //get config value
            loadConfiguration()
            // A null Config value is stored as an empty string, which every caller treats as no
            // folder.
            this@MocopiRecorder.externalStorageUri = getExternalStorageUri() ?: ""
        }
        Logger.logDebug(tag, "Update external storage uri(Uri: ${externalStorageUri})")
    }

    /**
     * Check mocopi bvh format
     */
    private fun checkMocopiBvhHeader(br: BufferedReader?): Boolean {
        // Needs a reader positioned at the very start of the file, because the first characters
        // are compared directly with HIERARCHY.
        Logger.logDebug(tag, "check mocopi bvh format")
        if (br == null){
            //not mocopi format
            Logger.logWarning(tag, Logger.Bvh.FAILED_TO_STREAMING_HEAD_CHECK, "Mocopi bvh header check NG")
            return false
        }
        // The list holds every joint name of the mocopi skeleton plus the header keywords, and
        // each must be found within the line limit.
        var line = ""
        //set all Joint name
        val checkTarget = arrayOf("HIERARCHY",
            "ROOT root",
            "JOINT torso_1",
            "JOINT torso_2",
            "JOINT torso_3",
            "JOINT torso_4",
            "JOINT torso_5",
            "JOINT torso_6",
            "JOINT torso_7",
            "JOINT neck_1",
            "JOINT neck_2",
            "JOINT head",
            "JOINT l_shoulder",
            "JOINT l_up_arm",
            "JOINT l_low_arm",
            "JOINT l_hand",
            "JOINT r_shoulder",
            "JOINT r_up_arm",
            "JOINT r_low_arm",
            "JOINT r_hand",
            "JOINT l_up_leg",
            "JOINT l_low_leg",
            "JOINT l_foot",
            "JOINT l_toes",
            "JOINT r_up_leg",
            "JOINT r_low_leg",
            "JOINT r_foot",
            "JOINT r_toes",
            "MOTION",
            "Frames:",
            "Frame Time:")
        // One flag per target; a target counts once it appears anywhere on any line.
        val result = BooleanArray(checkTarget.size) {false} //save check result
        val lock = ReentrantLock()
        var lineCount = 0
        lock.withLock {
            //check exist first line HIERARCHY
            val firstStr = CharArray(checkTarget[0].length)
            // Exactly as many characters as "HIERARCHY" are read; a file that begins with anything
            // else, such as a leading space, fails at once.
            br.read(firstStr)
            if (String(firstStr) != checkTarget[0]) {
                return false
            }
            result[0] = true

            //check up to 1000 lines
            while (lineCount <= Const.BVH_FORMAT_CHECK_MAX_LINE){
                // The rest of the first line is read as the first line here; reading stops at end
                // of file or after Const.BVH_FORMAT_CHECK_MAX_LINE + 1 lines, since lineCount
                // starts at 0.
                line = br.readLine() ?: break
                // Index 0 was already set from the first characters, so matching starts at 1.
                for(i in 1 until checkTarget.size){
                    if (line.contains(checkTarget[i])) {
                        result[i] = true
                        Logger.logDebug(tag, "Head ${checkTarget[i]} OK.")
                        // The check succeeds as soon as the last missing target is found, without
                        // reading the rest of the file.
                        if(result.all{it}){
                            Logger.logInfo(tag, "Mocopi bvh header check OK.")
                            //mocopi bvh format OK
                            br.close()
                            return true
                        }
                    }
                }
                lineCount++
            }
        }
        Logger.logWarning(tag, Logger.Bvh.FAILED_TO_STREAMING_HEAD_CHECK, "Mocopi bvh header check NG")
        br.close()
        return false
    }

    //check correct bvh head
    private fun checkBvhHeader(br: BufferedReader?): Boolean{
        // Checks the BVH hierarchy layout line by line up to MOTION; true needs all braces closed
        // and a MOTION line, and a CHANNELS line without a number throws to the caller.
        if(br == null){
            return false
        }
        var buf: List<String>
        var readLineNum = 0
        var countBrace = 0 //check correct pair ({, })
        var line: String?
        var isComplete = false
        // The state records which element came last, and each keyword is accepted only after
        // certain states, as BvhHeaderStatus lists.
        var checkBvhStatus = BvhHeaderStatus.NO_STATUS.rawValue //set first status
        while(true){
            line = br.readLine()?.trim()
            if(line == null){
                break
            }
            //Delimit with whitespace.
            buf = "\\s".toRegex().split(line, 0)
            // Lines are trimmed, then split on each whitespace character, so a run of spaces or a
            // tab inside a line produces empty tokens and changes buf.size.
            readLineNum++
            //Check that the first three lines HIERARCHY, ROOT and { Enter in order
            when(readLineNum){
                // The first three lines must be exactly "HIERARCHY", "ROOT name" and "{", and that
                // brace opens the root level.
                1 -> {
                    if(buf.size != 1 || buf[0] != "HIERARCHY") return false
                }
                2 -> {
                    if(buf.size != 2 || buf[0] != "ROOT") return false
                }
                3 -> {
                    countBrace++
                    if(buf.size != 1 || buf[0] != "{") return false
                }
                else -> {
                    // Reaching MOTION ends the hierarchy; the brace count is still checked on
                    // return.
                    if(buf[0] == "MOTION"){
                        isComplete = true
                        break
                    }
                    when(buf[0]){
                        "{" -> {
                            // A brace opens only after JOINT or End; after JOINT the state goes
                            // back to NO_STATUS so OFFSET may follow, after End it stays END.
                            if((buf.size != 1) || ((checkBvhStatus and BvhHeaderStatus.JOINT.rawValue == 0) && (checkBvhStatus and BvhHeaderStatus.END.rawValue == 0))) return false
                            countBrace++
                            //Set the next status
                            if(checkBvhStatus and BvhHeaderStatus.END.rawValue == 0){
                                checkBvhStatus = BvhHeaderStatus.NO_STATUS.rawValue
                            }
                        }
                        "}" -> {
                            // A closing brace needs NO_STATUS, END or OFFSET; for example, after
                            // an End Site block the state is END | OFFSET = 9, which passes, and
                            // then NO_STATUS lets the parent's brace close too.
                            if((buf.size != 1) || ((checkBvhStatus != BvhHeaderStatus.NO_STATUS.rawValue) && (checkBvhStatus and (BvhHeaderStatus.END.rawValue or BvhHeaderStatus.OFFSET.rawValue) == 0))) return false
                            countBrace--
                            //Set the next status
                            checkBvhStatus = BvhHeaderStatus.NO_STATUS.rawValue
                        }
                        "JOINT" -> {
                            // A JOINT line has exactly one name and follows either a closed block
                            // or a CHANNELS line.
                            if((buf.size != 2) || ((checkBvhStatus != BvhHeaderStatus.NO_STATUS.rawValue) && (checkBvhStatus and BvhHeaderStatus.CHANNELS.rawValue == 0))) return false
                            //Set the next status
                            checkBvhStatus = BvhHeaderStatus.JOINT.rawValue
                        }
                        "End" -> {
                            // End must follow CHANNELS and have two tokens, as in "End Site".
                            if((buf.size != 2) || (checkBvhStatus and BvhHeaderStatus.CHANNELS.rawValue == 0)) return false
                            //Set the next status
                            checkBvhStatus = BvhHeaderStatus.END.rawValue
                        }
                        "OFFSET" -> {
                            // OFFSET is taken right after an opening brace, or inside an End Site
                            // block, where it is ORed onto END.
                            if((checkBvhStatus != BvhHeaderStatus.NO_STATUS.rawValue) && (checkBvhStatus and BvhHeaderStatus.END.rawValue == 0)) return false
                            //Set the next status
                            checkBvhStatus = checkBvhStatus or BvhHeaderStatus.OFFSET.rawValue
                        }
                        "CHANNELS" -> {
                            // The token count must match the declared channel count; for example,
                            // "CHANNELS 3 Xrotation Yrotation Zrotation" has 5 tokens and 3 + 2 =
                            // 5.
                            if((buf[1].toInt() + 2 != buf.size) || (checkBvhStatus and BvhHeaderStatus.OFFSET.rawValue == 0)) return false
                            //Set the next status
                            checkBvhStatus = BvhHeaderStatus.CHANNELS.rawValue
                        }
                    }
                    // A closing brace with no matching open ends the scan, and the result is false
                    // because MOTION was not reached.
                    if(countBrace < 0){
                        break
                    }
                }
            }
        }
        // A full file gives true only when every opened brace was closed and MOTION was reached; a
        // file that ends before MOTION gives false.
        return (countBrace == 0 && isComplete)
    }

    /**
     * Add numbering to same name file
     * @param [file_name] is file name
     * @return The result of converted file name
     * @see AddNumberingToSameNameFile
     *
     */
    internal fun AddNumberingToSameNameFile(file_name: String) : String{
        //if there is no same name file - xxx.bvh xxx (1).bvh xxx (3).bvh
        var fileName = file_name
        var baseName: String
        var number = 0
        // Searches the stored folder; with no tree Uri resolved, the name is returned unchanged.
        val dir = DocumentFile.fromTreeUri(context, Uri.parse(externalStorageUri))
        if (dir != null) {
            // Loops until the name is free; the counter persists across passes, so each pass tries
            // the next number.
            while(dir.findFile(fileName) != null) {
                // The pattern constants decide what counts as an existing numbered suffix; the
                // second pattern is run on the matched suffix text to get the number inside it.
                val suffixMatch = Const.BVH_FILE_PARENTHESES_PATTERN.toRegex().find(fileName, 0)
                val numberMatch = Const.BVH_FILE_CONSECUTIVE_NUMBER_PATTERN.toRegex().find(suffixMatch?.value.toString(), 0)

                // With a numbered suffix, the base drops it and counting continues from its
                // number; otherwise the base is the text before the last dot, so a taken name with
                // no dot makes substring throw.
                if (suffixMatch != null && numberMatch != null) {
                    //file name duplication
                    baseName = fileName.removeSuffix(suffixMatch.value)
                    number = numberMatch.value.toInt()
                }
                else{
                    //file name no duplication
                    baseName = fileName.substring(0, fileName.lastIndexOf('.'))
                }
                // Numbering adds one to the counter and always ends with Const.BVH_EXTENSION, so
                // the original extension's case is replaced.
                fileName = baseName + " (${++number})" + Const.BVH_EXTENSION
            }
        }
        return fileName
    }

    /**
     * Open input stream from bvh file and external storage url
     */
    private fun openInputStream(fileName: String): InputStream? {
        // Returns null only when the tree Uri cannot be resolved.
        val dir = DocumentFile.fromTreeUri(context, Uri.parse(externalStorageUri))
            ?: return null
        val resultFile = dir.findFile(fileName)
        // A file not in the folder makes !! throw, so callers rely on their catch blocks for
        // missing files.
        return context.contentResolver.openInputStream(resultFile!!.uri)!!
    }
}
