package com.peltator.koutu

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.support.v4.content.FileProvider
import android.view.MotionEvent
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Shared steps of the tests: the app's own Application, its activities and files. */
val app: Application get() = RuntimeEnvironment.getApplication()

fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

/** The user answers the activity's last permission request, allowing the given permissions. */
fun answer(activity: Activity, vararg granted: String) {
    val request = shadowOf(activity).lastRequestedPermission
    grant(*granted)
    val asked = request.requestedPermissions
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.size) { if (asked[it] in granted) 0 else -1 }))
}

/** Runs the main looper until done() holds; background work (Luban, grabCut) goes on meanwhile. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 120_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/**
 * Starts the activity that an intent names, as Android would. Robolectric keeps FileProvider's
 * cached roots from test to test while each test has its own storage folders: they are dropped.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Activity> start(intent: Intent): T {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()
}

fun screenshot(activity: Activity, name: String): Bitmap {
    val root = activity.window.decorView
    val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
    root.draw(Canvas(bitmap))
    File("target/screenshots").mkdirs()
    File("target/screenshots/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return bitmap
}

/** A picture with a clear object: a yellow square in the middle of a dark blue ground. */
fun picture(file: File, width: Int = 240, height: Int = 180): File {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    canvas.drawColor(Color.rgb(20, 30, 120))
    canvas.clipRect(width / 3, height / 3, width * 2 / 3, height * 2 / 3)
    canvas.drawColor(Color.rgb(250, 220, 40))
    file.parentFile.mkdirs()
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
    return file
}

/** One finger (x, y pairs) or two (x0, y0, x1, y1 for each step) moved across a view. */
fun touch(view: View, action: Int, vararg xy: Float) {
    val count = xy.size / 2
    val ids = Array(count) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
    val coords = Array(count) { MotionEvent.PointerCoords().apply { x = xy[2 * it]; y = xy[2 * it + 1]; pressure = 1f; size = 1f } }
    val time = SystemClock.uptimeMillis()
    val event = MotionEvent.obtain(time, time, action, count, ids, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
    view.dispatchTouchEvent(event)
    event.recycle()
}
