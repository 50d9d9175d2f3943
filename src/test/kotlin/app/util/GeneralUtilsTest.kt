/*
 * Unit tests for GeneralUtils on the plain JVM. They cover errors for missing serial fields,
 * thread values inside a block, failures of undelivered-element handlers, JSON truncation for
 * logs, bounds checks, range and number helpers, and array and collection helpers. Failures sent
 * to the thread are caught with uncaughtDuring.
 */
package app.util

import app.util.GeneralUtils.appendArrayContents
import app.util.GeneralUtils.coerceIn
import app.util.GeneralUtils.firstOrDefault
import app.util.GeneralUtils.isEncryptedEnvelope
import app.util.GeneralUtils.isNullOrEmpty
import app.util.GeneralUtils.isOneOfTwoModes
import app.util.GeneralUtils.lastElement
import app.util.GeneralUtils.lastOrNull
import app.util.GeneralUtils.readAllText
import app.util.GeneralUtils.regionMatches
import app.util.GeneralUtils.removeIfInRange
import app.util.GeneralUtils.stepOf
import app.util.GeneralUtils.truncateArray
import app.util.GeneralUtils.truncatedArrayString
import app.util.GeneralUtils.truncatedObjectString
import coroutinesupport.ContextInfoException
import coroutinesupport.UndeliveredItemException
import divs.ModeItem
import expressions.ValueResolver
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.asContextElement
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import schema.TypeDescriptor
import serialerrors.RequiredFieldsException
import java.io.StringReader
import java.util.concurrent.ConcurrentSkipListMap
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.nanoseconds

class GeneralUtilsTest {

    @Test
    fun throwMissingFieldsListsEveryAbsentField() {
        val descriptor = object : TypeDescriptor {
            override fun elementName(index: Int) = "f$index"
            override fun serialName() = "T"
        }
        // Fields set in the second mask but not the first are missing: 0b111 without 0b101 leaves
        // bit 1, so only f1 is named, with the singular wording.
        val one = assertThrows(RequiredFieldsException::class.java) { GeneralUtils.throwMissingFields(0b101, 0b111, descriptor) }
        assertEquals(listOf("f1"), one.fields)
        assertEquals("Field 'f1' is required for type with serial name 'T', but it was missing", one.message)
        // 0b111 without 0b001 leaves bits 1 and 2, so f1 and f2 are listed with the plural
        // wording.
        val several = assertThrows(RequiredFieldsException::class.java) { GeneralUtils.throwMissingFields(0b001, 0b111, descriptor) }
        assertEquals("Fields [f1, f2] are required for type with serial name 'T', but they were missing", several.message)
    }

    @Test
    fun withThreadContextSetsTheThreadValueOnlyInsideTheBlock() = runBlocking {
        val local = ThreadLocal<String>()
        val element = local.asContextElement("inside")
        local.set("outside")
        // The block sees the element's value and gets the argument 1; once it returns, the
        // thread's own value is back.
        assertEquals("inside 1", GeneralUtils.withThreadContext(element, 1, null) { value: Int -> "${local.get()} $value" })
        assertEquals("outside", local.get())
        val failure = assertThrows(IllegalStateException::class.java) {
            // A failing block must still restore the thread value, and its error carries the value
            // it saw inside.
            runBlocking { GeneralUtils.withThreadContext(element, 1, element) { _: Int -> error(local.get()) } }
        }
        assertEquals("inside", failure.message)
        assertEquals("outside", local.get())
    }

    @Test
    fun callUndeliveredHandlerReturnsOrAttachesTheHandlersFailure() {
        val failure = IllegalArgumentException("handler")
        val given = UndeliveredItemException("given", IllegalStateException())
        // A handler that succeeds returns the given exception unchanged.
        assertSame(given, GeneralUtils.callUndeliveredHandler({}, 1, given))

        // With none given, the handler's failure becomes the cause of a new exception that names
        // the element.
        val created = GeneralUtils.callUndeliveredHandler({ throw failure }, 1, null)!!
        assertEquals("Exception in undelivered element handler for 1", created.message)
        assertSame(failure, created.cause)

        // With one given, the failure is attached to it as suppressed and the same object comes
        // back.
        assertSame(given, GeneralUtils.callUndeliveredHandler({ throw failure }, 1, given))
        assertSame(failure, given.suppressed.single())
        // a given exception caused by the same failure is not reused
        val sameCause = UndeliveredItemException("same", failure)
        assertNotSame(sameCause, GeneralUtils.callUndeliveredHandler({ throw failure }, 1, sameCause))
    }

