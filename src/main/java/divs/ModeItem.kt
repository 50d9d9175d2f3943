package divs

import expressions.ValueResolver

interface ModeItem {
    val modeSource: ModeSource

    /**
     * The resolver is passed in, so one item may give different modes for different resolvers.
     */
    interface ModeSource {
        /** The item's mode, a value of an enum. */
        fun mode(resolver: ValueResolver): Enum<*>
    }
}
