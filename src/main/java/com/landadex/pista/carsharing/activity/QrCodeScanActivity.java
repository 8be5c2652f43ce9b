/*
 * Abstract camera screen that reads QR codes with the ZBar ImageScanner. onCreate opens the camera
 * and attaches a CameraPreview. onResume reopens the camera after onPause released it and starts
 * the preview once camera permission is held or has been requested. Each preview frame goes to the
 * scanner; a hit stops the preview. A code beginning with the qr_code_prefix string reaches the
 * subclass through onValidCodeScanned, while any other code shows a toast and restarts the preview
 * 1.5 seconds later. Autofocus repeats every second while scanning is enabled.
 */
package com.landadex.pista.carsharing.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.targatelematics.whitelabel.carsharing.R;
import com.landadex.pista.carsharing.CameraPreview;
import com.landadex.pista.carsharing.logging.Logger;
import com.landadex.pista.carsharing.permissions.PermissionChecker;
import com.landadex.pista.carsharing.permissions.PermissionCompat;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

public abstract class QrCodeScanActivity extends BaseActivity {


    private static final String NAMESPACE = "CarSharing";

    /**
     * Static, so it is shared by all instances. Once a request has been sent, onResume skips the
     * permission check and tries to start the preview directly.
     */
    private static boolean permissionRequested = false;

    static {
        // Runs once when the class is initialised, before any instance creates an ImageScanner.
        System.loadLibrary("iconv");
    }

    // Decoder del codice QR
    private ImageScanner barcodeScanner;
    // Gestore della fotocamera
    private Camera camera;
    private CameraPreview cameraPreview;
    private Handler handler;

    /**
     * Set when a frame yields a symbol. restartPreview acts only while this is true and clears it,
     * so each scan triggers at most one restart.
     */
    private boolean codeScanned = false;
    /**
     * Gates the autofocus loop: cleared on a hit or when the camera is released, and set again
     * whenever the preview starts.
     */
    private boolean scanEnabled = true;

    private Dialog progressDialog;

    protected String scannedCode;

    protected abstract int getTitleResId();

    protected abstract void onValidCodeScanned();

    protected abstract int getTextResId();

    public abstract void onInputTargaClick(View v);

    /**
     * autoFocusCallback posts this runnable 1000 ms after each focus attempt, so focusing repeats
     * about once a second until scanEnabled is false or the camera is gone.
     */
    private Runnable autoFocusRunnable = new Runnable() {

        @Override
        public void run() {
            if (scanEnabled && camera != null) {
                camera.autoFocus(autoFocusCallback);
            }
        }
    };

    Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            try {
                Camera.Parameters parameters = camera.getParameters();
                Camera.Size size = parameters.getPreviewSize();

                // The frame is wrapped as a Y800 (single grey plane) image at the camera's current
                // preview size.
                Image barcode = new Image(size.width, size.height, "Y800");
                barcode.setData(data);

                int result = barcodeScanner.scanImage(barcode);

                // scanImage returns 0 when no symbol is found. On a hit, frame delivery and
                // preview stop before the results are read, so no new frames arrive while the code
                // is handled.
                if (result != 0) {
                    scanEnabled = false;
                    QrCodeScanActivity.this.camera.setPreviewCallback(null);
                    QrCodeScanActivity.this.camera.stopPreview();
                    SymbolSet symbols = barcodeScanner.getResults();

                    // Only the first symbol in the frame is handled, so a frame holding several
                    // codes reaches onValidCodeScanned or scheduleRestart once.
                    for (Symbol symbol : symbols) {
                        codeScanned = true;
                        scannedCode = symbol.getData();

                        // Only the prefix is checked; the subclass reads the full value from
                        // scannedCode.
                        if (scannedCode.startsWith(getString(R.string.qr_code_prefix))) {
                            onValidCodeScanned();
                        } else {
                            showInvalidCodeToast();
                            scheduleRestart();
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                // Errors are logged and the frame is dropped; later frames are still scanned if
                // the preview is running.
                Logger.error("***", e.getMessage());
            }
        }
    };

    Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            // Runs after every focus attempt, whether or not it succeeded.
            handler.postDelayed(autoFocusRunnable, 1000);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_qr_code);

        // Reset so that a request sent by an earlier instance does not skip this instance's
        // permission check.
        permissionRequested = false;
        populateLabels();

        // Marked as failed before setupScanner; openCamera sets it back to false once the camera
        // opens.
        cameraError = true;
        Logger.debug(NAMESPACE, "create " + cameraError);

