/*
 * Static helper that sizes dependency trees.
 */
package org.lorlerix.agent.utils;

import java.util.Collection;

import org.lorlerix.agent.api.model.DependencyInfo;

public class DependencyInfoUtils {

    private DependencyInfoUtils() {
    }

    /**
     * Counts the dependencies together with all their children.
     */
    public static int countTreeSize(Collection<DependencyInfo> dependencies) {
        int size = 0;
        for (DependencyInfo dependency : dependencies) {
            // For one root with a child that has its own child, plus one leaf, this gives 3 + 1 =
            // 4; repeated packages count each time.
            size += 1 + countTreeSize(dependency.getChildren());
        }
        return size;
    }
}
