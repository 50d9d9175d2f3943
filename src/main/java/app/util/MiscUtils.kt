/*
 * Collects helpers for logging, duration formatting, step alignment and JSON building. It also has
 * a suspending entry point that runs a CombineBlock over several streams inside the caller's
 * coroutine frame. As an InstanceFactory the object returns a new ArrayDeque per call.
 */
package app.util

import flows.Collector
import flows.Stream
import flowsupport.CombineBlock
import flowsupport.ScopeCoroutine
import jsonvalues.JsonValues
import jsonvalues.LiteralValue
import jsonvalues.NullValue
import logging.LogHelper
import sentinel.Symbol
import tasks.Tag
import tasks.Task
import tasks.TaskLog
import java.util.ArrayDeque
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

@Suppress("NOTHING_TO_INLINE", "unused")
object MiscUtils : InstanceFactory {

    @JvmField
    val closedEmpty = Symbol("CLOSED_EMPTY")

    @JvmField
    val removedTask = Symbol("REMOVED_TASK")

    /**
     * Joins this throwable's message and each message down its cause chain, one per line. A
     * missing message is appended as the text null.
     */
    inline fun Throwable.causeMessages(): String {
        val builder = StringBuilder()
        builder.append(message)
        generateSequence(cause) { it.cause }.forEach {
            builder.append('\n')
            builder.append(it.message)
        }
        return builder.toString()
    }

    /**
     * Padding the message to 22 characters lines up the task ids in the log.
     */
    inline fun Task.logFine(tag: Tag, msg: String) =
            TaskLog.logger.fine("${tag.name} ${msg.padEnd(22)}: $id")

    suspend fun runWithFrame(
        arrayFactory: () -> Array<Any?>?,
        transform: suspend Collector.(Array<Any?>) -> Unit,
        collector: Collector,
        streams: Array<Stream>
    ) {
        // The ScopeCoroutine completes the caller's frame, so this returns when the block
        // finishes, or else passes on its suspension.
        suspendCoroutineUninterceptedOrReturn<Unit> { frame ->
            val block = CombineBlock(null, arrayFactory, transform, collector, streams)
            val coroutine = ScopeCoroutine<Unit>(frame, frame.context)
            block.startCoroutineUninterceptedOrReturn(coroutine, coroutine)
        }
    }

    inline fun Any.logSimpleName(msg: String) {
        LogHelper.log(javaClass.simpleName, msg)
    }

    inline fun Any.logSimpleNameAlt(msg: String) {
        LogHelper.log(javaClass.simpleName, msg)
    }

    fun firstNonNull(a: Any?, b: Any?): Any {
        return when {
            a != null -> a
            b != null -> b
            else -> throw NullPointerException("Both parameters are null")
        }
    }

    /**
     * Treats n as nanoseconds and rounds half away from zero into µs, ms or s, right-aligned to
     * six characters. For example, 1_499_999 takes the ms branch, (1_499_999 + 500_000) /
     * 1_000_000 = 1, giving "  1 ms".
     */
    fun formatDuration(n: Long) = "%6s".format(run {
        when {
            n <= -999_500_000 -> "${(n - 500_000_000) / 1_000_000_000} s "
            n <= -999_500 -> "${(n - 500_000) / 1_000_000} ms"
            n <= 0 -> "${(n - 500) / 1_000} \u00b5s"
            n < 999_500 -> "${(n + 500) / 1_000} \u00b5s"
            n < 999_500_000 -> "${(n + 500_000) / 1_000_000} ms"
            else -> "${(n + 500_000_000) / 1_000_000_000} s "
        }
    })

    /**
     * Finds the value nearest end, not past it, that is congruent to this modulo step. For this 3,
     * end 10 and step 4: 10.mod(4) = 2, 3.mod(4) = 3, and (2 - 3).mod(4) = 3, giving 7.
     */
    fun Int.coerceToStep(end: Int, step: Int): Int {
        return if (step > 0) {
            if (this >= end) return end
            end - (end.mod(step) - this.mod(step)).mod(step)
        } else if (step < 0) {
            if (this <= end) return end
            end + (this.mod(-step) - end.mod(-step)).mod(-step)
        } else {
            throw IllegalArgumentException("Step is zero.")
        }
    }

    fun com.google.gson.JsonObjectBuilder.writeBoolean(key: String, value: Boolean?) {
        put(key, if (value == null) NullValue else LiteralValue(value, false, null))
    }

    fun com.google.gson.JsonObjectBuilder.writeString(key: String, value: String?) {
        put(key, JsonValues.primitive(value))
    }

    override fun construct() = ArrayDeque<Any>()
}
