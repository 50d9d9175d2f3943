package coroutinesupport

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.ThreadContextElement
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.CoroutineContext

object ThreadContexts {

    /**
     * Sets the thread-local values of the [ThreadContextElement]s of [context] on the current
     * thread. [state] is what the caller already knows: a [ThreadContextElement] means that one
     * alone, anything else means all the elements of [context]. The old values are returned in
     * the order they were set.
     */
    @Suppress("UNCHECKED_CAST")
    fun oldState(context: CoroutineContext, state: Any?): List<Pair<ThreadContextElement<Any?>, Any?>> {
        // A ThreadContextElement given as state skips the fold over context; any other state, null
        // included, sets every element of context.
        val elements = if (state is ThreadContextElement<*>) listOf(state) else
            context.fold(listOf<ThreadContextElement<*>>()) { list, element ->
                if (element is ThreadContextElement<*>) list + element else list
            }
        // Each element is set while being mapped, so the list order is the setting order, which
        // restoreThreadContext reverses.
        return elements.map { element ->
            (element as ThreadContextElement<Any?>).let { it to it.updateThreadContext(context) }
        }
    }

    /** Puts back each old value of [oldState], the last one set first. */
    fun restoreThreadContext(context: CoroutineContext, oldState: List<Pair<ThreadContextElement<Any?>, Any?>>) {
        // Reversed so an element set later is undone before an earlier one, leaving the thread as
        // it was before oldState.
        for ((element, old) in oldState.asReversed()) {
            element.restoreThreadContext(context, old)
        }
    }
}

class UndeliveredItemException(message: String, cause: Throwable) : RuntimeException(message, cause)

object ExceptionHandlers {
    /** Callers register their handlers by adding them. */
    val handlers: MutableList<CoroutineExceptionHandler> = CopyOnWriteArrayList()
}

/** Attached as suppressed to an uncaught exception to name the context it was thrown in. */
class ContextInfoException(context: CoroutineContext) : RuntimeException("Coroutine context: $context")
