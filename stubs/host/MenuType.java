package host;

/**
 * Stand-in for the kinds of the host app's menu entries.
 */
public enum MenuType {
    EXTRA_OPTIONS
}
