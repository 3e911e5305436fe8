/*
 * Robolectric checks of the QR scanner together with MainActivity. PreviewingCamera shadows
 * android.hardware.Camera and keeps the camera whose preview started, so a test can feed it a
 * synthetic frame that frameShowing builds from a ZXing-encoded QR code. A decoded code must stop
 * the preview, finish the scanner with RESULT_OK and return the text under "qr_content".
 * MainActivity is then expected to send the code to the server for the saved card and show the
 * server's reply in a dialog. The flash button switches between torch and off, and a denied CAMERA
 * permission closes the scanner with a toast and no result.
 */
package za.co.pelvodor.mcgroups;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.time.Duration;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import za.co.pelvodor.mcgroups.utils.PreferenceUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = QrScanTest.PreviewingCamera.class)
public class QrScanTest extends Harness {

    /** Robolectric's camera, remembering the one whose preview runs. */
    @Implements(Camera.class)
    public static class PreviewingCamera extends ShadowCamera {
        /**
         * This is static because the scanner opens the camera inside its own code, and this is the
         * only way for a test to reach it. It keeps the last camera whose preview started and is
         * never cleared.
         */
        static Camera previewing;
        @RealObject Camera camera;

        @Implementation
        protected void startPreview() {
            // Calling super keeps ShadowCamera's previewing flag set, which isPreviewing() below
            // depends on.
            super.startPreview();
            previewing = camera;
        }
    }

    /** An NV21 preview frame of the camera's preview size showing a QR code of text. */
    static byte[] frameShowing(String text, Camera camera) throws Exception {
        // The frame must match the preview size, since the scanner decodes each frame using that
        // width and height.
        Camera.Size size = camera.getParameters().getPreviewSize();
        int w = size.width, h = size.height;
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, h);
        // NV21 is w*h luma bytes followed by w*h/2 interleaved chroma bytes. For example, 640x480
        // gives 307200 + 153600 = 460800 bytes. Filling with 128 gives neutral chroma, so only the
        // luma plane carries the image.
        byte[] frame = new byte[w * h * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 128);
        // Only the luma plane is written: a set module (dark) becomes 0 and an empty module
        // becomes 255.
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) frame[y * w + x] = (byte) (qr.get(x, y) ? 0 : 255);
        return frame;
    }

    @Test
    public void scannedCodeIsSentAndTheServersMessageShown() throws Exception {
        // The permission is granted before the scanner is built, so it opens the camera at once
        // instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        PreferenceUtils.saveUserCredentials(app, "0821234567", "6001000000042", "s3cret");
        MainActivity a = launchMain().get();
        shadowOf(a).clickMenuItem(R.id.action_scan);
        IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(QRScannerBudiyevActivity.class.getName(), scan.intent.getComponent().getClassName());

        // The scanner is built with the exact intent MainActivity started, so its result can be
        // routed back to MainActivity below.
        QRScannerBudiyevActivity scanner = Robolectric.buildActivity(QRScannerBudiyevActivity.class, scan.intent).setup().get();
        Camera camera = PreviewingCamera.previewing;
        assertTrue(shadowOf(camera).isPreviewing());
        shadowOf(camera).invokePreviewCallback(frameShowing("MCG-QR-12345", camera));
        assertFalse("SINGLE mode stops after a code", shadowOf(camera).isPreviewing());
        // Finishing and setting the result happen through main-looper work, so time is advanced
        // before they are checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        Intent result = shadowOf(scanner).getResultIntent();
        assertEquals("MCG-QR-12345", result.getStringExtra("qr_content"));

        // The result is delivered with the original request intent. MainActivity is expected to
        // post the code, which the fake server records under card 6001000000042, and then show the
        // server's message.
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK, result);
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        assertEquals(Collections.singletonList("MCG-QR-12345"), server.accumulations.get("6001000000042"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Accumulation recorded: QR code MCG-QR-12345 for card 6001000000042 (mobile 0821234567)",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void flashButtonSwitchesTheTorch() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        QRScannerBudiyevActivity scanner = Robolectric.buildActivity(QRScannerBudiyevActivity.class).setup().get();
        Camera camera = PreviewingCamera.previewing;
        Camera.Parameters parameters = camera.getParameters();
        // Declaring OFF and TORCH as supported flash modes gives the flash button modes it can
        // switch between.
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
        // Each click toggles the mode: the first click turns the torch on and the second turns it
        // off.
        scanner.findViewById(R.id.flash_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        scanner.findViewById(R.id.flash_button).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void cameraRefusedClosesWithoutResult() {
        // No permission is granted here, so setup requests CAMERA instead of starting the preview.
        QRScannerBudiyevActivity scanner = Robolectric.buildActivity(QRScannerBudiyevActivity.class).setup().get();
        String[] asked = shadowOf(scanner).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked);
        // The denial is passed in with the recorded request code so that it is matched to the
        // scanner's own request.
        scanner.onRequestPermissionsResult(shadowOf(scanner).getLastRequestedPermission().requestCode, asked,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Camera permission required to scan QR codes", ShadowToast.getTextOfLatestToast());
        assertTrue(scanner.isFinishing());
        assertNull(shadowOf(scanner).getResultIntent());
    }
}
