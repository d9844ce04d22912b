package com.brinero.stockbalance.palmcity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    static final String ASSET = "file:///android_asset/index.html";

    // يُشغّل التطبيق كما تفعل الشاشة الرئيسية: نية MAIN/LAUNCHER من الـ manifest
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent in = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<MainActivity> c = (Class<MainActivity>) Class.forName(in.getComponent().getClassName());
        ActivityController<MainActivity> ac = Robolectric.buildActivity(c, in).setup();
        answer(ac.get(), true); // إذن الإشعارات
        return ac;
    }

    // يجيب المستخدم على نافذة طلب الإذن المفتوحة
    static void answer(Activity a, boolean grant) {
        Intent req = shadowOf(a).getNextStartedActivity();
        String[] names = req.getStringArrayExtra(NAMES);
        int[] r = new int[names.length];
        Arrays.fill(r, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(a).receiveResult(req, Activity.RESULT_OK, new Intent().putExtra(NAMES, names).putExtra(RESULTS, r));
    }

    static MainActivity start() throws Exception { return launch().get(); }

    static void camera(boolean held) {
        if (held) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
    }

    static String lastJs(MainActivity a) { return shadowOf(a.wv).getLastEvaluatedJavascript(); }

    @Test
    public void start_loadsAssetBundleWithBridge() throws Exception {
        MainActivity a = start();
        ShadowWebView w = shadowOf(a.wv);
        System.out.println("page: " + w.getLastLoadedUrl());
        if (w.getJavascriptInterface(MainActivity.BRIDGE) instanceof Bridge) System.out.println("bridge: " + MainActivity.BRIDGE);

        assertEquals(ASSET, w.getLastLoadedUrl());
        assertSame(a.bridge, w.getJavascriptInterface("Android"));
        assertTrue(a.wv.getSettings().getJavaScriptEnabled());
        assertEquals(Color.parseColor(ShellCfg.THEME_COLOR), a.getWindow().getStatusBarColor());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(ShellCfg.APP_LABEL, a.getApplicationInfo().loadLabel(a.getPackageManager()).toString());
        assertTrue(a.getAssets().open("index.html").read() > 0);
    }

    @Test
    public void start_internalBundleWinsOnlyOver1000Bytes() throws Exception {
        MainActivity a = start();
        File idx = new File(new File(a.getFilesDir(), "web"), "index.html");
        idx.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(idx)) { o.write(new byte[1000]); }
        a.loadApp();
        assertEquals(ASSET, shadowOf(a.wv).getLastLoadedUrl());
        try (FileOutputStream o = new FileOutputStream(idx, true)) { o.write(1); }
        a.loadApp();
        assertEquals("file://" + idx.getAbsolutePath(), shadowOf(a.wv).getLastLoadedUrl());
    }

    static class Req extends PermissionRequest {
        Boolean granted;
        public android.net.Uri getOrigin() { return null; }
        public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
        public void grant(String[] r) { granted = true; }
        public void deny() { granted = false; }
    }

    @Test
    public void webPermission_grantedWhenHeldElseAsked() throws Exception {
        MainActivity a = start();
        camera(true);
        Req held = new Req();
        shadowOf(a.wv).getWebChromeClient().onPermissionRequest(held);
        assertEquals(Boolean.TRUE, held.granted);

        camera(false);
        Req[] asked = {new Req(), new Req()};
        for (int i = 0; i < 2; i++) {
            shadowOf(a.wv).getWebChromeClient().onPermissionRequest(asked[i]);
            assertNull(asked[i].granted);
            assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
            answer(a, i == 0);
        }
        assertEquals(Boolean.TRUE, asked[0].granted);
        assertEquals(Boolean.FALSE, asked[1].granted);
    }

    @Test
    public void back_asksPageFirst() throws Exception {
        MainActivity a = start();
        a.onBackPressed();
        assertEquals("window.hwBack&&window.hwBack()", lastJs(a));
        ValueCallback<String> page = shadowOf(a.wv).getLastEvaluatedJavascriptCallback();
        page.onReceiveValue("true");
        assertFalse(a.isFinishing());
        page.onReceiveValue("null");
        assertTrue(a.isFinishing());
    }

    @Test
    public void resume_reloadsOnlyAfterRealAbsence() throws Exception {
        ActivityController<MainActivity> c = launch();
        MainActivity a = c.get();
        a.wv.loadUrl("about:blank");
        c.pause().resume(); // لحظة قصيرة
        assertEquals("about:blank", shadowOf(a.wv).getLastLoadedUrl());
        assertEquals("window.onNativeResume&&window.onNativeResume()", lastJs(a));

        camera(true);
        a.startScan(); // عملية خارجية
        c.pause();
        a.bgAt = System.currentTimeMillis() - 2000;
        c.resume();
        assertEquals("about:blank", shadowOf(a.wv).getLastLoadedUrl());

        c.pause();
        a.bgAt -= 1600;
        c.resume();
        assertEquals(ASSET, shadowOf(a.wv).getLastLoadedUrl());
    }

    @Test
    public void links_externalOpenInOtherApps() throws Exception {
        MainActivity a = start();
        WebViewClient client = shadowOf(a.wv).getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(a.wv, "file:///android_asset/index.html"));
        assertFalse(client.shouldOverrideUrlLoading(a.wv, "about:blank"));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(a.wv, "https://example.com/x"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/x", view.getDataString());
    }

    @Test
    public void quote_escapesForJavascript() {
        assertEquals("null", MainActivity.quote(null));
        assertEquals("\"a\\\"b\\\\c\\nd\\r\\te\\u2028\\u0001ع\"", MainActivity.quote("a\"b\\c\nd\r\te\u2028\u0001ع"));
    }
}
