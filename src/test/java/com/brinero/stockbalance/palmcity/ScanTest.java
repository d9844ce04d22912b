/*
 * Tests barcode scanning end to end. The page calls scan on the bridge, and the activity starts
 * ScanActivity, asking for the camera first (request code 4) when it is not held. The scanned text
 * from extra "t" comes back to the page through window.onNativeScan as a quoted string, as null on
 * cancel, or as null,'denied' when refused. The last test drives ScanActivity directly with
 * synthetic preview frames.
 */
package com.brinero.stockbalance.palmcity;

import static com.brinero.stockbalance.palmcity.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * Left open before the arguments so each assertion appends its own argument list and closing
     * bracket.
     */
    static final String SCAN = "window.onNativeScan&&window.onNativeScan(";

    @Test
    public void scan_fromPageReturnsTextOrNull() throws Exception {
        MainActivity a = start();
        camera(true);
        a.bridge.scan();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), open.getComponent().getClassName());
        // An Arabic letter and double quotes check that the text is escaped into a valid
        // JavaScript string literal.
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("t", "ق-\"7\""));
        assertEquals(SCAN + "\"ق-\\\"7\\\"\")", lastJs(a));

        a.bridge.scan();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(SCAN + "null)", lastJs(a));
    }

    @Test
    public void scan_asksCameraPermission() throws Exception {
        MainActivity a = start();
        camera(false);
        a.bridge.scan();
        assertEquals(4, shadowOf(a).getLastRequestedPermission().requestCode);
        answer(a, false);
        // The second argument lets the page tell a refusal apart from a cancel, and no scanner is
        // started.
        assertEquals(SCAN + "null,'denied')", lastJs(a));
        assertNull(shadowOf(a).getNextStartedActivity());

        a.bridge.scan();
        answer(a, true);
        assertEquals(ScanActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // يرسم الرمز في مستوى Y لإطار المعاينة ويمرّره للماسح كما تفعل الكاميرا؛ يُعيد النص المُرجَع أو null
    static String frame(BarcodeFormat format, String text) throws Exception {
        ScanActivity s = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // Relies on the layout: the content view's first child is a group whose first child is the
        // SurfaceView.
        ViewGroup root = (ViewGroup) ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder h = shadowOf((SurfaceView) root.getChildAt(0)).getFakeSurfaceHolder();
        // The fake holder never creates a surface on its own, so the callbacks are fired by hand
        // before the camera field is read.
        for (SurfaceHolder.Callback cb : h.getCallbacks()) cb.surfaceCreated(h);
        Field f = ScanActivity.class.getDeclaredField("cam");
        f.setAccessible(true);
        Camera cam = (Camera) f.get(s);
        Camera.Size size = cam.getParameters().getPreviewSize();
        // Preview buffer in NV21: a full luma plane plus half as much chroma, e.g. 640×480 gives
        // 307200 + 153600 = 460800 bytes.
        byte[] yuv = new byte[size.width * size.height * 3 / 2];
        // All-white frame; only the dark modules drawn below differ.
        Arrays.fill(yuv, (byte) 255);
        if (format != null) {
            BitMatrix m = new MultiFormatWriter().encode(text, format, size.width / 2, size.height / 2);
            for (int y = 0; y < m.getHeight(); y++)
                for (int x = 0; x < m.getWidth(); x++)
                    if (m.get(x, y)) yuv[(y + size.height / 4) * size.width + x + size.width / 4] = 0;
        }
        shadowOf(cam).invokePreviewCallback(yuv);
        // Runs work posted to the main thread so any finish happens before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        // If the activity is still open, the frame did not decode.
        if (!s.isFinishing()) return null;
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        return shadowOf(s).getResultIntent().getStringExtra("t");
    }

    @Test
    public void scanActivity_decodesPreviewFrames() throws Exception {
        assertEquals("STK-42", frame(BarcodeFormat.QR_CODE, "STK-42"));
        assertEquals("4006381333931", frame(BarcodeFormat.EAN_13, "4006381333931"));
        // A blank frame must leave the scanner open.
        assertNull(frame(null, null));
    }
}
