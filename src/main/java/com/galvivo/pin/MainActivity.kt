/*
 * Runs the screen that connects to a chosen server, shows traffic and elapsed time, and ends the
 * login session. onCreate builds the server list from the saved "vpnData" JSON, starts two
 * one-second timers and an expiry lookup, and registers for callbacks. Button presses and Ctrl+G
 * go through toggle or startConnection, and the service callbacks funnel every reported state into
 * updateState, which drives the views and isConnected. The same profile id, 1L, is loaded in
 * onCreate and in startConnection. onDestroy undoes the registrations and stops the timers and
 * pending posts.
 */
package com.galvivo.pin

import android.app.Activity
import android.app.backup.BackupManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.VpnService
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.RemoteException
import android.text.format.Formatter
import android.view.KeyEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.github.shadowsocks.bg.f_2
import com.github.shadowsocks.database.d_2
import com.github.shadowsocks.utils.SingleInstanceActivity
import com.github.shadowsocks.utils.e_2
import com.galvivo.app.LoginActivity

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Timer
import kotlin.concurrent.fixedRateTimer

import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity(), com.github.shadowsocks.b.c_2.a, com.github.shadowsocks.f.b {
    /**
     * Only this class assigns it, through updateState, so the stored value is always the last one
     * passed there.
     */
    var state: f_2 = f_2.Idle
        private set
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * posted blocks run on the UI thread.
     */
    private val handler = Handler()
    private val connectionManager = com.github.shadowsocks.b.c_2(handler, true)

    private lateinit var statusText: TextView
    private lateinit var rxRateText: TextView
    private lateinit var rxTotalText: TextView
    private lateinit var txRateText: TextView
    private lateinit var txTotalText: TextView
    private lateinit var expiredText: TextView
    private lateinit var connectedTimeText: TextView
    /**
     * Epoch seconds taken at each startConnection; it stays 0 until the first attempt.
     */
    private var startTime = 0
    private lateinit var serverSpinner: Spinner
    private lateinit var connectButton: Button
    /**
     * Chooses toggle's branch; toggle sets it right after a press, and updateState overwrites it
     * from each reported state.
     */
    private var isConnected = false
    private lateinit var exitButton: TextView
    private var sessionTimeout = 86400 // 1 day in seconds

    private lateinit var logoImage: ImageView
    /**
     * Holds both fixedRateTimer instances so onDestroy can cancel them.
     */
    private val timers = ArrayList<Timer>()
    fun showStatus(text: CharSequence) = statusText.setText(text)

    /**
     * Holds the profile object loaded in onCreate, not the one startConnection loads again by id.
     */
    private class ServerSelectedListener(private val profile: d_2) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
            // Xử lý khi người dùng chọn một mục từ Spinner
            val selectedServer = parent.selectedItem as ServerEntry // Lấy đối tượng ServerEntry từ mục đã chọn
            // The cast holds because the adapter set in onCreate is filled with ServerEntry
            // objects only.
            profile.e(selectedServer.serverIp)

            com.github.shadowsocks.database.f_2.b.c(profile) // Cập nhật profile đã chọn
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    /**
     * A non-null msg is shown through the vpn_error string before the state is stored, and
     * stateListener hears every state, even those the when ignores.
     */
    private fun updateState(state: f_2, msg: String? = null, animate: Boolean = false) {
        msg?.apply {
            val resource = getString(R.string.vpn_error, msg)
            this@MainActivity.showStatus(resource)
        }
        this.state = state
        stateListener?.invoke(state)
        when (this.state) {
            f_2.Stopped -> {
                isConnected = false
                serverSpinner.isEnabled = true
                connectButton.setText("Connect")
                // A message shown just above stays on screen, since the clear only runs without
                // one.
                if (msg == null) statusText.setText("")
                connectButton.setText(R.string.connect)
                connectButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#c70848"))
                connectedTimeText.visibility = View.GONE

                rxRateText.visibility = View.GONE
                rxTotalText.visibility = View.GONE
                txRateText.visibility = View.GONE
                txTotalText.visibility = View.GONE
            }
            f_2.Connecting -> {
                connectButton.setText(R.string.connecting)
                isConnected = false
                connectButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#FF9800"))
                connectedTimeText.visibility = View.GONE

                rxRateText.visibility = View.GONE
                rxTotalText.visibility = View.GONE
                txRateText.visibility = View.GONE
                txTotalText.visibility = View.GONE
            }
            f_2.Connected -> {
                serverSpinner.isEnabled = false // Vô hiệu hóa Spinner
                statusText.setText("Connected")
                connectButton.setText("Connected")
                isConnected = true
                connectButton.backgroundTintList = ColorStateList.valueOf(Color.parseColor("#0b638a"))
                connectedTimeText.visibility = View.VISIBLE

                rxRateText.visibility = View.VISIBLE
                rxTotalText.visibility = View.VISIBLE
                txRateText.visibility = View.VISIBLE
                txTotalText.visibility = View.VISIBLE


            }
            else -> return
        }
    }

    /**
     * Unlike toggle, this leaves isConnected alone; Ctrl+G calls it.
     */
    private fun connect() {
        startConnection()
    }

    /** Called when connect button is clicked. */
    private fun toggle() {
        // The if-expression's value becomes the new flag, so the early return below leaves it
        // true.
        isConnected = if (!isConnected) {
            startConnection()
            true
        } else {
            if (!state.f()) return
            com.github.shadowsocks.a.h_3.i()
            false
        }
    }

    private fun startConnection() {
        // Stored in whole seconds so updateConnectedTime can subtract it from the current time.
        startTime = (System.currentTimeMillis() / 1000).toInt()
        connectButton.setText("Connecting...")
        com.github.shadowsocks.database.f_2.b.a()
        var profile = com.github.shadowsocks.database.f_2.b.a(1L)
        if (profile == null) profile = d_2()

        profile.c(1L)

        // The index saved under "tweak" is the one onCreate passes to setSelection on the next
        // launch.
        AccountPreferences.getInstance().putLong("tweak", serverSpinner.selectedItemPosition.toLong())
        // ArrayAdapter displays items through toString, so the profile gets the same text the
        // spinner shows.
        profile.n(serverSpinner.selectedItem.toString())
        com.github.shadowsocks.a.h_3.a(1L)
        e_2.c.a()
        if (com.github.shadowsocks.f.a.i_3.k() == "vpn") {
            // prepare returns an Intent only when the user still has to consent; when it returns
            // null, onActivityResult is called directly with RESULT_OK, so both paths reach
            // h_3.h() through request code 1.
            VpnService.prepare(this)?.apply { startActivityForResult(this, 1) } ?: onActivityResult(1, Activity.RESULT_OK, null)
        } else com.github.shadowsocks.a.h_3.h()
        try {
            com.github.shadowsocks.database.f_2.b.c(profile)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The four stats values fill, in order, rx rate, rx total, tx rate and tx total, each passed
     * through formatFileSize.
     */
    override fun a(tag: Long, stats: com.github.shadowsocks.b.e_2) {
                rxRateText.text = "↓"+Formatter.formatFileSize(this@MainActivity, stats.a())
                rxTotalText.text = Formatter.formatFileSize(this@MainActivity, stats.b())+"↓"
                txRateText.text = "↑"+Formatter.formatFileSize(this@MainActivity, stats.c())
                txTotalText.text = Formatter.formatFileSize(this@MainActivity, stats.d())+"↑"
        if (state != f_2.Stopping) {
        }
    }

    override fun a(tag: Long) { }

    override fun a(store: androidx.preference.PreferenceDataStore, key: String) {
        when (key) {
            "serviceMode" -> handler.post {
                connectionManager.a(this)
                connectionManager.a(this, this)
            }
        }
    }

    /** Called when activity starts. */
    override fun onStart() {
        super.onStart()
        // The manager gets 500L while the screen is started and 0L once it stops.
        connectionManager.a(500L)
    }

    /** Called when activity stops. */
    override fun onStop() {
        connectionManager.a(0L)
        super.onStop()
    }

    override fun f() {
        connectionManager.a(this)
        connectionManager.a(this, this)
    }

    override fun d() = updateState(f_2.Idle)

    override fun a(state: f_2, profileName: String?, msg: String?) {
        updateState(state, msg, true)
    }

    override fun a(service: com.github.shadowsocks.b.a) {
        // The service's state number indexes f_2's constants in declaration order; a
        // RemoteException while reading it falls back to Idle.
        updateState(try { f_2.values()[service.state] } catch (e: RemoteException) {
            f_2.Idle
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Code 1 is the one startConnection uses for both the consent screen and the direct
            // call.
            1 -> if (resultCode == Activity.RESULT_OK) com.github.shadowsocks.a.h_3.h() else {
                // No service starts, so the button goes back to Connect and can be pressed again.
                isConnected = false
                connectButton.setText(R.string.connect)
                showStatus(getString(R.string.vpn_permission_denied))
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /** Called when the activity is first created. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // An early return leaves every view unset and skips the timers, listeners and
        // registrations below.
        if (SingleInstanceActivity.g_3.a(this) == null) return

        setContentView(R.layout.activity)
        statusText = findViewById(R.id.txtStatus)
        rxRateText = findViewById(R.id.rxRate)
        rxTotalText = findViewById(R.id.rxTotal)
        txRateText = findViewById(R.id.txRate)
        txTotalText = findViewById(R.id.txTotal)
        expiredText = findViewById(R.id.tvExpired)
        serverSpinner = findViewById(R.id.tweak)
        exitButton = findViewById(R.id.exitApp)
        connectedTimeText = findViewById(R.id.connectedTime)
        logoImage = findViewById(R.id.logo)
        logoImage.setColorFilter(Color.argb(255, 199, 8, 72));

        // Runs every second from creation, so the time keeps counting; it is only visible while
        // Connected.
        timers += fixedRateTimer("timer", false, 0L, 1000L) { this@MainActivity.runOnUiThread { this@MainActivity.updateConnectedTime() } }
        // Log out once the session has been open longer than sessionTimeout
        timers += fixedRateTimer("timer", false, 0L, 1000L) { val now = (System.currentTimeMillis() / 1000).toInt()
            // With no saved "loggedTime" the default is now, so diff is 0 and no logout happens.
            val loggedTime = AccountPreferences.getInstance().getLong("loggedTime",(System.currentTimeMillis() / 1000))
            val diff = now - loggedTime
            // Example: loggedTime 1000 and now 87401 give 86401, which is over 86400, so the
            // session ends; at exactly 86400 it does not.
            if (diff > sessionTimeout) {
                try {
                    if (this@MainActivity.state.f()) {
                        com.github.shadowsocks.a.h_3.i()
                    }

                    startActivity(Intent(applicationContext, LoginActivity::class.java))
                    finish()
                    // Stops only this timer; the connected-time timer runs until onDestroy.
                    this.cancel()
                } catch (e: Exception) { }
            } }

        com.github.shadowsocks.database.f_2.b.a()
        var profile = com.github.shadowsocks.database.f_2.b.a(1L)

        if (profile == null) {
            profile = d_2()
        }

        profile.c(1L)

        // The profile's g() value gets the username query appended, and the task below fetches it.
        val expiryUrl = profile.g()+"?username="+profile.t()

        (ExpiryCheckTask()).execute(expiryUrl)


        val vpnData = AccountPreferences.getInstance().getString("vpnData", "")

        val serverList = ArrayList<ServerEntry>()

        // A JSONException from bad "vpnData", a missing "servers" array or a server missing one of
        // the four keys ends parsing, keeping only the entries added before it.
        try {
            val jsonObject = JSONObject(vpnData)
            // Lấy mảng "servers" từ đối tượng JSON
            val serversArray = jsonObject.getJSONArray("servers")

            if (serversArray.length() > 0) {

                for (i in 0 until serversArray.length()) {

                    val serverObject = serversArray.getJSONObject(i)

                        val location = serverObject.getString("location")
                        val ip = serverObject.getString("ip")
                        val image = serverObject.getString("icon")
                        val id = serverObject.getString("id")

                        serverList.add(ServerEntry(id, location, ip, image))

                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, serverList)

        // Gán ArrayAdapter cho Spinner
        serverSpinner.adapter = adapter
        // The saved Long is cut to Int, matching the position startConnection stored.
        serverSpinner.setSelection(AccountPreferences.getInstance().getLong("tweak",0L).toInt())

        serverSpinner.onItemSelectedListener = ServerSelectedListener(profile)

        connectButton = findViewById<Button>(R.id.btnConnect)
        // A tap calls toggle, so isConnected decides between starting and the h_3.i() branch.
        connectButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) { toggle() }
        })

        exitButton.setOnClickListener(object : View.OnClickListener {
            // Same exit as the session timeout: the h_3.i() call only when state.f() is true, then
            // the login screen and finish.
            override fun onClick(v: View?) {
                try {
                        if (this@MainActivity.state.f()) {
                            com.github.shadowsocks.a.h_3.i()
                        }
                        startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                        finish()
                } catch (e: Exception) { }
            }
        })

        // The views start in Idle, which updateState leaves unchanged, until the first state
        // arrives.
        updateState(f_2.Idle)
        connectionManager.a(this, this)
        com.github.shadowsocks.f.a.i_3.j().a(this)
    }

    /** Called when activity is destroyed. */
    override fun onDestroy() {
        super.onDestroy()
        // Undoes the registration made with a(this) at the end of onCreate.
        com.github.shadowsocks.f.a.i_3.j().b(this)
        connectionManager.a(this)
        // Asks Android's backup service to schedule a backup for this app.
        BackupManager(this).dataChanged()
        // Drops pending posts, such as the serviceMode one, and stops the timers, so none run after destroy.
        handler.removeCallbacksAndMessages(null)
        timers.forEach { it.cancel() }
    }

    override fun onBackPressed() {
        // The activity stays alive in the background, so its timers and callbacks keep running.
        moveTaskToBack(true)
    }

    override fun onKeyShortcut(keyCode: Int, event: KeyEvent) = when {
        keyCode == KeyEvent.KEYCODE_G && event.hasModifiers(KeyEvent.META_CTRL_ON) -> {
            connect()
            true
        }
        // Ctrl+T is consumed but does nothing.
        keyCode == KeyEvent.KEYCODE_T && event.hasModifiers(KeyEvent.META_CTRL_ON) -> true
        else -> false
    }

    private inner class ExpiryCheckTask : AsyncTask<String, String, String>() {
        override fun doInBackground(vararg parts: String): String {
            // The label is set on the UI thread because doInBackground runs on a worker thread.
            this@MainActivity.runOnUiThread { expiredText.text = "Expire : Checking" }
            val apiUrl = parts.first()
            var response = ""
            var keepTrying = true

            // The loop only ends when the whole body has been read, so the returned text is always
            // a successful response.
            while (keepTrying) {
                try {
                    val url = URL(apiUrl)
                    val urlConnection = url.openConnection() as HttpURLConnection

                    urlConnection.requestMethod = "GET"
                    urlConnection.doOutput = false

                    // readText consumes the stream to its end; use closes the reader after the
                    // block.
                    BufferedReader(InputStreamReader(urlConnection.inputStream)).use { br ->
                        response = br.readText()
                        br.close()
                    }
                    urlConnection.disconnect()
                    keepTrying = false
                } catch (e: Exception) {
                    // Retry until the request succeeds
                }
            }

            return response
        }


        /**
         * Runs on the UI thread with the body returned by doInBackground; an empty body shows the
         * "Can not check" text instead of a date.
         */
        override fun onPostExecute(result: String?) {
            if (result!!.isEmpty()){
                expiredText.text = "Expire : Can not check"
            }
            else {

                expiredText.text = "Expire : $result"
            }
        }
    }

    private fun updateConnectedTime() {
        // Elapsed time since the connection attempt began, shown as mm:ss
        val seconds = (System.currentTimeMillis() / 1000).toInt() - startTime
        val minutes = seconds / 60
        val remainingSeconds = seconds % 60
        val formattedMinutes = String.format("%02d", minutes)
        val formattedSeconds = String.format("%02d", remainingSeconds)
        connectedTimeText.text = "Connected Time : $formattedMinutes:$formattedSeconds"
    }


    companion object {
        /**
         * Static, so it outlives any one activity; updateState calls it with every state it
         * stores.
         */
        var stateListener: ((f_2) -> Unit)? = null
    }
}
