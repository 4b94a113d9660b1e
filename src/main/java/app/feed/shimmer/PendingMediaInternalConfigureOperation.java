/*
 * Runs the configure step of a video upload. When configure fails even though the upload state
 * reports success, it bumps a salt counter in the params of the graph's "uploadVideo" node and
 * saves the updated graph. Network is required only when sharing to the network. Equality and
 * hashing use path and shareToNetwork, not configureOptions.
 */
package app.feed.shimmer;

import com.dalnera.model.mediatype.MediaType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

public final class PendingMediaInternalConfigureOperation extends Operation {
    public static final Factory CREATOR = new PendingMediaInternalConfigureOperationFactory();
    public String path;
    public boolean shareToNetwork;
    private final ConfigureOptions configureOptions;

    @Override
    public final Set getRequirements() {
        // When shareToNetwork is false the superclass requirements apply unchanged.
        return this.shareToNetwork ? EnumSet.of(Requirement.NETWORK) : super.getRequirements();
    }

    @Override
    public final OperationResult execute(ExecutionContext context, Params params, Listener listener, Monitor monitor) {
        MediaUploadBuilder builder = new MediaUploadBuilder(context, params, listener, MediaType.VIDEO, new ConfigureStageOptions(params));
        builder.setAction(ActionType.CONFIGURE);
        // The configure task gets a fresh empty HashMap and the context's store.
        OperationResult result = builder.start(new ConfigureTask(context.context, new ConfigureLogger(), new HashMap(), context.store));
        // The state is read after start returns, so it reflects this run; it may be null.
        MediaUploadState mediaUploadState = builder.state;
        String mediaId = context.mediaRef.mediaId;
        PendingMediaManager manager = PendingMediaManager.getInstance(context.context);
        OperationGraph graph = manager.getGraph(mediaId);
        // Example: result code not SUCCESS with state status SUCCESS gives true; a SUCCESS result
        // or a null state gives false and leaves the graph untouched.
        boolean shouldBumpSalt = !result.resultCode.equals(ActionType.SUCCESS) && mediaUploadState != null && mediaUploadState.status.equals(ActionType.SUCCESS);
        if (shouldBumpSalt && graph != null) {
            Node node = graph.findNode("uploadVideo");
            // The bump also needs the FB_UPLOAD_SALT experiment value, which is cast to Boolean
            // and unboxed, to be true.
            if (node != null && (Boolean) ConfigReader.get(ExperimentKey.FB_UPLOAD_SALT, context.services)) {
                Params nodeParams = (Params) graph.nodeParams.get(node);
                // A node with no stored params starts from empty params, so the salt is still
                // written.
                if (nodeParams == null) {
                    nodeParams = new ParamsBuilder().build();
                }
                // Increment the stored upload salt of the uploadVideo node
                Object saltValue = ParamsUtil.get(nodeParams, "common.fbuploadSalt", Integer.class);
                // A missing salt counts as 0, so the first bump stores 1, and a stored 1 becomes
                // 2.
                if (saltValue == null) {
                    saltValue = 0;
                }
                int salt = (Integer) saltValue + 1;
                ParamsBuilder paramsBuilder = new ParamsBuilder();
                // The node's other params are copied over, so only the salt key differs in the new
                // params.
                paramsBuilder.copy(nodeParams);
                paramsBuilder.remove("common.fbuploadSalt");
                paramsBuilder.put("common.fbuploadSalt", salt);
                Params updatedParams = paramsBuilder.build();
                // The updater gets the new params for the node and marks that node dirty before
                // the rebuilt graph is saved through the manager.
                GraphUpdater graphUpdater = new GraphUpdater(graph);
                graphUpdater.pendingParams.put(node, updatedParams);
                graphUpdater.dirtyNodes.add(node);
                manager.saveGraph(graphUpdater.build());
            }
        }
        // The salt bump never changes what is returned; the configure result passes through as is.
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        PendingMediaInternalConfigureOperation operation = (PendingMediaInternalConfigureOperation) obj;
        return this.shareToNetwork == operation.shareToNetwork && Objects.equals(this.path, operation.path);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(this.path, this.shareToNetwork);
    }

    public PendingMediaInternalConfigureOperation(ConfigureOptions configureOptions) {
        this.configureOptions = configureOptions;
    }

    public PendingMediaInternalConfigureOperation(String path, boolean shareToNetwork) {
        this(new ConfigureOptions());
        this.path = path;
        this.shareToNetwork = shareToNetwork;
    }

    @Override
    public final String getTypeName() {
        return "PendingMediaInternalConfigureOperation";
    }
}
