/*
 * Registration form that checks all three fields locally, posts them through ApiClient on a worker
 * thread, and closes on success or shows the server's message.
 */
package com.welravel.phone

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class RegisterActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        val btnRegister = findViewById<Button>(R.id.btnRegister)
        val tvError = findViewById<TextView>(R.id.tvError)
        // Every failure path goes through here, so it also re-enables the button that a submit
        // disabled.
        fun showError(msg: String) {
            tvError.text = msg
            tvError.visibility = View.VISIBLE
            btnRegister.isEnabled = true
        }
        btnRegister.setOnClickListener {
            // Values are trimmed, so a field of only spaces counts as empty.
            val (u, p, e) = listOf(R.id.etUsername, R.id.etPassword, R.id.etEmail).map { findViewById<EditText>(it).text.toString().trim() }
            if (u.isEmpty() || p.isEmpty() || e.isEmpty()) { showError("请填写完整信息"); return@setOnClickListener }
            // Disabling blocks a second submit while the request is in flight.
            btnRegister.isEnabled = false
            tvError.visibility = View.GONE
            // The request blocks on network I/O, so it runs on its own thread, and the results
            // return to views only through runOnUiThread.
            Thread {
                try {
                    val r = ApiClient.register(u, p, e)
                    runOnUiThread {
                        // A reply without "ok": true shows its "error" text, or the generic
                        // failure message when that key is missing.
                        if (r.optBoolean("ok")) {
                            Toast.makeText(this, "注册成功", Toast.LENGTH_SHORT).show()
                            finish()
                        } else showError(r.optString("error", "注册失败"))
                    }
                } catch (ex: Exception) { runOnUiThread { showError("网络错误: ${ex.message}") } }
            }.start()
        }
    }
}
