/*
 * Wraps a ClipInfo value as an Attachment, returning it unchanged from getValue and reporting a
 * fixed type name; FACTORY holds the factory instance tied to this type.
 */
package app.feed.shimmer;

public final class ClipInfoAttachment implements Attachment {
    public static final Factory FACTORY = new ClipInfoAttachmentFactory();
    public ClipInfo clipInfo;

    @Override
    public final Object getValue() {
        return clipInfo;
    }

    @Override
    public final String toString() {
        // Prints the wrapped ClipInfo, or null when the no-argument constructor was used.
        return "ClipInfoAttachment{" + clipInfo + "}";
    }

    public ClipInfoAttachment() {
    }

    public ClipInfoAttachment(ClipInfo clipInfo) {
        this.clipInfo = clipInfo;
    }

    @Override
    public final String getTypeName() {
        return "ClipInfoAttachment";
    }
}
