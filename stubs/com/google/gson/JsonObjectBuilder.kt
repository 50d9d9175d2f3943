// Stand-in for the JSON object builder that the app takes from outside the project.
package com.google.gson

import jsonvalues.JsonValue

class JsonObjectBuilder {
    /** The entries in the order they were put. */
    val entries = LinkedHashMap<String, JsonValue>()

    /** Puts [value] under [key]. */
    fun put(key: String, value: JsonValue) {
        entries[key] = value
    }
}
