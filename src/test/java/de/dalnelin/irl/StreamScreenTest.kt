/*
 * Tests the stream screen against a backend that accepts "key-1". Each test reaches the screen
 * through connect and openStream, drives its buttons, and then checks the status text,
 * camera.isStreaming and what the backend printed. That includes the "srt key-1: ..." lines for
 * datagrams sent once a second, which carry resolution, bitrate, audio and facing. advance moves
 * only the main looper's clock, for delayed retries and heartbeats. await runs the looper with
 * real pauses, so backend and sender threads can answer. heldConnections reads ServerApi's HTTP
 * client by reflection, to show that finished requests give their connections back.
 */
package de.dalnelin.irl

import android.Manifest
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StreamScreenTest {
    private val backend = Backend("key-1")

    @After
    fun stop() = backend.close()

    private fun status(a: StreamActivity) = a.b.tvStatus.text.toString()

    /**
     * idleFor runs every main-looper task that falls due within the given simulated seconds,
     * without waiting that long in real time.
     */
    private fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Opens the stream screen from the connect screen and waits until it is LIVE. */
    private fun live(): ActivityController<StreamActivity> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val stream = openStream(connect(main, "key-1"))
        await { status(stream.get()) == "LIVE" }
        return stream
    }

    /** How many of ServerApi's connections a call or an unclosed response still holds. */
    private fun heldConnections() = (ServerApi::class.java.getDeclaredField("client")
        .apply { isAccessible = true }.get(null) as OkHttpClient).connectionPool
        .let { it.connectionCount() - it.idleConnectionCount() }

    /** Waits until the ingest is sent a datagram holding [text] after what it had got so far. */
    private fun ingestGets(text: String) {
        // Only lines printed after this call count, so a datagram sent before the action being
        // checked can't end the wait.
        val seen = backend.lines.size
        await { backend.lines.drop(seen).any { it.startsWith("srt key-1:") && text in it } }
    }

    @Test
    fun refusedPermissionsShowToastAndNothingStreams() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With grant = false, both requested permissions are answered as denied.
        val stream = openStream(connect(main, "key-1"), grant = false).get()
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            shadowOf(stream).lastRequestedPermission.requestedPermissions.toList())
        assertEquals("Kamera & Mikro Berechtigung benoetigt", ShadowToast.getTextOfLatestToast())
        // Three simulated seconds cover the retry delay seen in the reconnect test, so no stream
        // starts later either.
        advance(3)
        assertFalse(stream.camera.isStreaming)
        assertTrue(backend.lines.none { it.startsWith("srt") })
    }

    @Test
    fun streamGoesLiveAtIngestAndReconnectsWhenItIsGone() {
        val stream = live().get()
        // The screen shows the bitrate reported on connection success, 4500 * 1024 = 4,608,000
        // bps, as 4608 kbps.
        await { stream.b.tvBitrate.text.toString() == "4608 kbps" }
        // This is ARGB with alpha 0xCC; the Int conversion is needed because the Long literal is
        // above Int.MAX_VALUE.
        assertEquals(0xCC22C55E.toInt(), (stream.b.tvStatus.background as ColorDrawable).color)
        assertTrue(backend.count("srt key-1: 1280x720 30fps 4608000bps audio=on facing=BACK") > 0)

        // Stopping the key closes its ingest socket. The sender's next receive then times out
        // after 2 s and reports a failure, which the screen shows as RECONNECT.
        runBlocking { ServerApi.stopStream("key-1") }
        await { status(stream) == "RECONNECT" }
        assertFalse(stream.camera.isStreaming)
        // After the simulated retry delay, the screen starts a new stream and shows VERBINDE until
        // that stream connects.
        advance(3)
        assertEquals("VERBINDE", status(stream))
        assertTrue(stream.camera.isStreaming)
    }

    @Test
    fun heartbeatReachesBackendEveryFiveSeconds() {
        // The count is taken before going live, so connections left by earlier work are not
        // charged to the heartbeat.
        val held = heldConnections()
        live()
        // Each five simulated seconds must bring exactly one more heartbeat request.
        advance(5)
        await { backend.count("heartbeat key-1") == 1 }
        advance(5)
        await { backend.count("heartbeat key-1") == 2 }
        // Every heartbeat response must have been closed, which leaves no more busy connections
        // than at the start.
        await { heldConnections() <= held }
    }

    @Test
    fun brbStopsStreamAndGoLiveReconnects() {
        val stream = live().get()
        stream.b.btnBrb.performClick()
        assertFalse(stream.camera.isStreaming)
        assertEquals(View.VISIBLE, stream.b.brbOverlay.visibility)
        assertEquals("LIVE", stream.b.btnBrb.text.toString())
        assertEquals("BRB", status(stream))
        // In BRB mode the retry delay passes without a new stream.
        advance(3)
        assertFalse(stream.camera.isStreaming)

        stream.b.btnGoLive.performClick()
        assertEquals(View.GONE, stream.b.brbOverlay.visibility)
        assertEquals("BRB", stream.b.btnBrb.text.toString())
        assertEquals("VERBINDE", status(stream))
        advance(3)
        await { status(stream) == "LIVE" }
        // A fresh datagram after Go Live shows that the ingest really gets data again.
        ingestGets("audio=on")
    }

    @Test
    fun muteTurnsMicrophoneOffAndOn() {
        val stream = live().get()
        stream.b.btnMute.performClick()
        assertEquals("MIC AUS", stream.b.btnMute.text.toString())
        // The sender reads the audio flag each round, so the next datagram, within about a second,
        // says audio=off.
        ingestGets("audio=off")
        stream.b.btnMute.performClick()
        assertEquals("MIC", stream.b.btnMute.text.toString())
        ingestGets("audio=on")
    }

    @Test
    fun cameraSwitchStopsStreamAndLoopReconnectsWithOtherCamera() {
        val stream = live().get()
        stream.b.btnCam.performClick()
        // 400 ms of looper time lets the delayed switch run. Afterwards the button names the other
        // camera, BACK, because the front one is now in use.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals("BACK", stream.b.btnCam.text.toString())
        assertFalse(stream.camera.isStreaming)
        advance(3)
        // The reconnect after the switch streams with the front camera.
        ingestGets("facing=FRONT")
        await { status(stream) == "LIVE" }
    }

    @Test
    fun stopEndsStreamTellsBackendAndClosesScreen() {
        val held = heldConnections()
        val stream = live().get()
        stream.b.btnStop.performClick()
        assertFalse(stream.camera.isStreaming)
        // Stop closes the screen at once. Telling the backend happens in the background, so the
        // test waits for it below.
        assertTrue(stream.isFinishing)
        await { backend.count("stopped key-1") == 1 }
        // The stop request's response must be closed too, and the pool returns to its earlier
        // count.
        await { heldConnections() <= held }
    }

    @Test
    fun destroyedScreenAlsoEndsStreamAndTellsBackend() {
        // Leaving the screen by lifecycle alone, without the stop button, must also end the stream
        // and send the stop.
        val stream = live().pause().stop().destroy().get()
        assertFalse(stream.camera.isStreaming)
        await { backend.count("stopped key-1") == 1 }
    }
}
