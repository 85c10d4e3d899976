/*
 * Checks ResultActivity, which puts a saved cut-out onto a background inside an OperateView, held
 * as the only child of contentContainer. Setup writes an 80x60 PNG into App.mAppPath, starts the
 * screen with its path and waits for the OperateView to appear. The checks crop a window
 * screenshot to that view, so they see the composite as drawn: default background, the cut-out
 * centred and moved by a finger, a new background from the gallery, and the saved JPEG passed on
 * to ShareActivity.
 */
package com.peltator.koutu

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import cn.jarlen.photoedit.operate.OperateView
import com.peltator.koutu.activity.ResultActivity
import com.peltator.koutu.activity.ShareActivity
import com.peltator.koutu.host.KoutuRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(KoutuRunner::class)
class ResultActivityTest {
    private lateinit var result: ResultActivity

    /** A cut-out saved by the cut-out screen in App.mAppPath: an opaque red 60x40 block, transparent around it. */
    @Before
    fun open() {
        grant(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_STATE)
        val cut = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888)
        // Fills x 10..69 and y 10..49, a 60x40 block with a 10-pixel transparent border on every
        // side.
        cut.fillArea(10, 10, 70, 50, Color.RED)
        // parentFile is created because App.mAppPath may not exist yet in a fresh test.
        val file = File(App.mAppPath, "cut.PNG").apply { parentFile!!.mkdirs() }
        file.outputStream().use { cut.compress(Bitmap.CompressFormat.PNG, 100, it) }
        result = start(Intent(app, ResultActivity::class.java).putExtra("imgPath", file.path))
        // The OperateView is added after loading, not during setup().
        idleUntil { operateView() != null }
    }

    private fun Bitmap.fillArea(left: Int, top: Int, right: Int, bottom: Int, color: Int) {
        // right and bottom are exclusive.
        for (x in left until right) for (y in top until bottom) setPixel(x, y, color)
    }

    /**
     * Null while the container is empty; a first child of any other type makes the cast throw.
     */
    private fun operateView() = result.findViewById<FrameLayout>(R.id.contentContainer).getChildAt(0) as OperateView?

    /** The composite as the screen shows it, in the OperateView's own coordinates. */
    private fun shown(): Bitmap {
        val view = operateView()!!
        val screen = screenshot(result, "result")
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        // Crops at the view's place in the window, so points are in the view's own coordinates.
        return Bitmap.createBitmap(screen, at[0], at[1], view.width, view.height)
    }

    /** The cut-out sits in the centre of the background and one finger moves it. */
    @Test
    fun composesTheCutOutOnTheBackground() {
        val view = operateView()!!
        val centreX = view.width / 2f
        val centreY = view.height / 2f
        assertEquals(Color.RED, shown().getPixel(centreX.toInt(), centreY.toInt()))
        // The default background colour shows in the corner.
        assertEquals(Color.rgb(0xe8, 0xee, 0xf2), shown().getPixel(2, 2))
        // One finger drags from the centre by (50, 40).
        touch(view, MotionEvent.ACTION_DOWN, centreX, centreY)
        touch(view, MotionEvent.ACTION_MOVE, centreX + 50, centreY + 40)
        touch(view, MotionEvent.ACTION_UP, centreX + 50, centreY + 40)
        view.save()
        // The block's colour now shows at the moved centre.
        assertEquals(Color.RED, shown().getPixel(centreX.toInt() + 50, centreY.toInt() + 40))
        // Close to the old centre the background shows again after the move.
        assertEquals(Color.rgb(0xe8, 0xee, 0xf2), shown().getPixel(centreX.toInt() - 25, centreY.toInt() - 15))
    }

    /** A background picked in the gallery replaces the old one, the cut-out centred again. */
    @Test
    fun pickedBackgroundReplacesTheOldOne() {
        val before = operateView()
        // Opens the gallery to choose a background.
        result.findViewById<View>(R.id.bgdLayout).performClick()
        val pick = shadowOf(result).nextStartedActivity
        assertEquals(Intent.ACTION_PICK, pick.action)
        val green = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        val file = File(app.getExternalFilesDir(null), "bg.png")
        file.outputStream().use { green.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(result).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        // Waits until a different OperateView instance replaces the old one.
        idleUntil { operateView() !== before && operateView() != null }
        // The old view was removed, not kept beneath the new one.
        assertEquals(1, result.findViewById<FrameLayout>(R.id.contentContainer).childCount)
        val view = operateView()!!
        assertEquals(Color.GREEN, shown().getPixel(2, 2))
        assertEquals(Color.RED, shown().getPixel(view.width / 2, view.height / 2))
        assertNotSame(before, view)
    }

    /** The composite is saved as a JPEG, scanned, and shared; a second tap at once is ignored. */
    @Test
    fun saveWritesTheJpegAndOpensTheShareScreen() {
        val save = result.findViewById<View>(R.id.btn_result_save)
        save.performClick()
        // The second tap comes at once.
        save.performClick()
        val share = shadowOf(result).nextStartedActivity
        assertEquals(ShareActivity::class.java.name, share.component!!.className)
        // Only the first tap started ShareActivity.
        assertNull(shadowOf(result).nextStartedActivity)
        val path = share.getStringExtra("imgPath")!!
        assertTrue(path.startsWith(App.mAppPath) && path.endsWith(".jpg"))
        val bytes = File(path).readBytes()
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file is a JPEG whatever its name
        // says.
        assertEquals(0xFF.toByte(), bytes[0])
        assertEquals(0xD8.toByte(), bytes[1])
        val saved = BitmapFactory.decodeFile(path)
        // The composite is saved at the view's on-screen width.
        assertEquals(operateView()!!.width, saved.width)
        assertTrue(Color.red(saved.getPixel(saved.width / 2, saved.height / 2)) > 200)
        // The last broadcast carries the saved file's Uri.
        assertEquals(Uri.fromFile(File(path)), shadowOf(app).broadcastIntents.last().data)
        // The screen opens again on the default background after a save.
        open()
        assertEquals(Color.rgb(0xe8, 0xee, 0xf2), shown().getPixel(2, 2))
    }
}
