/*
 * Stand-in for the uni-app runtime (served by no registry): script values as Kotlin sees them. Script
 * numbers are doubles, so Int, Float and Double mix, compare by value and divide as reals.
 */
package io.dcloud.uts

class Map<K, V> : LinkedHashMap<K, V>()

object console {
	fun log(vararg args: Any?) {
		println(args.joinToString(" "))
	}
}

object Math {
	// Halves round up, as in script: -2.5 gives -2.
	fun round(x: Number): Number = kotlin.math.floor(x.toDouble() + 0.5)
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

operator fun Number.plus(other: Number): Number = toDouble() + other.toDouble()

operator fun Number.minus(other: Number): Number = toDouble() - other.toDouble()

operator fun Number.times(other: Number): Number = toDouble() * other.toDouble()

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()

operator fun Number.unaryMinus(): Number = -toDouble()
