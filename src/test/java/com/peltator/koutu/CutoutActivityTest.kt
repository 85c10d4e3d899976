/*
 * Opens CutoutActivity the way the app does, from MainActivity with a generated 240x180 picture,
 * then feeds synthetic touches to the touch layer and checks the layers' pixels, the numbered undo
 * files under App.mAppPath and the activities started. Strokes are given in picture coordinates
 * and mapped through the touch view's current image matrix, so they hit the same picture points
 * whatever the view size. Cut-outs finish off the main thread, so tests pump the main looper until
 * cutout.cutting turns false or the awaited view state appears.
 */
package com.peltator.koutu

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.peltator.koutu.activity.CutoutActivity
import com.peltator.koutu.activity.MainActivity
import com.peltator.koutu.activity.ResultActivity
import com.peltator.koutu.host.KoutuRunner
import com.peltator.koutu.widget.PinchImageView
import com.xw.repo.BubbleSeekBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The cut-out screen; every test here runs OpenCV, whose natives exist for x86-64 Linux only. */
@RunWith(KoutuRunner::class)
class CutoutActivityTest {
    /**
     * Set by open(), or directly in buttonsWaitForThePicture; view(), layer() and click() read it,
     * so they work only after one of those has run.
     */
    private lateinit var cutout: CutoutActivity

    /** Opens the cut-out screen on a 240x180 picture, the way CutoutActivity.startProcess starts it. */
    private fun open(): CutoutActivity {
        // Granted before MainActivity starts, so the grants are already in place when any activity
        // checks them.
        grant(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_STATE)
        // picture() paints the yellow square over x 80..159 and y 60..119 (240/3 to 240*2/3, 180/3
        // to 180*2/3), so (120, 90) is its centre and (10, 10) is dark blue ground.
        val file = picture(File(app.getExternalFilesDir(null), "in.jpg"))
        val main = Robolectric.setupActivity(MainActivity::class.java)
        CutoutActivity.startProcess(main, file.path)
        // The intent that startProcess fired is taken off MainActivity's queue, so the activity is
        // built with exactly the extras the app sends.
        cutout = start(shadowOf(main).nextStartedActivity)
        // The layers are not filled until loading hides the progress view; checking earlier would
        // read missing drawables.
        idleUntil { view<View>(R.id.progress).visibility == View.GONE }
        return cutout
    }

    private fun <T : View> view(id: Int) = cutout.findViewById<T>(id)
    /**
     * Defaults to the mask layer; the cast fails if the view holds no BitmapDrawable yet.
     */
    private fun layer(id: Int = R.id.iv_mask) = (view<ImageView>(id).drawable as BitmapDrawable).bitmap
    private fun click(id: Int) = view<View>(id).performClick()

    /** Drags one finger along image points (x, y pairs), mapped onto the view, and waits for the cut-out. */
    private fun drag(vararg imagePoints: Float, wait: Boolean = true) {
        val touchView = view<PinchImageView>(R.id.iv_touch)
        // mapPoints rewrites the array in place, so a copy keeps the caller's picture coordinates
        // intact.
        val points = imagePoints.copyOf()
        touchView.getCurrentImageMatrix(Matrix()).mapPoints(points)
        // The first pair goes down, each later pair is a move and the last pair is sent again as
        // the lift; at least one pair is needed or points[0] throws.
        touch(touchView, MotionEvent.ACTION_DOWN, points[0], points[1])
        for (i in 2 until points.size step 2) touch(touchView, MotionEvent.ACTION_MOVE, points[i], points[i + 1])
        touch(touchView, MotionEvent.ACTION_UP, points[points.size - 2], points[points.size - 1])
        // With wait false the stroke returns while its cut-out may still run, so the next stroke
        // or click lands on a busy screen.
        if (wait) idleUntil { !cutout.cutting }
    }

    /**
     * A horizontal stroke at y 90 from x 100 to 140, wholly inside the yellow square, so only
     * object pixels are brushed.
     */
    private fun brushObject() = drag(100f, 90f, 120f, 90f, 140f, 90f)

    @Test
    fun opensThePictureInThreeLayers() {
        open()
        // All three layers take the picture's own size, not the view's.
        assertEquals(240, layer(R.id.iv_img).width)
        assertEquals(180, layer().height)
        assertEquals(180, layer(R.id.iv_touch).height)
        // The mask starts fully transparent: nothing is selected yet.
        assertEquals(0, layer().getPixel(120, 90))
        assertFalse(view<View>(R.id.btn_undo).isEnabled)
        // The opening state is saved as step 0, so there is nothing to undo yet.
        assertTrue(File(App.mAppPath, "undo/0.png").exists())
    }

