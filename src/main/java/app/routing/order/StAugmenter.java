package app.routing.order;

import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.Graph2;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.model.IntNodeMap;
import app.graph.algo.GraphComponents;
import app.util.DebugLog;
import app.layout.planar.GraphContext;
import app.layout.planar.Port;
import app.layout.planar.FaceCursor;

import java.util.Vector;

/**
 * Takes a planar graph embedding and turns it into an stGraph (source and sink
 * for every cc, + all edges point into one direction. Returns newly generated
 * edges in a List.
 */
public class StAugmenter {

    // has the embedding;
    private GraphContext stGraph;
    /**
     * The graph behind stGraph, fetched once in the constructor.
     */
    private Graph2 embedding;

    // newly inserted edges -------------------------------------------
    private EdgeList addedEdges;

    // whether augmentation already happened
    private boolean assigned;

    /**
     * Holds one direction value per edge, plus a first incoming and a first outgoing edge per
     * node. All are written during augmentation.
     */
    private EdgeIntMap edgeDirections;

    // global source + sink ------------------------------------------------
    private Node2 globalSource = null;
    private Node2 globalSink = null;

    // edge directions --------------------------------------------------
    public static final int DIR_NONE = 0;

    /**
     * DIR_FORWARD has the same value as DIR_ONE, DIR_BACKWARD as DIR_TWO, and DIR_NONE as
     * DIR_ZERO, so both sets name the same stored values.
     */
    public static final int DIR_FORWARD = 1;

    public static final int DIR_BACKWARD = 2;

    /**
     * The angle and tag code uses these names; faceTypes and the tag map reuse them as sink,
     * source and internal markers.
     */
    public static final int DIR_ONE = 1;

    public static final int DIR_ZERO = 0;

    public static final int DIR_TWO = 2;

    /**
     * @param stGraph
     *            Planar embedding that should be made stgraph.
     * @param edgeDirections
     *            EdgeMap that will contain edge directions with
     *            StAugmenter.DIR_TWO, StAugmenter.DIR_ONE and
     *            StAugmenter.DIR_ZERO
     */
    public StAugmenter(GraphContext stGraph, EdgeIntMap edgeDirections) {

        this.edgeDirections = edgeDirections;
        this.stGraph = stGraph;
        embedding = stGraph.graph();

        addedEdges = new EdgeList();
        assigned = false;
    }

    /*
     * Getters (after st-connection has happened).
     */
    public EdgeList getAddedEdges() {
        // The flag is set only near the end of augment, so a getter called earlier throws.
        if (assigned)
            return addedEdges;
        throw new RuntimeException(
            "Invalid Execution Order: call 'assignUpward' first!");
    }

    public Node2 getGlobalSource() {
        if (assigned)
            return globalSource;
        throw new RuntimeException(
            "Invalid Execution Order: call 'assignUpward' first!");
    }

    public Node2 getGlobalSink() {
        if (assigned)
            return globalSink;
        throw new RuntimeException(
            "Invalid Execution Order: call 'assignUpward' first!");
    }

    /*
     * Routines for finding and creating the st-augmentation. During st-
     * augmentation, additional edges will get registered at the GraphContext.
     */

    /**
     * Calls the st-augmentation.
     */
    public void augment() {

        DoublyLinkedList ccQueue = new DoublyLinkedList();
        DebugLog.log(this, 0, "STARTING ST-AUGMENTATION");

        // Disconnected input is rejected before any face is marked or any edge is inserted.
        if (!GraphComponents.isConnected(embedding)) {
            throw new RuntimeException( //$NON-NLS-1$
                "graph is not connected: cannot handle this yet!"); //$NON-NLS-1$
        }

        // find the exterior faces of the graph
        markExternalFaces();

        // insert all faces in cc-queue for saturation
        FaceCursor faceIt = stGraph.faces();
        // Every face starts pending. saturateFace appends both halves of each face it splits, so
        // this loop ends only when every face taken from the queue has one source and one sink, or
        // is the outer face without an LSS pattern.
        while (faceIt.ok()) {
            ccQueue.add(faceIt.face());
            faceIt.next();
        }

        // saturate the faces
        while (!ccQueue.isEmpty()) {
            // The outer port is passed so that the outer face's angle sum and a missing LSS
            // pattern are tolerated there.
            saturateFace(ccQueue, stGraph.outerPort());
        }

        // take special care of outer face
        augmentOuterFace();

        // find sources and sinks
        findGlobalSourceSink();

        // From here on the getters return values. checkPreconditions then throws if there is no
        // single source and sink, if the graph is not planar, or if either global node is missing.
        assigned = true;
        checkPreconditions();
    }

