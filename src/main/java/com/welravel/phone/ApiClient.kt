/*
 * Blocking JSON client for the app's account and version endpoints. Each public call names a path
 * and its fields, and request builds the URL from serverUrl, posts the fields as one JSON object
 * and parses the reply body. Callers run it off the main thread.
 */
package com.welravel.phone

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

object ApiClient {
    /**
     * Base address that every request path is appended to.
     */
    var serverUrl = ""

    fun sendLoginCode(username: String, password: String) =
        request("/api/send-login-code", "username" to username, "password" to password)

    fun login(username: String, password: String, code: String) =
        request("/api/login", "username" to username, "password" to password, "code" to code)

    fun sendResetCode(username: String) = request("/api/send-reset-code", "username" to username)

    fun resetPassword(username: String, code: String, newPassword: String) =
        request("/api/reset-password", "username" to username, "code" to code, "newPassword" to newPassword)

    fun register(username: String, password: String, email: String) =
        request("/api/register", "username" to username, "password" to password, "email" to email)

    fun checkVersion() = request("/api/version")

    /**
     * With no fields the connection keeps HttpURLConnection's default GET, as checkVersion does.
     */
    private fun request(path: String, vararg fields: Pair<String, String>): JSONObject {
        val conn = URL(serverUrl.trimEnd('/') + path).openConnection() as HttpURLConnection
        if (fields.isNotEmpty()) {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.outputStream.use { it.write(JSONObject(mapOf(*fields)).toString().toByteArray()) }
        }
        // Status 400 and above is read from errorStream, so a JSON body such as {"error":"wrong
        // code"} is returned rather than thrown; a non-JSON body makes JSONObject throw.
        val stream = if (conn.responseCode < 400) conn.inputStream else conn.errorStream
        return JSONObject(stream.bufferedReader().use { it.readText() })
    }
}
