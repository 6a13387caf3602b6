/*
 * Stand-in for the uni-app runtime (served by no registry): the page instance that the host makes
 * with its Android context. Events that its components emit go to eventListener, as to the page.
 */
package io.dcloud.feature.uniapp

import android.content.Context

open class UniSDKInstance(val context: Context, val eventListener: (type: String, detail: Any?) -> Unit)
