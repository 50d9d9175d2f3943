package expressions

/** Resolves the expressions of an item; callers hand it in. */
interface ValueResolver
