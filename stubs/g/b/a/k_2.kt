// Stand-in for the permission helper MyVideoActivity calls by its obfuscated names: k_2 = request helper (n = with(activity), h = permissions, i = request, d = isGranted, m = open settings); f_2.a.a = storage group; e_2 = callback (a = onGranted(list, all), b = onDenied(list, never)).
package g.b.a

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class k_2 private constructor(private val activity: Activity) {
    private var perms = arrayOf<String>()

    fun h(permissions: Array<String>) = apply { perms = permissions }

    fun i(callback: e_2) {
        if (d(activity, perms)) return callback.a(perms.toMutableList(), true)
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = (activity as ComponentActivity).activityResultRegistry.register(
            "k_2#" + ++requests, ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher.unregister()
            val granted = perms.filter { result[it] == true }.toMutableList()
            val denied = perms.filter { result[it] != true }.toMutableList()
            if (granted.isNotEmpty()) callback.a(granted, denied.isEmpty())
            if (denied.isNotEmpty()) {
                callback.b(denied, denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) })
            }
        }
        launcher.launch(perms)
    }

    companion object {
        private var requests = 0

        fun n(activity: Activity) = k_2(activity)

        fun d(context: Context, permissions: Array<String>) =
            permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

        fun m(activity: Activity, permissions: Array<String>) = activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
        )
    }
}

class f_2 {
    object a {
        @JvmField
        val a = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}

interface e_2 {
    fun a(permissions: MutableList<String>?, all: Boolean)
    fun b(permissions: MutableList<String>?, never: Boolean) {}
}
