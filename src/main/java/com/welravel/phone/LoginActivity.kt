/*
 * Runs the sign-in screen: it fills in saved credentials, asks the server to email a code, logs
 * in, and can turn the same form into a password-reset form. Each network call runs on a plain
 * background thread, and its result is applied to the views through runOnUiThread. The login
 * button's label is the mode flag: startForgotPassword sets it to the reset label, doLogin checks
 * it and hands off to doResetPassword, and a successful reset sets it back. A 60-second countdown
 * on the main-looper handler re-enables the send-code button. On creation the screen also asks the
 * server for a newer version code, downloads the package and opens the installer only if
 * isSignedLikeThisApp accepts the file.
 */
package com.welravel.phone

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class LoginActivity : AppCompatActivity() {
    /**
     * Bound to the main looper, so countdown ticks can touch views directly; onDestroy clears
     * everything posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Seconds left before another code can be requested; startCountdown sets it and each tick
     * lowers it, while sendCode refuses to send while it is above zero.
     */
    private var sendCodeCountdown = 0
    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var etCode: EditText
    private lateinit var btnSendCode: Button
    private lateinit var btnLogin: Button
    private lateinit var tvError: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // PreferencesManager must be initialised before any of its values are read, so this comes
        // before the server URL is copied into ApiClient and before the login check.
        PreferencesManager.init(this)
        ApiClient.serverUrl = PreferencesManager.serverUrl

        // Returning here skips every findViewById below, so the lateinit views stay unset and no
        // thread or countdown is ever started on this path.
        if (PreferencesManager.isLoggedIn) { startMain(); return }

        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        etCode = findViewById(R.id.etCode)
        btnSendCode = findViewById(R.id.btnSendCode)
        btnLogin = findViewById(R.id.btnLogin)
        tvError = findViewById(R.id.tvError)

        etUsername.setText(PreferencesManager.username)
        etPassword.setText(PreferencesManager.password)

        // Show version
        try {
            // The PackageInfoFlags overload exists only from API 33, so older devices take the
            // int-flag form.
            val pkg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                packageManager.getPackageInfo(packageName, 0)
            }
            // If the lookup throws, the empty catch leaves the label as the layout set it.
            findViewById<TextView>(R.id.tvLoginVersion).text = "V${pkg.versionName}"
        } catch (_: Exception) {}

        // Check for updates in background
        checkUpdate()

        btnSendCode.setOnClickListener { sendCode() }
        btnLogin.setOnClickListener { doLogin() }
        // Register button
        findViewById<Button>(R.id.btnRegister)?.setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
        // Forgot password button
        findViewById<Button>(R.id.btnForgotPwd)?.setOnClickListener { startForgotPassword() }
    }

    override fun onDestroy() {
        // Drops any pending countdown tick so it cannot run against the views of a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun sendCode() {
        val u = etUsername.text.toString().trim()
        val p = etPassword.text.toString().trim()
        if (u.isEmpty() || p.isEmpty()) { showError("请输入用户名和密码"); return }
        // This check comes after the input check, so empty fields still show an error even while a
        // countdown runs.
        if (sendCodeCountdown > 0) return
        // On success the button stays disabled and the countdown owns it from then on; only
        // failure paths re-enable it here.
        btnSendCode.isEnabled = false
        tvError.visibility = View.GONE
        Thread {
            try {
                val r = ApiClient.sendLoginCode(u, p)
                runOnUiThread {
                    // Either flag counts as sent, so a reply with just emailSent true still starts
                    // the countdown.
                    if (r.optBoolean("ok") || r.optBoolean("emailSent")) {
                        Toast.makeText(this, "验证码已发送到邮箱", Toast.LENGTH_SHORT).show()
                        startCountdown()
                    } else {
                        showError(r.optString("error", "发送失败"))
                        btnSendCode.isEnabled = true
                    }
                }
            } catch (e: Exception) { runOnUiThread { showError("网络错误: ${e.message}"); btnSendCode.isEnabled = true } }
        }.start()
    }

    /**
     * Needs only a username; on success it relabels the form so the code field takes the emailed
     * code, the cleared password field takes the new password, and the login button carries the
     * reset label that doLogin reads on the next tap.
     */
    private fun startForgotPassword() {
        val username = etUsername.text.toString().trim()
        if (username.isEmpty()) { showError("请先输入用户名"); return }
        btnLogin.isEnabled = false
        Thread {
            try {
                val r = ApiClient.sendResetCode(username)
                runOnUiThread {
                    if (r.optBoolean("ok")) {
                        Toast.makeText(this, "验证码已发送到邮箱，请输入验证码和新密码后点登录", Toast.LENGTH_LONG).show()
                        etCode.hint = "验证码"
                        etPassword.hint = "新密码"
                        etPassword.setText("")
                        btnLogin.text = "重置密码"
                    } else {
                        showError(r.optString("error", "发送失败"))
                    }
                    // Re-enabled after both success and a server-side error; only success changes
                    // the mode.
                    btnLogin.isEnabled = true
                }
            } catch (e: Exception) { runOnUiThread { showError("网络错误: ${e.message}"); btnLogin.isEnabled = true } }
        }.start()
    }

    /**
     * The code field is required here as well, so a login always sends username, password and code
     * together.
     */
    private fun doLogin() {
        // If in reset password mode (button text changed to "重置密码")
        if (btnLogin.text == "重置密码") { doResetPassword(); return }
        val u = etUsername.text.toString().trim()
        val p = etPassword.text.toString().trim()
        val c = etCode.text.toString().trim()
        if (u.isEmpty() || p.isEmpty() || c.isEmpty()) { showError("请填写完整信息"); return }
        btnLogin.isEnabled = false
        tvError.visibility = View.GONE
        Thread {
            try {
                val result = ApiClient.login(u, p, c)
                runOnUiThread {
                    // Success means ok is true or the token key is present and not JSON null; with
                    // ok true and no token, optString stores an empty token.
                    if (result.optBoolean("ok") || !result.isNull("token")) {
                        val token = result.optString("token", "")
                        PreferencesManager.setToken(token)
                        PreferencesManager.username = u
                        PreferencesManager.password = p
                        // A reply without tenantId stores 0.
                        PreferencesManager.setTenantId(result.optInt("tenantId", 0))
                        Toast.makeText(this, "登录成功", Toast.LENGTH_SHORT).show()
                        startMain()
                    } else {
                        showError(result.optString("error", "登录失败"))
                        btnLogin.isEnabled = true
                    }
                }
            } catch (e: Exception) {
                runOnUiThread { showError("网络错误: ${e.message}"); btnLogin.isEnabled = true }
            }
        }.start()
    }

    /**
     * Example: the first run is posted at once and shows "60s", leaving 59; each later run is one
     * second apart, the run that shows "1s" leaves 0, and the next one restores the button about
     * 60 seconds after the start.
     */
    private fun startCountdown() {
        sendCodeCountdown = 60
        val countdownRunnable = object : Runnable {
            override fun run() {
                if (sendCodeCountdown <= 0) {
                    // The only place a successful send re-enables the button.
                    btnSendCode.isEnabled = true
                    btnSendCode.text = "发送"
                } else {
                    btnSendCode.text = "${sendCodeCountdown}s"
                    sendCodeCountdown--
                    handler.postDelayed(this, 1000)
                }
            }
        }
        handler.post(countdownRunnable)
    }

    private fun showError(msg: String) {
        tvError.text = msg
        tvError.visibility = View.VISIBLE
    }

    /**
     * The username is used as it stands; only the code and new password are checked for emptiness.
     */
    private fun doResetPassword() {
        val username = etUsername.text.toString().trim()
        val code = etCode.text.toString().trim()
        val newPassword = etPassword.text.toString().trim()
        if (newPassword.isEmpty() || code.isEmpty()) { showError("请输入新密码和验证码"); return }
        btnLogin.isEnabled = false
        Thread {
            try {
                val r = ApiClient.resetPassword(username, code, newPassword)
                runOnUiThread {
                    if (r.optBoolean("ok")) {
                        Toast.makeText(this, "密码已重置，请登录", Toast.LENGTH_SHORT).show()
                        // Putting the login label back takes doLogin out of reset mode; on failure
                        // the label stays, so the next tap retries the reset.
                        btnLogin.text = "登录"
                        etPassword.hint = "密码"
                        etCode.hint = "验证码"
                    } else {
                        showError(r.optString("error", "重置失败"))
                    }
                    btnLogin.isEnabled = true
                }
            } catch (e: Exception) { runOnUiThread { showError("网络错误: ${e.message}"); btnLogin.isEnabled = true } }
        }.start()
    }

    private fun checkUpdate() {
        Thread {
            try {
                val resp = ApiClient.checkVersion()
                val serverVer = resp.optInt("version", 0)
                // A reply without a version yields 0, which is never greater than the installed
                // code, so nothing is downloaded.
                val localVer = packageManager.getPackageInfo(packageName, 0).versionCode
                if (serverVer > localVer) {
                    val relativeUrl = resp.optString("url", "")
                    if (relativeUrl.isNotEmpty()) {
                        // startsWith("http") also matches https URLs; anything else is treated as
                        // a path on the configured server, with one trailing slash trimmed from
                        // the base first.
                        val url = if (relativeUrl.startsWith("http")) relativeUrl
                                  else PreferencesManager.serverUrl.trimEnd('/') + relativeUrl
                        runOnUiThread { Toast.makeText(this, "发现新版本 V$serverVer，下载中…", Toast.LENGTH_LONG).show() }
                        // Called on the same background thread, so the blocking download stays off
                        // the UI thread.
                        downloadAndInstall(url)
                    }
                }
            } catch (_: Exception) {}
        }.start()
    }

    private fun downloadAndInstall(url: String) {
        try {
            // externalCacheDir is null when external storage is unavailable, in which case the
            // internal cache is used.
            val cacheDir = externalCacheDir ?: cacheDir
            // A fixed name, so each download overwrites the previous file.
            val apkFile = java.io.File(cacheDir, "update.apk")
            java.net.URL(url).openConnection().let { conn ->
                conn.connectTimeout = 30000
                conn.readTimeout = 120000
                conn.inputStream.use { input ->
                    java.io.FileOutputStream(apkFile).use { output -> input.copyTo(output) }
                }
            }
            // A file under 50000 bytes is kept on disk, but the installer is not opened.
            if (apkFile.length() < 50000) return
            // A file that fails the check is deleted, so it cannot be installed later from the
            // cache.
            if (!isSignedLikeThisApp(apkFile)) { apkFile.delete(); return }
            // If no provider with this authority is declared, getUriForFile throws and the outer
            // catch drops the update silently.
            val uri = androidx.core.content.FileProvider.getUriForFile(
                this, "${packageName}.fileprovider", apkFile
            )
            runOnUiThread {
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // Without the read grant the installer could not open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
            }
        } catch (_: Exception) {}
    }

    /**
     * The archive's package name must equal this app's own. On P and later with several signers,
     * every signer must be one the installed app holds; with a single signer, one matching
     * certificate anywhere in the rotation history is enough.
     */
    private fun isSignedLikeThisApp(apkFile: java.io.File): Boolean {
        val pm = packageManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val archive = pm.getPackageArchiveInfo(apkFile.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
            if (archive.packageName != packageName) return false
            val signing = archive.signingInfo ?: return false
            if (signing.hasMultipleSigners()) {
                val signers = signing.apkContentsSigners ?: return false
                return signers.isNotEmpty() && signers.all {
                    pm.hasSigningCertificate(packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
                }
            }
            val history = signing.signingCertificateHistory ?: return false
            return history.any {
                pm.hasSigningCertificate(packageName, it.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)
            }
        }
        @Suppress("DEPRECATION")
        val archive = pm.getPackageArchiveInfo(apkFile.path, PackageManager.GET_SIGNATURES) ?: return false
        if (archive.packageName != packageName) return false
        @Suppress("DEPRECATION")
        val installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        @Suppress("DEPRECATION")
        val apkSigs = archive.signatures ?: return false
        @Suppress("DEPRECATION")
        val ownSigs = installed.signatures ?: return false
        // Set equality ignores order and duplicates; an empty signature list from the archive is
        // rejected even when the installed list is also empty.
        return apkSigs.isNotEmpty() && apkSigs.toSet() == ownSigs.toSet()
    }

    private fun startMain() {
        // Clearing the task removes this screen from the back stack, so pressing Back on the main
        // screen does not return to login.
        startActivity(Intent(this, MainActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK) })
        finish()
    }
}
