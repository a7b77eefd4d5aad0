package me.devilsen.czxing.view;

import me.devilsen.czxing.code.BarcodeFormat;

/**
 * Stand-in for the code-scanner library (not served): what a ScanView reports.
 */
public interface ScanListener {
    void onScanSuccess(String result, BarcodeFormat format);

    void onOpenCameraError();
}
