/*
 * Covers ShareActivity and LocalShareHelper. ShareActivity shows a saved image, shares a copy
 * through a FileProvider Uri in the system chooser, and leads back or home. The helper is used
 * through its builder, with addImageUri or setContentDesc, then from, to and launch, and the tests
 * check which intent is started for an installed target, a missing one, and the system share with
 * several files or text alone. All starts are read from the application's queue, which sees both
 * the activity's starts and the helper's starts made from the application context.
 */
package com.peltator.koutu

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.content.pm.PackageInfo
import android.net.Uri
import android.view.View
import android.widget.ImageView
import com.peltator.koutu.activity.MainActivity
import com.peltator.koutu.activity.ShareActivity
import com.peltator.koutu.host.KoutuRunner
import com.peltator.koutu.utils.LocalShareHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(KoutuRunner::class)
class ShareTest {
    /**
     * Each call consumes one started intent, or gives null when none is left.
     */
    private fun nextStarted() = shadowOf(app).nextStartedActivity

    /** The saved image is shown; share sends a FileProvider copy through the chooser; back goes home. */
    @Test
    fun shareScreenSharesACopyAndGoesHome() {
        grant(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_STATE)
        // The picture is saved into App.mAppPath, where the result screen writes.
        val saved = picture(File(App.mAppPath, "saved.jpg"))
        val share: ShareActivity = start(Intent(app, ShareActivity::class.java).putExtra("imgPath", saved.path))
        // The image loads after setup, so the test waits for the drawable.
        idleUntil { share.findViewById<ImageView>(R.id.resultShareIv).drawable != null }
        screenshot(share, "share")
        share.findViewById<View>(R.id.btn_result_share).performClick()
        val chooser = nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the real send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The stream goes through the app's FileProvider authority, not as a file Uri.
        assertEquals("com.peltator.koutu.fileProvider", uri.authority)
        // The Uri must resolve to readable, non-empty bytes.
        assertTrue(app.contentResolver.openInputStream(uri)!!.use { it.readBytes() }.isNotEmpty())
        // Shared from a copy at sharePath, not from the saved file itself.
        assertTrue(File(share.sharePath).exists() && share.sharePath != saved.path)
        // Back only finishes this screen.
        share.findViewById<View>(R.id.btn_share_back).performClick()
        assertTrue(share.isFinishing)
        // Home starts MainActivity rather than just finishing.
        share.findViewById<View>(R.id.btn_back_Main).performClick()
        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
    }

    /** An installed platform's app gets the intent; a missing one gets nothing. */
    @Test
    fun helperSendsToAnInstalledAppOnly() {
        // Installs the package that the WECHAT target sends to, so the helper finds it.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })
        val image = Uri.parse("content://com.peltator.koutu.fileProvider/external/a.jpg")
        LocalShareHelper.getBuilder().addImageUri(image).from(app).to(LocalShareHelper.WECHAT).launch()
        val sent = nextStarted()
        // The intent names that package's component directly, with no chooser.
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", sent.component!!.className)
        assertEquals(Intent.ACTION_SEND, sent.action)
        assertEquals(image, sent.getParcelableExtra(Intent.EXTRA_STREAM))
        assertEquals("*/*", sent.type)
        // No package for the QQ target is installed, so launch starts nothing.
        LocalShareHelper.getBuilder().addImageUri(image).from(app).to(LocalShareHelper.QQ).launch()
        assertNull(nextStarted())
    }

    /** Several files, then text alone (the files of the share before are not sent again), through the system chooser. */
    @Test
    fun helperSharesTextOneFileOrSeveral() {
        val a = Uri.parse("content://x/a.jpg")
        val b = Uri.parse("content://x/b.jpg")
        // Two Uris make a SEND_MULTIPLE inside the chooser, with the Uris as a list extra.
        LocalShareHelper.getBuilder().addImageUri(a).addImageUri(b).from(app).to(LocalShareHelper.SYSTEMSHARE).launch()
        val several = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.action)
        assertEquals(listOf(a, b), several.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
        // A new builder with text only.
        LocalShareHelper.getBuilder().setContentDesc("hello").from(app).to(LocalShareHelper.SYSTEMSHARE).launch()
        val text = nextStarted().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, text.action)
        assertEquals("text/*", text.type)
        assertEquals("hello", text.getStringExtra(Intent.EXTRA_TEXT))
        assertNull(text.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }
}
