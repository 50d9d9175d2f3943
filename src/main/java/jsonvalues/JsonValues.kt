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
    /** null gives [NullValue], any other string a string literal. */
    fun primitive(value: String?): JsonValue = if (value == null) NullValue else LiteralValue(value, true, null)
}
