/*
 * Tests MainActivity's two ways into the cut-out screen, picking from the gallery and taking a
 * photo, under Robolectric. Each launch first answers the phone-state request; a button click then
 * raises a permission request that answer() replies to, allowing all, some or none of what was
 * asked. The tests follow the intents the activity starts, skipping the system's permission
 * screens, and feed the gallery or camera result back with receiveResult. They check that
 * CutoutActivity is started with the chosen file's plain path.
 */
package com.peltator.koutu

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import com.peltator.koutu.activity.CutoutActivity
import com.peltator.koutu.activity.MainActivity
import com.peltator.koutu.host.KoutuRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(KoutuRunner::class)
class MainActivityTest {
    /** Starts the app from its launcher intent; the user allows the phone state that it asks for first. */
    private fun launch(): MainActivity =
            start<MainActivity>(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).also { answer(it, READ_PHONE_STATE) }

    private fun click(main: Activity, id: Int) = main.findViewById<View>(id).performClick()

    /** The next activity the app started, past the system's permission screens. */
    private fun next(main: Activity): Intent? = generateSequence { shadowOf(main).nextStartedActivity }
            .firstOrNull { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    /**
     * Throws if the latest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** The README's start command: the launcher intent starts App, then MainActivity. */
    @Test
    fun start() {
        val main: MainActivity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        // App sets mAppPath as the app starts, before MainActivity appears.
        assertTrue(App.mAppPath.endsWith("/koutu/"))
        assertEquals("Pick a picture", main.findViewById<Button>(R.id.chooseBtn).text)
        assertEquals("Take a photo", main.findViewById<Button>(R.id.cameraBtn).text)
        assertTrue(READ_PHONE_STATE in shadowOf(main).lastRequestedPermission.requestedPermissions)
        screenshot(main, "main")
    }

    /** The permission answers: none shows the dialog, some opens the settings, all the gallery. */
    @Test
    fun chooseAsksThenOpensTheGalleryAndTheCutOut() {
        val main = launch()
        click(main, R.id.chooseBtn)
        // Refusing everything shows the settings dialog.
        answer(main)
        assertTrue(dialog().isShowing)
        dialog().findViewById<View>(R.id.refuse)!!.performClick()
        assertFalse(dialog().isShowing)
        click(main, R.id.chooseBtn)
        // Write without read is a partial grant, which sends the user to the app's settings page.
        answer(main, WRITE_EXTERNAL_STORAGE)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, next(main)!!.action)
        click(main, R.id.chooseBtn)
        // Both storage permissions lead to the gallery.
        answer(main, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        val pick = next(main)!!
        assertEquals(Intent.ACTION_PICK, pick.action)
        val file = picture(File(app.getExternalFilesDir(null), "picked.jpg"))
        // The gallery answers with a file Uri; the cut-out must get its plain path, as the next
        // check shows.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        val cutout = next(main)!!
        assertEquals(CutoutActivity::class.java.name, cutout.component!!.className)
        assertEquals(file.path, cutout.getStringExtra("imgPath"))
    }

    /** The dialog's confirm opens the app's page in the system settings. */
    @Test
    fun dialogConfirmOpensTheSettings() {
        val main = launch()
        // Called directly, so the dialog opens without any permission answer.
        main.showPermsSettingDialog()
        dialog().findViewById<View>(R.id.confirm)!!.performClick()
        // The settings intent names this app by a package: Uri.
        assertEquals(Uri.parse("package:" + app.packageName), next(main)!!.data)
    }

    /** A refusal shows the dialog; granted, the camera writes the photo that the cut-out opens. */
    @Test
    fun cameraTakesAPhotoForTheCutOut() {
        val main = launch()
        click(main, R.id.cameraBtn)
        // Refusing the camera's request shows the dialog, as for the gallery.
        answer(main)
        assertTrue(dialog().isShowing)
        // Granted before the second click, so no request is raised and the next start is the
        // camera itself.
        grant(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        click(main, R.id.cameraBtn)
        val camera = next(main)!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = picture(File(app.cacheDir, "photo.jpg"))
        // Writes the photo into the Uri the app gave the camera, as a camera app would.
        app.contentResolver.openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!!.use { it.write(photo.readBytes()) }
        // No result data: the app already named where the photo goes.
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null)
        val path = next(main)!!.getStringExtra("imgPath")!!
        // The cut-out opens the very bytes written to the output Uri.
        assertTrue(photo.readBytes().contentEquals(File(path).readBytes()))
    }

    /** A cancelled pick opens nothing. */
    @Test
    fun cancelledPickOpensNothing() {
        // Granted before launch, so the click goes straight to the gallery and answer() is not
        // needed.
        grant(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
        val main = launch()
        click(main, R.id.chooseBtn)
        shadowOf(main).receiveResult(next(main)!!, Activity.RESULT_CANCELED, null)
        // A cancelled result with no data starts nothing further.
        assertNull(next(main))
    }
}
