package me.devilsen.czxing.view;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import me.devilsen.czxing.code.BarcodeFormat;

/**
 * Stand-in for the code-scanner library (not served): shows the camera preview under the scan
 * box and decodes the preview frames with zxing, off the main thread; results are reported on
 * the main thread.
 */
public class ScanView extends FrameLayout implements Camera.PreviewCallback {
    private final SurfaceView surfaceView;
    private final ScanBoxView scanBox;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService decodeExecutor = Executors.newSingleThreadExecutor();
    private final MultiFormatReader reader = new MultiFormatReader();
    private ScanListener scanListener;
    private Camera camera;
    private volatile boolean scanning;
    private volatile boolean decoding;

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        scanBox = new ScanBoxView(context);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        addView(scanBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setScanListener(ScanListener listener) {
        scanListener = listener;
    }

    public ScanBoxView getScanBox() {
        return scanBox;
    }

    public void openCamera() {
        if (camera != null) {
            return;
        }
        try {
            // as on a device, the camera does not open without the permission
            if (getContext().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("no camera permission");
            }
            camera = Camera.open();
            if (camera == null) {
                throw new RuntimeException("no camera");
            }
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
        } catch (Exception e) {
            closeCamera();
            if (scanListener != null) {
                scanListener.onOpenCameraError();
            }
        }
    }

    public void closeCamera() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    public void startScan() {
        scanning = true;
        if (camera != null) {
            camera.setPreviewCallback(this);
        }
    }

    public void stopScan() {
        scanning = false;
        if (camera != null) {
            camera.setPreviewCallback(null);
        }
    }

    public void onDestroy() {
        closeCamera();
        decodeExecutor.shutdownNow();
    }

    @Override
    public void onPreviewFrame(final byte[] data, Camera camera) {
        if (!scanning || decoding || data == null) {
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        final int width = size.width;
        final int height = size.height;
        decoding = true;
        decodeExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = decode(data, width, height);
                decoding = false;
                if (result == null) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scanning && scanListener != null) {
                            // one result per scan: the screen starts scanning again when it is shown again
                            stopScan();
                            scanListener.onScanSuccess(result.getText(),
                                    BarcodeFormat.valueOf(result.getBarcodeFormat().name()));
                        }
                    }
                });
            }
        });
    }

    /**
     * Decodes the whole frame with Java zxing; czxing itself decodes through its native C++
     * reader.
     */
    private Result decode(byte[] data, int width, int height) {
        // the Y plane of an NV21 frame is its luminance
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
