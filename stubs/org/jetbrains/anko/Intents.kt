// Stand-in for Anko's startActivity (Anko is not served by any registry).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.content.Intent

@Suppress("UNCHECKED_CAST")
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) {
    val intent = Intent(this, T::class.java)
    for ((key, value) in params) {
        when (value) {
            is Int -> intent.putExtra(key, value)
            is String -> intent.putExtra(key, value)
            is ArrayList<*> -> intent.putStringArrayListExtra(key, value as ArrayList<String>)
        }
    }
    startActivity(intent)
}
