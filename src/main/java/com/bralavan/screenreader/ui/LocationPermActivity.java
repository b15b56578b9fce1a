/*
 * Asks for fine and coarse location when created and closes once the answer comes back. If either
 * permission is held at that point, it calls LocationHelper.requestLocation with
 * FlagSetter.SpeakText.
 */
package com.bralavan.screenreader.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.actions.FlagSetter;
import app.reader.LocationHelper;


public final class LocationPermActivity extends Activity {
    @Override // android.app.Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, 69);
    }

    @Override // android.app.Activity
    public final void onRequestPermissionsResult(int requestCode, String[] perms, int[] res) {
        super.onRequestPermissionsResult(requestCode, perms, res);
        // The application context outlives this activity, which finishes on the next line. The
        // check reads the current grants rather than res, so a grant made earlier also counts.
        Context acx = getApplicationContext();
        finish();
        if (acx.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0 || acx.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == 0) {
            LocationHelper.requestLocation(acx, FlagSetter.SpeakText);
        }
    }
}
