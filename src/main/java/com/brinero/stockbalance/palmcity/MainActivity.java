/*
 * Hosts a full-screen WebView that loads a local HTML bundle and connects it to native camera,
 * file and back-button features. It loads filesDir/web/index.html when present, otherwise the
 * packaged asset. File inputs go through onShowFileChooser, then launchChooser, and come back
 * through onActivityResult code 7. Barcode scans go from startScan to ScanActivity and come back
 * through code 8 to window.onNativeScan by way of js(). Work that needs camera permission waits in
 * pendingFc, pendingPr or pendingScan until onRequestPermissionsResult resumes it. The busy flag
 * and the bgAt timestamp let onResume tell a return from an external activity apart from a real
 * trip to the background, which reloads the bundle.
 */
package com.brinero.stockbalance.palmcity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;

/**
 * الواجهة = web bundle (HTML/CSS/JS) بالكامل يُحمَّل من assets أو من مجلد
 * داخلي (filesDir/web) عند وجوده.
 *
 * جسر الويب ↔ الأصلي:
 *  - ماسح الكاميرا (ScanActivity) يُستدعى من جافاسكربت فيُعيد النص عبر onNativeScan.
 *  - مُنتقي الملفات/الكاميرا (<input type=file capture>) عبر onShowFileChooser.
 *  - منح طلبات الموارد من الويب بعد التأكد من إذن الكاميرا.
 *  - زر الرجوع يُنفَّذ داخل الويب أولاً (window.hwBack) ثم يُغلق التطبيق.
 */
public class MainActivity extends Activity {

    /**
     * Page script reaches the bridge object as window.Android.
     */
    static final String BRIDGE = "Android";
    WebView wv;
    Bridge bridge;
    /**
     * Callback of the one outstanding file chooser; it is answered once, with null meaning cancel,
     * and then cleared.
     */
    ValueCallback<Uri[]> cb;
    /**
     * Set by launchChooser so onActivityResult knows whether to check the capture file or parse
     * the picker's result intent.
     */
    boolean isCam;
    Uri camUri;

