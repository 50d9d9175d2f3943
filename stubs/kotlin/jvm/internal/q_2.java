// Stand-in for a coroutine starter outside this library: Kotlin may not
// declare the package kotlin, Java may.
package kotlin.jvm.internal;

import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;

public final class q_2 {
    private q_2() {}

    /**
     * Starts the suspend block with receiver on the calling thread, with completion as its
     * continuation. Returns the block's result, or COROUTINE_SUSPENDED when it suspends.
     */
    public static <R, T> Object F(Continuation<T> completion, R receiver,
                                  Function2<? super R, ? super Continuation<T>, ?> block) {
        return block.invoke(receiver, completion);
    }
}