    @Test
    fun callOnUndeliveredElementReportsThroughTheContextsHandlerOrTheThread() {
        val handled = mutableListOf<Throwable>()
        // The context's handler receives an exception whose cause is the element handler's
        // failure.
        GeneralUtils.callOnUndeliveredElement({ error("lost") }, 2, CoroutineExceptionHandler { _, e -> handled += e })
        assertEquals("lost", handled.single().cause!!.message)

        // An empty context has no handler, so the exception reaches the thread with the context
        // named in a suppressed ContextInfoException.
        val uncaught = uncaughtDuring { GeneralUtils.callOnUndeliveredElement({ error("lost") }, 2, EmptyCoroutineContext) }
        assertTrue(uncaught.single() is UndeliveredItemException)
        assertTrue(uncaught.single().suppressed.single() is ContextInfoException)
    }

    @Test
    fun constructGivesANewEmptyContainer() {
        // Each helper yields an empty container of its own kind, and two calls give distinct
        // instances.
        assertEquals(ArrayList<Any>(), GeneralUtils.construct())
        assertTrue(MiscUtils.construct().isEmpty())
        assertEquals(ConcurrentSkipListMap<Any, Any>(), StoreUtils.construct())
        assertNotSame(GeneralUtils.construct(), GeneralUtils.construct())
    }

    @Test
    fun isOneOfTwoModesHoldsForTheSecondAndFourthMode() {
        val resolver = object : ValueResolver {}
        // Each item reports one Mode constant through its source; only SECOND and FOURTH must
        // count.
        val results = Mode.values().map { mode ->
            val item = object : ModeItem {
                override val modeSource = object : ModeItem.ModeSource {
                    override fun mode(resolver: ValueResolver) = mode
                }
            }
            item.isOneOfTwoModes(resolver)
        }
        assertEquals(listOf(false, true, false, true), results)
    }

    private enum class Mode { FIRST, SECOND, THIRD, FOURTH }

    @Test
    fun truncatesNestedJsonForLogs() {
        // A container nested two deep becomes the string "...": in [[1,[2]]] the inner [2] is cut.
        // A depth of 0 cuts every nested array or object, and -1 cuts none.
        assertEquals("""[[1,"..."]]""", JSONArray("[[1,[2]]]").truncatedArrayString())
        assertEquals("""{"a":{"b":"..."}}""", JSONObject("""{"a":{"b":[1]}}""").truncatedObjectString())
        assertEquals("""["...","...",3]""", JSONArray("""[[1],{"a":1},3]""").truncateArray(0).toString())
        assertEquals("[[[[1]]]]", JSONArray("[[[[1]]]]").truncateArray(-1).toString())
    }

    @Test
    fun isEncryptedEnvelopeNeedsExactlyItsThreeKeys() {
        // All three keys ekey, pkv and payload must be present and no others; a null object is not
        // an envelope.
        assertTrue(JSONObject("""{"ekey":1,"pkv":2,"payload":3}""").isEncryptedEnvelope())
        assertFalse(JSONObject("""{"ekey":1,"pkv":2,"other":3}""").isEncryptedEnvelope())
        assertFalse(JSONObject("""{"ekey":1,"pkv":2,"payload":3,"more":4}""").isEncryptedEnvelope())
        assertFalse((null as JSONObject?).isEncryptedEnvelope())
    }

    @Test
    fun checksThrowOutsideTheirBounds() {
        // Offset 4 plus count 6 ends exactly at size 10; count 7 would end at 11, and a negative
        // offset fails even with count 0.
        GeneralUtils.checkOffsetAndCount(10, 4, 6)
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { GeneralUtils.checkOffsetAndCount(10, 4, 7) }
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { GeneralUtils.checkOffsetAndCount(10, -1, 0) }
        GeneralUtils.checkToIndex(3, 3)
        assertThrows(IndexOutOfBoundsException::class.java) { GeneralUtils.checkToIndex(4, 3) }
    }

