/*
 * Composes the cut-out image from the "imgPath" extra onto a background and saves the result. Once
 * storage permissions are granted, initData decodes both bitmaps, and addToImage builds an
 * OperateView sized to fit the content container, with the cut-out placed at its centre as an item
 * that cannot be deleted. Picking a new background through onActivityResult calls addToImage
 * again, which replaces the previous view. Saving reads resultBitmap, which draws the view at
 * layoutWidth by layoutHeight, then writes it as a JPEG, asks the media scanner to index it and
 * hands the path to ShareActivity.
 */
package com.peltator.koutu.activity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar

import cn.jarlen.photoedit.operate.OperateUtils
import cn.jarlen.photoedit.operate.OperateView

import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.peltator.koutu.App
import com.peltator.koutu.R
import com.peltator.koutu.utils.AntiShakeUtils
import com.peltator.koutu.utils.DisplayUtil
import com.peltator.koutu.utils.FileHelper
import com.xslczx.permissions.OnPermissionCallbacks
import com.xslczx.permissions.PermissionChecker

import java.io.File

class ResultActivity : BaseActivity() {


/**
 * Path of the foreground image. It is read from the launching intent before permissions are
 * requested.
 */
lateinit var imgPath:String
lateinit var src_bitmap:Bitmap
/**
 * Size in pixels of the OperateView and of the saved image. Both stay 0 until the layout callback
 * in addToImage has run.
 */
var layoutHeight:Int = 0
var layoutWidth:Int = 0
var operateUtils: OperateUtils? = null
var operateView: OperateView? = null
/**
 * The current background. It is replaced on each new pick and recycled when resultBitmap is read.
 */
var bgBitmap:Bitmap?=null
@SuppressLint("NewApi")
override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_result)
    imgPath=intent.getStringExtra("imgPath")

    // Decoding and saving both use external storage, so all setup waits for this request. If only
    // some permissions are granted, the settings dialog is shown instead of running initData.
    PermissionChecker.with(this).constantRequest()
            .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
            .request(object : OnPermissionCallbacks {
                override fun onPermissionGranted(permissions: MutableList<String>?, allGranted: Boolean) {

                    if (allGranted) {
                        initData()
                    } else {
                        showPermsSettingDialog()
                    }
                }

                override fun onPermissionDenied(permissions: MutableList<String>?, forever: Boolean) {
                    PermissionChecker.gotoPermissionSettings(this@ResultActivity)
                }
            })
}


fun initData(){
    // This must be decoded before the layout callback in addToImage runs, because that callback
    // places src_bitmap on the view.
    src_bitmap=BitmapFactory.decodeFile(imgPath)
    // A bitmap of this screen's own: the getter below recycles it, so not the one Resources caches.
    bgBitmap = BitmapFactory.decodeResource(resources, R.drawable.result_bg)
    addToImage(bgBitmap!!)
   findViewById<ImageView>(R.id.btn_result_back).setOnClickListener { finish() }
    findViewById<Button>(R.id.btn_result_save).setOnClickListener {

        if (AntiShakeUtils.isInvalidClick(it)) return@setOnClickListener
        findViewById<ProgressBar>(R.id.saveProgress).visibility=View.VISIBLE
        val result = resultBitmap
        // Each save gets a new name stamped with the current milliseconds under App.mAppPath, so
        // earlier results are not overwritten.
        val path = App.mAppPath + System.currentTimeMillis()+".jpg"
        FileHelper.writeImageToPath(result, path)
        // Tells the media scanner about the new file so gallery apps can list it.
        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        intent.data = Uri.fromFile(File(path))
        sendBroadcast(intent)
        findViewById<ProgressBar>(R.id.saveProgress).visibility=View.GONE
        val shareIntent = Intent(this, ShareActivity::class.java)
        shareIntent.putExtra("imgPath",path)
        startActivity(shareIntent)

    }
    // Opens the picker through startChoosePic. The chosen picture comes back in onActivityResult.
    findViewById<LinearLayout>(R.id.bgdLayout).setOnClickListener { startChoosePic() }

}






