package jsonvalues

import schema.TypeDescriptor

/** A JSON value. */
sealed class JsonValue

object NullValue : JsonValue() {
    override fun toString() = "null"
}

/** A JSON string, number or boolean; [isString] tells a string from the others. */
data class LiteralValue(val content: Any, val isString: Boolean, val descriptor: TypeDescriptor?) : JsonValue()

object JsonValues {
    /** The descriptor of a JSON value, which has no elements. */
    val descriptor: TypeDescriptor = object : TypeDescriptor {
        override fun elementName(index: Int): String = throw IndexOutOfBoundsException("A JSON value has no element $index")

        override fun serialName() = "JsonValue"
    }

    /** null gives [NullValue], any other string a string literal. */
    fun primitive(value: String?): JsonValue = if (value == null) NullValue else LiteralValue(value, true, null)
}
