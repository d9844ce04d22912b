package com.brinero.stockbalance.palmcity;

/**
 * إعدادات القشرة (shell).
 */
public class ShellCfg {
    // اسم التطبيق
    public static final String APP_LABEL = "رصيد المخازن — المتجر النموذجي";

    // لون شريط الحالة/خلفية الـ WebView الأولية (قبل تحميل الـ bundle)
    public static final String THEME_COLOR = "#1b1f2e";

    // عنوان المشروع السحابي
    public static final String BASE = "https://project-ref.example";

    // أسماء ملفات التحديث
    public static final String META_NAME = "stock-bundle.json";
    public static final String APK_NAME = "stock-bundle.apk";
}
