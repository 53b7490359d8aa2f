/*
 * Asks at runtime, through TedPermission, for storage, location, Bluetooth and phone-state
 * permissions, and offers a check that all six are granted. The request runs only above API 22,
 * the first level with runtime permissions. Both listener callbacks do nothing, so the outcome is
 * not acted on here. The check method reads the grant state directly and does not depend on the
 * request having run.
 */
package com.qualeren.TemperatureMonitoring;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.List;

public class PermissionClass {

    /**
     * Read once when the class loads; it fixes whether askForPermission does anything.
     */
    private static int MyVersion = Build.VERSION.SDK_INT;

    public static void askForPermission(final Context context) {

        if (MyVersion > Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            PermissionListener permissionlistener = new PermissionListener() {
                @Override
                public void onPermissionGranted() {

                    //nothing here
                }

                @Override
                public void onPermissionDenied(List<String> deniedPermissions) {
                   //nothing here
                }

            };

            // On denial the library shows the given message with a button to the app's settings
            // page; check() starts the request.
            TedPermission.with(context)
                    .setPermissionListener(permissionlistener)
                    .setDeniedMessage("Please allow all the permission for better experience of the app.")
                    .setGotoSettingButtonText("Allow")
                    .setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.BLUETOOTH, Manifest.permission.READ_PHONE_STATE)
                    .setDeniedCloseButtonText("Cancel")
                    .check();

        }

    }






    /**
     * True only if every one of the six permissions requested above is granted; one denial gives
     * false.
     */
    public static boolean checkIfAlreadyhavePermission(Context context) {
        int result = ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int result1 = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE);
        int result2 = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        int result3 = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        int result4 = ActivityCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH);
        int result5 = ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);

        return result == PackageManager.PERMISSION_GRANTED && result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED && result3 == PackageManager.PERMISSION_GRANTED && result4 == PackageManager.PERMISSION_GRANTED && result5 == PackageManager.PERMISSION_GRANTED;
    }

}
