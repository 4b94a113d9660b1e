package host;

/**
 * Stand-in for the host app's signed-in user context, which the host's model getters take.
 */
public class UserContext {
}
