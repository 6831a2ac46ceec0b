// Stand-in for the runtime-permission helper MyVideoActivity calls (not served by any registry): requests, checks and opens the settings to grant permissions.
package permission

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

class PermissionHelper private constructor(private val activity: Activity) {
    private var perms = arrayOf<String>()

    fun permission(permissions: Array<String>) = apply { perms = permissions }

    fun request(callback: PermissionCallback) {
        if (isGranted(activity, perms)) return callback.onGranted(perms.toMutableList(), true)
        lateinit var launcher: ActivityResultLauncher<Array<String>>
        launcher = (activity as ComponentActivity).activityResultRegistry.register(
            "PermissionHelper#" + ++requests, ActivityResultContracts.RequestMultiplePermissions()
        ) { result ->
            launcher.unregister()
            val granted = perms.filter { result[it] == true }.toMutableList()
            val denied = perms.filter { result[it] != true }.toMutableList()
            if (granted.isNotEmpty()) callback.onGranted(granted, denied.isEmpty())
            if (denied.isNotEmpty()) {
                callback.onDenied(denied, denied.any { !ActivityCompat.shouldShowRequestPermissionRationale(activity, it) })
            }
        }
        launcher.launch(perms)
    }

    companion object {
        private var requests = 0

        fun with(activity: Activity) = PermissionHelper(activity)

        fun isGranted(context: Context, permissions: Array<String>) =
            permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

        fun openSettings(activity: Activity, permissions: Array<String>) = activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.packageName))
        )
    }
}

class Permission {
    object Group {
        @JvmField
        val STORAGE = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}

interface PermissionCallback {
    fun onGranted(permissions: MutableList<String>?, all: Boolean)
    fun onDenied(permissions: MutableList<String>?, never: Boolean) {}
}
