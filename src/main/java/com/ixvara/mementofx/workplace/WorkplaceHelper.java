/*
 * Registry filled once when the class loads. It maps each node type's first key segment, the same
 * KEY constants the nodes return, to that node's class.
 */
package com.ixvara.mementofx.workplace;

import java.util.HashMap;
import java.util.Map;

public class WorkplaceHelper {

    public static Map<String, Class<? extends WorkplaceLibraryNodeBase>> nodes = new HashMap<>();
    static {
        nodes.put(WorkplaceWidget.KEY, WorkplaceWidget.class);
        nodes.put(WorkplaceCustomView.KEY, WorkplaceCustomView.class);
    }
}
