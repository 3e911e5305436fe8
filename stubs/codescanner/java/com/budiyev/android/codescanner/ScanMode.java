/* Stand-in for the barcode-scanner library com.budiyev.android.codescanner, which no registry here serves:
 * only the members that QRScannerBudiyevActivity uses, written from that caller. */
package com.budiyev.android.codescanner;

/** SINGLE: the preview stops after the first decoded code. */
public enum ScanMode {
    SINGLE
}
