package me.devilsen.czxing.view;

/**
 * Stand-in for the code-scanner library (not served): holds the delegate that a scan screen may
 * hand its results to; none is set here.
 */
public class ScanActivityDelegate {
    private static final ScanActivityDelegate INSTANCE = new ScanActivityDelegate();
    private OnScanDelegate scanDelegate;

    public static ScanActivityDelegate getInstance() {
        return INSTANCE;
    }

    /**
     * Always null: unlike the library, nothing here sets a delegate.
     */
    public OnScanDelegate getScanDelegate() {
        return scanDelegate;
    }

    public interface OnScanDelegate {
    }
}