    @Test
    fun rangesAndNumbers() {
        // rangeUntil is shadowed by Int's own member in Kotlin, so it is called as Java does
        val rangeUntil = GeneralUtils::class.java.getMethod("rangeUntil", Int::class.java, Int::class.java)
        // The end is exclusive, so 1 until 5 is 1..4; nothing lies below Int.MIN_VALUE, so that
        // end gives the empty range.
        assertEquals(1..4, rangeUntil.invoke(GeneralUtils, 1, 5))
        assertEquals(IntRange.EMPTY, rangeUntil.invoke(GeneralUtils, 1, Int.MIN_VALUE))

        // From 1 by 3 the values are 1, 4 and 7; a step of 0 is rejected.
        assertEquals(listOf(1, 4, 7), (1..9).stepOf(3).toList())
        assertThrows(IllegalArgumentException::class.java) { (1..9).stepOf(0) }

        // A primitive class maps to its wrapper class; any other class comes back as it is.
        assertEquals(Int::class.javaObjectType, GeneralUtils.boxedType(Int::class.javaPrimitiveType!!))
        assertEquals(String::class.java, GeneralUtils.boxedType(String::class.java))
    }

    @Test
    fun coerceInClampsToTheRangeAndRejectsAnEmptyOne() {
        assertEquals(1, 0.coerceIn(1, 3))
        assertEquals(3L, 5L.coerceIn(1L, 3L))
        // NaN is kept rather than clamped; for each type, a minimum above the maximum throws.
        assertTrue(Float.NaN.coerceIn(1f, 3f).isNaN())
        assertThrows(IllegalArgumentException::class.java) { 2.coerceIn(3, 1) }
        assertThrows(IllegalArgumentException::class.java) { 2L.coerceIn(3L, 1L) }
        assertThrows(IllegalArgumentException::class.java) { 2f.coerceIn(3f, 1f) }
    }

    @Test
    fun subtractTimeoutKeepsTheDifferenceWhenItOverflows() {
        assertEquals(5.nanoseconds, GeneralUtils.subtractTimeout(10, 5))
        // Long.MAX_VALUE minus -1 overflows a Long, but the result must be the true 2^63
        // nanoseconds, written as whole milliseconds plus the remaining 775,808 nanoseconds.
        assertEquals(9_223_372_036_854.milliseconds + 775_808.nanoseconds, GeneralUtils.subtractTimeout(Long.MAX_VALUE, -1))
    }

    @Test
    fun arraysAndCollections() {
        val bytes = byteArrayOf(1, 2, 3)
        // Bytes 1 and 2 of the receiver are 2 and 3, a match; from index 0 they are 1 and 2.
        assertTrue(bytes.regionMatches(1, byteArrayOf(2, 3), 0, 2))
        assertFalse(bytes.regionMatches(0, byteArrayOf(2, 3), 0, 2))
        // Reading two bytes from index 2 of a three-byte array runs past its end and throws
        // instead of returning false.
        assertThrows(ArrayIndexOutOfBoundsException::class.java) { bytes.regionMatches(2, bytes, 2, 2) }

        val self = arrayOfNulls<Any>(3)
        self[0] = self
        self[1] = intArrayOf(1)
        val builder = StringBuilder()
        // The array holds itself, an int array and null; the self-reference prints as [...]
        // instead of recursing, and the int array prints its contents.
        self.appendArrayContents(builder, ArrayList())
        assertEquals("[[...], [1], null]", builder.toString())

        // The default is used only for an empty list; a null first element comes back as null.
        assertEquals("none", emptyList<Any>().firstOrDefault("none"))
        assertNull(listOf(null, 1).firstOrDefault("none"))
        assertEquals(3, listOf(1, 3).lastElement())
        assertEquals(3, setOf(1, 3).lastElement())
        assertThrows(NoSuchElementException::class.java) { emptySet<Any>().lastElement() }
        assertNull(emptyList<Any>().lastOrNull())

        val list = mutableListOf(0, 1, 2, 3, 4, 5)
        // From 0..5 the values 1, 2 and 5 go: those at indices 1 and 2, and the one the predicate
        // matches.
        list.removeIfInRange({ it == 5 }, 1, 3)
        assertEquals(listOf(0, 3, 4), list)
    }

    @Test
    fun readsAllTextAndTellsAnEmptyString() {
        // One character more than the default buffer size, so the read must take more than one
        // buffer fill.
        val text = "x".repeat(DEFAULT_BUFFER_SIZE + 1)
        assertEquals(text, StringReader(text).readAllText())
        assertTrue(null.isNullOrEmpty())
        assertTrue("".isNullOrEmpty())
        assertFalse(" ".isNullOrEmpty())
    }
}
