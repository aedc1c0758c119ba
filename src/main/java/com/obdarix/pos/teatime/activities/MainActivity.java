/*
 * Shows a full-screen barcode scanner and hands the first decoded text back to the calling
 * activity as the "result" extra with RESULT_OK, then closes. The camera runs only between
 * onResume and onPause.
 */
package com.obdarix.pos.teatime.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class MainActivity extends AppCompatActivity implements
        ZXingScannerView.ResultHandler {

    private ZXingScannerView scannerView;

    /**
     * Called once per successful decode; finishing here means a single scan ends the screen.
     */
    @Override
    public void handleResult(Result result) {
        Log.e("handler", result.getText()); // Prints scan results
        Log.e("handler", result.getBarcodeFormat().toString());

        Intent data = new Intent();

        data.putExtra("result", result.getText());

        setResult(Activity.RESULT_OK, data);

        finish();
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        scannerView = new ZXingScannerView(this);
        setContentView(scannerView);
        scannerView.setResultHandler(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        scannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground.
        scannerView.stopCamera();
    }

}
