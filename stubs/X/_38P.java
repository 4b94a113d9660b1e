package X;

/**
 * Stand-in for a message item of the host app's direct thread; AJY() is its id, null while the
 * message has none.
 */
public class _38P extends _38U {
    /** A message's id (A00). */
    public static class MessageId {
        public final String A00;

        MessageId(String id) {
            A00 = id;
        }
    }

    private final MessageId id;

    public _38P(String id, _2Z5 params) {
        super(params);
        this.id = id == null ? null : new MessageId(id);
    }

    public MessageId AJY() {
        return id;
    }
}
