/*
 * Lets the user mark an object with brush strokes and cuts it out of a picture with OpenCV GrabCut
 * through JavaCPP. After storage permissions are granted, init compresses the chosen picture, and
 * initImages builds picture-sized bitmap layers: the picture, an accumulated red mask, a stroke
 * layer and a magnifier. Drag callbacks from the PinchImageView draw strokes in picture
 * coordinates. When a brush stroke ends, cutout runs GrabCut on a worker thread at a size capped
 * at 400 pixels, and the main-thread handler merges the scaled-up result into the mask as one undo
 * step. Erasing edits the mask directly, and resultImage applies the mask to the full-size source
 * for preview or for saving and opening ResultActivity.
 */
package com.peltator.koutu.activity

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.peltator.koutu.App
import com.peltator.koutu.R
import com.peltator.koutu.utils.DisplayUtil
import com.peltator.koutu.utils.FileHelper
import com.peltator.koutu.utils.ImageUndoManager
import com.peltator.koutu.utils.LubanUtils
import com.peltator.koutu.widget.PinchImageView
import com.xslczx.permissions.OnPermissionCallbacks
import com.xslczx.permissions.PermissionChecker
import com.xw.repo.BubbleSeekBar

import java.io.File

import org.bytedeco.javacpp.opencv_core
import org.bytedeco.javacpp.opencv_core.CMP_EQ
import org.bytedeco.javacpp.opencv_core.CV_8UC1
import org.bytedeco.javacpp.opencv_core.CvScalar
import org.bytedeco.javacpp.opencv_core.IPL_DEPTH_8U
import org.bytedeco.javacpp.opencv_core.IplImage
import org.bytedeco.javacpp.opencv_core.Mat
import org.bytedeco.javacpp.opencv_core.MatVector
import org.bytedeco.javacpp.opencv_core.Point
import org.bytedeco.javacpp.opencv_core.Rect
import org.bytedeco.javacpp.opencv_core.Scalar
import org.bytedeco.javacpp.opencv_core.bitwise_or
import org.bytedeco.javacpp.opencv_core.compare
import org.bytedeco.javacpp.opencv_core.cvAndS
import org.bytedeco.javacpp.opencv_core.cvCopy
import org.bytedeco.javacpp.opencv_core.cvSplit
import org.bytedeco.javacpp.opencv_core.cvXorS
import org.bytedeco.javacpp.opencv_imgproc
import org.bytedeco.javacpp.opencv_imgproc.CHAIN_APPROX_NONE
import org.bytedeco.javacpp.opencv_imgproc.CV_BGR2BGRA
import org.bytedeco.javacpp.opencv_imgproc.CV_BGRA2BGR
import org.bytedeco.javacpp.opencv_imgproc.GC_INIT_WITH_MASK
import org.bytedeco.javacpp.opencv_imgproc.RETR_EXTERNAL
import org.bytedeco.javacpp.opencv_imgproc.blur
import org.bytedeco.javacpp.opencv_imgproc.cvCvtColor
import org.bytedeco.javacpp.opencv_imgproc.drawContours
import org.bytedeco.javacpp.opencv_imgproc.findContours
import org.bytedeco.javacpp.opencv_imgproc.grabCut
import org.bytedeco.javacpp.opencv_imgproc.medianBlur

import top.zibin.luban.OnCompressListener

/**
 * This activity becomes the touch view's drag listener only in initImages and when preview is
 * turned off, both after the layers exist, so the drag callbacks can use the lateinit bitmaps.
 */
class CutoutActivity : BaseActivity(), PinchImageView.DragChangedListener {

    /**
     * GrabCut model buffers, created once and passed to every grabCut call in cutout.
     */
    private val bgModel:Mat = Mat()
    private val fgModel:Mat = Mat()

    /**
     * 255 where the latest GrabCut labelled a pixel sure or probable foreground and 0 elsewhere,
     * at newSize; first assigned on the first cutout.
     */
    lateinit var finalMask: Mat
    /**
     * Scratch masks at newSize, allocated by cloning the first GrabCut mask and rewritten by
     * compare on each cutout: pfg_mask marks label 3 and fg_mask marks label 1.
     */
    private var pfg_mask:Mat? = null
    private var fg_mask:Mat? = null
    /**
     * Single-channel plane of zeros used for the second and third channels when the result is
     * merged.
     */
    private var zero:Mat? = null
    /**
     * Four-channel newSize image filled from finalMask on each cutout and then scaled into
     * new_mask_layer.
     */
    private var resultMat:Mat? = null
    private var redMask:Mat? = null

    var imgWidth: Int = 0
    var imgHeight: Int = 0

    /**
     * Written by the save thread in onClickNext and read by handler message 2 on the main thread.
     */
    var saveImage:Bitmap? = null

    var display_img: Bitmap? = null

    /**
     * Decoded compressed picture; its size sets the size of every layer except magnifier_layer.
     */
    lateinit var img: Bitmap
    /**
     * Accumulated selection at picture size, opaque red where selected; undo steps snapshot it and
     * resultImage reads its first channel.
     */
    lateinit var mask_layer: Bitmap
    /**
     * Latest GrabCut result scaled up to picture size, drawn over mask_layer by handler message 1.
     */
    lateinit var new_mask_layer: Bitmap
    lateinit var magnifier_layer: Bitmap

    /**
     * Strokes of the current brush drag in picture pixels; erased at each drag start, on cancel
     * and after each cutout.
     */
    lateinit var touch_layer: Bitmap

