/*
 * Shared base for the app's screens. On creation it requests the phone-state permission; both
 * callbacks are empty, so nothing depends on the outcome. Subclasses get two helpers: a
 * single-image gallery picker, whose result comes back through their onActivityResult under
 * PictureConfig.CHOOSE_REQUEST, and a dialog that sends the user to the app's permission settings.
 * Each resume and pause is reported to the analytics agent.
 */
package com.peltator.koutu.activity

import android.Manifest
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import com.luck.picture.lib.PictureSelector
import com.luck.picture.lib.config.PictureConfig
import com.luck.picture.lib.config.PictureMimeType
import com.umeng.analytics.MobclickAgent
import com.peltator.koutu.R
import com.peltator.koutu.utils.DisplayUtil
import com.xslczx.permissions.OnPermissionCallbacks
import com.xslczx.permissions.PermissionChecker

open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        PermissionChecker.with(this).constantRequest().permission(Manifest.permission.READ_PHONE_STATE)
                .request(object : OnPermissionCallbacks {
                    override fun onPermissionGranted(permissions: MutableList<String>?, allGranted: Boolean) {
                    }

                    override fun onPermissionDenied(permissions: MutableList<String>?, doNotAskAgain: Boolean) {
                    }
                })
    }

    /**
     * Opens the gallery for exactly one still image, with GIFs excluded and no camera tile, and
     * delivers the choice to the calling activity's onActivityResult.
     */
    fun startChoosePic() {
        PictureSelector.create(this)
                .openGallery(PictureMimeType.ofImage())
                .maxSelectNum(1)
                .imageSpanCount(4)
                .selectionMode(PictureConfig.SINGLE)
                .previewImage(true)
                .isCamera(false)
                .isZoomAnim(true)
                .sizeMultiplier(0.5f)
                .isGif(false)
                .forResult(PictureConfig.CHOOSE_REQUEST)
    }

    fun showPermsSettingDialog() {
        val view = View.inflate(this, R.layout.dialog_permission_setting, null)

        val refuseView = view.findViewById<TextView>(R.id.refuse)

        val confirmView = view.findViewById<TextView>(R.id.confirm)

        val dialog = AlertDialog.Builder(this)
                .setView(view)
                .create()

        // The size is changed only after show(), because the dialog window applies its default
        // layout when shown and would override attributes set before it.
        dialog.show()

        val window = dialog.window!!
        val layoutParams = window.attributes
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Width is 85% of the screen width, e.g. 1080 px gives 918 px, while the height follows
        // the content.
        layoutParams.width = (DisplayUtil.getScreenWidth(this) * 0.85).toInt()
        window.attributes = layoutParams

        refuseView.setOnClickListener {
            dialog.dismiss()
        }

        confirmView.setOnClickListener {
            // Dismisses first, then opens the system settings page for this app, where permissions
            // can be granted by hand.
            dialog.dismiss()

            PermissionChecker.gotoPermissionSettings(this@BaseActivity)
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with MobclickAgent.onPause below; a subclass keeps both reports only if it calls
        // super in these overrides.
        MobclickAgent.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPause(this)
    }
}
