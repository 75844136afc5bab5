/*
 * Runs an SRT live-stream session from the phone camera. It reads the connection and encoder
 * settings from the launching intent, and starts the back-camera preview once camera and
 * microphone permissions are granted. It then keeps two coroutines on the lifecycle scope: one
 * polls every 3 s and starts the stream whenever nothing is streaming and BRB is off, so every
 * reconnect happens there; the other sends a heartbeat for the stream key every 5 s. The brb flag
 * ties the buttons, the polling loop and the connection callbacks together, wantStream ends both
 * loops, and stopAll tears everything down and tells the server the stream stopped.
 */
package de.dalnelin.irl

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.pedro.common.ConnectChecker
import com.pedro.encoder.input.video.CameraHelper
import com.pedro.library.srt.SrtCamera2
import de.dalnelin.irl.databinding.ActivityStreamBinding
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Implements ConnectChecker because the activity passes itself to SrtCamera2 and receives its
 * connection events in the callbacks below.
 */
class StreamActivity : AppCompatActivity(), ConnectChecker {

    lateinit var b: ActivityStreamBinding
    lateinit var camera: SrtCamera2
    private var job: Job? = null
    private var hbJob: Job? = null
    /**
     * While true, the polling loop skips starting the stream and the failure and disconnect
     * callbacks leave the BRB status alone.
     */
    private var brb = false
    private var muted = false
    var front = false
    private lateinit var streamKey: String
    private var srtPort = 5200
    private var serverIp = "203.0.113.10"
    private var width = 1280
    private var height = 720
    private var bitrate = 4_608_000
    /**
     * Built on every read, so it reflects the intent values set in onCreate; with srtPort 5200 the
     * URL ends in ":5200".
     */
    private val url get() = "srt://$serverIp:$srtPort"
    /**
     * Loop condition for both coroutines started in initCamera; stopAll clears it.
     */
    private var wantStream = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        b = ActivityStreamBinding.inflate(layoutInflater)
        setContentView(b.root)

        // Missing extras fall back to the field defaults; a missing key becomes an empty string,
        // which heartbeat and stopStream then receive as it is.
        streamKey  = intent.getStringExtra("stream_key") ?: ""
        srtPort    = intent.getIntExtra("srt_port", 5200)
        serverIp   = intent.getStringExtra("server_ip") ?: "203.0.113.10"
        width      = intent.getIntExtra("width",   1280)
        height     = intent.getIntExtra("height",  720)
        bitrate    = intent.getIntExtra("bitrate", 4_608_000)

        camera = SrtCamera2(b.glView, this)

        // Both buttons call the same toggle, so either one flips the current BRB state.
        b.btnBrb.setOnClickListener    { toggleBrb() }
        b.btnGoLive.setOnClickListener { toggleBrb() }
        b.btnStop.setOnClickListener   { stopAll() }

        // toggleBrb checks muted before it touches audio, so a muted mic stays off when BRB is
        // left.
        b.btnMute.setOnClickListener {
            muted = !muted
            if (muted) camera.disableAudio() else camera.enableAudio()
            b.btnMute.text = if (muted) "MIC AUS" else "MIC"
            b.btnMute.alpha = if (muted) 0.5f else 1f
        }

        b.btnCam.setOnClickListener {
            lifecycleScope.launch {
                try {
                    // Wenn Stream laeuft: erst stopStream, warten, dann switchCamera
                    val wasStreaming = camera.isStreaming
                    if (wasStreaming) {
                        runCatching { camera.stopStream() }
                    }
                    // The pause also runs when nothing was streaming; a stopped stream is
                    // restarted later by the polling loop, not here.
                    delay(400)
                    camera.switchCamera()
                    front = !front
                    runOnUiThread { b.btnCam.text = if (front) "BACK" else "CAM" }
                } catch (e: Exception) {
                    runOnUiThread { Toast.makeText(this@StreamActivity, "Cam Fehler", Toast.LENGTH_SHORT).show() }
                }
            }
        }

