package com.brinero.stockbalance.palmcity;

import android.webkit.JavascriptInterface;

/**
 * جسر جافاسكربت ↔ الأصلي، يُسجَّل في الـ WebView باسم MainActivity.BRIDGE.
 */
public class Bridge {

    final MainActivity a;

    Bridge(MainActivity a) { this.a = a; }

    // يفتح ماسح الباركود؛ الصفحة تستدعيه من خيط آخر فننفّذه على خيط الواجهة
    @JavascriptInterface
    public void scan() {
        a.runOnUiThread(new Runnable() { public void run() { a.startScan(); } });
    }

    // العودة للتطبيق → نُبلغ الصفحة
    void resume() { a.js("window.onNativeResume&&window.onNativeResume()"); }
}
