/*
 * Wraps an IngestionStrategy as an Attachment. The value constructor stores the strategy twice:
 * directly, for toString, and inside a StrategyHolder, which getValue reads.
 */
package app.feed.shimmer;

public final class IngestionStrategyAttachment implements Attachment {
    public static final Factory CREATOR = new IngestionStrategyAttachmentFactory();
    public StrategyHolder holder;
    public IngestionStrategy strategy;

    @Override
    public final Object getValue() {
        // The no-argument constructor leaves holder null, so holder must be assigned before
        // getValue is called.
        return holder.get();
    }

    @Override
    public final String toString() {
        return "IngestionStrategyAttachment{" + strategy + "}";
    }

    public IngestionStrategyAttachment() {
    }

    public IngestionStrategyAttachment(IngestionStrategy ingestionStrategy) {
        this.holder = new StrategyHolder(ingestionStrategy);
        this.strategy = ingestionStrategy;
    }

    @Override
    public final String getTypeName() {
        return "IngestionStrategyAttachment";
    }
}
