/*
 * Routes a coroutine failure to the context's exception handler or to the StoreUtils fallback,
 * alongside small immutable value boxes.
 */
package jobs

import app.util.StoreUtils
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.CoroutineContext

object ExceptionReporter {
    /**
     * The context's [CoroutineExceptionHandler] handles [exception]. A context without one hands
     * it to [StoreUtils.handleUncaughtException].
     */
    fun report(context: CoroutineContext, exception: Throwable) {
        val handler = context[CoroutineExceptionHandler]
        if (handler != null) {
            handler.handleException(context, exception)
        } else {
            StoreUtils.handleUncaughtException(context, exception)
        }
    }
}

/**
 * Single-field boxes with no behaviour of their own; they hold whatever value they are built with.
 */
class ValueHolder<T>(val value: T)

class Wrapper(val value: Any?)

class BoolBox(val value: Boolean)
