/*
 * Gives each thread its own java.util.Random, created on that thread's first getRandom call.
 */
package app.random

import java.util.Random

public class RandomProvider : BaseRandomProvider() {
    @JvmField
    val randomHolder: ThreadLocal<Random> = ThreadLocal.withInitial {
        Random()
    }
    
    override fun getRandom(): Random {
        return randomHolder.get()
    }
}
