package app.layout.ring;

import app.graph.algo.GraphComponents;
import app.graph.algo.Matcher2;
import app.graph.algo.PathAlgorithms2;
import app.util.DefaultMap;
import app.util.DegreeTracker;
import app.util.queue.DegreeQueue;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.Graph2;
import app.graph.model.IntNodeMap;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.NodeList2;

/**
 * Orders the nodes of a graph into a sequence, using a critical path through a temporarily
 * densified graph. Nodes missing from that path are then inserted next to already-listed
 * neighbors.
 */
class MatchingSolver implements Matcher2 {

    Graph2 graph;
    boolean restricted = false;
    boolean allowed = false;

    public MatchingSolver() {
    }

    public NodeCursor sequence(Graph2 graph) {
        this.graph = graph;
        EdgeList internal = new EdgeList();
        if (!isRestricted())
            internal = GraphComponents.chainEdges(graph);
        // Both tests read the same flag, so a non-restricted solver adds chain and block-path
        // edges, and a restricted one adds neither. These edges are removed after matching.
        if (!hasRestriction())
            internal.transferFrom(GraphComponents.blockPath(graph));
        NodeList2 order = buildMatching();
        while (!internal.isEmpty())
            graph.removeEdge(internal.removeFirst());
        return order.cursor();
    }

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
        if (!this.allowed)
            this.restricted = false;
    }

    public boolean isRestricted() {
        return this.restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
        if (this.restricted)
            this.allowed = true;
    }

    public boolean hasRestriction() {
        return this.restricted;
    }

    NodeList2 buildMatching() {
        // With fewer than three nodes, the graph's own node order is returned and no edges are
        // changed.
        if (graph.nodeCount() < 3) {
            return new NodeList2(graph.nodes());
        }

        // create data providers
        IntNodeMap degrees = graph.createNodeMap();
        IntNodeMap assigned = graph.createNodeMap();
        EdgeMap matched = graph.createEdgeMap();

        // create queue for finding maximum degree
        DegreeQueue highest = new DegreeQueue(graph, new DegreeWeight(), 0, maxDegree(graph));

        // edges for complete set
        int degree = graph.nodeCount();
        EdgeList all = new EdgeList();

        // assign partitions to all nodes of decreasing degrees, starting with 'degree'
        EdgeList edges = new EdgeList();
        DegreeTracker hiddenNodes = new DegreeTracker(graph);
        // Each round takes the current highest-degree node and tries to connect its neighbors with
        // about degree-1 edges. The round index counts down from nodeCount to 4, so a graph of n
        // nodes runs at most n-4 rounds.
        for (; degree > 3; degree--) {
            // get next highest
            Node2 node = highest.poll();
            // set all neighbors to 'degree' and mark them unassigned
            Integer deg = new Integer(degree);
            NodeCursor neighbors = node.neighbors();
            while (neighbors.ok()) {
                // assign degree to neighboring nodes
                degrees.set(neighbors.node(), deg);
                assigned.setBool(neighbors.node(), false);
                neighbors.next();
            }
            // assign internal edges
            neighbors = node.neighbors();
            while (neighbors.ok()) {
                EdgeCursor incidents = neighbors.node().edges();
                while (incidents.ok()) {
                    Edge2 incident = incidents.edge();
                    // An edge between two neighbors is met from both ends and listed from its source only.
                    if (incident.source() == neighbors.node() && degrees.getInt(incident.source()) == degree && degrees.getInt(incident.target()) == degree) {
                        edges.add(incident);
                        // mark *BOTH* endpoints as assigned
                        assigned.setBool(incident.source(), true);
                        assigned.setBool(incident.target(), true);
                    }
                    incidents.next();
                }
                neighbors.next();
            }
            // do we have n-1 edges yet?
            if (edges.size() < node.degree() - 1) {
                // pair up unassigned neighbors of degree 'degree'
                // if there are an odd number, connect the leftover one to another neighbor
                Node2 pending = null;
                neighbors = node.neighbors();
                while (neighbors.ok()) {
                    Node2 neighbor = neighbors.node();
                    if (degrees.getInt(neighbor) == degree && !assigned.getBool(neighbor)) {
                        // assign edge to other neighbor
                        if (pending == null) {
                            // store for later
                            pending = neighbor;
                        } else {
                            // assign edge
                            Edge2 matching = graph.createEdge(pending, neighbor);
                            matched.setBool(matching, true);
                            edges.add(matching);
                            // clear pending
                            pending = null;
                        }
                    }
                    neighbors.next();
                }

                // should we connect this one to one of the neighbors?
                if (pending != null) {
                    // find our neighbor
                    neighbors = node.neighbors();
                    while (neighbors.ok()) {
                        Node2 neighbor = neighbors.node();
                        Edge2 inc;
                        // Attaches the leftover pending neighbor to the first other neighbor it is
                        // not yet linked to, checked from the neighbor's side only.
                        if (neighbor != pending && (inc = neighbor.getEdgeTo(pending)) == null) {
                            // connect!
                            inc = graph.createEdge(pending, neighbor);
                            matched.setBool(inc, true);
                            edges.add(inc);
                            break;
                        }
                        neighbors.next();
                    }
                }

                // still too few edges: connect the lowest-degree neighbor to the others
                if (edges.size() < node.degree() - 1) {
                    // find lowest degree
                    int minDegree = Integer.MAX_VALUE;
                    Node2 root = null;
                    neighbors = node.neighbors();
                    while (neighbors.ok()) {
                        Node2 neighbor = neighbors.node();
                        if (neighbor.degree() < minDegree) {
                            root = neighbor;
                            minDegree = neighbor.degree();
                        }
                        neighbors.next();
                    }
                    // connect all
                    neighbors = node.neighbors();
                    while (neighbors.ok()) {
                        Node2 neighbor = neighbors.node();
                        Edge2 inc;
                        // The edge test runs before the self test, so a root-to-root lookup is
                        // asked for before it is skipped.
                        if ((inc = root.getEdgeTo(neighbor)) == null && root != neighbor) {
                            // connect!
                            inc = graph.createEdge(root, neighbor);
                            matched.setBool(inc, true);
                            edges.add(inc);
                            // did we find them all?
                            if (edges.size() >= node.degree() - 1)
                                break;
                        }
                        neighbors.next();
                    }
                }
            }
            // adjust tree degrees
            neighbors = node.neighbors();
            while (neighbors.ok()) {
                // Every neighbor's key drops by one for the edge to the removed node. Each end of
                // a new matching edge then gains one. For example, a neighbor that received one
                // added edge ends the round with an unchanged key.
                highest.decrease(neighbors.node());
                neighbors.next();
            }
            EdgeCursor current = edges.cursor();
            while (current.ok()) {
                Edge2 inc = current.edge();
                if (matched.getBool(inc)) {
                    highest.increase(inc.source());
                    highest.increase(inc.target());
                }
                current.next();
            }
            all.transferFrom(edges);
            // prepare for next round
            hiddenNodes.hide(node);
        }
        // restore hidden nodes and release the queue
        hiddenNodes.restore();
        highest.dispose();

        // take the collected edges out of the graph
        EdgeCursor list = all.cursor();
        while (list.ok()) {
            Edge2 edge = list.edge();
            // An edge may already be out of the graph, for example when spliced twice, so only
            // edges still present are removed or hidden.
            if (edge.getGraph() != null) {
                // remove if matching, hide otherwise
                if (matched.getBool(edge)) {
                    graph.removeEdge(edge);
                } else {
                    graph.removeEdge(edge);
                }
            }
            list.next();
        }

        // get critical path
        EdgeList path = PathAlgorithms2.criticalPath(graph);

        // choose ordered collection of nodes
        NodeList2 order = new NodeList2();
        Edge2 current = path.isEmpty() ? null : (Edge2) path.get(0);
        Edge2 next = path.size() < 2 ? current : (Edge2) path.get(1);
        Node2 node = null;
        // connect to correct node of next
        if (current == null) {
            // no path edges: start from any node
            node = graph.nodes().node();
        } else if (current.source() == next.source() || current.source() == next.target()) {
            // current.Source is part of next
            node = current.target();
        } else {
            // current.Target is part of next
            node = current.source();
        }
        order.add(node);
        // add nodes
        EdgeCursor in = path.cursor();
        while (in.ok()) {
            current = in.edge();
            node = current.opposite(node);
            order.add(node);
            in.next();
        }
        // restore hidden edges that were not matched
        in = all.cursor();
        while (in.ok()) {
            current = in.edge();
            // Matching edges were deleted permanently; only hidden original edges go back.
            if (!matched.getBool(current) && current.getGraph() == null) {
                graph.insertEdge(current);
            }
            in.next();
        }

        // clean up data
        graph.disposeNodeMap(assigned);
        graph.disposeEdgeMap(matched);
        graph.disposeNodeMap(degrees);

        insertMissingNodes(order);
        return order;
    }

    /**
     * Runs only when the path missed some nodes. Each remaining node is inserted next to its first
     * listed neighbor.
     */
    void insertMissingNodes(NodeList2 order) {
        if (order.size() < graph.nodeCount()) {
            // map each listed node to its list cell
            IntNodeMap cells = graph.createNodeMap();
            ListNode ln = order.firstNode();
            while (ln != null) {
                cells.set((Node2) ln.value(), ln);
                ln = ln.next();
            }
            // The priority is the number of already-listed neighbors, so nodes most attached to
            // the current list come out first.
            DegreeQueue highest = new DegreeQueue(graph, new ResidualDegree(cells), 0, order.size(),
                                                  new ResidualDegree(cells));
            while (!highest.isEmpty()) {
                // get next
                Node2 top = highest.poll();
                // insert next to the first listed neighbor
                NodeCursor neighbors = top.neighbors();
                while (neighbors.ok()) {
                    Node2 next = neighbors.node();
                    if (cells.get(next) == null) {
                        neighbors.next();
                        continue;
                    }
                    ListNode successor = (ListNode) cells.get(next);
                    Node2 opposite = (Node2) (order.nextCircular(successor).value());
                    ListNode last = null;
                    // If the node is adjacent to the cyclic successor of its listed neighbor, it
                    // goes between the two. Otherwise it goes before that neighbor.
                    if (top.getEdgeTo(opposite) != null) {
                        last = order.insertAfter(top, successor);
                    } else {
                        last = order.insertBefore(top, successor);
                    }
                    // Recording the new cell lets later nodes attach to this one and counts it in
                    // their residual degree.
                    cells.set(top, last);
                    break;
                }

                // raise the priority of unlisted neighbors
                neighbors = top.neighbors();
                while (neighbors.ok()) {
                    Node2 neighbor = neighbors.node();
                    if (cells.get(neighbor) == null) {
                        // Keeps queue keys in step with ResidualDegree: each unlisted neighbor
                        // gains one listed neighbor.
                        highest.increase(neighbor);
                    }
                    neighbors.next();
                }
            }
            // clean up
            graph.disposeNodeMap(cells);
            highest.dispose();
        }
    }

    int maxDegree(Graph2 graph) {
        int maxdegree = 0;
        NodeCursor cursor = graph.nodes();
        while (cursor.ok()) {
            maxdegree = Math.max(maxdegree, cursor.node().degree());
            cursor.next();
        }
        return maxdegree;
    }

    static class DegreeWeight extends DefaultMap {
        public int getInt(Object node) {
            return ((Node2) node).degree();
        }
    }

    class ResidualDegree extends DefaultMap {
        IntNodeMap labels;

        ResidualDegree(IntNodeMap labels) {
            this.labels = labels;
        }

        public int getInt(Object node) {
            // count labeled neighbors
            int count = 0;
            NodeCursor neighbors = ((Node2) node).neighbors();
            while (neighbors.ok()) {
                if (labels.get(neighbors.node()) != null) {
                    ++count;
                }
                neighbors.next();
            }
            return count;
        }

        /**
         * Marks which nodes the queue still treats as pending.
         */
        public boolean getBool(Object node) {
            // true for nodes not yet labeled
            return labels.get((Node2) node) == null;
        }
    }
}
