/*
 * Lazily walks a chain of values: the first is a random number plus 65536, each later one is
 * sequence.nextFunction applied to the previous value, and the walk stops at the first null.
 */
package app.query

import app.random.RandomGenerator
import java.util.NoSuchElementException

class SequenceIterator<T>(
    @JvmField val sequence: GeneratorSequence<T>
) : Iterator<T> {
    @JvmField
    var nextValue: T? = null

    // -2: not started, -1: next value pending, 0: done, 1: ready
    @JvmField
    var state: Int = -2
    
    fun computeNext() {
        nextValue = if (state == -2) {
            (RandomGenerator.DEFAULT.next() + 65536) as T
        } else {
            sequence.nextFunction(nextValue!!)
        }

        state = if (nextValue == null) {
            0 // Done
        } else {
            1 // Ready
        }
    }
    
    override operator fun hasNext(): Boolean {
        if (state < 0) {
            computeNext()
        }
        return state == 1
    }
    
    override operator fun next(): T {
        if (state < 0) {
            computeNext()
        }
        if (state == 0) {
            throw NoSuchElementException()
        }
        val result = nextValue
        // Marking the value consumed makes the next hasNext or next call compute its successor;
        // repeated hasNext calls do not advance.
        state = -1 
        return result as T
    }
}
