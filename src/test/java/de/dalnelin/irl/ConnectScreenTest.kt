/*
 * Robolectric tests of the connect screen, MainActivity, against a backend process that accepts
 * only the key "key-1". Each test launches the screen and fills in its key field and spinners. It
 * then taps the button and checks the toasts, the extras of the intent that opens StreamActivity,
 * and the lines the backend printed. The backend is a field, so each test instance starts its own
 * process on a free port, and stop closes it after the test.
 */
package de.dalnelin.irl

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConnectScreenTest {
    private val backend = Backend("key-1")

    @After
    fun stop() = backend.close()

    /**
     * setup() takes the activity through its lifecycle up to resumed and visible, so its views are
     * bound and their listeners are set.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun opensWithChoicesAndFirstLaunchDefaults() {
        val main = launch()
        val res = main.views.spinnerRes
        val br = main.views.spinnerBitrate
        assertEquals(listOf("1920x1080", "1280x720", "854x480"), (0 until res.count).map { res.getItemAtPosition(it) })
        assertEquals(listOf("6000 kbps", "4500 kbps", "3000 kbps", "1500 kbps"), (0 until br.count).map { br.getItemAtPosition(it) })
        // With nothing stored from an earlier launch, the middle entries are preselected: 1280x720
        // of three and 4500 kbps of four.
        assertEquals("1280x720", res.selectedItem)
        assertEquals("4500 kbps", br.selectedItem)
        assertEquals("", main.views.etStreamKey.text.toString())
    }

    @Test
    fun emptyKeyOnlyAsksForKey() {
        val main = launch()
        main.views.etStreamKey.setText("  ")
        main.views.btnStart.performClick()
        // A real pause and then an idle give an IO thread time to finish and post its result, so
        // the checks below would see a request if one had been made.
        Thread.sleep(300)
        shadowOf(main.mainLooper).idle()
        assertEquals("Stream Key eingeben", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(main).nextStartedActivity)
        // The only line is the backend's "listening on" line, which shows that no HTTP request
        // reached it.
        assertEquals(1, backend.lines.size)
        assertTrue(main.views.btnStart.isEnabled)
    }

    @Test
    fun knownKeyOpensStreamScreenWithBackendIngestAndChoices() {
        val next = connect(launch(), "key-1")
        assertEquals(StreamActivity::class.java.name, next.component!!.className)
        assertEquals("key-1", next.getStringExtra("stream_key"))
        // server_ip and srt_port come from the backend's start reply, and its UDP port is picked
        // freely, so the port can only be checked as positive.
        assertEquals("127.0.0.1", next.getStringExtra("server_ip"))
        assertTrue(next.getIntExtra("srt_port", 0) > 0)
        assertEquals(1280, next.getIntExtra("width", 0))
        assertEquals(720, next.getIntExtra("height", 0))
        // The spinner's 4500 kbps becomes 4500 * 1024 = 4,608,000 in the bitrate extra.
        assertEquals(4500 * 1024, next.getIntExtra("bitrate", 0))
        assertEquals(1, backend.count("POST /api/stream/start key-1"))
    }

    @Test
    fun refusedOrUnreachableBackendShowsErrorAndButtonIsUsableAgain() {
        val main = launch()
        val button = main.views.btnStart
        main.views.etStreamKey.setText("other")
        button.performClick()
        // This is checked before the looper runs, while the request is still pending: the button
        // is disabled and shows "Verbinde...".
        assertEquals("Verbinde...", button.text.toString())
        assertTrue(!button.isEnabled)
        await { button.isEnabled }
        // For a key that is not on its list, the backend replies ok=false with an error text, and
        // the screen shows that text after "Fehler: ".
        assertEquals("Fehler: unknown stream key", ShadowToast.getTextOfLatestToast())
        assertEquals("VERBINDEN", button.text.toString())

        // With the backend process gone, the same click fails while connecting, so the toast
        // carries the connection error instead.
        backend.close()
        button.performClick()
        await { button.isEnabled }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Fehler: Failed to connect"))
        assertNull(shadowOf(main).nextStartedActivity)
    }

    @Test
    fun choicesComeBackOnNextLaunch() {
        val main = launch()
        // Positions 2 and 3 are 854x480 and 1500 kbps in the lists checked above.
        main.views.spinnerRes.setSelection(2)
        main.views.spinnerBitrate.setSelection(3)
        val next = connect(main, "key-1")
        assertEquals(854 to 480, next.getIntExtra("width", 0) to next.getIntExtra("height", 0))
        assertEquals(1500 * 1024, next.getIntExtra("bitrate", 0))

        // A second launch in the same test must come up with the key and the choices that the
        // connect used.
        val again = launch()
        assertEquals("key-1", again.views.etStreamKey.text.toString())
        assertEquals("854x480", again.views.spinnerRes.selectedItem)
        assertEquals("1500 kbps", again.views.spinnerBitrate.selectedItem)
    }
}