    /** grabCut keeps the brushed object, off the stroke too, and leaves the far background out. */
    @Test
    fun brushCutsOutTheObject() {
        open()
        brushObject()
        screenshot(cutout, "cutout")
        assertEquals(Color.RED, layer().getPixel(120, 90))
        // (90, 66) lies inside the square but 24 pixels above the stroke, so only the segmentation
        // can have marked it.
        assertEquals(Color.RED, layer().getPixel(90, 66))
        assertEquals(0, Color.alpha(layer().getPixel(10, 10)))
        assertTrue(view<View>(R.id.btn_undo).isEnabled)
        // Each finished cut-out stroke writes the next numbered undo file.
        assertTrue(File(App.mAppPath, "undo/1.png").exists())
        // A stroke finished while a cut-out is busy (its result not yet drawn) starts no second one: one step, not two.
        drag(20f, 20f, 40f, 20f, wait = false)
        // Plain sleeps do not pump the main looper, so the first cut-out's result cannot be drawn
        // before the second stroke ends.
        Thread.sleep(500)
        drag(20f, 150f, 40f, 150f)
        Thread.sleep(500)
        // Delivers whatever the background work posted, before the undo files are counted.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(File(App.mAppPath, "undo/2.png").exists())
        assertFalse(File(App.mAppPath, "undo/3.png").exists())
    }

    /** Before the picture is ready (here it can't be read) preview, undo, redo and save do nothing. */
    @Test
    fun buttonsWaitForThePicture() {
        grant(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE, READ_PHONE_STATE)
        // A file of zero bytes is started directly rather than through open(), which waits for the
        // progress view to hide.
        val file = File(app.getExternalFilesDir(null), "broken.jpg").apply { writeBytes(ByteArray(200_000)) }
        cutout = start(Intent(app, CutoutActivity::class.java).putExtra("imgPath", file.path))
        for (id in listOf(R.id.btn_preview, R.id.btn_undo, R.id.btn_redo, R.id.save)) click(id)
        // Gives any background work from the clicks time to post, then runs what it posted.
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        // The mask is still shown, so preview did not swap the layers as it does once a picture is
        // ready.
        assertEquals(View.VISIBLE, view<View>(R.id.iv_mask).visibility)
        // A working save would have started ResultActivity.
        assertNull(shadowOf(cutout).nextStartedActivity)
    }

    @Test
    fun eraserClearsTheMaskAlongTheStroke() {
        open()
        brushObject()
        click(R.id.iv_erase)
        // A vertical stroke at x 120 from y 50 to 130 crosses the object's centre; (95, 90) stays
        // 25 pixels to its side.
        drag(120f, 50f, 120f, 130f)
        assertEquals(0, layer().getPixel(120, 90))
        assertEquals(Color.RED, layer().getPixel(95, 90))
        assertEquals(Color.parseColor("#fa662b"), view<TextView>(R.id.tv_erase).currentTextColor)
        // The erase stroke is step 2, after the brush stroke's step 1.
        assertTrue(File(App.mAppPath, "undo/2.png").exists())
    }

    /** A pinch in zoom mode doubles the scale; image and mask follow; nothing is drawn. */
    @Test
    fun pinchZoomsAllLayers() {
        open()
        click(R.id.iv_scale)
        val touchView = view<PinchImageView>(R.id.iv_touch)
        val before = touchView.getCurrentImageMatrix(Matrix())
        // Both fingers share y 160; their gap grows from 40 (140 to 180) to 80 (120 to 200) about
        // the same midpoint x 160, so pinch() applies a scale of 80/40 = 2 and no translation.
        touch(touchView, MotionEvent.ACTION_DOWN, 140f, 160f)
        // The pointer index 1 shifted into the action marks the second finger going down.
        touch(touchView, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140f, 160f, 180f, 160f)
        touch(touchView, MotionEvent.ACTION_MOVE, 120f, 160f, 200f, 160f)
        touch(touchView, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 120f, 160f, 200f, 160f)
        touch(touchView, MotionEvent.ACTION_UP, 120f, 160f)
        val after = touchView.getCurrentImageMatrix(Matrix())
        val scale = { m: Matrix -> FloatArray(9).also { m.getValues(it) }[Matrix.MSCALE_X] }
        assertEquals(2 * scale(before), scale(after), 0.001f)
        // The image and mask layers take the same matrix as the touch layer, so they stay aligned.
        assertEquals(after, view<ImageView>(R.id.iv_img).imageMatrix)
        assertEquals(after, view<ImageView>(R.id.iv_mask).imageMatrix)
        // No cut-out ran and no undo step was added: zoom mode does not draw.
        assertFalse(cutout.cutting)
        assertFalse(view<View>(R.id.btn_undo).isEnabled)
    }

