package example

import app.util.GeneralUtils
import app.util.MiscUtils
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import org.json.JSONArray

fun main() {
    // combine two streams into one
    runBlocking {
        // With a null factory, each printed line joins the latest value of both streams.
        MiscUtils.runWithFrame({ null }, { values -> emit(values.joinToString()) },
            { println("combined: $it") }, arrayOf(flowOf(1, 2), flowOf("a", "b")))
    }

    // a truncated copy of a JSON array for a log line
    with(GeneralUtils) {
        println("truncated: " + JSONArray("[[1,[2]],3]").truncatedArrayString())
    }

    // ranges and numbers
    with(MiscUtils) {
        // 1,499,999 ns rounds to 1 ms and prints padded to a fixed width.
        println("duration: '" + formatDuration(1_499_999) + "'")
        println("coerced to step: " + 2.coerceToStep(10, 3))
    }
    with(GeneralUtils) {
        println("step of 1..9 by 3: " + (1..9).stepOf(3).toList())
        println("subtractTimeout: " + subtractTimeout(Long.MAX_VALUE, -1))
    }
}
