/*
 * Shows a full-screen camera preview and decodes barcodes from raw preview frames with ZXing until
 * a frame yields non-empty text. surfaceCreated opens the camera and registers this activity as
 * the preview callback, and onPreviewFrame then tries each frame as it is and rotated. The first
 * hit sets done and posts to the main thread, which returns the text under extra "t" with
 * RESULT_OK. Camera errors go through finishFail, which returns RESULT_CANCELED. The camera is
 * released on pause, surface loss, success and failure.
 */
package com.brinero.stockbalance.palmcity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.EnumMap;

/**
 * ماسح الباركود عبر الكاميرا باستخدام ZXing.
 *
 * يستخدم android.hardware.Camera مباشرةً مع PreviewCallback: نأخذ لقطات من الإطار،
 * نفكّ الباركود (QR/Code128/Code39/EAN-13/EAN-8/ITF/DataMatrix) عبر MultiFormatReader ونُعيد
 * أول نتيجة لـ MainActivity عبر setResult لإرسالها لجافاسكربت (onNativeScan).
 */
public class ScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera cam;
    private SurfaceView sv;
    /**
     * Configured once in onCreate and reused for every frame through decodeWithState.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Once set, later frames return at once, so the result is posted only once.
     */
    private volatile boolean done = false;
    private final Handler ui = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        // إعداد أنواع الباركود المطلوبة (مع محاولة أدق)
        reader.setHints(new EnumMap<DecodeHintType, Object>(DecodeHintType.class) {{
            put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
            put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39,
                BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.ITF,
                BarcodeFormat.DATA_MATRIX));
        }});

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        sv = new SurfaceView(this);
        root.addView(sv, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // تعليمة للمستخدم
        TextView tip = new TextView(this);
        tip.setText("وجّه الكاميرا على الباركود");
        tip.setTextColor(Color.WHITE);
        tip.setTextSize(16);
        tip.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        lp.bottomMargin = 60;
        root.addView(tip, lp);

        setContentView(root);
        // Camera setup waits for surfaceCreated, because the preview needs a ready surface.
        sv.getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder h) {
        try {
            cam = Camera.open(); // الكاميرا الخلفية افتراضياً
            // A null camera, such as on a device with no back-facing camera, ends the scan as a
            // failure.
            if (cam == null) { finishFail(); return; }
            cam.setPreviewDisplay(h);
            // تركيز مستمر قدر الإمكان
            Camera.Parameters p = cam.getParameters();
            // If setParameters then rejects this mode, the outer catch ends the scan through
            // finishFail.
            try { p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE); } catch (Exception ignore) {}
            cam.setParameters(p);
            cam.setPreviewCallback(this);
            cam.startPreview();
        } catch (Exception e) { finishFail(); }
    }

    @Override
    public void surfaceChanged(SurfaceHolder h, int f, int w, int hi) {
        if (cam == null) return;
        // The preview is restarted on the changed surface; errors leave the scanner as it is.
        try { cam.stopPreview(); cam.setPreviewDisplay(h); cam.startPreview(); } catch (Exception ignore) {}
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder h) { release(); }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (done || data == null || camera == null) return;
        int w, hh;
        try {
            // The preview size gives the buffer's dimensions. The luminance source reads the
            // leading width×height bytes, uncropped and unmirrored.
            Camera.Size s = camera.getParameters().getPreviewSize();
            w = s.width; hh = s.height;
        } catch (Exception e) { return; }
        try {
            PlanarYUVLuminanceSource src = new PlanarYUVLuminanceSource(
                data, w, hh, 0, 0, w, hh, false);
            Result r = null;
            try {
                BinaryBitmap bmp = new BinaryBitmap(new HybridBinarizer(src));
                r = reader.decodeWithState(bmp);
            } catch (Exception ignore) {}
            // تجربة بعد دوران 90°
            if (r == null) {
                try {
                    // A second try on the frame rotated counter-clockwise lets a one-dimensional
                    // code lying across the frame's other axis decode.
                    BinaryBitmap bmp2 = new BinaryBitmap(new HybridBinarizer(src.rotateCounterClockwise()));
                    r = reader.decodeWithState(bmp2);
                } catch (Exception ignore) {}
            }
            // A result with empty text counts as no result, and scanning continues.
            if (r != null && r.getText() != null && r.getText().length() > 0) {
                done = true;
                final String t = r.getText();
                // Delivery runs on the main thread. The camera is released before finish so it is
                // freed at once.
                ui.post(new Runnable() { public void run() {
                    Intent it = new Intent();
                    it.putExtra("t", t);
                    setResult(Activity.RESULT_OK, it);
                    release();
                    finish();
                }});
            }
        } catch (Throwable e) {
            // إطار واحد فاشل لا يوقف المسح
        }
    }

    private void release() {
        if (cam != null) {
            // Teardown errors are swallowed, and because cam is nulled a second call does nothing.
            try { cam.setPreviewCallback(null); cam.stopPreview(); cam.release(); } catch (Exception ignore) {}
            cam = null;
        }
    }

    private void finishFail() {
        // Posted to the main thread so the toast, result and finish run there, whichever thread
        // reported the failure.
        ui.post(new Runnable() { public void run() {
            Toast.makeText(ScanActivity.this, "تعذّر فتح الكاميرا", Toast.LENGTH_SHORT).show();
            setResult(Activity.RESULT_CANCELED);
            release();
            finish();
        }});
    }

    /**
     * The camera is freed whenever the scanner leaves the foreground.
     */
    @Override
    protected void onPause() { release(); super.onPause(); }
}
