/*
 * Holds shared marker symbols and boolean boxes, argument checks that throw on nulls or negatives,
 * small conversions and a file path helper. It also routes uncaught coroutine exceptions to the
 * registered handlers and then to the thread's handler. As an InstanceFactory the object yields a
 * new ConcurrentSkipListMap per call.
 */
package app.util

import android.content.Context
import coroutinesupport.ContextInfoException
import coroutinesupport.ExceptionHandlers
import jobs.BoolBox
import jobs.Wrapper
import lexing.CharTokens
import sentinel.Symbol
import java.io.File
import java.util.concurrent.ConcurrentSkipListMap
import kotlin.coroutines.CoroutineContext

@Suppress("NOTHING_TO_INLINE")
object StoreUtils : InstanceFactory {
    @JvmField
    val completingAlready = Symbol("COMPLETING_ALREADY")
    @JvmField
    val completingWaitingChildren = Symbol("COMPLETING_WAITING_CHILDREN")
    @JvmField
    val completingRetry = Symbol("COMPLETING_RETRY")
    @JvmField
    val tooLateToCancel = Symbol("TOO_LATE_TO_CANCEL")

    @JvmField
    val sealed = Symbol("SEALED")
    @JvmField
    val falseResult =  BoolBox(false)
    @JvmField
    val trueResult = BoolBox(true)

    /**
     * Characters below '~' are looked up in the table by code. '~' and everything above it map to
     * 0.
     */
    inline fun encodeChar(ch: Char): Byte = if (ch < '~') CharTokens.table[ch.code] else 0

    @JvmField val nullValue = Symbol("NULL")
    @JvmField val uninitialized = Symbol("UNINITIALIZED")

    fun checkKeyAndValue(key: Any?, value: Any?) {
        if (key == null) {
            throw NullPointerException("null key in entry: null=${value}")
        }
        if (value == null) {
            throw NullPointerException("null value in entry: ${key}=null")
        }
    }

    fun checkNonNegative(value: Int, name: String) {
        require(value >= 0) {
            "$name cannot be negative but was: $value"
        }
    }


    /**
     * Only builds the path under the app's files directory, and nothing is created on disk.
     */
    fun Context.datastoreFile(name: String): File =
        File(applicationContext.filesDir, "datastore/$name")

    /**
     * Every registered handler runs, even after one throws. A failing handler's throwable goes to
     * the thread's handler, wrapped with the original suppressed unless the handler rethrew that
     * same exception. The original then always reaches the thread's handler too, with the context
     * attached as suppressed where that succeeds.
     */
    fun handleUncaughtException(context: CoroutineContext, exception: Throwable) {
        for (handler in ExceptionHandlers.handlers) {
            try {
                handler.handleException(context, exception)
            } catch (t: Throwable) {
                // Use thread's handler if custom handler failed to handle exception
                val thread = Thread.currentThread()
                thread.uncaughtExceptionHandler.uncaughtException(thread,
                    if (exception === t) exception else RuntimeException("Exception while trying to handle coroutine exception", t).also { it.addSuppressed(exception)})

            }
        }

        try { exception.addSuppressed(ContextInfoException(context)) }
        catch (_: Throwable) {}
        val thread = Thread.currentThread()
        thread.uncaughtExceptionHandler.uncaughtException(thread, exception)
    }


    fun Int.intToBoolean(): Boolean =
        when (this) {
            0 -> false
            1 -> true
            else -> throw IllegalArgumentException("Unable to convert $this to boolean")
        }


    /**
     * A Wrapper whose value is null is returned as the wrapper itself.
     */
    fun Any?.unwrapValue(): Any? =
        if (this is Wrapper && value != null) value else this

    override fun construct() = ConcurrentSkipListMap<Any, Any>()

}
