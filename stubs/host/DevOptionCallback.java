package host;

/**
 * Stand-in for the callback the host app runs when a developer option changes.
 */
public interface DevOptionCallback {
}