    /**
     * Connects the outer face.
     */
    private void augmentOuterFace() {
        EdgeList lEdges = new EdgeList();
        EdgeList rEdges = new EdgeList();
        EdgeList revEdges = new EdgeList();

        DebugLog.log(this, 0, "AUGMENTING OUTER FACE");

        // Each pass rebuilds the outer face's angle sequence from scratch, because the edge
        // inserted by the previous pass split that face. The only exit is the return taken once no
        // LSL pattern is left.
        while (true) {

            Vector nodeMemory = new Vector();
            Vector edgeMemory = new Vector();
            String lSymbolSequence = ""; //$NON-NLS-1$
            // A fresh tag map is created on each pass.
            IntNodeMap outdegTagMap = embedding.createNodeMap();

            EdgeCursor outTagEdges = stGraph.outerPort().edges();
            // Marks where the walk began. The loop stops after the angle whose second edge is this
            // edge, so each angle of the face is visited once.
            Edge2 firstOuterEdge = outTagEdges.edge();

            // simulate outdegTag algorithm for mapping angle symbols
            while (outTagEdges.ok()) {
                // fetch nodes in ccw order
                Edge2 currentFirstEdge = outTagEdges.edge();
                Node2 currentNode = currentFirstEdge.source();
                int incEdgeDir = edgeDirections.getSide(currentFirstEdge);

                // find angle between edges
                outTagEdges.cyclicNext();
                Edge2 currentSecondEdge = outTagEdges.edge();
                int outEdgeDir = edgeDirections.getSide(currentSecondEdge);

                DebugLog.log(this, 1, "currentNode: " //$NON-NLS-1$
                        + currentNode);
                DebugLog.log(this, 1,
                    "  inedge: " + currentFirstEdge + " direction: " //$NON-NLS-1$ //$NON-NLS-2$
                            + incEdgeDir);
                DebugLog.log(this, 1,
                    "  outedge: " + currentSecondEdge + "  direction: " //$NON-NLS-1$ //$NON-NLS-2$
                            + outEdgeDir);

                // treat angles that are not unaligned as angles in cycle
                // canonical dfs algorithm
                if (incEdgeDir != outEdgeDir) {

                    // Only switch angles, where the direction changes between the two face edges,
                    // yield a symbol. With a DIR_ONE first edge the angle is large when the second
                    // edge is the recorded first incoming edge of its target, and small otherwise.
                    if (incEdgeDir == DIR_ONE) {
                        // large angle
                        if (currentSecondEdge == edgeDirections
                            .firstIncoming(currentSecondEdge.target())) {
                            lSymbolSequence += "L"; //$NON-NLS-1$
                            DebugLog.log(this, 2,
                                "  1.1 angle is large"); //$NON-NLS-1$
                        }
                        // small angle
                        else {
                            lSymbolSequence += "S"; //$NON-NLS-1$
                            DebugLog.log(this, 2,
                                "  1.2 angle is small"); //$NON-NLS-1$
                        }
                    }
                    else {
                        // large angle
                        if (currentSecondEdge == edgeDirections
                            .firstOutgoing(currentSecondEdge.target())) {
                            lSymbolSequence += "L"; //$NON-NLS-1$
                            DebugLog.log(this, 2,
                                "  2.1 angle is large"); //$NON-NLS-1$
                        }
                        // small angle
                        else {
                            lSymbolSequence += "S"; //$NON-NLS-1$
                            DebugLog.log(this, 2,
                                "  2.2 angle is small"); //$NON-NLS-1$
                        }
                    }

                    // outdegree/sink tagging
                    int outDegree = 0;
                    // Classifies the node by its directed incident edges: DIR_ONE counts as
                    // outgoing, DIR_TWO as incoming, and DIR_ZERO edges are ignored. The tags
                    // reuse the constants: DIR_TWO for sink, DIR_ZERO for source, DIR_ONE for
                    // internal. A node with no directed edges is tagged internal.
                    int inDegree = 0;
                    EdgeCursor incIt = currentNode.edges();
                    while (incIt.ok()) {

                        int edgedir = edgeDirections.getSide(incIt.edge());
                        if (edgedir == DIR_ONE)
                            outDegree++;
                        else if (edgedir == DIR_TWO)
                            inDegree++;
                        incIt.next();
                    }
                    if (outDegree == 0 && inDegree > 0) {
                        DebugLog.log(this, 0,
                            currentNode + " is SINK"); //$NON-NLS-1$
                        outdegTagMap.setInt(currentNode, DIR_TWO);
                    }
                    else if (outDegree > 0 && inDegree == 0) {
                        DebugLog.log(this, 0,
                            currentNode + " is SOURCE"); //$NON-NLS-1$
                        outdegTagMap.setInt(currentNode, DIR_ZERO);
                    }
                    else {
                        DebugLog.log(this, 0,
                            currentNode + " is INTERNAL NODE"); //$NON-NLS-1$
                        outdegTagMap.setInt(currentNode, DIR_ONE);
                    }

                    // saving for later
                    nodeMemory.addElement(currentNode);
                    // Entries are stored only for switch angles, so position i in nodeMemory and
                    // edgeMemory matches character i of lSymbolSequence.
                    edgeMemory.addElement(currentFirstEdge);
                }

                // no angle
                else {
                    DebugLog.log(this, 0, currentNode
                            + " is an INTERNAL NODE"); //$NON-NLS-1$
                }

                if (currentSecondEdge == firstOuterEdge) {
                    break;
                }

            }

            // extend sequence to get complete string in wrap sequence
            // Attention: store edges/nodes the same way!
            nodeMemory.addElement(nodeMemory.elementAt(0));
            edgeMemory.addElement(edgeMemory.elementAt(0));
            nodeMemory.addElement(nodeMemory.elementAt(1));
            edgeMemory.addElement(edgeMemory.elementAt(1));
            lSymbolSequence = lSymbolSequence
                    + lSymbolSequence.substring(0, 2);
            DebugLog.log(this, 0,
                "*** lSymbolSequence: " + lSymbolSequence); //$NON-NLS-1$

            // connect sources with sinks until no LSL pattern is left
            int sinkIndex = lSymbolSequence.indexOf("LSL"); //$NON-NLS-1$
            // Only exit of the loop. lEdges, rEdges and revEdges collect edges across all passes,
            // so their directions are applied here once more before finishing.
            if (sinkIndex == -1) {
                // set the orientation of the newly inserted edges
                EdgeCursor lit = lEdges.cursor();
                while (lit.ok()) {
                    edgeDirections.setSide(lit.edge(), DIR_ONE);
                    lit.next();
                }

                EdgeCursor rit = rEdges.cursor();
                while (rit.ok()) {
                    edgeDirections.setSide(rit.edge(), DIR_ONE);
                    rit.next();
                }

                EdgeCursor rvit = revEdges.cursor();
                while (rvit.ok()) {
                    edgeDirections.setSide(rvit.edge(), DIR_TWO);
                    rvit.next();
                }
                stGraph.refresh();
                embedding.disposeNodeMap(outdegTagMap);
                return;
            }

            // store details of sink for connection
            DebugLog.log(this, 0,
                "startindex: " + sinkIndex); //$NON-NLS-1$

            // The L angles on both sides of the S: the node at the first becomes one end of the
            // new edge, and the node two switch angles later the other. The stored edges are those
            // whose source is that node; they are passed to splitFace together with the new edge.
            Node2 sourceNode = (Node2) nodeMemory.elementAt(sinkIndex);
            Node2 sinkNode = (Node2) nodeMemory.elementAt(sinkIndex + 2);
            Edge2 firstSinkEdge = (Edge2) edgeMemory.elementAt(sinkIndex);
            Edge2 secondSinkEdge = (Edge2) edgeMemory.elementAt(sinkIndex + 2);

            // put global source into left bunch
            if (outdegTagMap.getInt(sourceNode) == DIR_ZERO) {
                Edge2 newEdge = embedding.createEdge(sourceNode, sinkNode);
                stGraph.registerEdge(newEdge);
                stGraph.splitFace(stGraph.outerPort(), newEdge,
                    firstSinkEdge, secondSinkEdge);
                edgeDirections.setSide(newEdge, DIR_ONE);
                // The reverse carries the opposite direction, so both sides of the new edge agree.
                edgeDirections.setSide(stGraph.oppositeEdge(newEdge), DIR_TWO);
                stGraph.pushEdge(stGraph.oppositeEdge(newEdge));
                // The new edge becomes the first outgoing edge of sourceNode, and its reverse the
                // first incoming edge of sinkNode. The large and small angle tests of the next
                // pass read these entries.
                edgeDirections.setFirstOutgoing(sourceNode, newEdge);
                edgeDirections.setFirstIncoming(sinkNode, stGraph
                    .oppositeEdge(newEdge));

                revEdges.add(stGraph.oppositeEdge(newEdge));
                addedEdges.add(newEdge);
                lEdges.add(newEdge);
                globalSource = sourceNode;
                DebugLog.log(this, 0, "connected " + sourceNode //$NON-NLS-1$
                        + " with " + sinkNode); //$NON-NLS-1$
                outdegTagMap.setInt(sinkNode, DIR_ONE);
            }
            else {
                Edge2 newEdge = embedding.createEdge(sinkNode, sourceNode);
                stGraph.registerEdge(newEdge);
                stGraph.splitFace(stGraph.outerPort(), newEdge,
                    firstSinkEdge, secondSinkEdge);
                edgeDirections.setSide(newEdge, DIR_ONE);
                edgeDirections.setSide(stGraph.oppositeEdge(newEdge), DIR_TWO);
                stGraph.pushEdge(newEdge);
                edgeDirections.setFirstOutgoing(sinkNode, newEdge);
                edgeDirections.setFirstIncoming(sourceNode, stGraph
                    .oppositeEdge(newEdge));

                revEdges.add(stGraph.oppositeEdge(newEdge));
                addedEdges.add(newEdge);
                rEdges.add(newEdge);
                globalSink = sourceNode;
                DebugLog.log(this, 0, "connected " + sinkNode //$NON-NLS-1$
                        + " with " + sourceNode); //$NON-NLS-1$
                outdegTagMap.setInt(sourceNode, DIR_ONE);
            }
        } // end while
    }

