/*
 * Robolectric tests drive the login, password reset, register and update flows against a local
 * HttpServer. The server records each request and answers from the answers map. Each test starts
 * the manifest's launcher with startApp, fills fields, clicks, and polls the main looper until the
 * expected state shows. Start prints the visible text of a launched app.
 */
package com.welravel.phone

import android.app.Activity
import android.app.ApplicationPackageManager
import android.content.Context
import android.content.pm.*
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.ShadowApplicationPackageManager
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

val app get() = RuntimeEnvironment.getApplication()!!
/**
 * The certificate that SignedPackageManager accepts as the app's own.
 */
val APP_CERT = Signature("a1b2")

/**
 * Runs everything queued on the main looper, which is how runOnUiThread blocks posted by worker
 * threads get delivered here.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Starts the manifest's launcher activity with the app's server at [url]. */
fun startApp(url: String): Activity {
    // init must come before serverUrl is set, because the setter writes through prefs.
    PreferencesManager.init(app)
    PreferencesManager.serverUrl = url
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    // setup drives the activity through create, start and resume.
    return Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(Activity::class.java), intent).setup().get()
}

/** The device's signature check, which Robolectric lacks; this app is signed with APP_CERT. */
@Implements(ApplicationPackageManager::class, isInAndroidSdk = false)
class SignedPackageManager : ShadowApplicationPackageManager() {
    /**
     * Returns true only when the certificate bytes equal APP_CERT's, whatever the package name or
     * type.
     */
    @Implementation
    protected fun hasSigningCertificate(packageName: String, cert: ByteArray, type: Int) = cert contentEquals APP_CERT.toByteArray()
}

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * Each request is recorded as "path body". Server threads append while the test thread reads,
     * so the list is copy-on-write.
     */
    private val sent = CopyOnWriteArrayList<String>()
    private val answers = mutableMapOf("/download/app.apk" to "x".repeat(60000))
    /**
     * Port 0 lets the system pick a free port, which launch then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            sent += "${ex.requestURI.path} ${ex.requestBody.readBytes().decodeToString()}"
            // Paths with no answer get an empty JSON object.
            val answer = answers[ex.requestURI.path] ?: "{}"
            // Any answer containing "error" gets status 400, which sends ApiClient to errorStream.
            // A length of 0 means a chunked body.
            ex.sendResponseHeaders(if (answer.contains("error")) 400 else 200, 0)
            ex.responseBody.use { it.write(answer.toByteArray()) }
        }
        start()
    }

    @After fun stop() = server.stop(0)

    private fun launch() = startApp("http://127.0.0.1:${server.address.port}")

    /**
     * Polls up to 200 times, 25 ms apart, about 5 s in all, and fails if done never holds.
     */
    private fun waitFor(done: () -> Boolean) {
        repeat(200) { idle(); if (done()) return; Thread.sleep(25) }
        fail()
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.error() = text(R.id.tvError)
    private fun Activity.type(vararg fields: Pair<Int, String>) = fields.forEach { (id, s) -> findViewById<TextView>(id).text = s }
    /**
     * The answer is stored before the click so it is ready when the request arrives. With the
     * defaults, it covers clicks that only check fields locally.
     */
    private fun Activity.click(id: Int, path: String = "", answer: String = "", done: () -> Boolean = { true }) {
        answers[path] = answer
        findViewById<TextView>(id).performClick()
        waitFor(done)
    }
    /**
     * Takes the next started intent and checks that it targets the given class.
     */
    private fun Activity.opened(type: Class<*>) =
        shadowOf(this).nextStartedActivity.also { assertEquals(type.name, it.component?.className) }

    /**
     * Saved credentials fill the form next to the version "V1.0". Once a token is stored, a new
     * launch opens MainActivity, which shows the username.
     */
    @Test fun launcherShowsVersionAndSavedLoginOrSkipsToMain() {
        PreferencesManager.init(app)
        PreferencesManager.username = "alice"
        PreferencesManager.password = "pw1"
        val a = launch()
        assertEquals("alice pw1 V1.0", "${a.text(R.id.etUsername)} ${a.text(R.id.etPassword)} ${a.text(R.id.tvLoginVersion)}")
        PreferencesManager.setToken("t1")
        val main = Robolectric.buildActivity(MainActivity::class.java, launch().opened(MainActivity::class.java)).setup().get()
        assertTrue(main.text(R.id.tvUser).contains("alice"))
    }

    @Test fun sendCodeThenLoginSavesSessionAndOpensMain() {
        val a = launch()
        a.click(R.id.btnSendCode)
        assertEquals("请输入用户名和密码", a.error())
        a.type(R.id.etUsername to "alice", R.id.etPassword to "pw1")
        // The wait ends only when the button shows the "60s" countdown.
        a.click(R.id.btnSendCode, "/api/send-login-code", """{"ok":true}""") { a.text(R.id.btnSendCode) == "60s" }
        assertFalse(a.findViewById<TextView>(R.id.btnSendCode).isEnabled)
        assertEquals("""/api/send-login-code {"username":"alice","password":"pw1"}""", sent.last())

        a.click(R.id.btnLogin)
        assertEquals("请填写完整信息", a.error())
        a.type(R.id.etCode to "123456")
        // A 400 reply's error text is shown on screen, and the activity stays open.
        a.click(R.id.btnLogin, "/api/login", """{"error":"wrong code"}""") { a.error() == "wrong code" }
        a.click(R.id.btnLogin, "/api/login", """{"ok":true,"token":"tok","tenantId":7}""") { a.isFinishing }
        assertEquals("""/api/login {"username":"alice","password":"pw1","code":"123456"}""", sent.last())
        // tenantId is read straight from the file, since PreferencesManager only writes it.
        val tenantId = app.getSharedPreferences("welravel", Context.MODE_PRIVATE).getInt("tenantId", 0)
        assertEquals("alice pw1 7 true", "${PreferencesManager.username} ${PreferencesManager.password} $tenantId ${PreferencesManager.isLoggedIn}")
    }

    /**
     * Sending a reset code switches the screen to reset mode, with a new button text and password
     * hint. A successful reset switches back to login.
     */
    @Test fun forgotPasswordResetsAndSwitchesBack() {
        val a = launch()
        a.click(R.id.btnForgotPwd)
        assertEquals("请先输入用户名", a.error())
        a.type(R.id.etUsername to "alice")
        a.click(R.id.btnForgotPwd, "/api/send-reset-code", """{"ok":true}""") { a.text(R.id.btnLogin) == "重置密码" }
        assertEquals("新密码", a.findViewById<TextView>(R.id.etPassword).hint)
        a.type(R.id.etPassword to "new1", R.id.etCode to "654321")
        a.click(R.id.btnLogin, "/api/reset-password", """{"ok":true}""") { a.text(R.id.btnLogin) == "登录" }
        assertEquals("""/api/reset-password {"username":"alice","code":"654321","newPassword":"new1"}""", sent.last())
    }

    @Test fun registerFromLoginScreen() {
        val login = launch()
        login.click(R.id.btnRegister)
        val r = Robolectric.buildActivity(RegisterActivity::class.java, login.opened(RegisterActivity::class.java)).setup().get()
        // Clicking with empty fields must fail before any request is sent.
        r.click(R.id.btnRegister)
        assertEquals("请填写完整信息", r.error())
        r.type(R.id.etUsername to "bob", R.id.etPassword to "pw2", R.id.etEmail to "bob@example.com")
        r.click(R.id.btnRegister, "/api/register", """{"ok":true}""") { r.isFinishing }
        assertEquals("""/api/register {"username":"bob","password":"pw2","email":"bob@example.com"}""", sent.last())
    }

    @Config(shadows = [SignedPackageManager::class])
    @Test fun updateInstallsOnlyNewerApkSignedLikeTheApp() {
        // The path falls back to cacheDir when there is no external cache.
        val apk = File(app.externalCacheDir ?: app.cacheDir, "update.apk")
        // Each offer answers the version check, registers archive info with the given signature
        // for the update file, and launches. The 500 ms sleep gives the worker time to finish, and
        // idle then delivers its main-thread work.
        fun offer(version: Int, cert: Signature) {
            answers["/api/version"] = """{"version":$version,"url":"/download/app.apk"}"""
            shadowOf(app.packageManager).setPackageArchiveInfo(apk.path, PackageInfo().apply {
                packageName = app.packageName
                signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(cert)) }
            })
            launch()
            Thread.sleep(500)
            idle()
        }
        offer(1, APP_CERT)
        offer(2, Signature("d4e5"))
        // Across the first two offers, exactly one download happened, the file is gone and no
        // activity was started.
        assertEquals(1, sent.count { it.startsWith("/download") })
        assertFalse(apk.exists())
        assertNull(shadowOf(app).nextStartedActivity)
        offer(2, APP_CERT)
        // The install intent carries a FileProvider content URI for the cached file.
        val install = shadowOf(app).nextStartedActivity
        assertEquals("android.intent.action.VIEW application/vnd.android.package-archive content://com.welravel.phone.fileprovider/external_cache/update.apk",
            "${install.action} ${install.type} ${install.data}")
    }
}

/** The host's part of the README's start, outside the normal test run; -Durl sets the app's server. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        // The default matches PreferencesManager's default serverUrl.
        val activity = startApp(System.getProperty("url", "http://localhost:8080"))
        // About 2 s of looper turns, for replies to arrive.
        repeat(20) { Thread.sleep(100); idle() }
        show(activity.window.decorView)
    }

    /**
     * Prints each visible TextView, including buttons and input fields, with its hint in brackets.
     * A hidden view also hides its whole subtree.
     */
    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) println("${view.javaClass.simpleName}: ${view.text} ${view.hint?.let { "[$it]" } ?: ""}")
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
