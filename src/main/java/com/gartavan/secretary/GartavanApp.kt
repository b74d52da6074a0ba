/*
 * At process start it stores the Application in AppContextHolder first, then initializes PDFBox
 * resources, ignoring failure, and installs Core.
 */
package com.gartavan.secretary

import android.app.Application
import com.gartavan.secretary.core.Core
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

/**
 * 应用入口：在任何界面创建前初始化 PDFBox 的 Android 资源加载器。
 */
class GartavanApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppContextHolder.context = this
        runCatching { PDFBoxResourceLoader.init(this) }
        // 顺带把核心单例装好
        Core.install(applicationContext)
    }
}
