package de.dalnelin.irl

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import de.dalnelin.irl.databinding.ActivityMainBinding
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/**
 * Runs the backend stand-in, stubs/StreamBackend.java, as its own process for the given keys,
 * points ServerApi at it and collects the lines it prints.
 */
class Backend(vararg keys: String) : AutoCloseable {
    val port = ServerSocket(0).use { it.localPort }
    val lines = CopyOnWriteArrayList<String>()
    private val process = ProcessBuilder(File(System.getProperty("java.home"), "bin/java").path,
        "stubs/StreamBackend.java", "$port", *keys).redirectErrorStream(true).start()

    init {
        thread(isDaemon = true) { process.inputStream.bufferedReader().forEachLine { lines += it } }
        await { lines.isNotEmpty() }
        System.setProperty("irl.backend", "http://127.0.0.1:$port")
    }

    fun count(line: String) = lines.count { it == line }

    override fun close() = process.destroy()
}

/** Runs what is due on the main looper, with short real pauses for IO threads, until [done]. */
fun await(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 15_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** The connect screen's views, bound as the activity binds them. */
val MainActivity.views get() =
    ActivityMainBinding.bind(findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0))

/** Enters the key and taps VERBINDEN; returns the intent of the screen MainActivity opens. */
fun connect(main: MainActivity, key: String): Intent {
    main.views.etStreamKey.setText(key)
    main.views.btnStart.performClick()
    var next: Intent? = null
    await { shadowOf(main).nextStartedActivity?.also { next = it } != null }
    return next!!
}

/** Opens the stream screen and answers its permission prompt as a user would. */
fun openStream(intent: Intent, grant: Boolean = true): ActivityController<StreamActivity> {
    val controller = Robolectric.buildActivity(StreamActivity::class.java, intent).setup()
    val activity = controller.get()
    val asked = shadowOf(activity).lastRequestedPermission
    if (grant) shadowOf(activity.application).grantPermissions(*asked.requestedPermissions)
    val result = if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        IntArray(asked.requestedPermissions.size) { result })
    return controller
}
