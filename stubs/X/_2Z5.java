package X;

/**
 * Stand-in for the host app's message parameters: its type (A0T), client context (A0h) and
 * timestamp (A0o).
 */
public class _2Z5 {
    public enum MessageType { TEXT, MEDIA, EXPIRING_MEDIA }

    public final MessageType A0T;
    public final String A0h;
    public final long A0o;

    public _2Z5(MessageType type, String clientContext, long timestamp) {
        A0T = type;
        A0h = clientContext;
        A0o = timestamp;
    }
}
