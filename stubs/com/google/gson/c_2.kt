// Stand-in for the JSON object builder that the app takes from outside the project.
package com.google.gson

import jsonvalues.JsonValue

class c_2 {
    /** The entries in the order they were put. */
    val entries = LinkedHashMap<String, JsonValue>()

    /** Puts [value] under [key]. */
    fun b(key: String, value: JsonValue) {
        entries[key] = value
    }
}