        // Without permissions, initCamera runs later from onRequestPermissionsResult.
        if (hasPermissions()) initCamera() else askPermissions()
    }

    private fun initCamera() {
        var ok = false
        try {
            // The preview always starts on the back camera, which matches front starting as false.
            camera.startPreview(CameraHelper.Facing.BACK)
        } catch (e: Exception) {
            Toast.makeText(this, "Kamera Fehler: ${e.message}", Toast.LENGTH_LONG).show()
            return
        }

        try {
            // The && short-circuits: if prepareAudio returns false, video is never prepared, and a
            // thrown exception leads to the same failure toast.
            if (camera.prepareAudio() &&
                camera.prepareVideo(width, height, 30, bitrate, 0)) {
                ok = true
            }
        } catch (e: Exception) {
            // ok bleibt false
        }

        if (!ok) {
            Toast.makeText(this, "Vorbereitung fehlgeschlagen", Toast.LENGTH_LONG).show()
            return
        }

        // Verbindungsschleife mit Retry
        wantStream = true
        job = lifecycleScope.launch {
            while (wantStream) {
                // The isStreaming check stops a second start while a stream is up; for example, a
                // start that fails at 0 s is retried at 3 s.
                if (!brb && !camera.isStreaming) {
                    setStatus("VERBINDE", "#7c3aed")
                    try {
                        camera.startStream(url)
                    } catch (_: Exception) {
                        setStatus("FEHLER", "#ef4444")
                    }
                }
                // Polling: alle 3s pruefen ob reconnect noetig
                delay(3000)
            }
        }

        // Heartbeat alle 5s
        hbJob = lifecycleScope.launch {
            while (wantStream) {
                // The delay comes first, so the first heartbeat goes out 5 s after setup.
                delay(5000)
                // Errors are swallowed so that one failed heartbeat does not end the loop.
                try { ServerApi.heartbeat(streamKey) } catch (_: Exception) {}
            }
        }
    }

    // ── BRB: Kamera LAEUFT weiter (Vorschau aktiv), nur Stream wird gestoppt ──

    private fun toggleBrb() {
        // The flag flips before the branch, so true here means BRB was just entered.
        brb = !brb
        if (brb) {
            // 1. Stream stoppen
            runCatching { camera.stopStream() }
            // 2. Audio aus (Kamera laeuft weiter fuer Vorschau)
            if (!muted) camera.disableAudio()

            // 3. BRB-Overlay einblenden + Buttons aktualisieren
            b.brbOverlay.visibility = View.VISIBLE
            b.btnBrb.text = "LIVE"
            // The button now offers the way back, labelled LIVE.
            b.btnBrb.backgroundTintList = tint("#22c55e")
            setStatus("BRB", "#f97316")

        } else {
            // 1. BRB-Overlay ausblenden + UI sofort
            b.brbOverlay.visibility = View.GONE
            b.btnBrb.text = "BRB"
            b.btnBrb.backgroundTintList = tint("#f97316")

            // 2. Audio wieder an
            if (!muted) camera.enableAudio()

            // 3. Stream-Job weckt sich innerhalb von 3s auf und verbindet neu
            setStatus("VERBINDE", "#7c3aed")
            // Kein sofortiges Stream-Start hier — der polling-job uebernimmt
        }
    }

    // ── Stop ──

    private fun stopAll() {
        // Clearing brb as well means no BRB state carries over into the teardown.
        wantStream = false
        brb = false
        job?.cancel()
        hbJob?.cancel()
        // Each teardown step is wrapped in runCatching so the remaining steps still run if one of
        // them throws.
        runCatching { camera.stopStream() }
        runCatching { camera.stopPreview() }
        // NonCancellable: from onDestroy the lifecycleScope is already cancelled.
        lifecycleScope.launch(NonCancellable) { ServerApi.stopStream(streamKey) }
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        stopAll()
    }

    // ── ConnectChecker ──

    override fun onConnectionStarted(url: String) {}
    override fun onConnectionSuccess() { runOnUiThread { setStatus("LIVE", "#22c55e") } }
    override fun onConnectionFailed(reason: String) {
        // Outside BRB, a failed connection shows the BRB status until the polling loop reconnects.
        runOnUiThread { if (!brb) setStatus("BRB", "#f97316") }
        // SRT-Verbindung weg: Stream sauber stoppen damit polling-job neu verbindet
        runCatching { camera.stopStream() }
    }
    override fun onDisconnect() {
        runOnUiThread { if (!brb) setStatus("RECONNECT", "#FFCC00") }
    }
    override fun onAuthError() {}
    override fun onAuthSuccess() {}
    override fun onNewBitrate(bitrate: Long) {
        // The reported value is in bits per second; 4608000 shows as "4608 kbps".
        runOnUiThread { b.tvBitrate.text = "${bitrate / 1000} kbps" }
    }

    // ── Berechtigungen ──

    private fun hasPermissions() =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    private fun askPermissions() {
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), 1)
    }

    override fun onRequestPermissionsResult(code: Int, perms: Array<out String>, results: IntArray) {
        super.onRequestPermissionsResult(code, perms, results)
        // all() is true for an empty array, so initCamera also runs when the results arrive empty.
        if (results.all { it == PackageManager.PERMISSION_GRANTED }) initCamera()
        else Toast.makeText(this, "Kamera & Mikro Berechtigung benoetigt", Toast.LENGTH_LONG).show()
    }

    private fun setStatus(t: String, hex: String) {
        b.tvStatus.text = t
        // hex must be in "#RRGGBB" form: substring(1) drops the '#', and "#CC" puts an alpha byte
        // in front, so "#22c55e" becomes "#CC22c55e".
        b.tvStatus.setBackgroundColor(Color.parseColor("#CC" + hex.substring(1)))
    }

    /**
     * Uses the colour as given, with no added alpha, unlike setStatus.
     */
    private fun tint(hex: String) = ColorStateList.valueOf(Color.parseColor(hex))
}
