package com.draratro.mocopilibrary.recorder

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.draratro.mocopilibrary.Callbacks
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The user's answer in the folder picker that MocopiRecorderActivity opens once MocopiRecorder
 * starts it from Unity's activity: [picked], or cancelled when null.
 */
fun answerFolderPicker(picked: Uri?) {
    // Started activities are listed for the whole app: the picker itself is skipped. Each start
    // is listed twice, the list for results last, so that one is read: the start is complete.
    var started: Intent? = null
    Callbacks.waitFor(10000, { "MocopiRecorderActivity not started" }) {
        started = shadowOf(UnityPlayer.currentActivity).nextStartedActivityForResult?.intent
        started?.component?.className == MocopiRecorderActivity::class.java.name
    }
    val activity = Robolectric.buildActivity(MocopiRecorderActivity::class.java, started).setup().get()
    val picker = shadowOf(activity).nextStartedActivityForResult
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.action)
    val result = if (picked != null) Activity.RESULT_OK else Activity.RESULT_CANCELED
    shadowOf(activity).receiveResult(picker.intent, result, picked?.let { Intent().setData(it) })
    assertTrue(activity.isFinishing)
}
