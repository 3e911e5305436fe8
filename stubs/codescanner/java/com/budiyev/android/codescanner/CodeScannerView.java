/* Stand-in for the barcode-scanner library com.budiyev.android.codescanner, which no registry here serves:
 * only the members that QRScannerBudiyevActivity uses, written from that caller. */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/** The surface that shows the camera preview. */
public class CodeScannerView extends SurfaceView {
    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
