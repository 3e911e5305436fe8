/* Stand-in for the barcode-scanner library com.budiyev.android.codescanner, which no registry here serves:
 * only the members that QRScannerBudiyevActivity uses, written from that caller. */
package com.budiyev.android.codescanner;

import androidx.annotation.NonNull;

import com.google.zxing.Result;

public interface DecodeCallback {
    void onDecoded(@NonNull Result result);
}
