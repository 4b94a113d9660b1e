/*
 * Builds a media upload record for the stored media type, saves it to the context's store and
 * reports success with no payload. Equality and hashing use both logName and mediaType.
 */
package app.feed.shimmer;

import com.dalnera.model.mediatype.MediaType;

import java.util.Objects;

public final class LogIngestStartOperation extends Operation {
    public static final Factory CREATOR = new LogIngestStartOperationFactory();
    public String logName;
    public MediaType mediaType;

    @Override
    public final OperationResult execute(ExecutionContext context, Params params, Listener listener, Monitor monitor) {
        // The builder gets DEFAULT_OPTIONS. logName takes no part in execution; it only matters to
        // equals and hashCode.
        MediaUploadBuilder builder = new MediaUploadBuilder(context, params, listener, mediaType, MediaUploadBuilder.DEFAULT_OPTIONS);
        context.store.save(builder.build());
        return OperationResult.success(null);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        LogIngestStartOperation operation = (LogIngestStartOperation) obj;
        // mediaType is compared with ==, so equality needs the identical MediaType instance, while
        // logName is compared null-safely by value.
        return Objects.equals(logName, operation.logName) && mediaType == operation.mediaType;
    }

    @Override
    public final int hashCode() {
        return Objects.hash(logName, mediaType);
    }

    public LogIngestStartOperation() {
    }

    public LogIngestStartOperation(String logName, MediaType mediaType) {
        this.logName = logName;
        this.mediaType = mediaType;
    }

    @Override
    public final String getTypeName() {
        return "LogIngestStartOperation";
    }
}