        setupScanner();
    }

    private void populateLabels() {
        TextView text = (TextView) findViewById(R.id.qrcode_text);
        text.setText(getTextResId());

        TextView title = (TextView) findViewById(R.id.qrcode_title);
        title.setText(getTitleResId());
    }

    public void onCloseButtonClick(View v) {
        finish();
    }

    @Override
    protected void onResume() {
        Logger.debug(NAMESPACE, "===> onResume");
        super.onResume();

        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // camera is null after onPause released it, or if opening failed in onCreate. On the first
        // resume after a successful open, this block is skipped.
        if (camera == null) {
            camera = openCamera();

            FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
            // Index 0 holds the preview added earlier; removing it keeps a single preview in the
            // frame.
            preview.removeViewAt(0);
            cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
            preview.addView(cameraPreview, 0);

            // The preview starts at once when permission is held or a request was already sent.
            // Otherwise the request goes out now, and nothing starts until a later resume.
            if (permissionRequested || requestCameraPermission(this, this)) {
                try {
                    camera.setPreviewCallback(previewCallback);
                    camera.startPreview();
                    scanEnabled = true;
                    camera.autoFocus(autoFocusCallback);
                } catch (Exception e) {
                    Logger.error("Error autofocus", e.getMessage());
                    Logger.debug(NAMESPACE, "resume " + cameraError);
                }
            }
        }
    }

    /**
     * Below Android M, permissions are granted at install time and this returns true. From M
     * onward, a missing CAMERA grant sends a request with code 10, sets permissionRequested and
     * returns false.
     */
    public static boolean requestCameraPermission(Context context, Activity activity) {

        final int cameraPermission = PermissionChecker.checkPermission(context, Manifest.permission.CAMERA);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            List<String> permission = new ArrayList<String>();

            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                permission.add(Manifest.permission.CAMERA);
            }

            if (!permission.isEmpty()) {

                PermissionCompat.requestPermissionsCompat(activity, permission.toArray(new String[permission.size()]), 10);
                permissionRequested = true;
                return false;
            }
        }
        return true;
    }

    private void setupScanner() {
        try {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            handler = new Handler();
            camera = openCamera();

            barcodeScanner = new ImageScanner();
            // A density of 3 makes ZBar scan every third row and column. Symbology 0 applies the
            // setting to every symbol type.
            barcodeScanner.setConfig(0, Config.X_DENSITY, 3);
            barcodeScanner.setConfig(0, Config.Y_DENSITY, 3);

            cameraPreview = new CameraPreview(this, camera, previewCallback, autoFocusCallback);
            FrameLayout preview = (FrameLayout) findViewById(R.id.cameraPreview);
            preview.addView(cameraPreview, 0);
        } catch (Exception e) {
            Logger.error("***", e.getMessage());
        }
    }

    /**
     * Does nothing unless a code was scanned since the last restart. Otherwise it resumes frame
     * delivery, the preview and the autofocus loop.
     */
    protected void restartPreview() {
        try {
            if (codeScanned) {
                codeScanned = false;
                camera.setPreviewCallback(previewCallback);
                camera.startPreview();
                scanEnabled = true;
                camera.autoFocus(autoFocusCallback);
            }
        } catch (Exception e) {
            Logger.error("***", e.getMessage());
        }
    }

    public void onPause() {
        super.onPause();
        // Releasing the camera here leaves camera null, which makes onResume reopen it.
        releaseCamera();
    }

    private static boolean cameraError = false;

    /**
     * Opens the default camera and turns on the torch. If opening fails, it returns null and
     * cameraError is true. If only the flash setup fails, the opened camera is still returned,
     * also with cameraError true.
     */
    public static Camera openCamera() {
        Camera camera = null;
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            camera.setParameters(parameters);
            Logger.error("***", " OK camera");
            cameraError = false;
        } catch (Exception e) {
            Logger.error("***", " catch camera");
            cameraError = true;
        }
        return camera;
    }

    private void releaseCamera() {
        try {
            if (camera != null) {
                // scanEnabled is cleared first, so a pending autofocus runnable does nothing.
                // Setting camera to null makes onResume reopen it.
                scanEnabled = false;
                camera.setPreviewCallback(null);
                camera.release();
                camera = null;
            }
        } catch (Exception e) {
            Logger.error("***", e.getMessage());
        }
    }

    private void showInvalidCodeToast() {
        Toast.makeText(this, R.string.qr_code_toast_invalid_code, Toast.LENGTH_SHORT).show();
    }

    protected void scheduleRestart() {
        // Restarts 1500 ms later on this thread's looper; restartPreview does nothing unless
        // codeScanned is still set.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                restartPreview();
            }
        }, 1500);
    }

}
