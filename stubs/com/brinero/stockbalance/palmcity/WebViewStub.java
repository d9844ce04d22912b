// Stand-in (stubs/) for the device's WebView implementation, which Robolectric does not have:
// WebChromeClient.FileChooserParams.parseResult hands on to it and would throw without it.
// install() gives WebViewFactory a provider whose statics parse a chooser's result: its Uri on RESULT_OK.
package com.brinero.stockbalance.palmcity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public final class WebViewStub {

    public static void install() {
        Object statics = proxy(WebViewFactoryProvider.Statics.class, (p, m, a) ->
                "parseFileChooserResult".equals(m.getName()) ? parse((Integer) a[0], (Intent) a[1]) : null);
        Object provider = proxy(WebViewFactoryProvider.class, (p, m, a) ->
                "getStatics".equals(m.getName()) ? statics : null);
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
    }

    static Uri[] parse(int res, Intent it) {
        return res == Activity.RESULT_OK && it != null && it.getData() != null ? new Uri[]{it.getData()} : null;
    }

    static Object proxy(Class<?> type, InvocationHandler h) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, h);
    }
}
