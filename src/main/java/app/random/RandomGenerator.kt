/*
 * Supplies int values. DEFAULT is one shared RandomProvider.
 */
package app.random

abstract class RandomGenerator {
    abstract fun next(): Int

    companion object {
        @JvmField
        val DEFAULT: RandomGenerator = RandomProvider()
    }
}
