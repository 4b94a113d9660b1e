/*
 * Uploads a video. The builder, set to VIDEO_UPLOAD, builds the PendingMedia; an UploadService is
 * fetched or created through the service locator; and the media and store are wrapped in an
 * UploadRequest that an UploadTask runs through builder.start. Network is required only when
 * requiresNetwork is set. Equality and hashing use path and requiresNetwork.
 */
package app.feed.shimmer;

import android.content.Context;

import com.dalnera.model.mediatype.MediaType;
import com.dalnera.pendingmedia.model.PendingMedia;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

public final class PendingMediaUploadVideoOperation extends Operation {
    public static final Factory CREATOR = new PendingMediaUploadVideoOperationFactory();
    public String path;
    public boolean requiresNetwork;

    @Override
    public final Set getRequirements() {
        // When requiresNetwork is false the superclass requirements apply.
        if (requiresNetwork) {
            return EnumSet.of(Requirement.NETWORK);
        }
        return super.getRequirements();
    }

    @Override
    public final OperationResult execute(ExecutionContext context, Params params, Listener listener, Monitor monitor) {
        MediaUploadBuilder builder = new MediaUploadBuilder(context, params, listener, MediaType.VIDEO, new VideoUploadOptions());
        builder.setAction(ActionType.VIDEO_UPLOAD);
        // setAction comes before both build and start, so the media and the run use the same
        // builder set to VIDEO_UPLOAD.
        PendingMedia media = builder.build();
        Context appContext = context.context;
        ServiceLocator services = context.services;
        // getOrCreate receives a factory built from the app context and the same locator, used
        // when no UploadService is registered.
        UploadService uploadService = (UploadService) services.getOrCreate(UploadService.class, new UploadServiceFactory(appContext, services));
        new UploadRequestFactory();
        // The request pairs the built media with the context's store.
        UploadRequest request = new UploadRequest(media, context.store);
        return builder.start(new UploadTask(request, uploadService));
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PendingMediaUploadVideoOperation operation = (PendingMediaUploadVideoOperation) obj;
        // Operations with the same path but different network needs are unequal.
        return requiresNetwork == operation.requiresNetwork && Objects.equals(path, operation.path);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(path, requiresNetwork);
    }

    public PendingMediaUploadVideoOperation() {
    }

    public PendingMediaUploadVideoOperation(String path, boolean requiresNetwork) {
        this.path = path;
        this.requiresNetwork = requiresNetwork;
    }

    @Override
    public final String getTypeName() {
        return "PendingMediaUploadVideoOperation";
    }
}
