package app.util

/** Gives a new empty container each time [construct] is called. */
interface InstanceFactory {
    /**
     * Each call must give a new object, never a shared one.
     */
    fun construct(): Any
}
