/*
 * Gathers unrelated helpers in one stateless object: checks that throw on bad offsets or missing
 * serialized fields, clamps and conversions for numbers and durations, printing of nested arrays,
 * depth-limited copies of JSON, collection lookups, a coroutine wrapper that swaps thread context
 * state, and Android helpers for a scale-in animation and touch interception. Most methods stand
 * alone. The JSON truncation pair recurse into each other, and in the undelivered-element pair one
 * method reports what the other returns. As an InstanceFactory the object yields a new ArrayList
 * on each construct call.
 */
package app.util

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.MotionEvent
import android.view.ViewGroup
import coroutinesupport.ThreadContexts
import coroutinesupport.UndeliveredItemException
import divs.ModeItem
import expressions.ValueResolver
import filters.Filter
import flowsupport.FrameContinuation
import gesture.InterceptTouchListener
import jobs.ExceptionReporter
import jobs.ValueHolder
import org.json.JSONArray
import org.json.JSONObject
import schema.TypeDescriptor
import serialerrors.RequiredFieldsException
import java.io.Reader
import java.io.StringWriter
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

object GeneralUtils : InstanceFactory, InterceptTouchListener {

    /**
     * Always throws and never returns normally. Bit i selects descriptor element i, so with
     * missingFields 0b101 and mask 0b111 only bit 1 survives, and the message names element 1
     * alone.
     */
    fun throwMissingFields(missingFields: Int, mask: Int, descriptor: TypeDescriptor) {
        val properties = mutableListOf<String>()
        // bits set in [mask] but not in [missingFields] mark the fields that are absent
        var bits = missingFields.inv() and mask
        // try to populate properties
        for (bitNum in 0..31) {
            if (bits and 0b1 != 0) {
                properties.add(descriptor.elementName(bitNum))
            }

            // The unsigned shift keeps a set sign bit from refilling the high bits, and after 32
            // shifts every bit has been checked.
            bits = bits ushr 1
        }

        // Exactly one name gets the singular wording. Any other count, zero included, uses the
        // list form, such as [a, b].
        val message = if (properties.size == 1) {
            "Field '${properties[0]}' is required for type with serial name '${descriptor.serialName()}', but it was missing"
        } else {
            "Fields $properties are required for type with serial name '${descriptor.serialName()}', but they were missing"
        }
        throw RequiredFieldsException(properties, message, null)
    }

    /**
     * The end is exclusive, so 2.rangeUntil(5) gives 2..4. The guard stops other - 1 from wrapping
     * around to Int.MAX_VALUE.
     */
    fun Int.rangeUntil(other: Int): IntRange {
        // until(x) is either IntRange.EMPTY or range(x, y - 1)
        if (other <= Int.MIN_VALUE) return IntRange.EMPTY
        return IntRange(this, other - 1)
    }


    /**
     * Starts block in the caller's frame, wrapped in a FrameContinuation that carries context. The
     * finally runs as soon as the start call returns, which happens on the block's first
     * suspension as well as on completion or a throw. The result is either the block's value or
     * the suspension marker, which is passed on to the caller.
     */
    suspend fun <T, S> withThreadContext(
            context: CoroutineContext, value: T, state: Any?, block: suspend (T) -> S
    ): S = suspendCoroutineUninterceptedOrReturn { uCont ->
        val oldState = ThreadContexts.oldState(context, state)
        try {
            block.startCoroutineUninterceptedOrReturn(value, FrameContinuation(uCont, context))
        }
        finally {
            ThreadContexts.restoreThreadContext(context, oldState)
        }
    }

    /**
     * Maps a JVM primitive class, void included, to its wrapper class, so Integer.TYPE gives
     * Integer. Any other class comes back unchanged, so String stays String.
     */
    fun boxedType(primitiveType: Class<*>): Class<*> {
        return when (primitiveType) {
            Void.TYPE -> Void::class.java
            java.lang.Integer.TYPE -> Int::class.javaObjectType
            java.lang.Character.TYPE -> Char::class.javaObjectType
            java.lang.Boolean.TYPE -> Boolean::class.javaObjectType
            java.lang.Float.TYPE -> Float::class.javaObjectType
            java.lang.Long.TYPE -> Long::class.javaObjectType
            java.lang.Double.TYPE -> Double::class.javaObjectType
            java.lang.Byte.TYPE -> Byte::class.javaObjectType
            java.lang.Short.TYPE -> Short::class.javaObjectType
            else -> primitiveType
        }
    }

