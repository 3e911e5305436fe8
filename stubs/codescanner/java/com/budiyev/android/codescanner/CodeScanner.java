/* Stand-in for the barcode-scanner library com.budiyev.android.codescanner, which no registry here serves:
 * only the members that QRScannerBudiyevActivity uses, written from that caller. */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Opens a camera through android.hardware.Camera, shows its preview on the CodeScannerView and
 * decodes each preview frame with ZXing until a code is found.
 */
public class CodeScanner implements Camera.PreviewCallback, SurfaceHolder.Callback {
    /** The first back-facing camera. */
    public static final int CAMERA_BACK = -1;
    public static final List<BarcodeFormat> ALL_FORMATS = Collections.unmodifiableList(Arrays.asList(BarcodeFormat.values()));

    private final CodeScannerView view;
    private final MultiFormatReader reader = new MultiFormatReader();
    private int cameraId = CAMERA_BACK;
    private ScanMode scanMode = ScanMode.SINGLE;
    private AutoFocusMode autoFocusMode = AutoFocusMode.SAFE;
    private boolean autoFocusEnabled = true;
    private boolean flashEnabled;
    private DecodeCallback decodeCallback;
    private ErrorCallback errorCallback;
    private Camera camera;
    private boolean previewing;
    private Camera.Size previewSize;

    public CodeScanner(@NonNull Context context, @NonNull CodeScannerView view) {
        this.view = view;
        view.getHolder().addCallback(this);
        setFormats(ALL_FORMATS);
    }

    public void setCamera(int cameraId) {
        this.cameraId = cameraId;
    }

    public void setFormats(@NonNull List<BarcodeFormat> formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
    }

    public void setAutoFocusMode(@NonNull AutoFocusMode autoFocusMode) {
        this.autoFocusMode = autoFocusMode;
    }

    public void setScanMode(@NonNull ScanMode scanMode) {
        this.scanMode = scanMode;
    }

    public void setAutoFocusEnabled(boolean autoFocusEnabled) {
        this.autoFocusEnabled = autoFocusEnabled;
    }

    /** Switches the torch of the open camera (and of the next one opened). */
    public void setFlashEnabled(boolean flashEnabled) {
        this.flashEnabled = flashEnabled;
        if (camera != null) {
            applyFlash();
        }
    }

    public void setDecodeCallback(DecodeCallback decodeCallback) {
        this.decodeCallback = decodeCallback;
    }

    public void setErrorCallback(ErrorCallback errorCallback) {
        this.errorCallback = errorCallback;
    }

    /** Opens the camera if needed and (re)starts the preview and decoding. */
    public void startPreview() {
        // Opens the camera and starts the preview synchronously on the calling thread, with any
        // failure passed to the error callback; the library opens the camera on a separate thread
        // and returns at once.
        try {
            if (camera == null) {
                camera = cameraId == CAMERA_BACK ? Camera.open() : Camera.open(cameraId);
                if (camera == null) {
                    throw new RuntimeException("No back-facing camera");
                }
                applyFlash();
            }
            camera.setPreviewDisplay(view.getHolder());
            previewSize = camera.getParameters().getPreviewSize();
            camera.setPreviewCallback(this);
            camera.startPreview();
            previewing = true;
            List<String> focusModes = camera.getParameters().getSupportedFocusModes();
            if (autoFocusEnabled && autoFocusMode == AutoFocusMode.SAFE
                    && focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                camera.autoFocus(null);
            }
        } catch (Exception e) {
            releaseResources();
            if (errorCallback != null) {
                errorCallback.onError(e);
            }
        }
    }

    /** Stops the preview and releases the camera. */
    public void releaseResources() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        previewing = false;
    }

    /**
     * Decodes the whole frame on the thread that receives preview frames and calls the decode
     * callback there. The library decodes only inside the view finder's frame and calls back on
     * its own background thread, which is why callers move results to the UI thread.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (!previewing || decodeCallback == null) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        Result result;
        try {
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return;
        } finally {
            reader.reset();
        }
        if (scanMode == ScanMode.SINGLE) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            previewing = false;
        }
        decodeCallback.onDecoded(result);
    }

    private void applyFlash() {
        Camera.Parameters parameters = camera.getParameters();
        String mode = flashEnabled ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        List<String> supported = parameters.getSupportedFlashModes();
        if (supported != null && supported.contains(mode)) {
            parameters.setFlashMode(mode);
            camera.setParameters(parameters);
        }
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        if (previewing) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {
    }
}
