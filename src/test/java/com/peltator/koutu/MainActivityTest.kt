package com.peltator.koutu

import android.Manifest.permission.READ_PHONE_STATE
import android.widget.Button
import com.peltator.koutu.activity.MainActivity
import com.peltator.koutu.host.KoutuRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(KoutuRunner::class)
class MainActivityTest {
    /** J1, and the README's start command: the launcher intent starts App, then MainActivity. */
    @Test
    fun start() {
        val main: MainActivity = start(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        assertTrue(App.mAppPath.endsWith("/koutu/"))
        assertEquals("Pick a picture", main.findViewById<Button>(R.id.chooseBtn).text)
        assertEquals("Take a photo", main.findViewById<Button>(R.id.cameraBtn).text)
        assertTrue(READ_PHONE_STATE in shadowOf(main).lastRequestedPermission.requestedPermissions)
        screenshot(main, "main")
    }
}
