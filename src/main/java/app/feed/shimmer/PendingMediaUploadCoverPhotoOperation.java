/*
 * Uploads a video's cover photo through a MediaUploadBuilder set to VIDEO media and the
 * COVER_PHOTO_UPLOAD action. Network is declared as a requirement only when requiresNetwork is
 * set. Equality and hashing use path and requiresNetwork.
 */
package app.feed.shimmer;

import com.dalnera.model.mediatype.MediaType;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

public final class PendingMediaUploadCoverPhotoOperation extends Operation {
    public static final Factory CREATOR = new PendingMediaUploadCoverPhotoOperationFactory();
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
        MediaUploadBuilder builder = new MediaUploadBuilder(context, params, listener, MediaType.VIDEO, MediaUploadBuilder.DEFAULT_OPTIONS);
        // The action is set before start, so the task runs with COVER_PHOTO_UPLOAD already in
        // place.
        builder.setAction(ActionType.COVER_PHOTO_UPLOAD);
        return builder.start(new CoverPhotoUploadTask());
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PendingMediaUploadCoverPhotoOperation operation = (PendingMediaUploadCoverPhotoOperation) obj;
        // requiresNetwork is part of equality, so the same path with different network needs
        // counts as two operations.
        return requiresNetwork == operation.requiresNetwork && Objects.equals(path, operation.path);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(path, requiresNetwork);
    }

    public PendingMediaUploadCoverPhotoOperation() {
    }

    public PendingMediaUploadCoverPhotoOperation(String path, boolean requiresNetwork) {
        this.path = path;
        this.requiresNetwork = requiresNetwork;
    }

    @Override
    public final String getTypeName() {
        return "PendingMediaUploadCoverPhotoOperation";
    }
}
