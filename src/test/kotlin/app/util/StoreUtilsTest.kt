/*
 * Tests for StoreUtils: the fallback for uncaught coroutine exceptions, the JSON character table,
 * value boxes and sentinels, and argument checks. uncaughtDuring captures what is sent to the
 * current thread's uncaught exception handler, so such deliveries become assertable values.
 */
package app.util

import app.util.StoreUtils.intToBoolean
import app.util.StoreUtils.unwrapValue
import coroutinesupport.ContextInfoException
import coroutinesupport.ExceptionHandlers
import jobs.Wrapper
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** What reaches the current thread's uncaught exception handler while [block] runs. */
fun uncaughtDuring(block: () -> Unit): List<Throwable> {
    val thread = Thread.currentThread()
    val previous = thread.uncaughtExceptionHandler
    val uncaught = mutableListOf<Throwable>()
    // The swap is undone in finally, or a throwing block would leave the collecting handler on the
    // test thread.
    thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> uncaught += e }
    try {
        block()
    } finally {
        thread.uncaughtExceptionHandler = previous
    }
    return uncaught
}

class StoreUtilsTest {

    @Test
    fun handleUncaughtExceptionGoesToEachHandlerThenTheThread() {
        val exception = IllegalStateException("uncaught")
        val handled = mutableListOf<Throwable>()
        val handlers = listOf(
            CoroutineExceptionHandler { _, _ -> throw IllegalArgumentException("handler failed") },
            CoroutineExceptionHandler { _, e -> throw e },
            CoroutineExceptionHandler { _, e -> handled += e })
        // The handler list is global, so these handlers are removed again in finally.
        ExceptionHandlers.handlers.addAll(handlers)
        val uncaught = try {
            uncaughtDuring { StoreUtils.handleUncaughtException(CoroutineName("job"), exception) }
        } finally {
            ExceptionHandlers.handlers.removeAll(handlers)
        }
        assertSame(exception, handled.single())
        // The first handler's own failure reaches the thread wrapped, with the exception
        // suppressed in it; the exception itself arrives twice more, and the third handler still
        // receives it.
        assertEquals("handler failed", uncaught[0].cause!!.message)
        assertSame(exception, uncaught[0].suppressed.single())
        assertSame(exception, uncaught[1])
        assertSame(exception, uncaught[2])
        assertEquals(3, uncaught.size)
        // The context's name is attached to the exception in a suppressed ContextInfoException.
        val info = exception.suppressed.filterIsInstance<ContextInfoException>().single()
        assertTrue(info.message!!.contains("job"))
    }

    @Test
    fun encodeCharGivesTheJsonTokenClass() {
        // By CharTokens, `{` is the fifth syntax character, so 2 + 4 = 6; tab is white space, 1; a
        // letter has no class, 0. '~' lies just past the table's last index yet still gives 0.
        assertEquals(6.toByte(), StoreUtils.encodeChar('{'))
        assertEquals(1.toByte(), StoreUtils.encodeChar('\t'))
        assertEquals(0.toByte(), StoreUtils.encodeChar('a'))
        assertEquals(0.toByte(), StoreUtils.encodeChar('~'))
    }

    @Test
    fun boxesAndSentinelsKeepTheirValues() {
        // Wrapper(1) unwraps to 1, while a Wrapper holding null comes back as itself.
        assertEquals(1, Wrapper(1).unwrapValue())
        val empty = Wrapper(null)
        assertSame(empty, empty.unwrapValue())
        assertFalse(StoreUtils.falseResult.value)
        assertTrue(StoreUtils.trueResult.value)
        assertNull(GeneralUtils.emptyState().value)
        // The sentinels print as their names.
        assertEquals("COMPLETING_ALREADY", StoreUtils.completingAlready.toString())
        assertEquals("CLOSED_EMPTY", MiscUtils.closedEmpty.toString())
    }

    @Test
    fun argumentChecksThrowOnBadValues() {
        // The message names the entry as key=value, with null written as null.
        assertEquals("null key in entry: null=null",
            assertThrows(NullPointerException::class.java) { StoreUtils.checkKeyAndValue(null, null) }.message)
        assertEquals("null value in entry: k=null",
            assertThrows(NullPointerException::class.java) { StoreUtils.checkKeyAndValue("k", null) }.message)
        // Zero passes as non-negative; intToBoolean takes only 0 and 1.
        StoreUtils.checkNonNegative(0, "count")
        assertThrows(IllegalArgumentException::class.java) { StoreUtils.checkNonNegative(-1, "count") }
        assertTrue(1.intToBoolean())
        assertFalse(0.intToBoolean())
        assertThrows(IllegalArgumentException::class.java) { 2.intToBoolean() }
    }
}