    var paint: Paint? = null

    /**
     * Mirrors the seek bar for the size label; the stroke width itself is read from the seek bar
     * in onDragMoved.
     */
    var brushSize = 30
    /**
     * 0 is brush, 1 is erase and 2 is scale, set by the tool buttons in init.
     */
    var touchMode = 0

    var srcMat: Mat? = null
    /**
     * Source picture shrunk to newSize for GrabCut; built on the first cutout and reused by later
     * ones.
     */
    var resizeSrcMat: Mat? = null

    /**
     * True from the start of cutout until handler message 1 has merged the result; undo, redo and
     * new cutouts check it.
     */
    var cutting = false

    /**
     * Single-channel newSize buffer, created once and refilled with GrabCut labels from the stroke
     * on each cutout.
     */
    private var maskImage: IplImage? = null

    /**
     * Becomes true once any segment end of the current drag lands inside the picture; a brush
     * stroke that never does starts no cutout.
     */
    private var touchInRect: Boolean = false

    /**
     * Full-size three-channel copy of the picture, set in initImages after the layers are created,
     * so the handlers use it as the sign that a picture is loaded.
     */
    private var srcImage: IplImage? = null

    /**
     * While true the touch view shows the resultImage output and every drag callback returns at
     * once.
     */
    private var preview = false

    private var touched = false

