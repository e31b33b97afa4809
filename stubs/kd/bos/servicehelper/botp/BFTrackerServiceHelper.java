// Stand-in for the Cosmic platform class BFTrackerServiceHelper: a plain stand-in for the business-flow tracker.
package kd.bos.servicehelper.botp;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.servicehelper.DataStore;

public class BFTrackerServiceHelper {

    /** Target entity to the ids of the bills pushed from the given ones, as the host recorded them. */
    public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
        Map<String, HashSet<Long>> targets = new HashMap<>();
        for (Long billId : billIds) {
            DataStore.targetsOf(entityNumber, billId)
                    .forEach((entity, ids) -> targets.computeIfAbsent(entity, key -> new HashSet<>()).addAll(ids));
        }
        return targets;
    }

    /** Host: a bill was pushed downstream to a target bill. */
    public static void addLink(String sourceEntity, Long sourceId, String targetEntity, Long targetId) {
        DataStore.targetsOf(sourceEntity, sourceId).computeIfAbsent(targetEntity, key -> new HashSet<>()).add(targetId);
    }
}
