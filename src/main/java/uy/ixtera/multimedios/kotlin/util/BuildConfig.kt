/*
 * Holds one compile-time boolean flag, set to false, in a singleton.
 */
package uy.ixtera.multimedios.kotlin.util

object BuildConfig {
    /**
     * As a const, its value is inlined into callers when they compile.
     */
    const val TEST = false
}