    fun emptyState() = ValueHolder<Any?>(null)

    /**
     * The set is returned unstarted, and the caller must start it. The view grows from 45 percent
     * of its size to full size while fading from transparent to opaque.
     */
    fun createScaleAnimator(notNullView: ViewGroup): AnimatorSet {
        val set = AnimatorSet()
        val scaleX = ObjectAnimator.ofFloat(notNullView, "scaleX", 0.45f, 1f)
        val scaleY = ObjectAnimator.ofFloat(notNullView, "scaleY", 0.45f, 1f)
        val alpha = ObjectAnimator.ofFloat(notNullView, "alpha", 0f, 1f)
        set.playTogether(scaleX, scaleY, alpha)
        return set
    }

    fun ModeItem.isOneOfTwoModes(expressionResolver: ValueResolver): Boolean {
        // true for the second and the fourth value of the mode enum
        val ordinal = modeSource.mode(expressionResolver).ordinal
        return ordinal == 1 || ordinal == 3
    }

    /**
     * Bytes are compared pairwise, stopping at the first mismatch, and a length of 0 gives true.
     * Offsets are not checked first, so reading past either array ends in the array's own index
     * exception.
     */
    fun ByteArray.regionMatches(
            thisOffset: Int, other: ByteArray, otherOffset: Int, length: Int): Boolean {
        for (index in 0 until length) {
            if (this[thisOffset + index] != other[otherOffset + index]) {
                return false
            }
        }

        return true
    }

    /**
     * Passing null means any handler failure comes back as a new UndeliveredItemException. That
     * exception is reported through ExceptionReporter with the caller context rather than thrown.
     */
    fun callOnUndeliveredElement(
            handler: ((Any?) -> Unit),
            value: Any?,
            caller: CoroutineContext
    ) {
        callUndeliveredHandler(handler, value, null)?.let { ex ->
            // handler threw an exception
            ExceptionReporter.report(caller, ex)
        }
    }

    /**
     * Calls the specified [handler] block. A failure is returned as a new [UndeliveredItemException],
     * or added as suppressed to [undeliveredException] when that one is given and has another cause.
     */
    fun callUndeliveredHandler(
            handler: ((Any?) -> Unit),
            value: Any?,
            undeliveredException: UndeliveredItemException?
    ): UndeliveredItemException? {
        try {
            handler(value)
        }
        catch (ex: Throwable) {
            // If the given exception already has ex as its cause, a new wrapper is returned
            // instead of suppressing ex into it.
            if (undeliveredException != null && undeliveredException.cause !== ex) {
                undeliveredException.addSuppressed(ex)
            }
            else {
                return UndeliveredItemException("Exception in undelivered element handler for $value", ex)
            }
        }

        // Reached when the handler succeeded or its failure was attached as suppressed. The
        // argument, which may be null, is handed back.
        return undeliveredException
    }

