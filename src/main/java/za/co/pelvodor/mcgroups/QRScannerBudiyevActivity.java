/*
 * Full-screen camera activity that scans one code and returns its text to the caller. onCreate
 * hides the system bars, wires the flash and preview buttons, and builds the CodeScanner at once
 * if camera permission is held, otherwise it asks and builds it in the permission callback. A
 * decode hops to the UI thread, vibrates, then finishes with RESULT_OK and the text in the
 * "qr_content" extra; a camera error or a refused permission finishes with a toast and no result
 * data. Button handlers and lifecycle methods check codeScanner for null because it stays null
 * until permission is granted.
 */
package za.co.pelvodor.mcgroups;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.budiyev.android.codescanner.AutoFocusMode;
import com.budiyev.android.codescanner.CodeScanner;
import com.budiyev.android.codescanner.CodeScannerView;
import com.budiyev.android.codescanner.DecodeCallback;
import com.budiyev.android.codescanner.ErrorCallback;
import com.budiyev.android.codescanner.ScanMode;
import com.google.zxing.Result;

public class QRScannerBudiyevActivity extends AppCompatActivity {
    /**
     * onRequestPermissionsResult acts only on results carrying this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;
    private static final String TAG = "QRScannerBudiyev";

    private CodeScanner codeScanner;
    private CodeScannerView scannerView;
    private Button flashButton;
    private Button focusButton;
    /**
     * Flips only while a scanner exists, and setupCodeScanner passes it in, so the scanner's torch
     * matches the icon state.
     */
    private boolean isFlashOn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFullscreen();
        setContentView(R.layout.activity_qr_scanner_budiyev);

        // Initialize UI components
        scannerView = findViewById(R.id.scanner_view);
        flashButton = findViewById(R.id.flash_button);
        focusButton = findViewById(R.id.focus_button);

        // Set up button listeners
        setupButtons();

        // Check for camera permission and initialize scanner
        if (checkCameraPermission()) {
            setupCodeScanner();
        } else {
            requestCameraPermission();
        }
    }

    private void configureFullscreen() {
        // Hide action bar for fullscreen
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        // Configure status bar and navigation bar
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Set status bar to transparent
        window.setStatusBarColor(Color.TRANSPARENT);

        // Set navigation bar to semi-transparent black
        window.setNavigationBarColor(0x80000000);

        // For Android 11+ (API 30+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later the layout draws under the system bars and the status bar is
            // hidden through the insets controller; older versions use visibility flags, where
            // IMMERSIVE_STICKY hides bars again after a swipe reveals them.
            window.setDecorFitsSystemWindows(false);
            window.getInsetsController().hide(WindowInsets.Type.statusBars());
        } else {
            // Older versions
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
        }
    }

    private void setupButtons() {
        // Initially set the flash icon to the regular (off) state
        flashButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_flash_small, 0, 0, 0);
        focusButton.setCompoundDrawablesWithIntrinsicBounds(
                R.drawable.ic_focus_small, 0, 0, 0);

        flashButton.setOnClickListener(v -> {
            if (codeScanner != null) {
                // The field flips first, so the scanner and the icon below are both set from the
                // same new value.
                isFlashOn = !isFlashOn;
                codeScanner.setFlashEnabled(isFlashOn);

                // Update the button icon based on flash state
                if (isFlashOn) {
                    flashButton.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_flash_small_on, 0, 0, 0);
                } else {
                    flashButton.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_flash_small, 0, 0, 0);
                }
            }
        });

        focusButton.setOnClickListener(v -> {
            if (codeScanner != null) {
                // Restart the preview
                codeScanner.startPreview();

                // Brief press animation as visual feedback
                focusButton.animate()
                        .scaleX(0.8f)
                        .scaleY(0.8f)
                        .setDuration(100)
                        .withEndAction(() -> {
                            focusButton.animate()
                                    .scaleX(1f)
                                    .scaleY(1f)
                                    .setDuration(100)
                                    .start();
                        })
                        .start();
            }
        });
    }

    private void setupCodeScanner() {
        codeScanner = new CodeScanner(this, scannerView);

        // Configure scanner
        codeScanner.setCamera(CodeScanner.CAMERA_BACK);
        codeScanner.setFormats(CodeScanner.ALL_FORMATS);
        codeScanner.setAutoFocusMode(AutoFocusMode.SAFE);
        // In single mode the scanner stops decoding after one result until startPreview is called
        // again, which is why the tap listener, the focus button and the invalid-result path all
        // call it.
        codeScanner.setScanMode(ScanMode.SINGLE);
        codeScanner.setAutoFocusEnabled(true);
        codeScanner.setFlashEnabled(isFlashOn);

        // Set up callbacks
        codeScanner.setDecodeCallback(new DecodeCallback() {
            @Override
            public void onDecoded(@NonNull final Result result) {
                // The callback can arrive off the main thread, so the result is posted to the UI
                // thread before it shows toasts or finishes the activity.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        handleScanResult(result.getText());
                    }
                });
            }
        });

        codeScanner.setErrorCallback(new ErrorCallback() {
            @Override
            public void onError(@NonNull final Throwable error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(QRScannerBudiyevActivity.this,
                                "Camera error: " + error.getMessage(),
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                });
            }
        });

        // Tap to restart scanning
        scannerView.setOnClickListener(view -> codeScanner.startPreview());
    }

    private void handleScanResult(String qrContent) {
        // Validate QR code is not null or empty
        if (qrContent == null || qrContent.isEmpty()) {
            Toast.makeText(this, "Invalid QR code detected", Toast.LENGTH_SHORT).show();
            codeScanner.startPreview();
            return;
        }

        // Trigger the stronger vibration
        triggerStrongVibration();

        // Use a handler with delay so the feedback shows before closing
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Return result to calling activity
                Intent resultIntent = new Intent();
                // The caller must read the text under this same "qr_content" key.
                resultIntent.putExtra("qr_content", qrContent);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
            }
        }, 450);
    }
    private void triggerStrongVibration() {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // Devices without a vibrator skip the buzz but still return the result after the delay.
        if (vibrator != null && vibrator.hasVibrator()) {
            // Create a strong vibration effect
            // Parameters: duration in ms, amplitude (255 = max strong)
            VibrationEffect vibrationEffect = VibrationEffect.createOneShot(400, 255);
            vibrator.vibrate(vibrationEffect);
        }
    }

    private boolean checkCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CAMERA},
                PERMISSION_REQUEST_CODE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An interrupted permission request can deliver empty arrays, and that case is treated
            // like a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission granted
                setupCodeScanner();
            } else {
                // Permission denied
                Toast.makeText(this,
                        "Camera permission required to scan QR codes",
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-apply fullscreen flags when activity resumes
        configureFullscreen();
        if (codeScanner != null) {
            codeScanner.startPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (codeScanner != null) {
            // Releasing here frees the camera while the activity is hidden; onResume's
            // startPreview reopens it.
            codeScanner.releaseResources();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (codeScanner != null) {
            codeScanner.releaseResources();
        }
    }
}