    // ما ينتظر نتيجة إذن قبل أن يُقرَّر مسار الـ input file الحالي
    WebChromeClient.FileChooserParams pendingFc;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);

        // إشعارات الأندرويد 13+
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    // Request code 1 has no branch in onRequestPermissionsResult, so its outcome
                    // is not acted on.
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
                }
            } catch (Exception ignore) {}
        }

        // شريط الحالة بلون الثيم الداكن ليطابق الواجهة
        try {
            // A failure in these window calls is swallowed, so the WebView setup below still runs.
            getWindow().setStatusBarColor(Color.parseColor(ShellCfg.THEME_COLOR));
            getWindow().setNavigationBarColor(Color.parseColor(ShellCfg.THEME_COLOR));
            getWindow().getDecorView().setBackgroundColor(Color.parseColor(ShellCfg.THEME_COLOR));
        } catch (Exception ignore) {}

        wv = new WebView(this);
        wv.setBackgroundColor(Color.parseColor(ShellCfg.THEME_COLOR));
        setContentView(wv);

        WebSettings s = wv.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        // With popups and multiple windows off, all navigation stays in this single WebView.
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setSupportMultipleWindows(false);
        try { s.setCacheMode(WebSettings.LOAD_DEFAULT); } catch (Exception ignore) {}

        bridge = new Bridge(this);
        wv.addJavascriptInterface(bridge, BRIDGE);

        wv.setWebChromeClient(new WebChromeClient() {
            // اختيار ملف (يفتح الكاميرا عند capture)
            public boolean onShowFileChooser(WebView w, ValueCallback<Uri[]> p, FileChooserParams fp) {
                // A previous chooser still waiting is answered with null before the new callback
                // replaces it, so it is never left unanswered.
                if (cb != null) cb.onReceiveValue(null);
                cb = p;
                boolean wantCam = false;
                try { wantCam = fp.isCaptureEnabled(); } catch (Exception ignore) {}
                // صورة بكاميرا → نضمن إذن الكاميرا أولاً
                if (wantCam && Build.VERSION.SDK_INT >= 23
                        && checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED) {
                    // The params are parked for request code 3; returning true tells WebView that
                    // cb will be answered later.
                    pendingFc = fp;
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, 3);
                    return true;
                }
                // Returns false if the intent could not start; by then launchChooser has already
                // answered cb with null.
                return launchChooser(fp, wantCam);
            }
            // طلبات الموارد (كالكاميرا) من الويب
            public void onPermissionRequest(final PermissionRequest req) {
                // Runs on the UI thread. Without camera permission the request is parked in
                // pendingPr for code 2; otherwise every resource the page asked for is granted,
                // not only the camera.
                runOnUiThread(new Runnable() { public void run() {
                    try {
                        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(
                                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            pendingPr = req;
                            requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
                        } else {
                            req.grant(req.getResources());
                        }
                    } catch (Exception e) {}
                }});
            }
        });

        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String url) {
                if (url == null) return false;
                // نبقى داخل الـ bundle المحلي
                if (url.startsWith("file://") || url.startsWith("about:")) return false;
                // روابط خارجية → تطبيقاتها
                try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (Exception ignore) {}
                // Returning true cancels the WebView navigation even when no app took the URL.
                return true;
            }
        });

        loadApp();
    }

    // يحمّل الـ bundle: الداخلي إن وُجد، وإلا المضمّن في assets
    void loadApp() {
        try {
            File dir = new File(getFilesDir(), "web");
            File idx = new File(dir, "index.html");
            // The internal copy is used only when its index.html is over 1000 bytes. A missing
            // file, or a 500-byte one, falls back to the packaged assets.
            if (idx.exists() && idx.length() > 1000) {
                wv.loadUrl("file://" + idx.getAbsolutePath());
                return;
            }
        } catch (Exception ignore) {}
        try { wv.loadUrl("file:///android_asset/index.html"); } catch (Exception ignore) {}
    }

    // ===== مُنتقي الملفات / الكاميرا =====
    boolean busy; // نُعلّم أن هناك عملية خارجية (نتجنّب إعادة التحميل عند العودة من الكاميرا)
    /**
     * Starts either a camera capture or the page's own picker intent under request code 7. It sets
     * busy so onPause and onResume skip the background reload.
     */
    boolean launchChooser(WebChromeClient.FileChooserParams fp, boolean wantCam) {
        busy = true;
        try {
            Intent in;
            if (wantCam) {
                // نلتقط صورة الكاميرا لملف في cacheDir (يُمرَّر عبر مزوّد المحتوى ".cam")
                File f = new File(getCacheDir(), "cam.jpg");
                // A stale photo is deleted first, so the length check in onActivityResult only
                // sees output from this capture.
                if (f.exists()) f.delete();
                camUri = Uri.parse("content://" + getPackageName() + ".cam/cam.jpg");
                in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                in.putExtra(MediaStore.EXTRA_OUTPUT, camUri);
                // ClipData plus both grant flags pass read and write access to camUri on to the
                // camera app.
                in.setClipData(ClipData.newRawUri("", camUri));
                in.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                isCam = true;
            } else {
                isCam = false;
                in = fp.createIntent();
            }
            startActivityForResult(in, 7);
            return true;
        } catch (Exception e) {
            // On failure cb is answered with null and cleared so the page is not left waiting, and
            // busy is dropped.
            if (cb != null) cb.onReceiveValue(null); cb = null;
            busy = false;
            return false;
        }
    }

    // ماسح الباركود (يُستدعى من جافاسكربت عبر الجسر)
    void startScan() {
        // Without camera permission the scan waits behind request code 4. The permission result
        // then either launches ScanActivity or reports 'denied' to the page.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            pendingScan = true;
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 4);
        } else {
            busy = true;
            startActivityForResult(new Intent(this, ScanActivity.class), 8);
        }
    }

    boolean pendingScan;

    PermissionRequest pendingPr;
    @Override
    public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        // Only the first entry is checked; an empty result array counts as denied.
        boolean ok = r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED;
        if (code == 2 && pendingPr != null) {
            try { if (ok) pendingPr.grant(pendingPr.getResources()); else pendingPr.deny(); } catch (Exception ignore) {}
            pendingPr = null;
        }
        if (code == 4 && pendingScan) {
            pendingScan = false;
            if (ok) { busy = true; startActivityForResult(new Intent(this, ScanActivity.class), 8); }
            else js("window.onNativeScan&&window.onNativeScan(null,'denied')");
        }
        if (code == 3 && pendingFc != null) {
            WebChromeClient.FileChooserParams fp = pendingFc; pendingFc = null;
            // A denied camera permission arrives as wantCam=false, so the page gets the ordinary
            // picker instead of a cancel.
            launchChooser(fp, ok);
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent it) {
        if (req == 8) { // ماسح الباركود
            if (res == Activity.RESULT_OK && it != null) {
                // The scanned text is embedded as a quoted JavaScript literal. A missing "t" extra
                // passes null, as does a cancel.
                js("window.onNativeScan&&window.onNativeScan(" + quote(it.getStringExtra("t")) + ")");
            } else {
                js("window.onNativeScan&&window.onNativeScan(null)");
            }
            busy = false;
            return;
        }
        // A result that arrives after cb was cleared is ignored.
        if (req == 7 && cb != null) {
            Uri[] out = null;
            if (isCam) {
                File f = new File(getCacheDir(), "cam.jpg");
                // A capture counts only with RESULT_OK and a non-empty cam.jpg; otherwise null is
                // delivered, which the page sees as a cancel.
                if (res == Activity.RESULT_OK && f.length() > 0) out = new Uri[]{camUri};
            } else {
                out = WebChromeClient.FileChooserParams.parseResult(res, it);
            }
            cb.onReceiveValue(out); cb = null; busy = false;
        }
        super.onActivityResult(req, res, it);
    }

    /**
     * Posts the script to the UI thread so it can be called from any thread; its result value is
     * discarded.
     */
    void js(final String code) {
        try {
            runOnUiThread(new Runnable() { public void run() {
                try { wv.evaluateJavascript(code, null); } catch (Exception ignore) {}
            }});
        } catch (Exception ignore) {}
    }

    // تهريب نص ليكون سلسلة جافاسكربت آمنة (مع عربي/مسافات)
    static String quote(String s) {
        if (s == null) return "null";
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
                         else sb.append(c);
            }
        }
        sb.append('"');
        return sb.toString();
    }

    // يُسجَّل فقط عند الخروج إلى الخلفية فعلاً (ليس أثناء الكاميرا/الماسح/المُنتقي)
    long bgAt;
    /**
     * bgAt is recorded only when no external activity is running, so returning from the camera,
     * picker or scanner never looks like a trip to the background.
     */
    @Override protected void onPause() { super.onPause(); if (busy) return; bgAt = System.currentTimeMillis(); }

    @Override protected void onResume() {
        super.onResume();
        // نُبلغ الجسر بالعودة للتطبيق
        if (bridge != null) bridge.resume();

        // إن كنا خارج الشاشة لأن عملية خارجية جارية — لا نُعيد التحميل
        if (busy || pendingScan || pendingPr != null || pendingFc != null) {
            // A busy flag or a pending request means this pause came from our own activity or a
            // permission dialog. The flags are reset and nothing reloads.
            busy = false; bgAt = 0; return;
        }
        // عودة من الخلفية فعلاً → نُعيد تحميل الواجهة
        if (bgAt > 0 && System.currentTimeMillis() - bgAt > 1500) {
            bgAt = 0;
            loadApp();
        } else {
            bgAt = 0;
        }
    }

    @Override
    public void onBackPressed() {
        // نسأل الويب أولاً: هل يُغلق مودالاً / يرجع خطوة؟ (يعيد true عند معالجته)
        try {
            // The callback gets the JSON-encoded result, so only a literal true keeps the activity
            // open. Anything else finishes it, including a missing hwBack, which yields null.
            wv.evaluateJavascript("window.hwBack&&window.hwBack()", new ValueCallback<String>() {
                public void onReceiveValue(String v) {
                    if ("true".equals(v)) return; // تم التعامل داخل الويب
                    finish();
                }
            });
        } catch (Exception e) { finish(); }
    }
}
