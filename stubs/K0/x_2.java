// Build-time name of Compose's TextUnit: the companion member the app calls (as the packed long), handed on to the real one.
package K0;

public final class x_2 {
    private x_2() {}

    /** Build-time name of TextUnit.Companion. */
    public static final class b {
        private b() {}

        public static long a() { return TextUnits.unspecified(); }
    }
}
