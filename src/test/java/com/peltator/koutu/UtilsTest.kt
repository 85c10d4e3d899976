package com.peltator.koutu

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import com.peltator.koutu.activity.CutoutActivity
import com.peltator.koutu.host.KoutuRunner
import com.peltator.koutu.utils.CameraOrientationHelper
import com.peltator.koutu.utils.FileHelper
import com.peltator.koutu.utils.ImageUndoManager
import com.peltator.koutu.utils.LubanUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import top.zibin.luban.OnCompressListener
import java.io.ByteArrayOutputStream
import java.io.File
import kotlin.random.Random

/** The helpers and the rules beneath the screens: file formats, undo steps, decoding, compression. */
@RunWith(KoutuRunner::class)
class UtilsTest {
    private val dir get() = app.getExternalFilesDir(null)!!
    private fun bitmap(width: Int, height: Int) = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    private fun isPng(path: String) = File(path).readBytes()[1] == 'P'.code.toByte()

    /** The format comes from the path: PNG wherever it says so, in any case, else JPEG; trees delete. */
    @Test
    fun fileHelperWritesByPathAndDeletes() {
        val tree = File(dir, "tree/png")
        tree.mkdirs()
        FileHelper.writeImageToPath(bitmap(4, 4), "$tree/b.jpg")
        assertTrue(isPng("$tree/b.jpg"))
        FileHelper.writeImageToPath(bitmap(4, 4), "$dir/c.jpg")
        assertFalse(isPng("$dir/c.jpg"))
        FileHelper.writeImageToPath(bitmap(4, 4), "$dir/d.jpg", Bitmap.CompressFormat.PNG)
        assertTrue(isPng("$dir/d.jpg"))
        assertTrue(FileHelper.deleteDir(File(dir, "tree")))
        assertFalse(File(dir, "tree").exists())
        assertTrue(FileHelper.deleteFile(File(dir, "c.jpg")) && !File(dir, "c.jpg").exists())
        assertFalse(FileHelper.writeImageToPath(bitmap(4, 4), "$dir/missing/e.jpg"))
    }

    /** Resize returns the JPEG that fits (else the lowest quality, 20), the square crop is the top-left min side, EXIF 90 turns it upright. */
    @Test
    fun cameraOrientationHelperResizesCropsAndRotates() {
        val file = picture(File(dir, "photo.jpg"), 400, 300)
        val resized = CameraOrientationHelper.resizeImage(file.path, 30)
        assertEquals(400, resized.width)
        val lowest = ByteArrayOutputStream().also { BitmapFactory.decodeFile(file.path).compress(Bitmap.CompressFormat.JPEG, 20, it) }.toByteArray()
        assertTrue(resized.sameAs(BitmapFactory.decodeByteArray(lowest, 0, lowest.size)))
        val square = CameraOrientationHelper.bitmapCompress(BitmapFactory.decodeFile(file.path), true)
        assertEquals(300, BitmapFactory.decodeByteArray(square, 0, square.size).width)
        ExifInterface(file.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        val upright = CameraOrientationHelper.getOrientationBitmap(file.path)
        assertEquals(300, upright.width)
        assertEquals(400, upright.height)
    }

    /** Steps live on disk; undo stops at the first step, a new step cuts the redo tail, clear empties all. */
    @Test
    fun undoManagerStepsWithinBounds() {
        val undo = ImageUndoManager.sharedManager()
        undo.clear()
        for (width in 1..3) undo.addStep(bitmap(width, 1))
        assertTrue(File(App.mAppPath, "undo/2.png").exists())
        assertEquals(2, undo.undo().width)
        assertEquals(1, undo.undo().width)
        assertNull(undo.undo())
        assertEquals(2, undo.redo().width)
        undo.addStep(bitmap(5, 1))
        assertFalse(undo.canRedo())
        assertNull(undo.redo())
        assertEquals(2, undo.undo().width)
        undo.clear()
        assertFalse(undo.canUndo() || File(App.mAppPath, "undo").exists())
    }

    /** The sample size is the longer side over the wanted size; a smaller picture decodes whole. */
    @Test
    fun scaledBitmapSamplesByTheLongerSide() {
        val file = picture(File(dir, "wide.jpg"), 600, 300)
        assertEquals(300, CutoutActivity.getScaledBitmap(file.path, 300).width)
        assertEquals(600, CutoutActivity.getScaledBitmap(file.path, 1000).width)
    }

    /** A large JPEG comes back smaller in the target folder; a GIF comes back as it is. */
    @Test
    fun lubanCompressesLargePicturesButNotGifs() {
        val noise = bitmap(800, 600).apply { setPixels(IntArray(800 * 600) { Random.nextInt() or (255 shl 24) }, 0, 800, 0, 0, 800, 600) }
        val large = File(dir, "large.jpg").apply { outputStream().use { noise.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
        val gif = File(dir, "large.gif").apply { writeBytes(large.readBytes()) }
        val target = File(dir, "out")
        for ((source, expected) in listOf(large to null, gif to gif)) {
            var result: File? = null
            LubanUtils.compressBitmap(app, source.path, 100, target.path, object : OnCompressListener {
                override fun onStart() {}
                override fun onSuccess(file: File?) { result = file }
                override fun onError(e: Throwable?) { throw AssertionError(e) }
            })
            idleUntil { result != null }
            if (expected != null) {
                assertEquals(expected, result)
            } else {
                assertEquals(target, result!!.parentFile)
                assertTrue(result!!.length() < large.length())
                assertArrayEquals(intArrayOf(800, 600), BitmapFactory.decodeFile(result!!.path).run { intArrayOf(width, height) })
            }
        }
    }
}
