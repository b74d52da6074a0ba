/*
 * Singleton function object that returns null for any argument.
 */
package com.gartavan.secretary.ui

import kotlin.jvm.internal.Lambda

// Default content type for lazy list items: always null.
object NullKeyLambda : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(p1: Any?) = null
}
