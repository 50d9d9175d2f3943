package schema

/** Describes a serializable type; callers hand it in. */
interface TypeDescriptor {
    /**
     * The tests tie index i to bit i of a field-presence mask.
     */
    fun elementName(index: Int): String

    fun serialName(): String
}