    /**
     * Finds the global source and sink as specified in an st-graph.
     */
    private void findGlobalSourceSink() {

        // Every node is scanned, and a later node with only outgoing or only incoming directed
        // edges replaces an earlier one, so among several candidates the last in node order wins.
        // Nodes without directed edges qualify as neither.
        int outDegree;
        int inDegree;

        NodeCursor nodeIt = embedding.nodes();
        while (nodeIt.ok()) {

            outDegree = 0;
            inDegree = 0;
            Node2 node = nodeIt.node();

            EdgeCursor incIt = node.edges();
            while (incIt.ok()) {

                int edgedir = edgeDirections.getSide(incIt.edge());
                if (edgedir == DIR_ONE) {
                    outDegree++;
                }
                else if (edgedir == DIR_TWO) {
                    inDegree++;
                }
                incIt.next();
            }
            if (outDegree == 0 && inDegree > 0) {
                globalSink = node;
            }
            else if (outDegree > 0 && inDegree == 0) {
                globalSource = node;
            }
            nodeIt.next();
        }
    }

    /**
     * Goes through all faces and marks those that are external.
     */
    private void markExternalFaces() {

        FaceCursor ccIt = stGraph.faces();
        while (ccIt.ok()) {

            // variables that will be filled with content
            int nL = 0, nS = 0; // counters of large and small angles

            Node2[] internalNodes;
            Edge2[] internalInEdges;
            int[] faceTypes;
            int numberIN = 0;
            String lSymbolSequence = ""; //$NON-NLS-1$

            EdgeCursor outTagEdges;
            Edge2 firstOuterEdge;

            // variables only needed for simulation of algorithm
            Edge2 currentFirstEdge;
            Node2 currentNode;
            int incEdgeDir;
            Edge2 currentSecondEdge;
            int outEdgeDir;

            outTagEdges = ccIt.face().edges();
            firstOuterEdge = outTagEdges.edge();
            // Sized two above the edge count, which bounds the number of switch angles. Here only
            // nL and nS decide the result.
            internalNodes = new Node2[outTagEdges.size() + 2];
            internalInEdges = new Edge2[outTagEdges.size() + 2];
            faceTypes = new int[outTagEdges.size() + 2];

            // simulate outdegTag algorithm for mapping angle symbols
            while (outTagEdges.ok()) {
                // fetch nodes in ccw order
                currentFirstEdge = outTagEdges.edge();
                currentNode = currentFirstEdge.source();
                incEdgeDir = edgeDirections.getSide(currentFirstEdge);

                // find angle between edges
                outTagEdges.cyclicNext();
                currentSecondEdge = outTagEdges.edge();
                outEdgeDir = edgeDirections.getSide(currentSecondEdge);

                // treat angles that are not unaligned as angles in cycle
                // canonical dfs algorithm
                if (incEdgeDir != outEdgeDir) {

                    if (incEdgeDir == DIR_ONE) {
                        // large angle
                        if (currentSecondEdge == edgeDirections
                            .firstIncoming(currentSecondEdge.target())) {
                            lSymbolSequence = lSymbolSequence + "L"; //$NON-NLS-1$
                            nL++;
                        }
                        // small angle
                        else {
                            lSymbolSequence = lSymbolSequence + "S"; //$NON-NLS-1$
                            nS++;
                        }
                        // relevant angle
                        faceTypes[numberIN] = DIR_TWO;
                    }
                    else {
                        // large angle
                        if (currentSecondEdge == edgeDirections
                            .firstOutgoing(currentSecondEdge.target())) {
                            lSymbolSequence = lSymbolSequence + "L"; //$NON-NLS-1$
                            nL++;
                        }
                        // small angle
                        else {
                            lSymbolSequence = lSymbolSequence + "S"; //$NON-NLS-1$
                            nS++;
                        }
                        // relevant angle
                        faceTypes[numberIN] = DIR_ZERO;
                    }
                    internalNodes[numberIN] = currentNode;
                    internalInEdges[numberIN] = currentFirstEdge;
                    numberIN++;
                }
                if (currentSecondEdge == firstOuterEdge) {
                    break;
                }
            }

            //  test if the face is only internal, external or illegal
            int angleSum = nL - nS;
            // The L count minus the S count classifies the face: -2 is internal, 2 is external,
            // and anything else throws. Example: switch angles S, S, L, S give 1 - 3 = -2, an
            // internal face.
            if (angleSum == -2) { // internal

                DebugLog.log(this, 0, "Face " + ccIt.face() //$NON-NLS-1$
                        + " is internal !"); //$NON-NLS-1$
            }
            else if (angleSum == 2) { // external

                DebugLog.log(this, 0, "Face " + ccIt.face() //$NON-NLS-1$
                        + " is external !"); //$NON-NLS-1$
                stGraph.setOuterFace(ccIt.face());
            }
            else { // do not know

                throw new RuntimeException("sum of angles (" //$NON-NLS-1$
                        + angleSum
                        + ") (L: " + nL + " S: " + nS + ")" + " wrong in face: " + ccIt.face()); //$NON-NLS-1$ //$NON-NLS-2$
            }
            ccIt.next();
        }

    }

