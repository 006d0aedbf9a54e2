package com.bellazo.app

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat
import com.bellazo.app.data.NotifHelper
import com.bellazo.app.data.VpnManager
import com.bellazo.app.ui.BellazoTheme

class MainActivity : ComponentActivity() {

    /**
     * Holds the link and label across the VPN permission round trip, since the launcher callback
     * receives only the result code.
     */
    private var pendingConnect: Pair<String, String>? = null

    private val vpnManager: VpnManager get() = (application as BellazoApp).vpnManager

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED; registering inside a click or composition would throw.
     */
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Connects only when the user approved the system VPN dialog; a cancel leaves
            // pendingConnect set and it is overwritten by the next request.
            pendingConnect?.let { (link, label) ->
                vpnManager.connect(link, label)
                pendingConnect = null
            }
        }
    }

    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* granted or not — we still work */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        NotifHelper.ensureChannel(this)
        // POST_NOTIFICATIONS is a runtime permission only from API 33; older versions grant it at
        // install.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        setContent {
            BellazoTheme {
                // Connects right away, or asks for VPN permission first and connects once granted
                val onRequestConnect = remember(this) {
                    { config: Pair<String, String> ->
                        val permIntent = vpnManager.requestVpnPermission()
                        // A null intent means VPN permission is already held, so connecting can
                        // start at once.
                        if (permIntent != null) {
                            pendingConnect = config
                            vpnPermissionLauncher.launch(permIntent)
                        } else {
                            vpnManager.connect(config.first, config.second)
                        }
                    }
                }
                AppRoot(
                    onRequestConnect = onRequestConnect
                )
            }
        }
    }
}
