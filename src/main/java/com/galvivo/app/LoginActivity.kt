/*
 * Runs a VPN client's login screen. It keeps a stored server profile fresh, gathers a device id
 * and checks the user's credentials against a remote URL. onCreate binds the views into the
 * file-level properties and calls fetchVpnConfig, which refreshes the profile once the stored
 * configUpdatedTime is more than 300 seconds old. A tap on the button runs attemptLogin, which
 * validates the fields and saves them to AccountPreferences. It then gets a device id through
 * loadDeviceId and the READ_PHONE_STATE flow, and either refreshes the config first or writes the
 * credentials into the profile and calls checkAccount. checkAccount opens MainActivity when the
 * reply's auth field is "correct".
 */
package com.galvivo.app

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley

import com.github.shadowsocks.bg.f_2
import com.github.shadowsocks.bg.l
import com.github.shadowsocks.database.d_2
import com.github.shadowsocks.utils.e_2
import com.galvivo.pin.AccountPreferences
import com.galvivo.pin.App
import com.galvivo.pin.MainActivity
import com.galvivo.pin.R

import org.json.JSONException
import org.json.JSONObject

import java.net.URLEncoder
import java.util.UUID

// The login screen's views and device id live in LoginViews.
private var loginButton: Button
    get() = LoginViews.getLoginButton()
    set(value) = LoginViews.setLoginButton(value)
private var loginUsername: EditText
    get() = LoginViews.getLoginUsername()
    set(value) = LoginViews.setLoginUsername(value)
private var loginPassword: EditText
    get() = LoginViews.getLoginPassword()
    set(value) = LoginViews.setLoginPassword(value)
private var statusView: TextView
    get() = LoginViews.getStatusView()
    set(value) = LoginViews.setStatusView(value)
private var logoView: ImageView
    get() = LoginViews.getLogoView()
    set(value) = LoginViews.setLogoView(value)
/**
 * loadDeviceId fills this, and attemptLogin writes it into the profile through c(String); each
 * fallback step in loadDeviceId runs only while it is still empty.
 */
private var loginDeviceId: String
    get() = LoginViews.getLoginDeviceId()
    set(value) = LoginViews.setLoginDeviceId(value)

class LoginActivity : AppCompatActivity() {

    fun setStatus(text: CharSequence) {
        statusView.text = text
    }


