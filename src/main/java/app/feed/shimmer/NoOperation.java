/*
 * An Operation that does no work and returns success or failure according to its succeeded flag.
 * The value constructor gives each instance a random UUID id, so two NoOperations built separately
 * with the same flag are not equal.
 */
package app.feed.shimmer;

import java.util.UUID;

public final class NoOperation extends Operation {
    public static final Factory CREATOR = new NoOperationFactory();
    public String id;
    public boolean succeeded;

    @Override
    public final OperationResult execute(ExecutionContext context, Params params, Listener listener, Monitor monitor) {
        // A failure carries no payload and Requirement.NEVER, and success carries no payload
        // either.
        return this.succeeded ? OperationResult.success(null) : OperationResult.fail(null, Requirement.NEVER);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null && getClass() == obj.getClass()) {
            NoOperation operation = (NoOperation) obj;
            return this.succeeded == operation.succeeded && (this.id != null ? this.id.equals(operation.id) : operation.id == null);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Worked example: succeeded true gives 31 and false gives 0, then the id's hash is added;
        // a null id leaves only the flag term.
        int result = (this.succeeded ? 1 : 0) * 31;
        return this.id != null ? result + this.id.hashCode() : result;
    }

    public NoOperation() {
    }

    public NoOperation(boolean succeeded) {
        this.succeeded = succeeded;
        this.id = UUID.randomUUID().toString();
    }

    @Override
    public final String getTypeName() {
        return "NoOperation";
    }
}
