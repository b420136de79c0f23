/*
 * Summarizes plugin reconciliation across cluster nodes for JSON. The node map is serialized
 * together with two computed properties, total and synced.
 */
package com.valdador.pwfl.web.support.plugin;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.valdador.plugin.framework.cluster.NodeId;
import com.valdador.plugin.framework.core.ReconciliationStatus;
import com.valdador.pwfl.util.Maps;

import java.util.Map;

import lombok.NonNull;

public record NodesReconciliationStatus(@NonNull Map<NodeId, PluginReconciliationStatus> nodes) {

    @JsonProperty
    public int total() {
        return nodes.size();
    }

    @JsonProperty
    public int synced() {
        // Counts the nodes whose three properties are all in sync. For example, three nodes with
        // two fully synced give total 3 and synced 2.
        return (int) nodes.values().stream()
                .filter(PluginReconciliationStatus::isSynced)
                .count();
    }

    /**
     * Each node's framework status is converted by PluginReconciliationStatus.from, and node ids
     * are kept as keys.
     */
    public static NodesReconciliationStatus from(Map<NodeId, ReconciliationStatus> clusterStatus) {
        return new NodesReconciliationStatus(
                Maps.mapValues(clusterStatus, (nodeId, nodeStatus) -> PluginReconciliationStatus.from(nodeStatus))
        );
    }
}
