/*
 * Runs the whole app in Robolectric against a backend started for one key. The key is read from
 * -Dkey and defaults to "mein-key". It opens the manifest's launcher activity and connects with
 * the key. It then grants the permission prompt and samples the stream screen's status and bitrate
 * texts for a while. Finally it taps stop and waits until the backend has logged the stop. It
 * saves PNG screenshots of both screens under target/ and prints the distinct texts shown and
 * every backend line.
 */
package de.dalnelin.irl

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

/**
 * The start, not a test: runs the app in Robolectric from the manifest's launcher activity against
 * the backend stand-in, doing what a user does with the key given as -Dkey.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun run() {
        val key = System.getProperty("key", "mein-key")
        Backend(key).use { backend ->
            val app = RuntimeEnvironment.getApplication()
            // The !! fails the run if the manifest declares no launcher activity.
            val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            @Suppress("UNCHECKED_CAST")
            val launcher = Class.forName(launch.component!!.className) as Class<MainActivity>
            val main = Robolectric.buildActivity(launcher, launch).setup().get()
            screenshot(main, "connect")

            val stream = openStream(connect(main, key)).get()
            // A linked set keeps the texts in the order first seen and drops repeats, so each
            // distinct status appears once in the printed line.
            val shown = linkedSetOf<String>()
            // Each round moves the looper clock 500 ms and pauses 200 ms in real time for the
            // sender and IO threads. Twenty rounds make about 10 s of looper time.
            repeat(20) {
                // trim removes the trailing space while the bitrate text is still empty.
                shown += "${stream.b.tvStatus.text} ${stream.b.tvBitrate.text}".trim()
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                Thread.sleep(200)
                shadowOf(Looper.getMainLooper()).idle()
            }
            println("Stream screen showed: " + shown.joinToString(" | "))
            screenshot(stream, "stream")
            stream.b.btnStop.performClick()
            // The stop reaches the backend from another thread, so this waits for its "stopped
            // <key>" line before use closes the backend process.
            await { backend.count("stopped $key") > 0 }
            println("Backend got:\n" + backend.lines.joinToString("\n"))
        }
    }

    private fun screenshot(activity: Activity, name: String) {
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes draw
        // produce real pixels.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory, and Android ignores the quality argument
        // for PNG.
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: target/$name.png")
    }
}
