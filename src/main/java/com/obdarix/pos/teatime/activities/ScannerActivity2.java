/*
 * Starts MainActivity for a scan result, passes that result back to whoever started this activity,
 * then finishes. Above API level 22 it first checks the camera permission: if already granted it
 * starts the scan at once, otherwise it asks, and onRequestPermissionsResult starts the scan once
 * permission is granted. Request code 1 marks the permission request and 45 marks the scan.
 */
package com.obdarix.pos.teatime.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

public class ScannerActivity2 extends Activity {

    /**
     * The only permission asked for, passed as the list to requestPermissions.
     */
    private static String[] permissions = {android.Manifest.permission.CAMERA};

    public void requestCameraPermission(Activity activity) {
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            android.support.v4.app.ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    1
            );
        }else{
            Intent intent = new Intent(ScannerActivity2.this, MainActivity.class);
            startActivityForResult(intent, 45);
        }

    }

    /**
     * A RESULT_OK scan copies its "result" extra into a new intent and returns it as RESULT_OK. A
     * cancelled scan finishes without setting a result, so the caller sees a cancellation. Any
     * other result code returns early and keeps this activity open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == 45){
            if (resultCode == RESULT_OK) {
                String contents = data.getStringExtra("result");
                Intent returnIntent = new Intent();
                returnIntent.putExtra("result", contents);
                setResult(RESULT_OK, returnIntent);
            } else if (resultCode != RESULT_CANCELED) {
                return;
            }
            finish();
        }

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runtime permissions start at API 23, so older versions start the scan directly.
        if (Build.VERSION.SDK_INT > 22) {
            requestCameraPermission(this);
        }else {
            Intent intent = new Intent(ScannerActivity2.this, MainActivity.class);
            startActivityForResult(intent, 45);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Under code 45, so onActivityResult relays the scan. If permission is denied,
                    // this activity stays open.
                    Intent intent = new Intent(ScannerActivity2.this,MainActivity.class);
                    startActivityForResult(intent, 45);
                }
                break;
        }
    }

}
