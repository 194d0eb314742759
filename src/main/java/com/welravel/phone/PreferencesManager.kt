/*
 * Keeps login fields, server address and session in the private preferences file "welravel". init
 * must run with a Context before any property is touched, because every accessor reads the
 * lateinit prefs.
 */
package com.welravel.phone

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

object PreferencesManager {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("welravel", Context.MODE_PRIVATE)
    }

    /**
     * Setting stores each property under its own name, so username lives under the key "username".
     */
    var serverUrl by Setting("http://localhost:8080")
    var username by Setting("")
    var password by Setting("")
    /**
     * True once setToken has stored a non-empty token.
     */
    val isLoggedIn get() = !prefs.getString("token", "").isNullOrEmpty()

    fun setToken(token: String) = prefs.edit().putString("token", token).apply()
    fun setTenantId(tenantId: Int) = prefs.edit().putInt("tenantId", tenantId).apply()

    private class Setting(private val default: String) : ReadWriteProperty<Any, String> {
        override fun getValue(thisRef: Any, property: KProperty<*>) = prefs.getString(property.name, default)!!
        override fun setValue(thisRef: Any, property: KProperty<*>, value: String) =
            prefs.edit().putString(property.name, value).apply()
    }
}