    /** The bar sets brushSize, its label and the stroke width. */
    @Test
    fun seekBarSetsTheBrushSize() {
        open()
        val bar = view<BubbleSeekBar>(R.id.seekbar)
        // Pressing at 80% of the bar's width sets a new progress.
        touch(bar, MotionEvent.ACTION_DOWN, bar.width * 0.8f, bar.height / 2f)
        touch(bar, MotionEvent.ACTION_UP, bar.width * 0.8f, bar.height / 2f)
        assertNotEquals(30, bar.progress)
        assertEquals(bar.progress, cutout.brushSize)
        assertEquals(bar.progress.toString(), view<TextView>(R.id.tv_brush_size).text)
        click(R.id.iv_erase)
        drag(20f, 20f, 40f, 20f)
        // An eraser stroke is needed for cutout.paint to carry a stroke width to compare against.
        assertEquals(bar.progress.toFloat(), cutout.paint!!.strokeWidth)
    }

    /** Undo and redo step the mask; both are ignored while a cut-out runs. */
    @Test
    fun undoAndRedoStepTheMask() {
        open()
        brushObject()
        // Left running so the undo below arrives while cutting.
        drag(20f, 20f, 40f, 20f, wait = false)
        click(R.id.btn_undo)
        idleUntil { !cutout.cutting }
        // Still red: the undo sent during the cut-out changed nothing.
        assertEquals(Color.RED, layer().getPixel(120, 90))
        click(R.id.btn_undo)
        // Two undos step from 2 through 1 back to 0, the empty opening mask, where undo turns off.
        click(R.id.btn_undo)
        assertEquals(0, layer().getPixel(120, 90))
        assertFalse(view<View>(R.id.btn_undo).isEnabled)
        // Redo returns to step 1 and stays enabled, since step 2 is still ahead.
        click(R.id.btn_redo)
        assertEquals(Color.RED, layer().getPixel(120, 90))
        assertTrue(view<View>(R.id.btn_redo).isEnabled)
    }

    /** The preview shows the source under the mask and nothing elsewhere, then the layers again. */
    @Test
    fun previewShowsTheCutOut() {
        open()
        brushObject()
        click(R.id.btn_preview)
        val preview = layer(R.id.iv_touch)
        // The source pixel under the mask is the yellow square, opaque with red 250 and blue 40,
        // hence the thresholds.
        assertEquals(255, Color.alpha(preview.getPixel(120, 90)))
        assertTrue(Color.red(preview.getPixel(120, 90)) > 200 && Color.blue(preview.getPixel(120, 90)) < 100)
        assertEquals(0, Color.alpha(preview.getPixel(10, 10)))
        assertEquals(View.INVISIBLE, view<View>(R.id.iv_mask).visibility)
        click(R.id.btn_preview)
        assertEquals(View.VISIBLE, view<View>(R.id.iv_img).visibility)
        // The second press restores the layers and clears the preview from the touch layer.
        assertEquals(0, layer(R.id.iv_touch).getPixel(120, 90))
    }

    /** The cut-out is saved full size as a PNG and opens in ResultActivity; back finishes. */
    @Test
    fun saveWritesThePngAndOpensTheResult() {
        open()
        brushObject()
        click(R.id.save)
        // Saving finishes off the main thread, so the looper is pumped until the next activity is
        // queued.
        idleUntil { shadowOf(cutout).peekNextStartedActivity() != null }
        val next = shadowOf(cutout).nextStartedActivity
        assertEquals(ResultActivity::class.java.name, next.component!!.className)
        val path = next.getStringExtra("imgPath")!!
        assertTrue(path.startsWith(App.mAppPath) && path.endsWith(".PNG"))
        val saved = BitmapFactory.decodeFile(path)
        // Saved at the picture's 240 pixels, not at the on-screen size.
        assertEquals(240, saved.width)
        assertEquals(255, Color.alpha(saved.getPixel(120, 90)))
        assertEquals(0, Color.alpha(saved.getPixel(10, 10)))
        click(R.id.btn_back)
        assertTrue(cutout.isFinishing)
    }
}