    /**
     * OR-ing the two values gives a negative number exactly when either one is negative. Testing
     * size - offset avoids adding offset and byteCount, which could overflow. For size 10, offset
     * 4 and byteCount 7, 6 < 7, so it throws.
     */
    fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
        if ((offset or byteCount) < 0L || offset > size || size - offset < byteCount) {
            throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
        }
    }

    /**
     * Ensures that this value lies in the specified range [minimumValue]..[maximumValue].
     *
     * @return this value if it's in the range, or [minimumValue] if this value is less than the minimum,
     * or [maximumValue] if this value is greater than the maximum.
     */
    public fun Float.coerceIn(minimumValue: Float, maximumValue: Float): Float {
        if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
        if (this < minimumValue) return minimumValue
        if (this > maximumValue) return maximumValue
        return this
    }

    /**
     * Ensures that this value lies in the specified range [minimumValue]..[maximumValue].
     *
     * @return this value if it's in the range, or [minimumValue] if this value is less than the minimum,
     * or [maximumValue] if this value is greater than the maximum.
     */
    public fun Int.coerceIn(minimumValue: Int, maximumValue: Int): Int {
        if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
        if (this < minimumValue) return minimumValue
        if (this > maximumValue) return maximumValue
        return this
    }

    /**
     * Ensures that this value lies in the specified range [minimumValue]..[maximumValue].
     *
     * @return this value if it's in the range, or [minimumValue] if this value is less than the minimum,
     * or [maximumValue] if this value is greater than the maximum.
     */
    public fun Long.coerceIn(minimumValue: Long, maximumValue: Long): Long {
        if (minimumValue > maximumValue) throw IllegalArgumentException("Cannot coerce value to an empty range: maximum $maximumValue is less than minimum $minimumValue.")
        if (this < minimumValue) return minimumValue
        if (this > maximumValue) return maximumValue
        return this
    }

    @OptIn(ExperimentalUnsignedTypes::class)
    fun Array<*>.appendArrayContents(builder: StringBuilder, processed : ArrayList<Array<*>>) {
        // processed holds the arrays on the current nesting path. Array equality is identity, so a
        // cycle prints [...] instead of recursing forever, and an array containing itself prints
        // as [[...]].
        if (this in processed) {
            builder.append("[...]")
            return
        }

        processed.add(this)

        builder.append('[')
        for (i in indices) {
            if (i != 0) builder.append(", ")

            val e = this[i]

            when (e) {
                null -> builder.append("null")
                is Array<*> -> e.appendArrayContents(builder, processed)
                is ByteArray -> builder.append(e.contentToString())
                is ShortArray -> builder.append(e.contentToString())
                is IntArray -> builder.append(e.contentToString())
                is LongArray -> builder.append(e.contentToString())
                is FloatArray -> builder.append(e.contentToString())
                is DoubleArray -> builder.append(e.contentToString())
                is CharArray -> builder.append(e.contentToString())
                is BooleanArray -> builder.append(e.contentToString())
                is UByteArray -> builder.append(e.contentToString())
                is UShortArray -> builder.append(e.contentToString())
                is UIntArray -> builder.append(e.contentToString())
                is ULongArray -> builder.append(e.contentToString())
                else -> builder.append(e.toString())
            }
        }
        builder.append(']')
        // Popping after the contents lets the same array appear again as a sibling and still print
        // in full, so only true cycles are cut.
        processed.removeAt(processed.lastIndex)
    }

    /**
     * Throws an [IndexOutOfBoundsException] if [toIndex] is greater than [size].
     */
    fun checkToIndex(toIndex: Int, size: Int) {
        if (toIndex > size) throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }


    /**
     * Depth 1 keeps the top level and the containers directly inside it, and deeper containers
     * become "...". For example, {a:{b:{c:1}}} yields {"a":{"b":"..."}}.
     */
    fun JSONArray.truncatedArrayString(): String = truncateArray(1).toString()

    fun JSONObject.truncatedObjectString(): String = truncateObject(1).toString()

    /**
     * Builds a new array and leaves the receiver unchanged. Nested containers are copied with the
     * depth lowered by one, or replaced by "..." at depth 0. Scalars, including JSONObject.NULL,
     * are copied as they are.
     */
    fun JSONArray.truncateArray(depth: Int): JSONArray {
        val truncated = JSONArray()

        for (index in 0 until length()) {
            val rawItem = opt(index)
            val item = when (rawItem) {
                is JSONObject -> if (depth != 0) rawItem.truncateObject(depth - 1) else "..."
                is JSONArray -> if (depth != 0) rawItem.truncateArray(depth - 1) else "..."
                else -> rawItem
            }

            truncated.put(item)
        }

        return truncated
    }

    fun JSONObject.truncateObject(depth: Int): JSONObject {
        val truncated = JSONObject()

        for (key in keys()) {
            val rawValue = opt(key)
            val value = when (rawValue) {
                is JSONObject -> if (depth != 0) rawValue.truncateObject(depth - 1) else "..."
                is JSONArray -> if (depth != 0) rawValue.truncateArray(depth - 1) else "..."
                else -> rawValue
            }

            truncated.put(key, value)
        }

        return truncated
    }

    /**
     * Only an empty collection yields default. A null first element is returned as null.
     */
    fun Collection<*>.firstOrDefault(default: String): Any? {
        val iterator = iterator()
        return if (iterator.hasNext()) iterator.next() else default
    }

    /**
     * Returns last element.
     * @throws [NoSuchElementException] if the collection is empty.
     */
    fun Iterable<*>.lastElement(): Any? {
        // Lists are read by index. Other iterables are walked to the end, and an empty one fails
        // at the first next call.
        if (this is List) {
            if (isEmpty()) throw NoSuchElementException()
            return this[size - 1]
        }
        val iterator = iterator()
        var last = iterator.next()
        while (iterator.hasNext()) {
            last = iterator.next()
        }
        return last
    }

    fun List<*>.lastOrNull(): Any? =
        if (isEmpty()) null else this[size - 1]

    /**
     * True only for a non-null object with exactly three keys, all three of them the listed ones.
     * Any extra key makes it false.
     */
    fun JSONObject?.isEncryptedEnvelope(): Boolean {
        if (this == null) return false
        if (length() != 3) return false

        return has("ekey") && has("pkv") && has("payload")
    }

    fun String?.isNullOrEmpty(): Boolean = (this == null || this == "")

    /**
     * Copies in chunks until read returns -1. The reader is not closed here.
     */
    fun Reader.readAllText(): String {
        val writer = StringWriter()
        val buffer = CharArray(DEFAULT_BUFFER_SIZE)
        var count = read(buffer)
        while (count >= 0) {
            writer.write(buffer, 0, count)
            count = read(buffer)
        }
        return writer.toString()
    }

    fun subtractTimeout(x: Long, y: Long): Duration {
        val result = x - y
        // The difference overflowed exactly when x and y differ in sign and the result differs in
        // sign from x. For example, x = Long.MAX_VALUE with y = -1 takes this branch.
        if (((result xor x) and (result xor y).inv()) < 0) {
            // the difference overflowed, so whole milliseconds and the remaining nanoseconds are subtracted apart
            val xMillis = x / 1_000_000
            val yMillis = y / 1_000_000
            return (xMillis - yMillis).toDuration(DurationUnit.MILLISECONDS) +
                    (x % 1_000_000 - y % 1_000_000).toDuration(DurationUnit.NANOSECONDS)
        }
        return result.toDuration(DurationUnit.NANOSECONDS)
    }

    /**
     * Removes the elements after [from] that match [predicate], then every element in `to until from`.
     */
    fun <T> MutableList<T>.removeIfInRange(predicate: Filter<T>, to: Int, from: Int) {
        var index = size - 1
        while (index > from) {
            if (predicate.apply(get(index))) {
                removeAt(index)
            }
            index--
        }
        var rangeIndex = from - 1
        while (rangeIndex >= to) {
            removeAt(rangeIndex)
            rangeIndex--
        }
    }

    /**
     * The new step keeps the direction of the receiver's step. fromClosedRange pulls last onto the
     * step grid, so (1..10).stepOf(4) yields 1, 5, 9.
     */
    fun IntRange.stepOf(stepInt: Int): IntProgression {
        require(stepInt > 0) { "Step must be positive, was: $stepInt." }
        val step = if (this.step > 0) stepInt else -stepInt
        return IntProgression.fromClosedRange(first, last, step)
    }

    /**
     * On a press the parent is asked not to intercept, so this layout keeps the gesture. On
     * release or cancel the parent may intercept again. Other actions and a layout without a
     * parent change nothing.
     */
    override fun onInterceptTouchEvent(motionLayout: ViewGroup, event: MotionEvent) {
        (motionLayout.parent ?: return).let { parent ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> parent.requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> parent.requestDisallowInterceptTouchEvent(false)
            }
        }
    }

    override fun construct() =  ArrayList<Any>()


}
