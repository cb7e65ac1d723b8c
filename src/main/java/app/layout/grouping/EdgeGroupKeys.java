package app.layout.grouping;

/**
 * Data provider keys for the grouping hierarchy. The layouters here remove them while a core
 * layout runs and add them back afterwards.
 */
public interface EdgeGroupKeys {
    public static final Object nodeIdKey = "y.layout.grouping.GroupingKeys.NODE_ID_DPKEY";
    public static final Object parentNodeIdKey = "y.layout.grouping.GroupingKeys.PARENT_NODE_ID_DPKEY";
    public static final Object groupKey = "y.layout.grouping.GroupingKeys.GROUP_DPKEY";
    /** Edges with the same value at their source ends form a group. */
    public static final Object SOURCE_GROUP_KEY = "app.layout.grouping.EdgeGroupKeys.SOURCE_GROUP";
    /** Edges with the same value at their target ends form a group. */
    public static final Object TARGET_GROUP_KEY = "app.layout.grouping.EdgeGroupKeys.TARGET_GROUP";
    /**
     * This key string ends with a period, so it matches only lookups that use this same constant.
     */
    public static final Object groupNodeInsetsKey = "y.layout.grouping.GroupingKeys.GROUP_NODE_INSETS_DPKEY.";
}