    // Returns true without asking below Android M or when READ_PHONE_STATE is already granted.
    // Otherwise it returns false: it either shows a non-cancelable rationale dialog whose button
    // asks again, or it requests directly. Either way the answer arrives later in
    // onRequestPermissionsResult under the same requestCode.
    fun requestPhoneStatePermission(activity: Activity, requestCode: Int): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Permission has already been granted
            return true
        }
        if (ContextCompat.checkSelfPermission(applicationContext, Manifest.permission.READ_PHONE_STATE)
            == PackageManager.PERMISSION_GRANTED) {
            // Permission has already been granted
            return true
        }
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                Manifest.permission.READ_PHONE_STATE)) {
            // Explain why the permission is needed; the dialog asks for it again
            AlertDialog.Builder(activity)
                .setTitle("Permission Request")
                .setMessage("To backup data state to our sever, we need your device id for authenticate")
                .setCancelable(false)
                .setPositiveButton(android.R.string.yes, PermissionRetryListener(activity, requestCode))
                .show()
            return false
        }
        // finally request permission
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE),
            requestCode)
        return false
    }

    // Tries sources in order and keeps the first non-empty one: the IMEI (slot 0 on a two-slot
    // phone), then ANDROID_ID, then the Wi-Fi MAC without colons (for example aa:bb:cc:dd:ee:ff
    // becomes aabbccddeeff), then "000". Returns false only when asked to request the permission
    // and it is missing. Passing false skips that check, so a missing permission surfaces as an
    // exception that the first catch swallows, and the chain moves on to ANDROID_ID.
    fun loadDeviceId(allowRequestPermission : Boolean) : Boolean{
        if(allowRequestPermission){
            if(ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
                requestPhoneStatePermission(this, 1000)
                return false
            }
        }
        try {
            val manager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

            var imei = ""
            // getImei and imei exist from API 26 (O); older releases use deviceId.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (manager.phoneCount == 2) {
                    imei = manager.getImei(0)
                } else {
                    imei = manager.imei
                }
            } else {
                imei = manager.deviceId //Requires READ_PHONE_STATE
            }
            loginDeviceId = imei
        }catch (e: Exception)
        {
            e.printStackTrace()
        }

        // Each fallback has its own try block, so an exception in one source still lets the later
        // sources run.
        try {
            if (loginDeviceId.length == 0) {
                loginDeviceId = Settings.Secure.getString(
                    App.appContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID
                )
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

        try {
            if (loginDeviceId.length == 0) {
                val wifiManager =
                    applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
                 loginDeviceId = wifiManager.connectionInfo.macAddress
                loginDeviceId = loginDeviceId.replace(":", "")

            }
            }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

        try{
            if (loginDeviceId.length == 0){
                // Last resort, so that a successful return never leaves the id empty from this
                // step on.
                loginDeviceId = "000"
            }
        }
        catch (e: Exception)
        {
            e.printStackTrace()
        }

        return true
    }

    // The views must be bound before fetchVpnConfig runs, because it writes to statusView through
    // setStatus. The saved username and password are restored first, so a returning user can tap
    // Login at once.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        loginButton = findViewById<Button>(R.id.btnLogin)
        loginUsername = findViewById<EditText>(R.id.edUsername)
        loginPassword = findViewById<EditText>(R.id.edPassword)
        statusView = findViewById<TextView>(R.id.txtStatus)
        loginUsername.setText(AccountPreferences.getInstance().getString("LoginUsername",""))
        loginPassword.setText(AccountPreferences.getInstance().getString("LoginPassword",""))
        logoView = findViewById<ImageView>(R.id.logo)
        logoView.setColorFilter(Color.argb(255, 199, 8, 72))
        fetchVpnConfig()
        loginButton.setOnClickListener(
            object : View.OnClickListener {
                public override fun onClick(v : View?) {
                    this@LoginActivity.attemptLogin()
                }
            }
        )
    }

    // Reacts only to request code 1000 with the first result granted. loadDeviceId(false) then
    // skips the permission check. This only fills loginDeviceId; the login itself continues the
    // next time attemptLogin runs.
    override fun onRequestPermissionsResult(requestCode : Int, permissions : Array<out String>, grantResults : IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 1000) {
                val success = loadDeviceId(false)
                if (success) {
                    if (loginDeviceId.length == 0) {
                        setStatus("Could not take device id, login with UUID")
                        // Reuses a UUID saved earlier, or makes a new one and stores it, so the
                        // same id is sent on later launches.
                        loginDeviceId = AccountPreferences.getInstance().getString("UUID", UUID.randomUUID().toString())
                        AccountPreferences.getInstance().putString("UUID",loginDeviceId)
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // When f_2.Idle equals f_2.Connected, the login screen is skipped and MainActivity is
        // opened. onStart runs the same check.
        if (f_2.Idle == f_2.Connected) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    override fun onStart() {
        super.onStart()
        if (f_2.Idle == f_2.Connected) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    // Uses the profile from f_2.b.a(1L), or a new d_2 when that is null. It builds a GET URL from
    // s() plus username t(), password q() and imei d(), each URL-encoded as UTF-8. A new Volley
    // queue is made per call and stopped in both callbacks.
    fun checkAccount(){
        com.github.shadowsocks.database.f_2.b.a()
        var profile = com.github.shadowsocks.database.f_2.b.a(1L)
        if(profile ==null){
            profile = d_2()
        }
        profile.c(1L)
        var url = profile.s() + "?username=" + URLEncoder.encode(profile.t(), "UTF-8") +
            "&password=" + URLEncoder.encode(profile.q(), "UTF-8") + "&imei=" + URLEncoder.encode(profile.d(), "UTF-8")
        val queue = Volley.newRequestQueue(this)
        val jsonRequest = JsonObjectRequest(Request.Method.GET,url, null, Response.Listener<JSONObject> { response ->
            queue.stop()
            try {
                val state = response.getString("auth")
                // The whole reply is stored as vpnData whatever the auth value is. A reply without
                // an auth field throws JSONException here, which is caught; the button then keeps
                // its "Checking...." text.
                AccountPreferences.getInstance().putString("vpnData", response.toString())
                if (state == "correct") {
                    AccountPreferences.getInstance().putLong("loggedTime", System.currentTimeMillis() / 1000)
                    startActivity(Intent(applicationContext, MainActivity::class.java))
                    finish()
                } else {
                    setStatus(state)
                    loginButton.setText("Login")
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }, Response.ErrorListener {
            error ->
            queue.stop()
            error.printStackTrace()
            setStatus("Can not check Account")
            loginButton.setText("Login")
        })
        queue.add(jsonRequest)
    }

    // Backs the rationale dialog's positive button: it asks for READ_PHONE_STATE again with the
    // original request code.
    private class PermissionRetryListener(private val activity: Activity, private val requestCode: Int) :
        DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_PHONE_STATE), requestCode)
        }
    }

    // Does nothing when the config is at most 300 seconds old. For example, with configUpdatedTime
    // 1000, the call fetches at now 1400 (age 400) but not at 1200 (age 200). The default of 0
    // makes the first run always fetch. configUpdatedTime is written only on success, so a failed
    // fetch is retried on the next call.
    fun fetchVpnConfig(onUpdated: () -> Unit = {}){
        val configAge = System.currentTimeMillis() / 1000 - AccountPreferences.getInstance().getLong("configUpdatedTime", 0)
        if (configAge > 300) {
            setStatus("Getting VPN Settings ...")
            l.a.a(object : l.a {
                // Runs with the fetch result. On success it copies the "vpnSetting" JSON into the
                // profile. A missing key or a non-numeric port throws here, before the profile is
                // saved.
                override fun a(status: Boolean) {
                    com.github.shadowsocks.database.f_2.b.a()
                    var profile = com.github.shadowsocks.database.f_2.b.a(1L)
                    if(profile ==null){
                        profile = d_2()
                    }
                    profile.c(1L)
                    if (status) {
                        val stringJSONconfig = l.a.a("vpnSetting")
                        var config = JSONObject(stringJSONconfig)
                        val port = config.getString("port")
                        profile.a(port.trim().toInt())
                        val password = config.getString("password")
                        profile.o(password.trim())
                        val encryption = config.getString("encryption")
                        profile.l(encryption.trim())
                        val authURL = config.getString("authURL")
                        // authURL is passed to both j and b.
                        profile.j(authURL.trim())
                        profile.b(authURL.trim())
                        val expireDate = config.getString("expireDate")
                        profile.d(expireDate.trim())
                        val ipv6 = config.getString("ipv6").toBoolean()
                        profile.d(ipv6)
                        // The profile gets the inverse of udp_relay: "true" (in any letter case)
                        // gives false, and any other text gives true.
                        val udp_relay = ! config.getString("udp_relay").toBoolean()
                        profile.c(udp_relay)
                        val profileName = config.getString("profileName")
                        profile.m(profileName)
                        setStatus("VPN Setting Updated!")
                    } else {
                        setStatus("Could not take the remote config")
                        loginButton.setText("Login")
                    }
                    // Success and failure both save the profile and set the LoginViews flags. Only
                    // success stores configUpdatedTime and calls onUpdated.
                    try {
                        com.github.shadowsocks.database.f_2.b.c(profile)
                        LoginViews.setConfigUpdated(true)
                        LoginViews.setConfigUpdatedAt((System.currentTimeMillis() / 1000).toInt())
                        if (status) AccountPreferences.getInstance().putLong("configUpdatedTime", System.currentTimeMillis() / 1000)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    com.github.shadowsocks.a.h_3.a(1L)
                    e_2.c.a()
                    if (status) onUpdated()
                }
            })
        }
    }

    // Checks only the active network's transport (Wi-Fi, cellular or Ethernet on M and later;
    // Wi-Fi or mobile before that), not whether it actually reaches the internet.
    fun isNetworkAvailable(): Boolean {
        val connectivityManager = App.appContext
            .getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager?
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val capabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
            capabilities != null &&
                    (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                    capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
        } else {
            val activeNetworkInfo: NetworkInfo? = connectivityManager?.activeNetworkInfo
            activeNetworkInfo != null &&
                    (activeNetworkInfo.type == ConnectivityManager.TYPE_WIFI ||
                    activeNetworkInfo.type == ConnectivityManager.TYPE_MOBILE)
        }
    }

    // Validation runs in order: network, both fields empty, then each field alone. The fields are
    // saved trimmed before the device id is gathered.
    fun attemptLogin(){
        if (!isNetworkAvailable()){
            setStatus("Network is not available, please check!")
        }
        else {
            if (loginUsername.text.length == 0 && loginPassword.text.length == 0) {
                setStatus("Please enter username and password")
            } else if (loginUsername.text.length == 0) {
                setStatus("Please enter username")
            } else if (loginPassword.text.length == 0) {
                setStatus("Please enter password")
            } else {

                AccountPreferences.getInstance().putString("LoginUsername", loginUsername.text.toString().trim())
                AccountPreferences.getInstance().putString("LoginPassword", loginPassword.text.toString().trim())
                // A false result means READ_PHONE_STATE is missing, and the login pauses at the
                // permission request in the else branch.
                if (loadDeviceId(true)) {
                    if (loginDeviceId.length == 0) {
                        setStatus("Could not take device id, login with UUID")
                        loginDeviceId =
                            AccountPreferences.getInstance().getString("UUID", UUID.randomUUID().toString())
                        AccountPreferences.getInstance().putString("UUID",loginDeviceId)
                    }
                    val configAge =
                        System.currentTimeMillis() / 1000 - AccountPreferences.getInstance()
                            .getLong("configUpdatedTime", 0)
                    // With a stale config, the login waits for fetchVpnConfig. A successful fetch
                    // stores configUpdatedTime before calling back, so the repeat attemptLogin
                    // sees a fresh config and takes the profile path below. A failed fetch does
                    // not call back.
                    if (configAge > 300) {
                        try {
                            loginButton.setText("Checking...")
                            statusView.setText("Getting VPN Setting")
                            // Once the config is in, the login goes on with it.
                            fetchVpnConfig { attemptLogin() }
                        } catch (e: Exception) {
                            loginButton.setText("Login")
                            e.printStackTrace()
                            setStatus(e.localizedMessage)
                        }

                    }
                    else {
                        // Writes the trimmed credentials and the device id into profile 1 through
                        // k, h and c(String), and saves it before checkAccount reads the same
                        // profile to build its URL.
                        loginButton.setText("Checking....")
                        com.github.shadowsocks.database.f_2.b.a()
                        var profile = com.github.shadowsocks.database.f_2.b.a(1L)
                        if(profile ==null){
                            profile = d_2()
                        }
                        profile.c(1L)
                        profile.k(loginUsername.text.toString().trim())
                        profile.h(loginPassword.text.toString().trim())
                        profile.c(loginDeviceId)
                        com.github.shadowsocks.database.f_2.b.c(profile)
                        checkAccount()
                    }
                } else {
                    requestPhoneStatePermission(this, 1000)
                }
            }
        }
    }
}
