/*
 * Tests how the activity answers a page's image input. With capture on, it asks for the camera
 * permission (request code 3) if needed, starts ACTION_IMAGE_CAPTURE with an output Uri served by
 * CamProvider, and gives that Uri to the page. Without capture, it starts the page's chooser
 * intent and parses its result. The launch, permission and answer helpers come from
 * MainActivityTest.
 */
package com.brinero.stockbalance.palmcity;

import static com.brinero.stockbalance.palmcity.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

    // ما يسلّمه الـ WebView لـ onShowFileChooser عن <input type=file>
    static WebChromeClient.FileChooserParams input(boolean capture, Intent chooser) {
        // Only the capture flag and the chooser intent vary; every other field is fixed to a
        // single image open.
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            // The chooser intent is returned as given, so a test can use assertSame to check that
            // the activity started it unchanged.
            public Intent createIntent() { return chooser; }
        };
    }

    // ما تتسلّمه الصفحة؛ يبقى مصفوفة فارغة حتى يُستدعى
    static Uri[][] pick(MainActivity a, boolean capture, Intent chooser) {
        // The empty-array sentinel tells "callback not yet called" apart from a callback called
        // with null.
        Uri[][] got = {new Uri[0]};
        // The lambda writes into an array cell because it may only capture effectively final
        // locals.
        ValueCallback<Uri[]> cb = v -> got[0] = v;
        shadowOf(a.wv).getWebChromeClient().onShowFileChooser(a.wv, cb, input(capture, chooser));
        return got;
    }

    @Test
    public void capture_photoReachesPageThroughCamProvider() throws Exception {
        MainActivity a = start();
        // Camera is not held, so the capture must wait until the permission answer grants it.
        camera(false);
        Uri[][] got = pick(a, true, null);
        assertEquals(3, shadowOf(a).getLastRequestedPermission().requestCode);
        answer(a, true);
        Intent shot = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.getAction());
        Uri out = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.brinero.stockbalance.palmcity.cam/cam.jpg", out.toString());

        byte[] photo = {(byte) 0xff, (byte) 0xd8, 1, 2, 3};
        // Writing through the content resolver, as a camera app would, must land the bytes in
        // cacheDir/cam.jpg.
        try (OutputStream o = a.getContentResolver().openOutputStream(out)) { o.write(photo); }
        assertEquals(photo.length, new File(a.getCacheDir(), "cam.jpg").length());
        // The result carries no data intent, yet the page gets the output Uri because the photo
        // was written.
        shadowOf(a).receiveResult(shot, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{out}, got[0]);
        try (InputStream in = a.getContentResolver().openInputStream(got[0][0])) {
            assertArrayEquals(photo, in.readAllBytes());
        }
        assertEquals("image/jpeg", a.getContentResolver().getType(out));

        camera(true);
        // Camera is now held, so capture starts with no prompt; an OK result with no photo written
        // for it must give null and not the earlier file.
        got = pick(a, true, null); // لا صورة هذه المرة
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertNull(got[0]);
    }

    @Test
    public void chooser_resultParsedAndWaitingOneGetsNull() throws Exception {
        // Without this, FileChooserParams.parseResult would throw under Robolectric.
        WebViewStub.install();
        MainActivity a = start();
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        Uri[][] first = pick(a, false, chooser);
        // A second picker opened while the first is pending makes the first callback get null at
        // once.
        Uri[][] second = pick(a, false, chooser);
        assertNull(first[0]);
        // Discards the first chooser launch so the next started intent belongs to the second
        // picker.
        shadowOf(a).getNextStartedActivity();
        assertSame(chooser, shadowOf(a).getNextStartedActivity());
        Uri picked = Uri.parse("content://media/external/images/5");
        shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertArrayEquals(new Uri[]{picked}, second[0]);
    }
}
