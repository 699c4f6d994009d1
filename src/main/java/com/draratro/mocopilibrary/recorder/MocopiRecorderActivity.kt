/*
 * Runs the folder picker once for BVH output and passes its answer back through the saved
 * configuration. onCreate launches the document-tree picker. onActivityResult, or a missing
 * picker, then stores either the chosen URI or an empty string, and the activity finishes in every
 * case.
 */
package com.draratro.mocopilibrary.recorder

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.provider.DocumentsContract
import com.draratro.mocopilibrary.Config
import com.draratro.mocopilibrary.Const
import com.draratro.mocopilibrary.Logger

/**
 * Asks the system folder picker for the folder that BVH files are saved to.
 *
 * MocopiRecorder starts this activity after storing Const.SAF_SETTING_KEY, then polls Config until
 * the value is a tree URI (a folder was picked) or "" (none was), which this activity stores.
 */
class MocopiRecorderActivity : Activity() {
    private val tag = MocopiRecorderActivity::class.java.simpleName
    private val requestCode = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The picker opens at a starting location built from the two Const values.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).putExtra(
            DocumentsContract.EXTRA_INITIAL_URI,
            DocumentsContract.buildDocumentUri(Const.RECORDER_URI_STORAGE, Const.RECORDER_URI_DOCUMENT)
        )
        try {
            startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            // Storing "" here ends the recorder's wait just as a cancelled pick does.
            Logger.logError(tag, Logger.Bvh.SAF_REQUEST_ERROR, "Folder picker not found(e: $e)")
            saveExternalStorageUri("")
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Only a result for this request code, with RESULT_OK and a URI, counts as a pick; a
        // cancel or a result without data falls to the else branch and stores "".
        if (requestCode == this.requestCode && resultCode == RESULT_OK && uri != null) {
            // Kept across restarts, so later recordings can still write to the folder.
            contentResolver.takePersistableUriPermission(
                uri, Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
            Logger.logInfo(tag, "Folder selected(uri: $uri)")
            saveExternalStorageUri(uri.toString())
        } else {
            Logger.logWarning(tag, Logger.Bvh.SAF_URI_ERROR, "Folder not selected(resultCode: $resultCode)")
            saveExternalStorageUri("")
        }
        finish()
    }

    private fun saveExternalStorageUri(uri: String) {
        // Loads before setting so that the save writes back the other stored settings. This is a
        // separate Config instance, so the value reaches MocopiRecorder only through the saved
        // configuration.
        Config(this).apply {
            loadConfiguration()
            setExternalStorageUri(uri)
            saveConfiguration()
        }
    }
}
