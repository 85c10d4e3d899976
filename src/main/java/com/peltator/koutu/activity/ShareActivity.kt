/*
 * Shows the saved composite whose path arrives in the "imgPath" extra, and lets the user share it
 * or go back to MainActivity. Setup in init runs only after both storage permissions are granted;
 * otherwise showPermsSettingDialog is called. Sharing writes a resized copy to a new file and
 * passes a content or file URI to LocalShareHelper for the system share sheet.
 */
package com.peltator.koutu.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.peltator.koutu.App
import com.peltator.koutu.R
import com.peltator.koutu.utils.CameraOrientationHelper
import com.peltator.koutu.utils.FileHelper
import com.peltator.koutu.utils.LocalShareHelper
import com.xslczx.permissions.OnPermissionCallbacks
import com.xslczx.permissions.PermissionChecker

import java.io.File

class ShareActivity : BaseActivity() {
    /**
     * Path of the resized copy written on the latest share click. Each click creates a new file.
     */
    lateinit var sharePath: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        PermissionChecker.with(this).constantRequest()
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .request(object : OnPermissionCallbacks {
                    override fun onPermissionGranted(permissions: MutableList<String>?, allGranted: Boolean) {

                        if (allGranted) {
                            init()
                        } else {
                            showPermsSettingDialog()
                        }
                    }

                    override fun onPermissionDenied(permissions: MutableList<String>?, forever: Boolean) {
                        showPermsSettingDialog()
                    }
                })

    }

    fun init(){
        val imgPath = intent.getStringExtra("imgPath")
        Log.i("Share",imgPath)
        Glide.with(this).load(File(imgPath)).into(findViewById<ImageView>(R.id.resultShareIv))
        findViewById<ImageView>(R.id.btn_share_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.btn_result_share).setOnClickListener {

            // Shares a copy produced by CameraOrientationHelper.resizeImage rather than the saved
            // file itself.
            val bitmap = CameraOrientationHelper.resizeImage(imgPath, 30)
            sharePath = App.mAppPath +System.currentTimeMillis()+".jpg"
            FileHelper.writeImageToPath(bitmap, sharePath)
            val uri:Uri
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                uri = FileProvider.getUriForFile(this, "com.peltator.koutu.fileProvider", File(sharePath))
            }else{
                uri = Uri.fromFile( File(sharePath))
            }
            LocalShareHelper.getBuilder()
                    .addImageUri(uri)
                    .from(this).setFileType("image/jpg").to(LocalShareHelper.SYSTEMSHARE).launch()

        }
        // Opens MainActivity and finishes this screen, so pressing back does not return here.
        findViewById<Button>(R.id.btn_back_Main).setOnClickListener { startActivity(Intent(this, MainActivity::class.java))
            finish()  }
    }
}
