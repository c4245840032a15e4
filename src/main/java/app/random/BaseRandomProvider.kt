package app.random

import java.util.Random

/** Draws each value from the Random that a subclass supplies. */
abstract class BaseRandomProvider : RandomGenerator() {
    abstract fun getRandom(): Random

    override fun next(): Int = getRandom().nextInt()
}
