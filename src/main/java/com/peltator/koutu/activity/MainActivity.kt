/*
 * Home screen that lets the user pick one image from the gallery or take one with the camera, then
 * hands its file path to CutoutActivity. Each button first requests storage permissions, plus
 * camera for the photo button. On a full grant it launches the inherited gallery picker or the
 * camera capture; otherwise it leads toward the permission settings. Both routes return under
 * PictureConfig.CHOOSE_REQUEST, so one branch of onActivityResult handles them, clearing the
 * shared undo history before opening the editor. At start it also creates a koutu folder.
 */
package com.peltator.koutu.activity

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import com.gyf.barlibrary.ImmersionBar
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.peltator.koutu.R
import com.peltator.koutu.utils.ImageUndoManager
import com.xslczx.permissions.OnPermissionCallbacks
import com.xslczx.permissions.PermissionChecker
import java.io.File

class MainActivity : BaseActivity() {
    //koutu目录的路径
    private lateinit var filePath: String
    private var fileName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ImmersionBar.with(this)
                .init()

        setContentView(R.layout.activity_main)

        initView()
    }

    private fun initView() {
        // Only a read-write mount counts here; a read-only or removed card falls back to the
        // app-private files directory.
        val file = if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
            File(Environment.getExternalStorageDirectory(), "koutu")
        } else {
            File(filesDir, "koutu")
        }

        // mkdir does not throw when the folder exists or cannot be created; its result is ignored,
        // so filePath is set either way.
        file.mkdir()

        filePath = file.absolutePath

        findViewById<Button>(R.id.chooseBtn).setOnClickListener {
            PermissionChecker.with(this).constantRequest().permission(WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
                    .request(object : OnPermissionCallbacks {
                        override fun onPermissionGranted(permissions: List<String>?, allGranted: Boolean) {
                            // A partial grant opens system settings directly, while an outright
                            // denial shows the explaining dialog first.
                            if (allGranted) {
                                startChoosePic()
                            } else {
                                PermissionChecker.gotoPermissionSettings(this@MainActivity)
                            }
                        }

                        override fun onPermissionDenied(permissions: List<String>?, doNotAskAgain: Boolean) {
                            showPermsSettingDialog()
                        }
                    })
        }

        findViewById<Button>(R.id.cameraBtn).setOnClickListener {
            PermissionChecker.with(this).constantRequest().permission(CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE)
                    .request(object : OnPermissionCallbacks {
                        override fun onPermissionGranted(permissions: List<String>?, allGranted: Boolean) {
                            // Unlike the gallery button, a partial grant here shows the settings
                            // dialog instead of opening settings directly.
                            if (allGranted) {
                                startTakePhoto()
                            } else {
                                showPermsSettingDialog()
                            }
                        }

                        override fun onPermissionDenied(permissions: List<String>?, doNotAskAgain: Boolean) {
                            showPermsSettingDialog()
                        }

                    })
        }
    }

    /**
     * Reuses CHOOSE_REQUEST, so a captured photo goes through the same onActivityResult branch as
     * a gallery pick.
     */
    fun startTakePhoto() {
        PictureSelector.create(this)
                .openCamera(PictureMimeType.ofImage())
                .forResult(PictureConfig.CHOOSE_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Runs only on RESULT_OK, so cancelling the picker keeps the previous undo steps,
            // while a new image starts its editing session without them.
            ImageUndoManager.sharedManager().clear()
            when (requestCode) {
                PictureConfig.CHOOSE_REQUEST -> {
                    val selectList = PictureSelector.obtainMultipleResult(data)
                    // Both the gallery (maxSelectNum 1) and the camera return a single image, so
                    // the first entry is the selected one.
                    val media = selectList[0]
                    val path: String = media.path

                    val intent = Intent(this, CutoutActivity::class.java)
                    // CutoutActivity reads the path under the key imgPath, so both sides must use
                    // the same key.
                    intent.putExtra("imgPath", path)
                    startActivity(intent)
                }
            }
        }
    }

}