    /**
     * Takes the next pending face and, if it has more than one source and
     * sink, inserts an edge that splits it. The inserted edge is directed and
     * both new faces are added to the pending faces.
     * 
     * @param pendingFaces
     *            Faces that still have to be saturated.
     * @param outerFace
     *            The outer face of the embedding.
     */
    private void saturateFace(DoublyLinkedList pendingFaces, Port outerFace) {

        // variables that will be filled with content
        int nL = 0, nS = 0; // counters of large and small angles

        Node2[] internalNodes;
        Edge2[] internalInEdges;
        int[] faceTypes;
        int numberIN = 0;
        String lSymbolSequence = ""; //$NON-NLS-1$
        int nSources = 0;
        int nSinks = 0;

        // variables important for phase 2
        EdgeCursor outTagEdges;
        Edge2 firstOuterEdge;

        // variables only needed for simulation of algorithm
        Edge2 currentFirstEdge;
        Node2 currentNode;
        int incEdgeDir;
        Edge2 currentSecondEdge;
        int outEdgeDir;
        Port currentFace;

        ////////////////////////////////////////////////////////
        // get face

        currentFace = (Port) pendingFaces.removeFirst();

        ////////////////////////////////////////////////////////
        // count sources and sinks

        outTagEdges = currentFace.edges();
        // Faces are taken from the head of the queue and split halves are appended at the tail, so
        // the queue is worked breadth-first.
        firstOuterEdge = outTagEdges.edge();
        internalNodes = new Node2[outTagEdges.size() + 2];
        internalInEdges = new Edge2[outTagEdges.size() + 2];
        faceTypes = new int[outTagEdges.size() + 2];

        DebugLog.log(this, 0, "\nSATURATE FACE: " //$NON-NLS-1$
                + currentFace);

        // simulate outdegTag algorithm for mapping angle symbols
        while (outTagEdges.ok()) {
            // fetch nodes in ccw order
            currentFirstEdge = outTagEdges.edge();
            currentNode = currentFirstEdge.source();
            incEdgeDir = edgeDirections.getSide(currentFirstEdge);

            // find angle between edges
            outTagEdges.cyclicNext();
            currentSecondEdge = outTagEdges.edge();
            outEdgeDir = edgeDirections.getSide(currentSecondEdge);

            // treat angles that are not unaligned as angles in cycle
            // canonical dfs algorithm
            if (incEdgeDir != outEdgeDir) {

                if (incEdgeDir == DIR_ONE) {
                    // large angle
                    if (currentSecondEdge == edgeDirections
                        .firstIncoming(currentSecondEdge.target())) {
                        lSymbolSequence = lSymbolSequence + "L"; //$NON-NLS-1$
                        nL++;
                    }
                    // small angle
                    else {
                        lSymbolSequence = lSymbolSequence + "S"; //$NON-NLS-1$
                        nS++;
                    }
                    // relevant angle
                    faceTypes[numberIN] = DIR_TWO;
                    nSinks++;
                }
                else {
                    // large angle
                    if (currentSecondEdge == edgeDirections
                        .firstOutgoing(currentSecondEdge.target())) {
                        lSymbolSequence = lSymbolSequence + "L"; //$NON-NLS-1$
                        nL++;
                    }
                    // small angle
                    else {
                        lSymbolSequence = lSymbolSequence + "S"; //$NON-NLS-1$
                        nS++;
                    }
                    // relevant angle
                    faceTypes[numberIN] = DIR_ZERO;
                    nSources++;
                }
                internalNodes[numberIN] = currentNode;
                internalInEdges[numberIN] = currentFirstEdge;
                numberIN++;
            }
            if (currentSecondEdge == firstOuterEdge) {
                break;
            }

        }

        //  test if the face is only internal, external or illegal
        if (Math.abs(nL - nS) == 2 || currentFace == outerFace) {
            //do nothing then
        }

        else { // illegal
            // Reached only for a face other than the outer one whose |L - S| is not 2. The sign of
            // the sum is not checked here.
            throw new RuntimeException("sum of angles (" + //$NON-NLS-1$
                    Math.abs(nL - nS)
                    + ") (L: " + nL + " S: " + nS + ")" + " wrong in face: " //$NON-NLS-1$ //$NON-NLS-2$
                    + currentFace);
        }

        ////////////////////////////////////////////////////////
        // decide what to do with sources and sinks

        // decide if new edge insertion
        if (nSources == 1 && nSinks == 1) {
            DebugLog
                .log(
                    this,
                    0,
                    "only one source and one sink -> face saturation not necessary!"); //$NON-NLS-1$
            return;
        }

        ////////////////////////////////////////////////////////
        // search symbols

        // extend arrays to get complete string in wrap sequence
        internalNodes[numberIN] = internalNodes[0];
        // numberIN is at most the edge count, so the two wrap copies fit into arrays sized edges +
        // 2. Afterwards numberIN points at the second copy. At least two switch angles are needed.
        internalInEdges[numberIN] = internalInEdges[0];
        faceTypes[numberIN] = faceTypes[0];
        numberIN++;
        internalNodes[numberIN] = internalNodes[1];
        internalInEdges[numberIN] = internalInEdges[1];
        faceTypes[numberIN] = faceTypes[1];
        lSymbolSequence = lSymbolSequence
                + lSymbolSequence.substring(0, 2);

        // connect the only possible sinks
        int oneOfSinks = lSymbolSequence.indexOf("LSS"); //$NON-NLS-1$
        // LSS at index i pairs the node at the L angle with the node two switch angles later.
        // Every face except the outer one must contain this pattern, or the method throws.
        if (oneOfSinks == -1) {
            if (currentFace != outerFace) {
                throw new RuntimeException("LSS not found in " + currentFace //$NON-NLS-1$
                        + " Sequence is " + lSymbolSequence); //$NON-NLS-1$
            }
        }
        else {
            // store details of sink for connection
            int oneOfOthersink;
            oneOfOthersink = oneOfSinks + 2;

            EdgeList lEdges = new EdgeList();
            EdgeList rEdges = new EdgeList();

            Node2 node1 = internalNodes[oneOfSinks];
            Node2 node2 = internalNodes[oneOfOthersink];
            Edge2 firstSinkEdge = internalInEdges[oneOfSinks];
            Edge2 secondSinkEdge = internalInEdges[oneOfOthersink];
            Edge2 newEdge;

            // orient the new edge by the type of the first angle
            if (faceTypes[oneOfSinks] == DIR_ZERO) {
                // A source-type first angle (DIR_ZERO) gives an edge from node2 to node1;
                // otherwise the edge runs from node1 to node2.
                newEdge = embedding.createEdge(node2, node1);
            }
            else {
                newEdge = embedding.createEdge(node1, node2);
            }
            stGraph.registerEdge(newEdge);
            Port[] newFaces = stGraph.splitFace(currentFace, newEdge,
                firstSinkEdge, secondSinkEdge);
            // Only node1 gets a first edge recorded: its first incoming edge when the new edge
            // ends there, its first outgoing edge when it starts there. For the outer face the
            // matching twin is also pushed onto the context.
            if (faceTypes[oneOfSinks] == DIR_ZERO) {
                edgeDirections.setFirstIncoming(node1, stGraph
                    .oppositeEdge(newEdge));
                if (currentFace == outerFace) {
                    stGraph.pushEdge(newEdge);
                }
            }
            else {
                edgeDirections.setFirstOutgoing(node1, newEdge);
                if (currentFace == outerFace) {
                    stGraph.pushEdge(stGraph.oppositeEdge(newEdge));
                }
            }
            // The new edge carries DIR_ONE and its reverse DIR_TWO; the cursor loops below set the
            // same values again.
            edgeDirections.setSide(newEdge, DIR_ONE);
            edgeDirections.setSide(stGraph.oppositeEdge(newEdge), DIR_TWO);
            DebugLog.log(this, 0, "  inserted edge " //$NON-NLS-1$
                    + newEdge + " direction " + edgeDirections.getSide(newEdge)); //$NON-NLS-1$
            DebugLog.log(this, 0, "  reverse edge  " //$NON-NLS-1$
                    + stGraph.oppositeEdge(newEdge) + " direction " //$NON-NLS-1$
                    + edgeDirections.getSide(stGraph.oppositeEdge(newEdge)));
            // Both halves go back into the queue. A half with one source and one sink is dropped
            // on its next visit, so splitting goes on until every face is saturated.
            pendingFaces.add(newFaces[0]);
            pendingFaces.add(newFaces[1]);

            // remember the inserted edge
            addedEdges.add(newEdge);
            lEdges.add(newEdge);
            rEdges.add(stGraph.oppositeEdge(newEdge));

            // set the orientation of the newly inserted edges
            EdgeCursor lit = lEdges.cursor();
            while (lit.ok()) {
                edgeDirections.setSide(lit.edge(), DIR_ONE);
                lit.next();
            }
            EdgeCursor rit = rEdges.cursor();
            while (rit.ok()) {
                edgeDirections.setSide(rit.edge(), DIR_TWO);
                rit.next();
            }
        }
    }

    /**
     * Verifies the result of the augmentation.
     */
    private void checkPreconditions() {

        // Runs after assigned is set; a failed check throws with all inserted edges still in the
        // graph.
        if (!edgeDirections.hasSingleSourceSink())
            throw new RuntimeException("No st-graph !");
        if (!stGraph.isPlanar())
            throw new RuntimeException("Not planar !");
        if (globalSource == null)
            throw new RuntimeException("No global source defined !");
        if (globalSink == null)
            throw new RuntimeException("No global sink defined !");
    }
}
