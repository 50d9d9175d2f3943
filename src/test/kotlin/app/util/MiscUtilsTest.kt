/*
 * Tests for MiscUtils: combining streams through runWithFrame, writing JSON entries, padded task
 * logging, duration formatting, stepping toward a bound and joining cause chains. Stream tests run
 * inside runBlocking, so every suspending call has finished before the assertions.
 */
package app.util

import app.util.MiscUtils.causeMessages
import app.util.MiscUtils.coerceToStep
import app.util.MiscUtils.logFine
import app.util.MiscUtils.writeBoolean
import app.util.MiscUtils.writeString
import com.google.gson.JsonObjectBuilder
import jsonvalues.LiteralValue
import jsonvalues.NullValue
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import tasks.Tag
import tasks.Task
import tasks.TaskLog
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord

class MiscUtilsTest {

    @Test
    fun runWithFrameCombinesTheLatestValueOfEachStream() = runBlocking {
        val own = arrayOfNulls<Any?>(2)
        val seen = mutableListOf<Any?>()
        // The factory's own array must be the one transform receives; since combine decides the
        // interleaving, only the first pair 1, "a" and the last pair 2, "b" are fixed.
        MiscUtils.runWithFrame({ own }, { values -> assertSame(own, values); emit(values.toList()) },
            { seen += it }, arrayOf(flowOf(1, 2), flowOf("a", "b")))
        assertEquals(listOf(1, "a"), seen.first())
        assertEquals(listOf(2, "b"), seen.last())

        seen.clear()
        // When the factory returns null, the call uses an array of its own; one value per stream
        // gives exactly one combination.
        MiscUtils.runWithFrame({ null }, { values -> emit(values.toList()) }, { seen += it }, arrayOf(flowOf(1), flowOf("a")))
        assertEquals(listOf(listOf(1, "a")), seen)
    }

    @Test
    fun runWithFrameEndsWithTheFailureOfAStream() {
        val failure = assertThrows(IllegalStateException::class.java) {
            runBlocking {
                // A stream that fails after emitting ends the whole call with its failure.
                MiscUtils.runWithFrame({ null }, { emit(it) }, {}, arrayOf(flowOf(1), flow { emit(2); error("broken") }))
            }
        }
        assertEquals("broken", failure.message)
    }

    @Test
    fun writesJsonEntriesInOrder() {
        val json = JsonObjectBuilder()
        json.writeBoolean("flag", true)
        json.writeString("name", "x")
        json.writeBoolean("noFlag", null)
        json.writeString("noName", null)
        // Entries keep call order, a null value is written as NullValue, and a boolean is a
        // literal that is not a string.
        assertEquals(listOf("flag", "name", "noFlag", "noName"), json.entries.keys.toList())
        assertEquals(listOf(LiteralValue(true, false, null), LiteralValue("x", true, null), NullValue, NullValue),
            json.entries.values.toList())
    }

    @Test
    fun logFinePadsTheMessageBeforeTheTaskId() {
        val records = mutableListOf<LogRecord>()
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { records += record }
            override fun flush() {}
            override fun close() {}
        }
        // The level is lowered so FINE records get through, and the handler is removed in finally
        // so it never sees other tests' records.
        TaskLog.logger.level = Level.FINE
        TaskLog.logger.addHandler(handler)
        try {
            Task("7").logFine(Tag("run"), "started")
        } finally {
            TaskLog.logger.removeHandler(handler)
        }
        // The tag name and message are padded with spaces ahead of ': ' and the task id.
        assertEquals("run started               : 7", records.single().message)
    }

    @Test
    fun firstNonNullPrefersTheFirstAndThrowsWhenBothAreNull() {
        assertEquals("a", MiscUtils.firstNonNull("a", "b"))
        assertEquals("b", MiscUtils.firstNonNull(null, "b"))
        assertThrows(NullPointerException::class.java) { MiscUtils.firstNonNull(null, null) }
    }

    @Test
    fun formatDurationRoundsHalfAwayFromZeroToTheLargestUnit() {
        // 999,499 ns is 999.499 µs and stays in µs; 999,500 ns rounds to 1,000 µs and moves up to
        // 1 ms. The number is right-aligned to three places and the unit padded to two.
        assertEquals("999 \u00b5s", MiscUtils.formatDuration(999_499))
        assertEquals("  1 ms", MiscUtils.formatDuration(999_500))
        assertEquals("  1 ms", MiscUtils.formatDuration(1_499_999))
        assertEquals("  1 s ", MiscUtils.formatDuration(999_500_000))
        // -500 ns is -0.5 µs, which rounds away from zero to -1 µs.
        assertEquals(" -1 \u00b5s", MiscUtils.formatDuration(-500))
        assertEquals(" -1 ms", MiscUtils.formatDuration(-999_500))
        assertEquals(" -1 s ", MiscUtils.formatDuration(-999_500_000))
    }

    @Test
    fun coerceToStepGivesTheLastReachableValueInEitherDirection() {
        // From 2 by 3 the values are 5, 8, 11, so 8 is the last not past 10; a start already past
        // the end gives the end.
        assertEquals(8, 2.coerceToStep(10, 3))
        assertEquals(10, 12.coerceToStep(10, 3))
        assertEquals(4, 10.coerceToStep(2, -3))
        assertEquals(2, 1.coerceToStep(2, -3))
        assertThrows(IllegalArgumentException::class.java) { 1.coerceToStep(2, 0) }
    }

    @Test
    fun causeMessagesJoinsTheChain() {
        val error = IllegalStateException("top", RuntimeException(null, IllegalArgumentException("root")))
        // A null message in the chain appears as the text null on its own line.
        assertEquals("top\nnull\nroot", error.causeMessages())
    }
}
