package X;

/**
 * Stand-in for the host app's helper that gives a thread item's message parameters.
 */
public class _3xC {
    public static _2Z5 A00(_38U item) {
        return item.params;
    }
}
