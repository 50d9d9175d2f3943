package lexing

/**
 * The table has '~'.code slots, so '~' and higher characters have none. '{' is at index 4 of the
 * string, so it gets 4 + 2 = 6.
 */
object CharTokens {
    /**
     * The token class of each character below '~' for a JSON reader: 0 for a character with no
     * meaning in JSON's syntax, 1 for white space, and 2 to 9 for `"` `\` `,` `:` `{` `}` `[` `]`
     * in that order.
     */
    @JvmField
    val table = ByteArray('~'.code).also { table ->
        for (ch in " \t\n\r") table[ch.code] = 1
        "\"\\,:{}[]".forEachIndexed { index, ch -> table[ch.code] = (index + 2).toByte() }
    }
}
