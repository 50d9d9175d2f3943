// Stand-in for a string helper outside this library: Kotlin may not declare
// the package kotlin, Java may.
package kotlin.jvm.internal;

public final class o_2 {
    private o_2() {}

    /** Gives prefix followed by name. */
    public static String h(String name, String prefix) {
        return prefix + name;
    }
}
