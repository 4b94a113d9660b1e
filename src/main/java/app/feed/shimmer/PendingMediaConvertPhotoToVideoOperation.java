/*
 * Runs a photo conversion task through a MediaUploadBuilder set to the PHOTO media type. An
 * ImageInfo is read from params under "common.imageInfo" and given, along with this operation, to
 * a ConvertPhotoCallback. Equality and hashing use path and seconds.
 */
package app.feed.shimmer;

import com.dalnera.model.mediatype.MediaType;

import java.util.Objects;

public final class PendingMediaConvertPhotoToVideoOperation extends Operation {
    public static final Factory CREATOR = new PendingMediaConvertPhotoToVideoOperationFactory();
    public String path;
    public int seconds;

    @Override
    public final OperationResult execute(ExecutionContext context, Params params, Listener listener, Monitor monitor) {
        // The ImageInfo lookup runs while the builder arguments are evaluated, before any builder
        // or task exists.
        return new MediaUploadBuilder(
                context, params, listener, MediaType.PHOTO, new ConvertPhotoCallback(
                this, (ImageInfo) ParamsUtil.getRequired(params, "common.imageInfo", ImageInfo.class)))
                .start(new ConvertPhotoTask(context.context));
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PendingMediaConvertPhotoToVideoOperation operation = (PendingMediaConvertPhotoToVideoOperation) obj;
        return this.seconds == operation.seconds && Objects.equals(this.path, operation.path);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.path, this.seconds);
    }

    public PendingMediaConvertPhotoToVideoOperation() {
    }

    public PendingMediaConvertPhotoToVideoOperation(String pendingMediaId, int seconds) {
        // this() runs the no-argument constructor first; path then receives the pending media id.
        this();
        this.path = pendingMediaId;
        this.seconds = seconds;
    }

    @Override
    public final String getTypeName() {
        return "PendingMediaConvertPhotoToVideoOperation";
    }
}
