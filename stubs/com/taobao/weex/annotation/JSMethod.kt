/*
 * Stand-in for the uni-app runtime (served by no registry): marks a component method that script calls.
 */
package com.taobao.weex.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class JSMethod(val uiThread: Boolean)
