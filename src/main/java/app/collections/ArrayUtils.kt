/*
 * Binary search over the first size elements of a sorted Int or Long array, plus shared
 * zero-length arrays exposed to Java callers as static fields.
 */
package app.collections

public abstract class ArrayUtils {
    companion object {
        @JvmField
        val EMPTY_INTS = intArrayOf()
        @JvmField
        val EMPTY_LONGS = longArrayOf()
        @JvmField
        val EMPTY_OBJECTS = arrayOfNulls<Any?>(0)
        
        @JvmStatic
        fun binarySearchInts(size: Int, value: Int, array: IntArray): Int {
            var lo = 0
            var hi = size - 1

            while (lo <= hi) {
                val mid = (lo + hi) ushr 1
                val midValue = array[mid]
                
                if (midValue < value) {
                    lo = mid + 1
                } else if (midValue > value) {
                    hi = mid - 1
                } else {
                    return mid
                }
            }
            
            return lo.inv()
        }

        @JvmStatic
        fun binarySearchLongs(array: LongArray, size: Int, value: Long) : Int {
            var lo = 0
            var hi = size - 1
            while (lo <= hi) {
                val mid = (lo + hi) ushr 1
                val midValue = array[mid]
                if (midValue < value) {
                    lo = mid + 1
                } else if (midValue > value) {
                    hi = mid - 1
                } else {
                    return mid
                }
            }
            return lo.inv()
        }
    }
}
