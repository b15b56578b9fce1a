/*
 * Reports whether one radio or system mode is on, chosen by kind: Wi-Fi, Bluetooth, mobile data,
 * airplane mode, location, NFC, Do Not Disturb, and hotspot for any other value. A missing system
 * service or adapter reads as off.
 */
package app.reader

import android.app.NotificationManager
import android.bluetooth.BluetoothManager
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.Build
import android.provider.Settings

class RadioStateCheck(val context: ServiceContext, val kind: Int) : () -> Boolean {
    override fun invoke(): Boolean = when (kind) {
        0 -> context.context.getSystemService(WifiManager::class.java)?.isWifiEnabled == true
        1 -> context.context.getSystemService(BluetoothManager::class.java)?.adapter?.isEnabled == true
        // Mobile data and airplane mode come from global settings, with an unset value read as
        // off.
        2 -> Settings.Global.getInt(context.context.contentResolver, "mobile_data", 0) == 1
        3 -> Settings.Global.getInt(context.context.contentResolver, "airplane_mode_on", 0) == 1
        // API 28 and later ask LocationManager; older releases treat any nonzero location_mode as
        // on.
        4 -> if (Build.VERSION.SDK_INT >= 28) context.context.getSystemService(LocationManager::class.java)?.isLocationEnabled == true else Settings.Secure.getInt(context.context.contentResolver, "location_mode", 0) != 0
        5 -> NfcAdapter.getDefaultAdapter(context.context)?.isEnabled == true
        // Any filter other than INTERRUPTION_FILTER_ALL counts as on; a missing manager is treated
        // as ALL, so off.
        6 -> (context.context.getSystemService(NotificationManager::class.java)?.currentInterruptionFilter ?: NotificationManager.INTERRUPTION_FILTER_ALL) != NotificationManager.INTERRUPTION_FILTER_ALL
        // Hotspot state is only reachable through the hidden WifiManager method.
        else -> try {
            val wifi = context.context.applicationContext.getSystemService(WifiManager::class.java)!!
            // A missing method or any reflection failure returns false.
            wifi.javaClass.getMethod("isWifiApEnabled").invoke(wifi) as Boolean
        } catch (e: Throwable) { false }
    }
}
