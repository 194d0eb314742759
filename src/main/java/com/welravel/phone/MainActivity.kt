/*
 * Screen opened once a token is saved, labelling the saved username as the current user.
 */
package com.welravel.phone

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // prefs is lateinit, so init must come before username is read.
        PreferencesManager.init(this)
        findViewById<TextView>(R.id.tvUser).text = "当前用户：${PreferencesManager.username}"
    }
}
