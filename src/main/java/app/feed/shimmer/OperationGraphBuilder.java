/*
 * Collects Nodes and directed Links into an OperationGraph rooted at a head node. A link may only
 * start from a node already present, and each link adds its target, so the graph grows outward
 * from head. addChain links a sequence pairwise, addTag names a known node, and build wraps the
 * collections together with root, initialState and enabled.
 */
package app.feed.shimmer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class OperationGraphBuilder {
    public UploadState root;
    public Params initialState;
    private final ServiceLocator session;
    public final Node head;
    /**
     * Seeded with head in the constructor; membership here is what addLink and addTag check.
     */
    private Set operations;
    /**
     * Insertion order is kept, so links come out in the order they were added.
     */
    private Set links;
    /**
     * Keyed by tag name, so tagging a second node with the same name replaces the first.
     */
    private Map tags;
    public HashMap extras;
    public boolean enabled = true;

    public OperationGraphBuilder(Node head, ServiceLocator session) {
        this.head = head;
        this.session = session;
        this.operations = new HashSet();
        this.operations.add(head);
        this.links = new LinkedHashSet();
        this.tags = new HashMap();
        this.extras = new HashMap();
    }

    public final OperationGraph build() {
        OperationGraph graph = new OperationGraph(UUID.randomUUID().toString(), this.head, this.session, this.operations, this.links, this.tags, this.extras, this.root, this.initialState, this.enabled);
        // Each build gives the graph a new random id, then runs propagate from the head with an
        // empty starting set.
        OperationGraph.propagate(graph, graph.head, Collections.emptySet());
        return graph;
    }

    public final void addLink(Node a, Node b) {
        // Example: with only head present, addLink(head, x) adds x, after which addLink(x, y)
        // succeeds; calling addLink(y, z) before y is added throws.
        if (this.operations.contains(a)) {
            this.links.add(new Link(a, b));
            this.operations.add(b);
        } else {
            throw new IllegalStateException(String.format("Added link from operation that isn't already in the graph. prev: %s succ: %s", a, b));
        }
    }

    public final void addChain(Node a, Node b, Node... nodes) {
        ArrayList arrayList = new ArrayList();
        arrayList.add(a);
        arrayList.add(b);
        arrayList.addAll(Arrays.asList(nodes));
        // For a, b, c this adds a to b and b to c; with no extra nodes only a to b is added. Only
        // a needs to be present beforehand, since each link adds the next start node.
        for (int i = 0; i < arrayList.size() - 1; i++) {
            addLink((Node) arrayList.get(i), (Node) arrayList.get(i + 1));
        }
    }

    public final void addTag(Node node, String str) {
        if (this.operations.contains(node)) {
            this.tags.put(str, node);
            return;
        }
        throw new IllegalStateException("Adding tag " + str + " to unknown operation " + node);
    }
}
