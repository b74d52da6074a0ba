/*
 * Process-wide Application reference; reading it before GartavanApp assigns it throws
 * UninitializedPropertyAccessException.
 */
package com.gartavan.secretary

import android.app.Application

/** 供非 Activity 类取得 Application Context。 */
object AppContextHolder {
    lateinit var context: Application
        internal set
}
