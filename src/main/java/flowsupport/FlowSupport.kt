package flowsupport

import flows.Collector
import flows.Stream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

/** A continuation with [context] that resumes [uCont] with whatever it is resumed with. */
class FrameContinuation<T>(private val uCont: Continuation<T>, override val context: CoroutineContext) : Continuation<T> {
    /**
     * Only the context differs from uCont; values and failures pass through unchanged.
     */
    override fun resumeWith(result: Result<T>) = uCont.resumeWith(result)
}

/** The scope a block runs in; the block's result or failure is handed on to [frame]. */
class ScopeCoroutine<T>(private val frame: Continuation<T>, override val context: CoroutineContext) :
    CoroutineScope, Continuation<T> {
    /**
     * CoroutineScope and Continuation both see the same context.
     */
    override val coroutineContext get() = context

    /**
     * Completing this scope completes frame, so the block's result or failure ends up where frame
     * resumes.
     */
    override fun resumeWith(result: Result<T>) = frame.resumeWith(result)
}

/**
 * Collects all [streams] at once. Once each stream has given a value, every new value calls
 * [transform] on [collector] with the latest value of each stream in stream order, in the array
 * that [arrayFactory] gives or, when it gives null, in an array of its own. It ends when all
 * streams have ended, or with the first failure of a stream or of [transform].
 *
 * [completion] is the block's continuation slot: it stays empty, as the continuation is handed in
 * when the block is invoked.
 */
@Suppress("UNUSED_PARAMETER")
class CombineBlock(
    completion: Continuation<*>?,
    private val arrayFactory: () -> Array<Any?>?,
    private val transform: suspend Collector.(Array<Any?>) -> Unit,
    private val collector: Collector,
    private val streams: Array<Stream>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // combine emits nothing until every stream has given a first value.
        combine(streams.asList()) { it }.collect { values ->
            val array = arrayFactory()?.also { values.copyInto(it) } ?: values
            collector.transform(array)
        }
    }
}
