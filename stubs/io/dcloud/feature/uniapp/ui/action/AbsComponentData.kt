/*
 * Stand-in for the uni-app runtime (served by no registry): the data a component is created with.
 */
package io.dcloud.feature.uniapp.ui.action

open class AbsComponentData<T>
