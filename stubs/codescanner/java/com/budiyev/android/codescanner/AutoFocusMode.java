/* Stand-in for the barcode-scanner library com.budiyev.android.codescanner, which no registry here serves:
 * only the members that QRScannerBudiyevActivity uses, written from that caller. */
package com.budiyev.android.codescanner;

/** How the camera focuses: SAFE asks for one auto-focus each time the preview starts. */
public enum AutoFocusMode {
    SAFE
}
