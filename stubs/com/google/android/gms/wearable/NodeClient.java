// Stand-in for the Wearable data layer's NodeClient (see Wearable.kt in this folder). Java,
// because the app calls it both as a property (connectedNodes) and as a getter
// (getConnectedNodes()), and RemoteActivityHelper calls it as a class.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.List;

public class NodeClient {
    /** The phone's Wear OS companion app, which starts activities on its watches. */
    static final String COMPANION_PACKAGE = "com.google.android.wearable.app";

    NodeClient() {
    }

    public Task<List<Node>> getConnectedNodes() {
        List<Node> nodes = new ArrayList<>();
        for (String id : Wearable.connectedNodeIds) {
            nodes.add(() -> id);
        }
        // The Task is already complete, so Tasks.await returns at once; the real one completes
        // later through Play services.
        return Tasks.forResult(nodes);
    }

    public Task<String> getCompanionPackageForNode(String nodeId) {
        if (!Wearable.connectedNodeIds.contains(nodeId)) {
            return Tasks.forException(new IllegalStateException("Node " + nodeId + " is not connected"));
        }
        return Tasks.forResult(COMPANION_PACKAGE);
    }
}
