package app.layout.grouping;

/** How a layouter treats group nodes: by default, as clusters that enclose their members. */
public class GroupingPolicy {
}
