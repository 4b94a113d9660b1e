/*
 * Wraps an OutputMediaMetadata value as an Attachment under a fixed type name; the no-argument
 * constructor leaves value null, and getValue then returns null.
 */
package app.feed.shimmer;

public final class OutputMediaMetadataAttachment implements Attachment {
    public static final Factory FACTORY = new OutputMediaMetadataAttachmentFactory();
    public OutputMediaMetadata value;

    @Override
    public final Object getValue() {
        return value;
    }

    public OutputMediaMetadataAttachment() {
    }

    public OutputMediaMetadataAttachment(OutputMediaMetadata value) {
        this.value = value;
    }

    @Override
    public final String getTypeName() {
        return "OutputMediaMetadataAttachment";
    }
}
