/*
 * Stand-in for the uni-app runtime (served by no registry): the parent container of a component.
 */
package io.dcloud.feature.uniapp.ui.component

open class AbsVContainer<T>
