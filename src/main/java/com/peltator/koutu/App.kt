/*
 * Application that, at process start, installs MultiDex, stores the external-storage koutu folder
 * path in a static field shared app-wide, and initializes the Umeng SDK.
 */
package com.peltator.koutu

import android.app.Application
import android.content.Context
import android.os.Environment
import android.support.multidex.MultiDex
import com.umeng.commonsdk.UMConfigure

class App : Application() {
    override fun onCreate() {
        super.onCreate()

        mAppPath = Environment.getExternalStorageDirectory().absolutePath + "/koutu/"
        UMConfigure.init(this, null, null, UMConfigure.DEVICE_TYPE_PHONE, null)
    }

    override fun attachBaseContext(base: Context?) {
        super.attachBaseContext(base)
        MultiDex.install(base)
    }

    companion object {
        /**
         * Set in onCreate, so any read before Application.onCreate throws.
         */
        lateinit var mAppPath: String
    }
}
