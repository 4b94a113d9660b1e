package X;

/**
 * Stand-in for an item of the host app's direct thread: its message parameters.
 */
public class _38U {
    final _2Z5 params;

    public _38U(_2Z5 params) {
        this.params = params;
    }
}
