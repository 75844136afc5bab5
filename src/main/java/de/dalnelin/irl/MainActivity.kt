/*
 * Collects a stream key, resolution and bitrate, remembers them in the "irl" preferences, and
 * hands them to StreamActivity once the server accepts the key. onCreate restores the saved key
 * and spinner positions. The start button then checks the key, saves the current choices and asks
 * ServerApi to start a stream inside lifecycleScope. The server's SRT port and IP are passed to
 * StreamActivity as Intent extras, together with the chosen settings.
 */
package de.dalnelin.irl

import android.content.Context
import android.content.SharedPreferences
import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import de.dalnelin.irl.databinding.ActivityMainBinding
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    private lateinit var b: ActivityMainBinding
    private val prefs: SharedPreferences by lazy { getSharedPreferences("irl", Context.MODE_PRIVATE) }

    private val resOptions = arrayOf("1920x1080", "1280x720", "854x480")
    private val bitrateOptions = arrayOf("6000 kbps", "4500 kbps", "3000 kbps", "1500 kbps")
    /**
     * Parallel to bitrateOptions: both are read with the same spinner position, so their entries
     * must stay in matching order and count.
     */
    private val bitrateKbps = intArrayOf(6000, 4500, 3000, 1500)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        b.etStreamKey.setText(prefs.getString("stream_key", ""))

        val rAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, resOptions)
        rAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        b.spinnerRes.adapter = rAdapter
        // When nothing is saved, index 1 is used, which selects 1280x720; the bitrate spinner
        // likewise defaults to 4500 kbps.
        b.spinnerRes.setSelection(prefs.getInt("res", 1))

        val bAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, bitrateOptions)
        bAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        b.spinnerBitrate.adapter = bAdapter
        b.spinnerBitrate.setSelection(prefs.getInt("br", 1))

        b.btnStart.setOnClickListener {
            val key = b.etStreamKey.text.toString().trim()
            if (key.isEmpty()) {
                Toast.makeText(this, "Stream Key eingeben", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val ri = b.spinnerRes.selectedItemPosition
            val bi = b.spinnerBitrate.selectedItemPosition
            // Splitting "1280x720" gives ["1280", "720"], which are later parsed as width and
            // height.
            val res = resOptions[ri].split("x")

            prefs.edit().putString("stream_key", key).putInt("res", ri).putInt("br", bi).apply()

            // Disabled while the request runs, so repeated taps cannot start several server calls
            // at once.
            b.btnStart.isEnabled = false
            b.btnStart.text = "Verbinde..."

            lifecycleScope.launch {
                try {
                    val info = ServerApi.startStream(key)
                    startActivity(Intent(this@MainActivity, StreamActivity::class.java).apply {
                        putExtra("stream_key", key)
                        putExtra("srt_port", info.srtPort)
                        putExtra("server_ip", info.serverIp)
                        putExtra("width", res[0].toInt())
                        putExtra("height", res[1].toInt())
                        // The kbps value is multiplied by 1024, so 4500 kbps becomes 4,608,000.
                        putExtra("bitrate", bitrateKbps[bi] * 1024)
                    })
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, "Fehler: ${e.message}", Toast.LENGTH_LONG).show()
                } finally {
                    // This runs after success as well as failure, so the button works again once
                    // StreamActivity opens or the error toast shows.
                    b.btnStart.isEnabled = true
                    b.btnStart.text = "VERBINDEN"
                }
            }
        }
    }
}