    /**
     * Created on the main thread, so worker threads post here to touch views: message 1 finishes a
     * cutout, message 2 saves the result and opens ResultActivity.
     */
    private val handler = Handler(object : Handler.Callback {
        override fun handleMessage(message: Message): Boolean {
            when (message.what) {
                1 -> {
                    // Drawn with the default source-over mode, so transparent parts of the new
                    // result leave the existing mask in place and each cutout adds to the
                    // selection instead of replacing it.
                    val canvas = Canvas()
                    canvas.setBitmap(mask_layer)
                    canvas.setDrawFilter(PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
                    canvas.drawBitmap(new_mask_layer, 0f, 0f, null)

                    val ivForeMask = findViewById<ImageView>(R.id.iv_mask)

                    ivForeMask.setImageBitmap(mask_layer)

                    // The merged mask becomes one undo step; the stroke layer is then cleared so
                    // the finished stroke no longer shows.
                    ImageUndoManager.sharedManager().addStep(mask_layer)
                    updateUndoRedo()

                    touch_layer.eraseColor(0)
                    val iv_touch = findViewById<PinchImageView>(R.id.iv_touch)
                    iv_touch.setImageBitmap(touch_layer)

                    // Only from here may another cutout, undo or redo run.
                    cutting = false

                    val progress = findViewById<ProgressBar>(R.id.progress)
                    progress.visibility = View.INVISIBLE
                }

                2 -> if (saveImage != null) {
                    // Named by the current millisecond timestamp under App.mAppPath, with a .PNG
                    // extension.
                    val newPath = App.mAppPath + System.currentTimeMillis() + ".PNG"
                    FileHelper.writeImageToPath(saveImage, newPath)

                    val intent = Intent(this@CutoutActivity, ResultActivity::class.java)
                    intent.putExtra("imgPath", newPath)
                    startActivity(intent)
                }
            }
            return true
        }
    })

    /**
     * Runs one GrabCut pass seeded by the current stroke on a worker thread and posts message 1
     * once new_mask_layer holds the result. Callers check cutting first, because the models, the
     * cached mats, maskImage and new_mask_layer are shared by every run.
     */
    private fun cutout() {
        val progress = findViewById<ProgressBar>(R.id.progress)
        progress.visibility = View.VISIBLE

        cutting = true
        object : Thread() {

            override fun run() {
                if (maskImage == null) {
                    maskImage = IplImage.create(newSize!!.width, newSize!!.height, IPL_DEPTH_8U, 1)
                }

                // Stroke layer shrunk to newSize with the fourth byte of each pixel dropped; its
                // first channel holds the red value of the #FF4000 brush where a stroke lies.
                var touch_ipl = bitmapToResizedIplImage(touch_layer, newSize)

                // Turns the first channel into GrabCut labels: a stroke pixel of 0xFF gives 0xFF &
                // 3 = 3, then 3 ^ 2 = 1, sure foreground; an untouched pixel of 0 gives 0 & 3 = 0,
                // then 0 ^ 2 = 2, probable background. Anti-aliased edge values get the label
                // their low two bits produce.
                cvSplit(touch_ipl, maskImage, null, null, null)
                cvAndS(maskImage, CvScalar(3.0), maskImage)
                cvXorS(maskImage, CvScalar(2.0), maskImage)

                if (srcMat == null) {
                    srcMat = Mat(srcImage!!.asCvMat())
                }

                if (resizeSrcMat == null) {
                    val resized = IplImage.create(newSize!!.width, newSize!!.height, IPL_DEPTH_8U, 3)

                    opencv_imgproc.cvResize(srcImage, resized)

                    resizeSrcMat = Mat(resized.asCvMat())
                }

                // Wraps maskImage's data; grabCut reads the seed labels from it and writes its own
                // labels back.
                val mask = Mat(maskImage!!.asCvMat())
                val rect = Rect()

                // The rect is empty because GC_INIT_WITH_MASK takes the region from the mask; a
                // single iteration keeps each stroke's pass short.
                grabCut(resizeSrcMat, mask, rect, bgModel, fgModel,
                        1, GC_INIT_WITH_MASK)

                // An 11-pixel median on the label map removes isolated labels, such as small
                // specks, before thresholding.
                medianBlur (mask, mask, 11);


                val mat3 = Mat(1, 1, CV_8UC1, Scalar(3.0))

                // Cloned only to get newSize single-channel buffers; compare overwrites their
                // contents below.
                if (pfg_mask == null) {
                    pfg_mask = mask.clone()
                    fg_mask = mask.clone()
                    finalMask = mask.clone()
                }

                // Each compare writes 255 where the label matches and 0 elsewhere, so their union
                // in finalMask keeps labels 1 and 3.
                compare(mask, mat3, pfg_mask, CMP_EQ)
                compare(mask, Mat(1, 1, CV_8UC1, Scalar(1.0)), fg_mask, CMP_EQ)

                bitwise_or(fg_mask, pfg_mask, finalMask)

                if (redMask == null) {
                    redMask = Mat(maskImage!!.height(),
                            maskImage!!.width(), opencv_core.CV_8UC4, opencv_core.Scalar(255.0, 0.0, 0.0, 255.0))
                }
                if (zero == null) {
                    zero = opencv_core.Mat(maskImage!!.height(), maskImage!!.width(), CV_8UC1, opencv_core.Scalar(0))
                }

                // Created once at newSize; the merge below fills its channels with finalMask,
                // zero, zero, finalMask, so in the bitmap's R,G,B,A byte order selected pixels
                // become opaque red and the rest transparent, and matToBitmap then scales it into
                // new_mask_layer.
                if (resultMat == null) {
                    resultMat = Mat(maskImage!!.height(),
                            maskImage!!.width(), opencv_core.CV_8UC4, opencv_core.Scalar(255.0, 255.0, 255.0, 0.0))
                }

                //merge mask to alpha channel
                opencv_core.merge(MatVector(finalMask, zero!!, zero!!, finalMask), resultMat)

                //display fgmask
                matToBitmap(resultMat!!, new_mask_layer)

                // Per-run buffers are released here; the cached mats and maskImage stay for the
                // next cutout.
                touch_ipl.release()
                mask.release()
                handler.sendEmptyMessage(1)
            }
        }.start()
    }

    /**
     * Copies a four-channel 8-bit mat into the bitmap byte for byte, so its channel order must
     * already match the bitmap's. When sizes differ it first resizes to the bitmap's size, e.g. a
     * 400x266 result into a 1200x800 layer.
     */
    private fun matToBitmap(mat: Mat, bitmap: Bitmap) {
        if (bitmap.getWidth() == mat.cols() && bitmap.getHeight() == mat.rows()) {
            val resultIplImage = IplImage(mat)

            val byteBuffer = resultIplImage.getByteBuffer()
            // copyPixelsFromBuffer reads from the buffer's current position, so it is moved back
            // to the start.
            byteBuffer.rewind()
            bitmap.copyPixelsFromBuffer(byteBuffer)

            resultIplImage.release()
        } else {
            val newMatIplImage = IplImage(mat)
            val resizeIplImage = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), IPL_DEPTH_8U, 4)
            opencv_imgproc.cvResize(newMatIplImage, resizeIplImage)

            val byteBuffer = resizeIplImage.getByteBuffer()
            byteBuffer.rewind()
            bitmap.copyPixelsFromBuffer(byteBuffer)

            newMatIplImage.release()
            resizeIplImage.release()
        }
    }

    fun bitmapToMat(bitmap: Bitmap): Mat {
        val intBitmap = IplImage.create(bitmap.width, bitmap.height, IPL_DEPTH_8U, 4)
        bitmap.copyPixelsToBuffer(intBitmap.getByteBuffer())
        return Mat(intBitmap.getByteBuffer().get())
    }

    /**
     * Builds the result on a worker thread and lets handler message 2 write and open it on the
     * main thread.
     */
    private fun onClickNext() {
        // The layers exist only once the picture has been loaded (initImages).
        if (srcImage == null) {
            return
        }

        object : Thread() {
            override fun run() {
                saveImage = resultImage()
                handler.sendEmptyMessage(2)
            }
        }.start()

    }

    private fun onClickRedo() {
        // Ignored during a cutout so the undo stack can't change between the background grabCut
        // and the step it pushes in message 1, and before the picture's layers exist.
        if (cutting || srcImage == null) {
            return
        }

        val bitmap = ImageUndoManager.sharedManager().redo()

        // Cleared first because drawing the restored step with source-over would keep pixels that
        // the step no longer has.
        mask_layer.eraseColor(0)
        val canvas = Canvas()
        canvas.setBitmap(mask_layer)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        val ivForeMask = findViewById<ImageView>(R.id.iv_mask)

        ivForeMask.setImageBitmap(mask_layer)

        updateUndoRedo()
    }

    /**
     * Same as onClickRedo but restores the previous step, under the same guard.
     */
    private fun onClickUndo() {
        if (cutting || srcImage == null) {
            return
        }

        val bitmap = ImageUndoManager.sharedManager().undo()

        mask_layer.eraseColor(0)
        val canvas = Canvas()
        canvas.setBitmap(mask_layer)
        canvas.drawBitmap(bitmap, 0f, 0f, null)
        val ivForeMask = findViewById<ImageView>(R.id.iv_mask)

        ivForeMask.setImageBitmap(mask_layer)

        updateUndoRedo()
    }

    /**
     * Cuts the full-size source with mask_layer: source pixels are copied where the mask's first
     * channel is non-zero, then a 4-pixel transparent line is drawn along each outer contour of
     * the mask to trim its edge. Called from the save thread and from the preview button on the
     * main thread; returns a new bitmap.
     */
    private fun resultImage(): Bitmap {
        val distImage = IplImage.create(img.width, img.height, IPL_DEPTH_8U, 4)
        // Created uninitialised; cleared so that pixels outside the mask are transparent.
        opencv_core.cvSetZero(distImage)
        val distSrcAligned = IplImage.create(img.width, img.height, IPL_DEPTH_8U, 4)
        // Appends an alpha of 255 as the fourth channel; the first three bytes keep the order
        // srcImage took from the bitmap, so copying back into an ARGB_8888 bitmap restores the
        // colours.
        cvCvtColor(srcImage, distSrcAligned, CV_BGR2BGRA)
        distImage.alphaChannel(1)

        // First channel of the mask, non-zero wherever the red selection or its anti-aliased
        // fringe lies.
        val iplImage = bitmapToIplImageRed(mask_layer)
        val fMatForeMask = Mat(iplImage.asCvMat())

        val contours = MatVector()
        val hierarchy = Mat()

        // RETR_EXTERNAL keeps only outermost boundaries, so holes inside a selection get no edge
        // line.
        findContours(fMatForeMask, contours, hierarchy, RETR_EXTERNAL, CHAIN_APPROX_NONE, Point(0, 0))
        val numContours = contours.size()

        println(numContours)

        // Copies only where the mask is non-zero; every other pixel keeps the zeros set above and
        // stays transparent.
        cvCopy(distSrcAligned, distImage, iplImage)

        val resultMat = Mat(distImage.asCvMat())
        var i = 0L
        while (i < numContours) {
            blur (contours.get(i), contours.get(i), opencv_core.Size(19, 19))
            // The colour (255,255,255,0) has zero alpha, so the 4-pixel line centred on each
            // boundary makes pixels on both sides of it transparent.
            drawContours(resultMat, contours, i.toInt(), Scalar(255.0, 255.0, 255.0, 0.0),
                    4, 8, hierarchy, 1, Point(0, 0))
            ++i
        }

        // The bitmap is filled before the images below are released.
        val fBitmap = IplImageToBitmap(IplImage(resultMat))

        distImage.release()
        iplImage.release()
        distSrcAligned.release()

        return fBitmap
    }

    /**
     * Renders the 100x100 view-pixel square around the touch point, magnified to the magnifier
     * view's size: the picture, then the mask and the stroke at alpha 128. m2 starts as the
     * inverse of the touch view's image matrix to bring the square into picture coordinates, and
     * is rebuilt to map that picture region onto the magnifier view.
     */
    private fun showMagnifier(x: Float, y: Float) {
        val m1 = Matrix()
        val m2 = Matrix()

        val iv_touch = findViewById<PinchImageView>(R.id.iv_touch)
        iv_touch.getCurrentImageMatrix(m1)

        m1.invert(m2)

        var rectF = RectF()
        val radius = 50f
        rectF.set(x - radius, y - radius, x + radius, y + radius)

        // The square's bounding box in picture pixels.
        m2.mapRect(rectF)

        PinchImageView.MathUtils.calculateRectTranslateMatrix(RectF(0f, 0f, img.width.toFloat(), img.height.toFloat()),
                rectF, m1)

        m2.reset()

        PinchImageView.MathUtils.calculateRectTranslateMatrix(rectF,
                RectF(0f, 0f, findViewById<ImageView>(R.id.iv_magnifier).width.toFloat(), findViewById<ImageView>(R.id.iv_magnifier).height.toFloat()),
                m2)

        m1.postConcat(m2)

        val canvas = Canvas()
        canvas.setBitmap(magnifier_layer)
        canvas.drawBitmap(img, m2, null)

        val paint = Paint()
        paint.alpha = 128

        canvas.drawBitmap(mask_layer, m2, paint)
        canvas.drawBitmap(touch_layer, m2, paint)

        val ivMagnifier = findViewById<ImageView>(R.id.iv_magnifier)
        ivMagnifier.setImageBitmap(magnifier_layer)
    }

    /**
     * Copies raw bytes into a new ARGB_8888 bitmap, so the image must be 8-bit with four channels
     * in the bitmap's byte order.
     */
    fun IplImageToBitmap(iplImage: IplImage): Bitmap {
        val bitmap = Bitmap.createBitmap(iplImage.width(), iplImage.height(), Bitmap.Config.ARGB_8888)
        val buffer = iplImage.getByteBuffer()
        buffer.rewind()
        bitmap.copyPixelsFromBuffer(buffer)
        return bitmap
    }

    /**
     * Full-size copy of an ARGB_8888 bitmap with the fourth byte of each pixel dropped; the first
     * three bytes keep the bitmap's order.
     */
    fun bitmapToIplImage(bitmap: Bitmap): IplImage {
        val iplImage = IplImage.create(bitmap.width, bitmap.height, IPL_DEPTH_8U, 4)

        val rgbImage = IplImage.create(bitmap.width, bitmap.height, IPL_DEPTH_8U, 3)

        bitmap.copyPixelsToBuffer(iplImage.getByteBuffer())
        iplImage.asByteBuffer().position(0)

        opencv_imgproc.cvCvtColor(iplImage, rgbImage, CV_BGRA2BGR)

        return rgbImage
    }

    /**
     * Like bitmapToIplImage but resized to newSize before the fourth byte is dropped; newSize must
     * be non-null. The four-channel intermediates are released here and the caller releases the
     * result.
     */
    fun bitmapToResizedIplImage(bitmap: Bitmap, newSize: Size?): IplImage {
        val iplImage = IplImage.create(bitmap.width, bitmap.height, IPL_DEPTH_8U, 4)

        bitmap.copyPixelsToBuffer(iplImage.getByteBuffer())
        iplImage.asByteBuffer().position(0)

        val resizedIplImage = IplImage.create(newSize!!.width, newSize.height, IPL_DEPTH_8U, 4)

        val rgbImage = IplImage.create(newSize.width, newSize.height, IPL_DEPTH_8U, 3)

        opencv_imgproc.cvResize(iplImage, resizedIplImage)

        opencv_imgproc.cvCvtColor(resizedIplImage, rgbImage, CV_BGRA2BGR)

        iplImage.release()
        resizedIplImage.release()

        return rgbImage
    }

    /**
     * First byte of each pixel as a one-channel image; for the red mask this is 255 inside the
     * selection and 0 outside.
     */
    fun bitmapToIplImageRed(bitmap: Bitmap): IplImage {
        val iplImage = IplImage.create(bitmap.width, bitmap.height, IPL_DEPTH_8U, 4)
        bitmap.copyPixelsToBuffer(iplImage.getByteBuffer())
        iplImage.asByteBuffer().position(0)

        val results = IplImage.create(bitmap.getWidth(), bitmap.getHeight(), IPL_DEPTH_8U, 1)
        cvSplit(iplImage, results, null, null, null)
        iplImage.release()

        return results
    }

    /**
     * Copies the pixel data into a one-byte-per-pixel image, so the bitmap must have one byte per
     * pixel, such as ALPHA_8, or copyPixelsToBuffer fails for lack of room.
     */
    fun grayBitmapToIplImage(bitmap: Bitmap): IplImage {
        val iplImage = IplImage.create(
                bitmap.width,
                bitmap.height,
                IPL_DEPTH_8U,
                1
        )
        bitmap.copyPixelsToBuffer(iplImage.getByteBuffer())

        return iplImage
    }

    /**
     * Builds every layer at the picture's size, resets the undo history to a single empty-mask
     * step, picks the GrabCut size, and registers the drag listener last so no stroke arrives
     * before the layers exist.
     */
    fun initImages() {
        val startTime = System.currentTimeMillis()

        imgWidth = img.width
        imgHeight = img.height

        mask_layer = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888)
        mask_layer.eraseColor(Color.TRANSPARENT)

        ImageUndoManager.sharedManager().clear()
        ImageUndoManager.sharedManager().addStep(mask_layer)
        updateUndoRedo()

        new_mask_layer = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888)
        new_mask_layer.eraseColor(Color.TRANSPARENT)

        magnifier_layer = Bitmap.createBitmap(DisplayUtil.dip2px(this, 100f), DisplayUtil.dip2px(this, 100f), Bitmap.Config.ARGB_8888)
        val canvas = Canvas()

        touch_layer = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888)
        mask_layer.eraseColor(Color.TRANSPARENT)

        // Caps the longer side at 400 and scales the other by integer division: 1200x800 gives
        // 400x266, 800x1200 gives 266x400, a square 800x800 takes the else branch and gives
        // 400x400, and pictures within 400 keep their size.
        if (img.height > 400 || img.width > 400) {
            if (img.width > img.height) {
                newSize = Size(400, img.height * 400 / img.width)
            } else {
                newSize = Size(img.width * 400 / img.height, 400)
            }
        } else {
            newSize = Size(imgWidth, imgHeight)
        }

        // Redrawn into a fresh ARGB_8888 bitmap so the byte copy in bitmapToIplImage sees four
        // bytes per pixel whatever config img was decoded with.
        var bmp = Bitmap.createBitmap(img.width, img.height, Bitmap.Config.ARGB_8888)

        canvas.setBitmap(bmp)
        canvas.drawBitmap(img, 0f, 0f, null)
        canvas.setBitmap(null)

        srcImage = bitmapToIplImage(bmp)

        val endTime = System.currentTimeMillis()

        val iv_touch = findViewById<PinchImageView>(R.id.iv_touch)
        iv_touch.dragListener = this

        Log.i("time", "" + (endTime - startTime))
    }

    /**
     * GrabCut working size; every GrabCut buffer and the downsized source are created at this
     * size.
     */
    private var newSize: Size? = null

    /**
     * Wires every control and starts compressing the picture; the layers exist only after
     * compression succeeds, which is why the handlers check srcImage.
     */
    fun init() {
        // The intent extra overwrites whatever startProcess stored in the shared companion field.
        _filepath = intent.getStringExtra("imgPath")
        filepath = _filepath

        findViewById<ImageButton>(R.id.btn_undo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onClickUndo()
            }
        })
        findViewById<ImageButton>(R.id.btn_redo).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onClickRedo()
            }
        })

        // Keeps the picture and mask views on the touch view's matrix, so pan and zoom move all
        // three layers together.
        findViewById<PinchImageView>(R.id.iv_touch)
                .addOuterMatrixChangedListener(object : PinchImageView.OuterMatrixChangedListener {
                    override fun onOuterMatrixChanged(view: PinchImageView) {
                        val outerMatrix = Matrix()

                        view.getCurrentImageMatrix(outerMatrix)

                        val iv_img = findViewById<ImageView>(R.id.iv_img)
                        iv_img.scaleType = ImageView.ScaleType.MATRIX
                        iv_img.imageMatrix = outerMatrix

                        val iv_foreMask = findViewById<ImageView>(R.id.iv_mask)
                        iv_foreMask.scaleType = ImageView.ScaleType.MATRIX
                        iv_foreMask.imageMatrix = outerMatrix
                    }
                })

        findViewById<Button>(R.id.save).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                onClickNext()
            }
        })

        findViewById<Button>(R.id.btn_back).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                finish()
            }
        })

        // Starts at 30, matching brushSize's initial value.
        findViewById<BubbleSeekBar>(R.id.seekbar).setProgress(30f)
        findViewById<BubbleSeekBar>(R.id.seekbar).setOnProgressChangedListener(object : BubbleSeekBar.OnProgressChangedListener {
            override fun onProgressChanged(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
                brushSize = progress
                findViewById<TextView>(R.id.tv_brush_size).text = Integer.toString(brushSize)
            }

            override fun getProgressOnActionUp(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float) {

            }

            override fun getProgressOnFinally(bubbleSeekBar: BubbleSeekBar?, progress: Int, progressFloat: Float, fromUser: Boolean) {
            }
        })

        findViewById<ImageView>(R.id.iv_erase).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                touchMode = 1

                findViewById<ImageView>(R.id.iv_brush).setImageResource(R.drawable.miaohui_nor)
                findViewById<ImageView>(R.id.iv_erase).setImageResource(R.drawable.clear_sel)
                findViewById<ImageView>(R.id.iv_scale).setImageResource(R.drawable.scale_nor)

                findViewById<TextView>(R.id.tv_brush).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tv_scale).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tv_erase).setTextColor(Color.parseColor("#fa662b"))
            }

        })

        findViewById<ImageView>(R.id.iv_brush).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (preview) {
                    preview = false

                    val iv_touch_layer = findViewById<PinchImageView>(R.id.iv_touch)
                    iv_touch_layer.setImageBitmap(touch_layer)

                    findViewById<ImageView>(R.id.iv_mask).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_img).visibility = View.VISIBLE
                }

                touchMode = 0

                findViewById<ImageView>(R.id.iv_brush).setImageResource(R.drawable.miaohui_sel)
                findViewById<ImageView>(R.id.iv_erase).setImageResource(R.drawable.clear_nor)
                findViewById<ImageView>(R.id.iv_scale).setImageResource(R.drawable.scale_nor)

                findViewById<TextView>(R.id.tv_brush).setTextColor(Color.parseColor("#fa662b"))
                findViewById<TextView>(R.id.tv_erase).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tv_scale).setTextColor(Color.WHITE)
            }

        })

        findViewById<ImageView>(R.id.iv_scale).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (preview) {
                    preview = false

                    val iv_touch_layer = findViewById<PinchImageView>(R.id.iv_touch)
                    iv_touch_layer.setImageBitmap(touch_layer)

                    findViewById<ImageView>(R.id.iv_mask).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_img).visibility = View.VISIBLE
                }

                touchMode = 2

                findViewById<ImageView>(R.id.iv_brush).setImageResource(R.drawable.miaohui_nor)
                findViewById<ImageView>(R.id.iv_erase).setImageResource(R.drawable.clear_nor)
                findViewById<ImageView>(R.id.iv_scale).setImageResource(R.drawable.scale_sel)

                findViewById<TextView>(R.id.tv_brush).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tv_erase).setTextColor(Color.WHITE)
                findViewById<TextView>(R.id.tv_scale).setTextColor(Color.parseColor("#fa662b"))

                findViewById<PinchImageView>(R.id.iv_touch).setOnDragListener(null)
            }
        })

        findViewById<ImageButton>(R.id.btn_preview).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // Nothing to preview before the picture's layers exist.
                if (srcImage == null) {
                    return
                }
                // Each tap flips between the cut result and the editing layers.
                preview = !preview

                if (preview) {
                    // Built synchronously on the main thread, unlike the save path, which uses a
                    // worker thread.
                    var bitmap = resultImage()

                    findViewById<PinchImageView>(R.id.iv_touch).setOnDragListener(null)
                    findViewById<PinchImageView>(R.id.iv_touch).setImageBitmap(bitmap)
                    findViewById<ImageView>(R.id.iv_mask).visibility = View.INVISIBLE
                    findViewById<ImageView>(R.id.iv_img).visibility = View.INVISIBLE
                } else {
                    val iv_touch_layer = findViewById<PinchImageView>(R.id.iv_touch)
                    iv_touch_layer.setImageBitmap(touch_layer)

                    findViewById<ImageView>(R.id.iv_mask).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_img).visibility = View.VISIBLE

                    // The scale tool's highlighted label colour is how this tells whether scale is
                    // selected; the drag listener is restored only when it is not.
                    if (findViewById<TextView>(R.id.tv_scale).currentTextColor != Color.parseColor("#fa662b")) {
                        findViewById<PinchImageView>(R.id.iv_touch).dragListener = this@CutoutActivity
                    }
                }
            }
        })

        // Compresses the picture into App.mAppPath; on success the output is decoded and the
        // layers are built, on failure the progress bar is hidden and a toast is shown.
        LubanUtils.compressBitmap(applicationContext, filepath, 100, App.mAppPath, object : OnCompressListener {
            override fun onStart() {}

            override fun onSuccess(file: File?) {
                img = BitmapFactory.decodeFile(file!!.path)

                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE

                // Must run before the views below get the layers, because it creates mask_layer
                // and touch_layer.
                initImages()

                findViewById<ImageView>(R.id.iv_img).setImageBitmap(img)
                findViewById<ImageView>(R.id.iv_mask).setImageBitmap(mask_layer)
                findViewById<PinchImageView>(R.id.iv_touch).setImageBitmap(touch_layer)
            }

            override fun onError(e: Throwable?) {
                Log.i(localClassName,"失败"+e?.printStackTrace())
                findViewById<ProgressBar>(R.id.progress).visibility = View.GONE
                Toast.makeText(this@CutoutActivity, R.string.open_failed, Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Clears the stroke layer and touchInRect for the new drag; in brush and erase modes it also
     * shows the magnifier on the side away from the touch.
     */
    override fun onDragStart(x: Float, y: Float) {
        if (preview) {
            return
        }

        touch_layer.eraseColor(0)
        touchInRect = false

        if (touchMode == 0 || touchMode == 1) {
            val matrix = Matrix()
            val iv_touch = findViewById<PinchImageView>(R.id.iv_touch)
            iv_touch.getCurrentImageMatrix(matrix)

            // Touch point in picture pixels, found through the inverse of the touch view's image
            // matrix.
            val points = PinchImageView.MathUtils.inverseMatrixPoint(floatArrayOf(x, y), matrix)

            // Keep the magnifier on the side opposite to the touched quarter
            if (points!!.get(0) < img.width / 2 && points.get(1) < img.height / 2) {
                val params = findViewById<ImageView>(R.id.iv_magnifier).layoutParams as RelativeLayout.LayoutParams
                // Rules change only when the magnifier is not already right-aligned, avoiding a
                // relayout on each event. E.g. in a 400x300 picture a touch at (100, 50) lies in
                // the top-left quarter and moves it right, while (300, 50) moves it left.
                if (params.rules[RelativeLayout.ALIGN_PARENT_RIGHT] == 0) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0)
                    findViewById<ImageView>(R.id.iv_magnifier).layoutParams = params
                }
            } else {
                val params = findViewById<ImageView>(R.id.iv_magnifier).layoutParams as RelativeLayout.LayoutParams
                if (params.rules[RelativeLayout.ALIGN_PARENT_LEFT] == 0) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
                    findViewById<ImageView>(R.id.iv_magnifier).layoutParams = params
                }
            }

            findViewById<ImageView>(R.id.iv_magnifier).visibility = View.VISIBLE

            showMagnifier(x, y)
        }
    }

    /**
     * Maps both ends of the segment into picture pixels and draws it on the stroke layer in brush
     * mode or clears it from the mask in erase mode; scale mode draws nothing but still
     * repositions the magnifier.
     */
    override fun onDragMoved(lastX: Float, lastY: Float, x: Float, y: Float) {
        if (preview) {
            return
        }

        var lineP0 = floatArrayOf(lastX, lastY)
        var lineP1 = floatArrayOf(x, y)

        val matrix = Matrix()
        val iv_touch = findViewById<PinchImageView>(R.id.iv_touch)
        iv_touch.getCurrentImageMatrix(matrix)
        lineP0 = PinchImageView.MathUtils.inverseMatrixPoint(lineP0, matrix)
        lineP1 = PinchImageView.MathUtils.inverseMatrixPoint(lineP1, matrix)

        // Created on the first move and reused; only width, colour and transfer mode change
        // afterwards.
        if (paint == null) {
            paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint!!.style = Paint.Style.STROKE
            paint!!.isAntiAlias = true
            paint!!.isFilterBitmap = true
            paint!!.strokeJoin = Paint.Join.ROUND
            paint!!.strokeCap = Paint.Cap.ROUND
        }
        // The width is in picture pixels because strokes go onto picture-sized layers, so on
        // screen it grows with zoom.
        paint!!.strokeWidth = findViewById<BubbleSeekBar>(R.id.seekbar).progressFloat

        val canvas = Canvas()

        if (touchMode == 0) {
            paint!!.color = Color.parseColor("#FF4000")
            paint!!.xfermode = null

            canvas.setBitmap(touch_layer)
            canvas.drawLine(lineP0!!.get(0), lineP0.get(1), lineP1!!.get(0), lineP1.get(1), paint!!)

            findViewById<PinchImageView>(R.id.iv_touch).setImageBitmap(touch_layer)
        } else if (touchMode == 1) {
            // SRC with a transparent colour writes zero alpha into the mask instead of blending,
            // which is what removes the selection under the eraser.
            paint!!.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC)
            paint!!.color = Color.TRANSPARENT

            canvas.setBitmap(mask_layer)
            canvas.drawLine(lineP0!!.get(0), lineP0.get(1), lineP1!!.get(0), lineP1.get(1), paint!!)

            findViewById<ImageView>(R.id.iv_mask).setImageBitmap(mask_layer)
        }

        // Only each segment's end point is tested; once set, the flag stays true until the next
        // drag start.
        if (lineP1!!.get(0) >= 0 && lineP1.get(0) < img.width && lineP1.get(1) >= 0 && lineP1.get(1) < img.height) {
            touchInRect = true
        }

        // Same placement rule as onDragStart, using the segment's end point.
        if (lineP1.get(0) < img.width / 2 && lineP1.get(1) < img.height / 2) {
            val params = findViewById<ImageView>(R.id.iv_magnifier).layoutParams as RelativeLayout.LayoutParams
            if (params.rules[RelativeLayout.ALIGN_PARENT_RIGHT] == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0)
                findViewById<ImageView>(R.id.iv_magnifier).layoutParams = params
            }
        } else {
            val params = findViewById<ImageView>(R.id.iv_magnifier).layoutParams as RelativeLayout.LayoutParams
            if (params.rules[RelativeLayout.ALIGN_PARENT_LEFT] == 0) {
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE)
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
                findViewById<ImageView>(R.id.iv_magnifier).layoutParams = params
            }
        }

        if (touchMode == 0 || touchMode == 1) {
            showMagnifier(x, y)
        }
    }

    /**
     * A brush stroke that touched the picture starts a cutout, whose undo step is recorded by
     * handler message 1; an erase stroke records its step here.
     */
    override fun onDragEnd() {
        if (preview) {
            return
        }

        // One cutout at a time: a second would share the mask, models and buffers with the first.
        if (touchMode == 0 && touchInRect && !cutting) {
            cutout()
        }

        if (touchMode == 0 || touchMode == 1) {
            findViewById<ImageView>(R.id.iv_magnifier).visibility = View.INVISIBLE
        }

        if (touchMode == 1) {
            ImageUndoManager.sharedManager().addStep(mask_layer)
            updateUndoRedo()
        }
    }

    /**
     * Discards the brush stroke without a cutout or undo step; erasing already drawn during the
     * drag stays in mask_layer without an undo step.
     */
    override fun onDragCancelled() {
        if (preview) {
            return
        }

        touch_layer.eraseColor(0)

        findViewById<PinchImageView>(R.id.iv_touch).setImageBitmap(touch_layer)

        if (touchMode == 0 || touchMode == 1) {
            findViewById<ImageView>(R.id.iv_magnifier).visibility = View.INVISIBLE
        }
    }

    /**
     * Called after each change to the undo history so the buttons reflect it.
     */
    fun updateUndoRedo() {
        findViewById<ImageButton>(R.id.btn_undo).isEnabled = ImageUndoManager.sharedManager().canUndo()
        findViewById<ImageButton>(R.id.btn_redo).isEnabled = ImageUndoManager.sharedManager().canRedo()
    }

    /**
     * init runs only when both storage permissions are granted; a partial grant or a denial opens
     * the permissions settings dialog instead.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cutout)

        PermissionChecker.with(this)
                .constantRequest()
                .permission(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
                .request(object : OnPermissionCallbacks {
                    override fun onPermissionGranted(permissions: List<String>?, allGranted: Boolean) {
                        if (allGranted){
                            init()
                        }else{
                            showPermsSettingDialog()
                        }
                    }
                    override fun onPermissionDenied(permissions: List<String>?, doNotAskAgain: Boolean) {
                            showPermsSettingDialog()
                    }
                })
    }

    companion object {
        /**
         * Reads the picture's bounds first, then decodes with a sample size of the longer side
         * divided by wantedsize: 3000x2000 with wantedsize 1000 gives 3, and a picture smaller
         * than wantedsize gives 0, which the decoder treats as 1. A wantedsize of 0 divides by
         * zero.
         */
        fun getScaledBitmap(imgPath: String, wantedsize: Int): Bitmap {
            val op = BitmapFactory.Options()
            op.inJustDecodeBounds = true

            BitmapFactory.decodeFile(imgPath, op)

            val width = op.outWidth
            val height = op.outHeight

            if (width > height) {
                op.inSampleSize = width / wantedsize
            } else {
                op.inSampleSize = height / wantedsize
            }
            op.inJustDecodeBounds = false

            return BitmapFactory.decodeFile(imgPath, op)
        }

        /**
         * Shared by all instances; startProcess sets it and init overwrites it from the intent.
         */
        private var _filepath: String? = null

        /**
         * Passes the path both through the companion field and as the imgPath extra that init
         * reads.
         */
        fun startProcess(activity: Activity, imgPath: String) {
            _filepath = imgPath
            activity.startActivity(Intent(activity, CutoutActivity::class.java).putExtra("imgPath", imgPath))
        }
    }

    /**
     * Path handed to the compressor in init.
     */
    private var filepath: String? = null

    /**
     * Decodes with a sample size from fixed limits: landscape pictures wider than 576 get width /
     * 576, portrait ones taller than 576 / 600 * 1000 = 960 get height / 960, truncated. E.g.
     * 2000x1500 gives 3 and 1000x3000 gives 3; a square picture matches neither branch and decodes
     * at full size.
     */
    private fun compressImageFromFile(srcPath: String): Bitmap {
        val newOpts = BitmapFactory.Options()
        newOpts.inJustDecodeBounds = true
        BitmapFactory.decodeFile(srcPath, newOpts)//此时返回bm为空

        newOpts.inJustDecodeBounds = false
        val w = newOpts.outWidth
        val h = newOpts.outHeight
        var be = 1//be=1表示不缩放

        if (w > h && w > 576f) {
            be = (newOpts.outWidth / 576f).toInt()
        } else if (w < h && h > 576f / 600f * 1000f) {
            be = (newOpts.outHeight / (576f / 600f * 1000f)).toInt()
        }
        if (be <= 0)
            be = 1
        newOpts.inSampleSize = be
        newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888
        newOpts.inPurgeable = true
        newOpts.inInputShareable = true
        return BitmapFactory.decodeFile(srcPath, newOpts)
    }

    /**
     * Mutable width and height pair; the no-argument constructor leaves both at 0.
     */
    class Size {
        var width = 0
        var height = 0

        constructor() {

        }

        constructor(width: Int, height: Int) {
            this.width = width
            this.height = height
        }

    }

}
