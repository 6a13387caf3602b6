/*
 * Stand-in for the uni-app runtime (served by no registry): the base of a native component. It gives
 * the component the Android context of its instance and hands each emitted event to that instance.
 */
package io.dcloud.uts.component

import android.content.Context
import android.view.View

import io.dcloud.feature.uniapp.UniSDKInstance
import io.dcloud.feature.uniapp.ui.action.AbsComponentData
import io.dcloud.feature.uniapp.ui.component.AbsVContainer

abstract class UTSComponent<T : View>(private val instance: UniSDKInstance, parent: AbsVContainer<out Any?>, data: AbsComponentData<out Any?>) {
	val `$androidContext`: Context?
		get() = instance.context

	fun `$emit`(type: String, detail: Any?) {
		instance.eventListener(type, detail)
	}

	abstract fun NVLoad(): T

	open fun NVUnloaded() {}

	open fun unmounted() {}
}
