package filters

/**
 * A fun interface, so a lambda such as { it > 0 } can stand for a Filter.
 */
fun interface Filter<T> {
    /** Says whether [item] matches. */
    fun apply(item: T): Boolean
}