/**
 * Reading this property has side effects. It saves the view's state, draws the view into a new
 * bitmap of layoutWidth by layoutHeight, and recycles bgBitmap. It must not be read before the
 * callback in addToImage has set nonzero sizes, because createBitmap throws for a zero dimension.
 */
val resultBitmap: Bitmap
    get() {
        operateView?.save()
        val bitmap = Bitmap.createBitmap(layoutWidth, layoutHeight, Bitmap.Config.ARGB_8888)
        // 将view中的内容绘制在给定的画布上
        operateView?.draw(Canvas(bitmap))
        bgBitmap?.recycle()
        return bitmap
    }




   fun addToImage(background: Bitmap) {
       var background = background
       // Removes the previous OperateView so that a new background does not stack a second view in
       // the container.
       if (this.operateView != null) {
           this.findViewById<FrameLayout>(R.id.contentContainer).removeView(this.operateView)
           this.operateView = null
       }
       this.operateUtils = OperateUtils(this)
       // Sizing needs the container's measured height, which exists only after layout. The rest of
       // the setup therefore runs in a global layout listener that removes itself first, so it
       // fires once per call.
       this.findViewById<FrameLayout>(R.id.contentContainer)
               .viewTreeObserver
               .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                   override fun onGlobalLayout() {
                       findViewById<FrameLayout>(R.id.contentContainer)
                               .viewTreeObserver.removeOnGlobalLayoutListener(this)
                       val height = findViewById<FrameLayout>(R.id.contentContainer).measuredHeight
                       // The width comes from the screen, not from the container.
                       val width = DisplayUtil.screenSize(this@ResultActivity).widthPixels
                       background = operateUtils!!.compressionFiller(background, findViewById<FrameLayout>(R.id.contentContainer))
                       operateView = OperateView(this@ResultActivity, background)
                       // Scale down to fit the container, keeping the aspect ratio
                       if (background.height > height || background.width > width) {
                           // Whichever side overflows by more decides the scale. Example: a
                           // background (as returned by compressionFiller) 1000 wide and 2000
                           // high, in a space 1080 wide and 1500 high, gives 2000/1500 ≈ 1.33
                           // against 1000/1080 ≈ 0.93. Height wins, so both sides scale by 0.75 to
                           // 750x1500, and hMargin below becomes (1080-750)/2 = 165.
                           if (background.height * 1.0 / height > background.width * 1.0 / width) {
                               layoutHeight = (background.height * (height * 1.0 / background.height)).toInt()
                               layoutWidth = (background.width * (height * 1.0 / background.height)).toInt()
                           } else {
                               layoutHeight = (background.height * (width * 1.0 / background.width)).toInt()
                               layoutWidth = (background.width * (width * 1.0 / background.width)).toInt()
                           }
                       } else {
                           layoutHeight = background.height
                           layoutWidth = background.width
                       }
                       val hMargin = (width - layoutWidth) / 2
                       val vMargin = (height - layoutHeight) / 2
                       val params = FrameLayout.LayoutParams(layoutWidth, layoutHeight)
                       // The left, right and top margins centre the view in the measured space.
                       // The bottom margin stays 0.
                       params.setMargins(hMargin, vMargin, hMargin, 0)
                       findViewById<FrameLayout>(R.id.contentContainer)
                               .addView(operateView, params)
                       if (operateView != null) {
                           operateView!!.setMultiAdd(false)
                       }
                       // Places the cut-out at the centre of the view and marks it undeletable so
                       // the user cannot remove it.
                       val imageObj = operateUtils!!.getImageObject(src_bitmap,
                               operateView, -1, layoutWidth / 2, layoutHeight / 2)
                       imageObj.setAllowDelete(false)
                       operateView!!.addItem(imageObj)
                   }
               })
   }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for CHOOSE_REQUEST replaces the background, and only the
        // first selected item is used.
        if (resultCode == Activity.RESULT_OK&& requestCode ==PictureConfig.CHOOSE_REQUEST) {
           bgBitmap = BitmapFactory.decodeFile(PictureSelector.obtainMultipleResult(data)[0].path)
               addToImage(bgBitmap!!)

        }
    }

}
