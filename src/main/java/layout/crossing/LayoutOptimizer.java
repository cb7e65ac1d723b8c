/*
 * Assigns coordinates to the vertices of a layered graph. assignPositions sets each vertex's y row
 * by row. solve sets each vertex's x by building an auxiliary solver graph and reading one integer
 * per solver node back from FlowSolver. solve first marks side edges from conflict sweeps,
 * sort-level changes and straight vertices. It then maps vertices to solver nodes, where straight
 * chains and group heads or tails share one node, and adds separation edges plus weighted helper
 * edges per graph edge. Results are scaled back by UNIT_SCALE, optionally corrected by
 * adjustOffsets, and written into each SortKey as pivot and offset; the classifier and spec fields
 * hold per-call state for getPairSeparation only while solve runs.
 */
package layout.crossing;

import app.graph.algo.FlowSolver;
import app.graph.layout.Graph2;
import app.graph.model.DoublyLinkedList;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.EdgeList;
import app.graph.model.EdgeMap;
import app.graph.model.ListNode;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;
import app.graph.util.ArrayFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * solve keeps per-call state in the classifier and spec fields, so calls on one instance share
 * that state.
 */
public class LayoutOptimizer implements PortConstraintSpec {

  /**
   * Layout spec of the running solve, queried by getPairSeparation for minimum distances; null
   * outside solve.
   */
  private LayoutSpec spec;

  /**
   * Capacity for edges between two straight vertices when sort levels exist; terminalWeight
   * replaces it when none do.
   */
  private int interiorWeight = 25 * 32;
  private int terminalWeight = 500 * 32;
  /**
   * Capacity of the two helper edges that tie each alignable vertex to the pivot node.
   */
  private int sinkWeight = 1000 * 32;
  /**
   * Starting capacity of an ordinary edge's helper edges, and unit of the 4 * baseWeight bonus for
   * the middle out-edge or in-edge at an odd degree.
   */
  private int baseWeight = 40;
  /**
   * Multiplier of each sort level's ratio for the chain edges between sort-level support nodes.
   */
  private int gridScale = 500 * 32;
  /**
   * Scale from layout units to the solver's integer costs and values: a separation of 0.5 becomes
   * a cost of 1260, and in the single-solve branch a value of 2520 maps back to x = 1.
   */
  private static final int UNIT_SCALE = 1260 * 2;
  /**
   * Set at the start of solve and cleared at its end; getPairSeparation and the SortKey passes
   * read it.
   */
  private EdgeClassifier classifier;
  /**
   * Spacing used by placeRow when a vertex has no Sequencer: 0.5 centres it vertically in its row.
   */
  private double defaultFactor = 0.5;
  /**
   * When set, solve runs two solves with doubled capacities and averages their results instead of
   * running one.
   */
  private boolean symmetric;
  /**
   * Row height used by getRowOffset when no vertex of the row has a Sequencer.
   */
  private double defaultOffset = 0;
  /**
   * Multiplier in [0, 1] for edge weights between vertices of different sort levels; 0 drops those
   * weight edges entirely.
   */
  private double balanceFactor = 0;
  /**
   * Enables the pivot node and the sink edges for alignable vertices in solve.
   */
  private boolean sinkEnabled = true;

  /**
   * Lets assignPositions choose assignPositionsBalanced when some vertex is alignable.
   */
  private boolean prioritized = true;

  /**
   * Allows zero separation between alignable pairs, turns straight edges in rows with alignable
   * vertices into side edges, and enables adjustOffsets.
   */
  private boolean relaxable = true;

  public static final int MODE_PRIMARY = 0;
  public static final int MODE_SECONDARY = 1;
  /**
   * Selects the capacity of group head-to-tail edges in solve.
   */
  private int mode = MODE_PRIMARY;

  public int getMode() {
    return mode;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public boolean isRelaxable() {
    return relaxable;
  }

  public void setRelaxable(boolean value) {
    relaxable = value;
  }

  boolean isSinkEnabled() {
    return sinkEnabled;
  }

  void setSinkEnabled(boolean value) {
    sinkEnabled = value;
  }

  boolean isPrioritized() {
    return prioritized;
  }

  void setPrioritized(boolean value) {
    prioritized = value;
  }

  /**
   * Rejects values outside [0, 1], so solve can only scale weights down or keep them.
   */
  public void setBalanceFactor(double balance) {
    if(balance < 0 || balance > 1) {
      throw new IllegalArgumentException();
    }
    balanceFactor = balance;
  }

  public double getBalanceFactor() {
    return balanceFactor;
  }

  public void setSymmetric(boolean symmetric) {
    this.symmetric = symmetric;
  }

  public boolean isSymmetric() {
    return symmetric;
  }

  /**
   * True for zero-width vertices of type 1; chains of these can share one solver node in solve.
   * Assumes every vertex has an EdgeInfo.
   */
  private static boolean isStraight(EdgeClassifier classes, Node2 v) {
    return ((Graph2) v.getGraph()).getWidth(v) == 0
           && classes.getInfo(v).getType() == 1;
  }

  /**
   * Types 12 and 13 are the vertices that solve maps to a head node and a tail node shared per
   * owner.
   */
  private static boolean isJunction(EdgeClassifier classes, Node2 v) {
    byte kind = classes.getInfo(v).getType();
    return kind == 12 || kind == 13;
  }

  /**
   * Splits each layer at vertices whose single in-edge joins two straight vertices, then marks as
   * side edges the in-edges of each segment whose source index lies outside [b, k]; those edges
   * cross an inner straight segment.
   */
  private void markConflicts(Layering layering,
                             EdgeClassifier classes,
                             EdgeMap m,
                             int[] pos) {
    int nlevels = layering.layerCount();
    for(int i = 1; i < nlevels; ++i) {
      // b is the largest source index fixed so far, l the first unchecked vertex index, j the
      // current vertex index.
      int b = -1;
      int l = 0;
      int j = 0;
      // start advances together with l through the vertices whose in-edges get checked.
      ListNode start = layering.layerAt(i).getNodes().firstNode();
      for(ListNode li = start; li != null; li = li.next()) {
        Node2 v = (Node2) li.value();
        Node2 u = null;
        boolean conflict = false;

        if(v.inDegree() == 1) {
          u = v.firstInEdge().source();
          if(isStraight(classes, u) && isStraight(classes, v)) {
            conflict = true;
          }
        }

        // Example: with 5 vertices in the previous layer and vertex 2 here fed by straight source
        // 3, vertices 0 to 2 get in-edges from sources above 3 marked, the straight edge itself
        // stays, b becomes 3, and the final segment marks sources below 3.
        if(j == layering.layerAt(i).getNodes().size() - 1 || conflict) {
          // u is non-null whenever conflict is true; k is the previous layer's size for the
          // closing segment.
          int k = conflict ?
                  pos[u.index()] :
                  layering.layerAt(i - 1).getNodes().size();

          // mark in-edges of vertices l..j whose sources lie outside [b, k]
          for(; l <= j; ++l) {
            for(Edge2 li2 = ((Node2) start.value()).firstInEdge();
                li2 != null; li2 = li2.nextInEdge()) {
              int v_pos = pos[li2.source().index()];
              if(v_pos < b || v_pos > k) {
                m.set(li2, true);
              }
            }
            start = start.next();
          }

          // b only grows, so each later segment also rejects sources left of every earlier segment
          // end.
          b = Math.max(b, k);
        }
        ++j;
      }
    }
  }


  /**
   * Same sweep as markConflicts, but a segment ends at any junction vertex with in-degree 1,
   * whatever its source.
   */
  private void markTypedConflicts(Layering layering,
                                  EdgeClassifier classes,
                                  EdgeMap m,
                                  int[] pos) {
    int nlevels = layering.layerCount();
    for(int i = 1; i < nlevels; ++i) {
      int b = -1;
      int l = 0;
      int j = 0;
      ListNode start = layering.layerAt(i).getNodes().firstNode();
      for(ListNode li = start; li != null; li = li.next()) {
        Node2 v = (Node2) li.value();
        EdgeInfo nodeInfo = classes.getInfo(v);
        Node2 u = null;
        boolean conflict = false;

        if(v.inDegree() == 1) {
          u = v.firstInEdge().source();
          if(isJunction(classes, v)) {
            conflict = true;
          }
        }

        if(j == layering.layerAt(i).getNodes().size() - 1 || conflict) {
          int k = conflict ? pos[u.index()] : layering.layerAt(i - 1)
              .getNodes().size();

          // mark in-edges of vertices l..j whose sources lie outside [b, k]
          for(; l <= j; ++l) {
            for(Edge2 li2 = ((Node2) start.value()).firstInEdge();
                li2 != null; li2 = li2.nextInEdge()) {
              int v_pos = pos[li2.source().index()];
              if(v_pos < b || v_pos > k) {
                m.set(li2, true);
              }
            }
            start = start.next();
          }

          b = Math.max(b, k);
        }
        ++j;
      }
    }
  }


  /**
   * Sets y coordinates row by row and keeps current x; the balanced variant runs only when
   * prioritized and at least one vertex passes isAlignable with admitsDetails true.
   */
  public void assignPositions(Graph2 graph, EdgeClassifier classes,
                              Layering layering) {
    if(prioritized) {
      boolean alignments = false;

      for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        if(isAlignable(graph, classes, nc.node(), true)) {
          alignments = true;
          break;
        }
      }

      if(alignments) {
        assignPositionsBalanced(layering, graph, classes);
      } else {
        assignPositionsSimple(layering, graph, classes);
      }
    } else {
      assignPositionsSimple(layering, graph, classes);
    }
  }

  /**
   * Stacks rows top to bottom; each row is as tall as its tallest vertex or its Sequencer minimum,
   * whichever is larger.
   */
  private void assignPositionsSimple(Layering layering, Graph2 graph,
                                     EdgeClassifier classes) {
    double shift = 0;
    for(int i = 0; i < layering.layerCount(); ++i) {
      Layer li = layering.layerAt(i);

      // Example: heights 20 and 30 with no Sequencer and defaultOffset 0 give a row height of 30.
      double sequencerOffset = getRowOffset(graph, classes, li);
      double offset = Math.max(sequencerOffset, maxHeight(graph, li.getNodes()));

      placeRow(graph, classes, i, li.getNodes(), offset, shift);
      shift += offset;
    }
  }

  /**
   * Returns 0 for an empty row.
   */
  private double maxHeight(Graph2 g, DoublyLinkedList nodes) {
    double max = 0;
    ListNode li = nodes.firstNode();
    while(li != null) {
      max = Math.max(max, g.getHeight((Node2) li.value()));
      li = li.next();
    }
    return max;
  }

  /**
   * Puts each vertex's top at shift + spacing * (offset - height): offset 40, height 20 and
   * spacing 0.5 give top shift + 10 and centre shift + 20; spacing 0 puts it at the top of the
   * row, 1 at the bottom.
   */
  private void placeRow(Graph2 graph, EdgeClassifier classes, int level,
                        DoublyLinkedList nodes, double offset, double shift) {
    for(ListNode li = nodes.firstNode(); li != null; li = li.next()) {
      Node2 v = (Node2) li.value();
      double thickness = graph.getHeight((Node2) li.value());
      double spacing = getSpacing(graph, classes, v, level, offset);
      double position = shift + spacing * (offset - thickness);
      graph.setCenter(v, graph.getCenterX(v), position + 0.5 * thickness);
    }
  }

  /**
   * Like assignPositionsSimple, but in type-0 rows with alignable vertices those vertices keep
   * their y, moved by an accumulated correction, and the row is sized around them while other
   * vertices are placed relative to it.
   */
  private void assignPositionsBalanced(Layering layering,
                                       Graph2 graph,
                                       EdgeClassifier classes) {
    double shift = 0;
    // Whether the previous type-0 row had aligned vertices; starts true so the first such row
    // takes its shift from its aligned vertices.
    boolean wasAligned = true;
    // Sum of offsets added to aligned vertices after rows without aligned vertices, so later
    // aligned rows continue from the running stack.
    double positionCorrection = 0.0;

    for(int levelIndex = 0; levelIndex < layering.layerCount(); ++levelIndex) {
      Layer li = layering.layerAt(levelIndex);

      // Rows with a non-zero type are placed exactly as in assignPositionsSimple.
      if(li.getType() != 0) {
        double seqOffset = getRowOffset(graph, classes, li);
        double offset = Math.max(seqOffset, maxHeight(graph, li.getNodes()));
        placeRow(graph, classes, levelIndex,
                 li.getNodes(), offset, shift);
        shift += offset;
        continue;
      }

      ListNode firstNode = li.getNodes().firstNode();
      double minBase = Double.MAX_VALUE;
      double maxBase = -Double.MAX_VALUE;
      // compute position and size for current row of vertices
      ListNode start = null;

      double sequencerOffset = getRowOffset(graph, classes, li);
      double offset = Math.max(maxHeight(graph, li.getNodes()), sequencerOffset);

      // Finds the first aligned vertex and the span from the smallest getY to the largest getY
      // plus height among aligned vertices, using their current y.
      for(ListNode li2 = firstNode; li2 != null; li2 = li2.next()) {
        Node2 v = (Node2) li2.value();
        double thickness = graph.getHeight(v);

        if(isAlignable(graph, classes, v, true)) {
          if(start == null) {
            start = li2;
          }
          double base = graph.getY(v);

          minBase = Math.min(minBase, base);
          maxBase = Math.max(maxBase, base + thickness);
        }
      }

      // minBase still at Double.MAX_VALUE means the row has no aligned vertex.
      if(minBase != Double.MAX_VALUE) {
        if(wasAligned) {
          // Example: offset 40 and span 100 to 120 widen the span to 90 to 130, so the row stays
          // 40 tall centred on the aligned vertices, and shift becomes 90.
          if(offset > maxBase - minBase) {
            double delta = 0.5 * (offset - (maxBase - minBase));
            minBase -= delta;
            maxBase += delta;
            offset = maxBase - minBase;
          } else {
            offset = (maxBase - minBase);
          }

          shift = minBase;
        } else {
          // After an unaligned row the running shift is kept and the correction moves aligned
          // vertices so minBase lands on it; example: shift 200 and minBase 150 add 50.
          positionCorrection += shift - minBase;
          if(maxBase - minBase > offset) {
            offset = maxBase - minBase;
          }
        }
        wasAligned = true;
      } else {
        wasAligned = false;
      }

      // ref2 is the y for vertices thinner than 1: before the first aligned vertex its centre,
      // between two aligned vertices the midpoint of their centres, after the last one the last
      // centre, and with none the middle of the row.
      double ref2;

      if(start != null) {
        ref2 = graph.getCenterY((Node2) start.value()) + positionCorrection;
      } else {
        ref2 = shift + offset * 0.5;
      }

      for(ListNode li2 = firstNode; li2 != null; li2 = li2.next()) {
        // Passing an aligned vertex moves start to the next aligned one and recomputes ref2 for
        // the vertices after it.
        if(li2 == start) {
          ListNode tmp = li2;
          // find the next aligned vertex
          for(start = start.next();
              start != null &&
              !isAlignable(graph, classes, (Node2) start.value(), true);
              start = start.next()) {
            ;
          }

          if(start == null) {
            ref2 = graph
                .getCenterY((Node2) tmp.value()) + positionCorrection;
          } else {
            ref2 = 0.5 * (graph
                .getCenterY((Node2) start.value()) + graph
                .getCenterY((Node2) tmp.value())) + positionCorrection;
          }
        }

        Node2 v = (Node2) li2.value();

        if(isAlignable(graph, classes, v, true)) {
          graph.setCenter(v, graph.getCenterX(v),
                            graph.getCenterY(v) + positionCorrection);
        } else {
          double thickness = graph.getHeight((Node2) li2.value());
          double spacing = getSpacing(graph, classes, v, levelIndex, offset);

          double position;
          // Vertices under one unit tall sit at ref2 plus half their height instead of being
          // spaced within the row.
          if(thickness < 1) {
            position = ref2;
          } else {
            position = shift + spacing * (offset - thickness);
          }
          graph.setCenter(v, graph.getCenterX(v), position + 0.5 * thickness);
        }
      }
      shift += offset;
    }
  }

  /**
   * With admitsDetails true the port sides must be 6 or 4, otherwise 5 or 4; either way the vertex
   * needs an EdgeInfo of type 0, and null vertices or missing info give false.
   */
  protected boolean isAlignable(Graph2 graph, EdgeClassifier classes,
                                Node2 v, boolean admitsDetails) {
    if(v == null) {
      return false;
    }
    EdgeInfo info = classes.getInfo(v);
    if(admitsDetails) {
      return (info != null) && (info.getType() == 0) &&
          ((info.getPort().sides() == 6) ||
           (info.getPort().sides() == 4));
    } else {
      return (info != null) && (info.getType() == 0) &&
          ((info.getPort().sides() == 5) ||
           (info.getPort().sides() == 4));
    }
  }

  /**
   * Largest Sequencer minimum in the row, or defaultOffset when no vertex has a Sequencer; since
   * val starts at 0, negative minimums count as 0.
   */
  protected double getRowOffset(Graph2 g, EdgeClassifier classes, Layer li) {
    double val = 0;
    boolean hasSequencer = false;
    for(ListNode rowIter = li.getNodes().firstNode();
        rowIter != null; rowIter = rowIter.next()) {
      Sequencer sequencer = classes.getInfo((Node2) rowIter.value()).getSequencer();

      if(sequencer != null) {
        hasSequencer = true;
        val = Math.max(val, sequencer.getMinimum());
      }
    }

    return hasSequencer ? val : defaultOffset;
  }

  /**
   * Fraction of the spare row height placed above the vertex in placeRow.
   */
  protected double getSpacing(Graph2 g, EdgeClassifier classes, Node2 v,
                              int level, double offset) {
    Sequencer sequencer = classes.getInfo(v).getSequencer();
    return sequencer != null ? sequencer.getSpacing() : defaultFactor;
  }


  /**
   * Sets every vertex's x from one or two solves and updates each SortKey's pivot and offset;
   * layers must list vertices left to right with in-edges from the previous layer, as the conflict
   * sweeps and straight-chain node sharing rely on.
   */
  public void solve(Graph2 graph, EdgeClassifier classes,
                    Layering layering,
                    LayoutSpec layoutSpec) {

    // Must come before the solver graph is built, because getPairSeparation reads these fields.
    classifier = classes;
    spec = layoutSpec;

    app.graph.model.Graph2 solverGraph;
    EdgeMap edgeCap, edgeCost;
    Node2[] nodeRm;
    EdgeMap sideEdge;
    // positions holds each vertex's index in its layer; sortKeys its sort level, or -1 without a
    // SortKey.
    int[] positions = new int[graph.nodeCount()];
    int[] sortKeys = new int[graph.nodeCount()];
    // Highest sort level seen, or -1 when no vertex has a SortKey.
    int nLevels = -1;
    boolean hasAlignedNodes = false;

    // record row positions and sort levels and look for alignable vertices

    for(int i = 0; i < layering.layerCount(); ++i) {
      int k = 0;
      for(ListNode rowIter = layering.layerAt(i).getNodes().firstNode();
          rowIter != null; rowIter = rowIter.next()) {
        Node2 v = (Node2) rowIter.value();
        if(isAlignable(graph, classes, v, false)) {
          hasAlignedNodes = true;
        }
        int vid = v.index();
        positions[vid] = k++;
        SortKey sortKey = classifier.getInfo(v).getSortKey();
        if(sortKey != null) {
          int val = sortKey.getLevel();
          sortKeys[vid] = val;
          nLevels = Math.max(nLevels, val);
        } else {
          sortKeys[vid] = -1;
        }
      }
    }

    // Side edges cannot let straight vertices share a solver node and get halved weight; the
    // conflict sweeps, sort-level changes and the straight-edge check mark them.
    sideEdge = ArrayFactory.wrap(new boolean[graph.edgeCount()]);

    markConflicts(layering, classes, sideEdge, positions);
    markTypedConflicts(layering, classes, sideEdge, positions);

    // create flow problem from graph

    solverGraph = new app.graph.model.Graph2();
    edgeCap = solverGraph.createEdgeMap();
    edgeCost = solverGraph.createEdgeMap();
    // auxiliary node per edge
    Node2[] nodeBM = new Node2[graph.edgeCount()];

    nodeRm = new Node2[graph.nodeCount()]; // solver node of each vertex

    // nodeTop and nodeBottom bound every row: each row's first vertex gets an edge from nodeTop
    // and its last an edge into nodeBottom.
    Node2 nodeTop = solverGraph.createNode();
    Node2 nodeBottom = solverGraph.createNode();

    Node2 pivotNode = null;

    // Example: sort levels 0 to 2 give nLevelsV = 3 and two support nodes chained as nodeTop, s0,
    // s1, nodeBottom; support node i lies between level i and level i + 1.
    int nLevelsV = nLevels + 1; // the actual number of sorted level
    double[] boundaryVertSep = null; // minimum separation at boundary
    double[] verticalSepPerLevel = null; // maximum node spread per level
    Node2[] sortedLevelNodes = null;
    if(nLevelsV > 0) {
      // create sort level support nodes
      sortedLevelNodes = new Node2[nLevelsV - 1];
      boundaryVertSep = new double[nLevelsV];
      verticalSepPerLevel = new double[nLevelsV];
      double[] levelWeight = new double[nLevelsV];
      double[] minBoundVertSep = new double[nLevelsV];

      // determine weights, minimum separations etc.
      for(int i = 0; i < layering.layerCount(); ++i) {
        int k = 0;
        for(ListNode rowIter = layering.layerAt(i).getNodes().firstNode();
            rowIter != null; rowIter = rowIter.next()) {
          Node2 v = (Node2) rowIter.value();
          positions[v.index()] = k++;
          SortKey sortKey = classifier.getInfo(v).getSortKey();
          if(sortKey != null) {
            int sortLevel = sortKey.getLevel();
            // compute minimal distance from top separating sort levels
            boundaryVertSep[sortLevel] = Math.max(boundaryVertSep[sortLevel],
                                                  sortKey.getUpperBound());
            // compute maximum node spread per level
            verticalSepPerLevel[sortLevel] = Math.max(verticalSepPerLevel[
                                                      sortLevel],
                                                      sortKey.getSpread());
            // compute minimal necessary distance to next level
            minBoundVertSep[sortLevel] = Math.max(minBoundVertSep[sortLevel], sortKey.getLowerBound());
            levelWeight[sortLevel] = Math.max(levelWeight[sortLevel], sortKey.getRatio());
          }
        }
      }

      // first create support nodes
      for(int i = 0; i < nLevelsV - 1; ++i) {
        sortedLevelNodes[i] = solverGraph.createNode();

        if(i > 0) {
          // Chain edges carry the next level's lower bound as separation and gridScale times its
          // ratio as capacity.
          addScaledEdge(sortedLevelNodes[i - 1], sortedLevelNodes[i],
                        minBoundVertSep[i],
                        gridScale * levelWeight[i],
                        solverGraph, edgeCap, edgeCost);
        }
      }
      // top level
      if(nLevelsV > 1) {
        addScaledEdge(nodeTop, sortedLevelNodes[0],
                      minBoundVertSep[0],
                      gridScale * levelWeight[0],
                      solverGraph, edgeCap, edgeCost);
        // bottom level
        addScaledEdge(sortedLevelNodes[nLevelsV - 2], nodeBottom,
                      minBoundVertSep[nLevelsV - 1],
                      gridScale * levelWeight[nLevelsV - 1],
                      solverGraph, edgeCap, edgeCost);
      } else {
        // With a single sort level there is no support node, so its bounds go on a direct nodeTop
        // to nodeBottom edge.
        addScaledEdge(nodeTop, nodeBottom, minBoundVertSep[0],
                      gridScale * levelWeight[0],
                      solverGraph, edgeCap, edgeCost);
      }

      if(sortedLevelNodes != null) {
        EdgeCursor ec = graph.edges();

        // Edges joining different sort levels, including a level and -1, become side edges.
        for(; ec.ok(); ec.next()) {
          Edge2 e = ec.edge();
          int levelA = sortKeys[e.source().index()];
          int levelB = sortKeys[e.target().index()];
          if(levelA != levelB) {
            sideEdge.set(e, true);
          }
        }
      }
    }

    // check straight edges

    if(relaxable && hasAlignedNodes) {
      for(int i = 0; i < layering.layerCount(); ++i) {
        Layer li = layering.layerAt(i);

        boolean hasAligned = false;

        for(ListNode li2 = li.getNodes().firstNode();
            li2 != null; li2 = li2.next()) {
          if(isAlignable(graph, classes, (Node2) li2.value(), false)) {
            hasAligned = true;
            break;
          }
        }

        if(hasAligned) {
          for(ListNode li2 = li.getNodes().firstNode();
              li2 != null; li2 = li2.next()) {
            Node2 v = (Node2) li2.value();
            if(isStraight(classes, v)) {
              sideEdge.set(v.firstInEdge(), true);
              sideEdge.set(v.firstOutEdge(), true);
            }
          }
        }
      }
    }

    // connect top and bottom node
    if(!symmetric) {
      // Without symmetric mode this edge has capacity 1; in symmetric mode without sort levels it
      // gets cost 100000000 and no capacity set here.
      edgeCap.set(solverGraph.createEdge(nodeTop, nodeBottom), 1);
    } else {
      Edge2 tmpEdge = solverGraph.createEdge(nodeTop, nodeBottom);
      if(nLevelsV == 0) {
        edgeCost.set(tmpEdge, 100000000);
      } else {
        edgeCap.set(tmpEdge, 1);
      }
    }

    // create subgraph based on layer structure
    int interiorWeightNow = (nLevelsV == 0) ? terminalWeight : interiorWeight;

    // Owner to its shared head or tail solver node; both maps span all layers, so every junction
    // of an owner with the same type uses one node.
    Map headNodeMap = new HashMap();
    Map tailNodeMap = new HashMap();
    // Head-to-tail edges, whose capacity is set later according to mode.
    EdgeList groupEdges = new EdgeList();

    for(int level = 0; level < layering.layerCount(); ++level) {
      Layer li = layering.layerAt(level);

      // leftNodeMaxBase is the largest centre y on the open left stack, rightNodeMinUBase the
      // smallest on the open right stack; the reset values mean no such vertex yet.
      double leftNodeMaxBase = -Double.MAX_VALUE;
      double rightNodeMinUBase = Double.MAX_VALUE;

      // store active stacks of vertices on a level
      Node2 rightNode = null;
      Node2 leftNode = null;
      Node2 splitLeftNode = null;
      Node2 rightCur = null;
      Node2 leftCur = null;
      EdgeInfo rightInfo = null, leftInfo = null;
      // Owner of each open stack; type 15 side vertices do not change it.
      Node2 leftOwner = null;
      Node2 rightOwner = null;
      // Solver node and vertex of the last type-0 vertex in the row.
      Node2 splitMidNode = null;
      // Solver node and vertex of the last regular vertex in the row.
      Node2 lastCur = null;
      Node2 lastNode = null;

      // Owner to this row's type-12 vertex, used for the head-to-tail separation.
      Map lastNodeWMids = new HashMap();

      for(ListNode li2 = li.getNodes().firstNode();
          li2 != null; li2 = li2.next()) {
        Node2 v = (Node2) li2.value();
        int vid = v.index();
        EdgeInfo info = classes.getInfo(v);
        Node2 cur;

        // Junction vertices share one solver node per owner and type, so all head vertices of a
        // group get one x and all its tail vertices another.
        if(isJunction(classes, v)) {
          EdgeInfo vinfo = classes.getInfo(v);
          if(vinfo.getType() == 12) {
            Node2 headTail = (Node2) headNodeMap.get(vinfo.owner());
            if(headTail == null) {
              headTail = solverGraph.createNode();
              headNodeMap.put(vinfo.owner(), headTail);
            }
            cur = headTail;
            nodeRm[vid] = headTail;
            lastNodeWMids.put(vinfo.owner(), v);
          } else {
            Node2 headTail = (Node2) tailNodeMap.get(vinfo.owner());
            if(headTail == null) {
              headTail = solverGraph.createNode();
              tailNodeMap.put(vinfo.owner(), headTail);
            }
            cur = headTail;
            nodeRm[vid] = headTail;
          }
        } else if(isStraight(classes, v) &&
                  isStraight(classes, v.firstInEdge().source()) &&
                  !sideEdge.getBool(v.firstInEdge())) {
          cur = nodeRm[v.firstInEdge().source().index()];
          nodeRm[vid] = cur;
        } else {
          nodeRm[vid] = cur = solverGraph.createNode();
        }

        // consider separations to the vertical tile borders
        if(li2.prev() == null) {
          addEdge(nodeTop, cur,
                  getPairSeparation(graph, li, null, v) + 0.5 * graph.getWidth(
              v), 0,
                  solverGraph, edgeCap, edgeCost);
          // account for vertical separations
          if(sortKeys[v.index()] > 0) {
            addEdge(sortedLevelNodes[sortKeys[v.index()] - 1], cur,
                    getPairSeparation(graph, li, null, v) + 0.5 * graph.getWidth(
                v)
                    + boundaryVertSep[sortKeys[v.index()]], 0,
                    solverGraph, edgeCap, edgeCost);
          }
        } else {
          // account for spacing imposed by sort criteria
          int prevSortIndex = sortKeys[((Node2) li2.prev().value())
              .index()];
          int sortIndex = sortKeys[vid];
          if(prevSortIndex != sortIndex && sortIndex > 0 &&
             sortIndex <= sortedLevelNodes.length) {
            addEdge(sortedLevelNodes[sortIndex - 1], cur,
                    getPairSeparation(graph, li, null, v)
                    + boundaryVertSep[sortIndex]
                    + 0.5 * graph.getWidth(v), 0,
                    solverGraph, edgeCap, edgeCost);
          }
        }

        // Last vertex: stays left of nodeBottom, and left of its level's support node by the
        // level's spread unless it is on the last level, which has no support node after it.
        if(li2.next() == null) {
          addEdge(cur, nodeBottom,
                  getPairSeparation(graph, li, v, null)
                  + 0.5 * graph.getWidth(v),
                  0,
                  solverGraph, edgeCap, edgeCost);
          // account for vertical separations
          if(sortKeys[vid] >= 0 && sortKeys[vid] < sortedLevelNodes.length) {
            addEdge(cur, sortedLevelNodes[sortKeys[vid]],
                    getPairSeparation(graph, li, v, null) +
                    verticalSepPerLevel[sortKeys[vid]] +
                    0.5 * graph.getWidth(v),
                    0, solverGraph, edgeCap, edgeCost);
          }

        } else {
          // account for spacing imposed by sort criteria

          int nextSortIndex = sortKeys[((Node2) li2.next().value())
              .index()];
          int sortIndex = sortKeys[vid];
          if(nextSortIndex != sortIndex && sortIndex >= 0 &&
             sortIndex < sortedLevelNodes.length) {
            addEdge(cur, sortedLevelNodes[sortIndex],
                    getPairSeparation(graph, li, v, null)
                    + verticalSepPerLevel[sortIndex]
                    + 0.5 * graph.getWidth(v), 0,
                    solverGraph, edgeCap, edgeCost);
          }
        }

        // Types 2, 3 and 15 are side vertices collected on left and right stacks; every other type
        // is a regular vertex that closes the open stacks.
        if(info.getType() != 2 && info.getType() != 3 && info.getType() != 15) {
          // regular vertex: close pending left and right stacks
          if(rightCur != null) {
            // The separation is v's half width plus the pair separation from the stack's last
            // vertex; side vertices never add a half width of their own.
            addEdge(rightCur, cur,
                    graph.getWidth(v) * 0.5 +
                    getPairSeparation(graph, li, rightNode, v),
                    (rightInfo.getType() != 15 && rightInfo.owner() == v) ? 1 : 0,
                    solverGraph, edgeCap, edgeCost);
            rightNodeMinUBase = Double.MAX_VALUE;
            rightCur = null;
            rightInfo = null;
            rightNode = null;
            rightOwner = null;
          }

          if(leftCur != null) {
            addEdge(leftCur, cur,
                    graph.getWidth(v) * 0.5 +
                    getPairSeparation(graph, li, leftNode, v),
                    (leftInfo.getType() != 15 && leftInfo.owner() == v) ? 1 : 0,
                    solverGraph, edgeCap, edgeCost);
            leftNodeMaxBase = -Double.MAX_VALUE;
            leftCur = null;
            leftInfo = null;
            leftNode = null;
            leftOwner = null;
          }

          // Keeps consecutive regular vertices apart by both half widths plus their pair
          // separation.
          if(lastCur != null) {
            addEdge(lastCur, cur,
                    0.5 * (graph.getWidth(lastNode) +
                           graph.getWidth(v)) +
                    getPairSeparation(graph, li, lastNode, v), 0,
                    solverGraph, edgeCap, edgeCost);
          }

          // A type-0 vertex also keeps distance from the previous type-0 vertex when other regular
          // vertices lie between; if that one was the last regular vertex, the lastCur edge
          // already covers it.
          if(info.getType() == 0) {
            if(splitMidNode != null && splitMidNode != lastCur) {
              addEdge(splitMidNode, cur,
                      0.5 * (graph.getWidth(splitLeftNode) +
                             graph.getWidth(v)) +
                      getPairSeparation(graph, li, splitLeftNode, v), 0,
                      solverGraph, edgeCap, edgeCost);
            }

            splitMidNode = cur;
            splitLeftNode = v;
          }

          // The first type-13 vertex of a group adds one head-to-tail edge whose separation is the
          // pair separation from the group's type-12 vertex in this row; getEdgeTo prevents
          // duplicates.
          if(info.getType() == 13) {
            // connect the head and tail solver nodes of the group
            Node2 groupNode = info.owner();
            Node2 headC = (Node2) headNodeMap.get(groupNode);
            Node2 tailC = (Node2) tailNodeMap.get(groupNode);
            if(headC.getEdgeTo(tailC) == null) {
              double bias = getPairSeparation(graph, li,
                                              (Node2) lastNodeWMids.
                                              get(groupNode),
                                              v);

              Edge2 newEdge = addEdge(
                  headC, tailC, bias, 0,
                  solverGraph, edgeCap, edgeCost);

              groupEdges.add(newEdge);
            }
          }

          lastCur = cur;
          lastNode = v;
        } else {
          // side vertex: put it on the left or the right stack
          Node2 owner;
          // Type 15 side vertices belong to the last type-0 vertex in the row.
          if(info.getType() != 15) {
            owner = info.owner();
          } else {
            owner = splitLeftNode;
          }

          boolean nextLeft;
          // Type 3 goes left when its partner's info is flagged; types 2 and 15 go left when they
          // have in-edges.
          if(info.getType() != 2 && info.getType() != 15) {
            nextLeft = classes.getInfo(info.getPartner()).isFlagged();
          } else {
            nextLeft = v.inDegree() > 0;
          }

          if(nextLeft) {
            // A side vertex follows its stack's last vertex, or the last regular vertex when its
            // stack is empty.
            if(leftCur != null) {
              addEdge(leftCur, cur,
                      getPairSeparation(graph, li, leftNode, v),
                      leftOwner == owner ? 1 : 0,
                      solverGraph, edgeCap, edgeCost);
            } else if(lastCur != null) {
              addEdge(lastCur, cur,
                      graph.getWidth(lastNode) * 0.5 +
                      getPairSeparation(graph, li, lastNode, v),
                      lastNode == owner ? 1 : 0,
                      solverGraph, edgeCap, edgeCost);
            }

            leftNodeMaxBase = Math.max(leftNodeMaxBase,
                                       graph.getCenterY(v));

            // If the right stack has another owner and its smallest centre y is at most v's, v
            // also stays right of that stack's last vertex; the reset stops repeats until another
            // right-stack vertex arrives.
            if(rightCur != null && rightOwner != owner &&
               rightNodeMinUBase <= graph.getCenterY(v)) {
              addEdge(rightCur, cur,
                      getPairSeparation(graph, li, rightNode, v), 0,
                      solverGraph, edgeCap, edgeCost);

              rightNodeMinUBase = Double.MAX_VALUE;
            }

            if(info.getType() != 15) {
              leftOwner = owner;
            }
            leftNode = v;
            leftInfo = info;
            leftCur = cur;
          } else {
            if(rightCur != null) {
              addEdge(rightCur, cur,
                      getPairSeparation(graph, li, rightNode, v),
                      rightOwner == owner ? 1 : 0,
                      solverGraph, edgeCap, edgeCost);
            } else if(lastCur != null) {
              addEdge(lastCur, cur,
                      graph.getWidth(lastNode) * 0.5 +
                      getPairSeparation(graph, li, lastNode, v),
                      lastNode == owner ? 1 : 0,
                      solverGraph, edgeCap, edgeCost);
            }

            rightNodeMinUBase = Math.min(rightNodeMinUBase,
                                         graph.getCenterY(v));
            // Mirror of the left-stack rule: an open left stack of another owner whose largest
            // centre y is at least v's must stay left of v.
            if(leftCur != null && leftOwner != owner &&
               leftNodeMaxBase >= graph.getCenterY(v)) {
              addEdge(leftCur, cur,
                      getPairSeparation(graph, li, leftNode, v), 0,
                      solverGraph, edgeCap,
                      edgeCost);
              leftNodeMaxBase = -Double.MAX_VALUE;
            }

            rightNode = v;
            rightCur = cur;
            rightInfo = info;

            if(info.getType() != 15) {
              rightOwner = owner;
            }
          }
        }
      }
    }

    // set dummy edges scaling weight
    int[] liftedCapThresh = new int[graph.edgeCount()];

    EdgeCursor ec;

    for(NodeCursor ncc = graph.nodes(); ncc.ok(); ncc.next()) {
      Node2 v = ncc.node();

      // k starts at -outDegree/2, so for an odd out-degree the middle out-edge has k == 0;
      // out-degree 3 gives k = -1, 0, 1.
      boolean odd = (v.outDegree() & 1) == 1;
      int k = -v.outDegree() / 2;

      Edge2 ec2 = v.firstOutEdge();

      for(; ec2 != null; ec2 = ec2.nextOutEdge()) {
        int eid = ec2.index();

        if(nodeRm[ec2.source().index()] !=
            nodeRm[ec2.target().index()]) {

          int liftedCap = baseWeight;

          // Non-side edges between two straight vertices get the large straight weight; from a
          // straight source only, 41 instead of 40.
          if(!sideEdge.getBool(ec2)) {
            boolean leftStraight = isStraight(classes, ec2.source());
            boolean rightStraight = isStraight(classes, ec2.target());

            if(leftStraight && rightStraight) {
              liftedCap = interiorWeightNow;
            } else
            if(leftStraight) {
              ++liftedCap;
            }
          }

          // The middle out-edge of an odd out-degree gets 160 more.
          if(odd && k == 0) {
            liftedCap += 4 * baseWeight;
          }
          liftedCapThresh[eid] = liftedCap;
        }
        ++k;
      }
    }

    for(NodeCursor ncc = graph.nodes(); ncc.ok(); ncc.next()) {
      Node2 v = ncc.node();

      // Same bonus for the middle in-edge of an odd in-degree; even in-degrees get none.
      boolean oddRight = (v.inDegree() & 1) == 1;

      if(oddRight) {
        int k = -v.inDegree() / 2;
        Edge2 ec2 = v.firstInEdge();

        for(; ec2 != null; ec2 = ec2.nextInEdge()) {
          if(nodeRm[ec2.source().index()] !=
              nodeRm[ec2.target().index()] && k == 0) {
            liftedCapThresh[ec2.index()] += 4 * baseWeight;
          }
          ++k;
        }
      }
    }

    for(ec = graph.edges(); ec.ok(); ec.next()) {
      Edge2 ec2 = ec.edge();
      int eid = ec2.index();
      // Damping factor 1 - 0.1 * min(8, outDegree(source) + inDegree(target) - 2) lies in [0.2, 1]
      // and the compound assignment truncates; out-degree 4 and in-degree 3 give 0.5, so 40
      // becomes 20.
      liftedCapThresh[eid] *= 1.0 - 0.1 * Math.min(8, ec2.source().
                                                   outDegree() +
                                                   ec2.target().
                                                   inDegree() - 2);
      // Side edges keep half their weight, truncated.
      if(sideEdge.getBool(ec2)) {
        liftedCapThresh[eid] *= 0.5;
      }
      // Edges leaving a straight vertex get 2 more if any weight is left.
      if(isStraight(classifier, ec2.source()) &&
         liftedCapThresh[eid] > 0) {
        liftedCapThresh[eid] += 2;
      }
    }


    // Edges between two different set sort levels are scaled by balanceFactor; with 0 they drop
    // out.
    if(sortedLevelNodes != null) {
      for(ec = graph.edges(); ec.ok(); ec.next()) {
        Edge2 ec2 = ec.edge();
        int levelA = sortKeys[ec2.source().index()];
        int levelB = sortKeys[ec2.target().index()];
        if(levelA != levelB && levelA >= 0 && levelB >= 0) {
          int eid = ec2.index();
          liftedCapThresh[eid] *= balanceFactor;
        }
      }
    }

    for(NodeCursor ncc = graph.nodes(); ncc.ok(); ncc.next()) {
      Node2 v = ncc.node();

      for(Edge2 ec2 = v.firstOutEdge(); ec2 != null; ec2 = ec2.nextOutEdge()) {
        int eid = ec2.index();

        int capThresh = liftedCapThresh[eid];

        // Each weighted edge gets a helper node with edges to both endpoint solver nodes, both
        // with the weight as capacity; the scaled difference of the edge path's end x coordinates
        // is the cost on one of them.
        if(capThresh > 0) {
          Node2 comp2 = nodeRm[ec2.source().index()];
          Node2 rightNode = nodeRm[ec2.target().index()];
          if(comp2 != rightNode) {
            Node2 bmNode = solverGraph.createNode();

            nodeBM[eid] = bmNode;

            Edge2 e2 = solverGraph.createEdge(bmNode, comp2);
            Edge2 e3 = solverGraph.createEdge(bmNode, rightNode);

            edgeCap.set(e2, capThresh);
            edgeCap.set(e3, capThresh);

            double ss = (UNIT_SCALE * graph.getEdgePath(ec2).start().x);
            double st = (UNIT_SCALE * graph.getEdgePath(ec2).end().x);

            // Example: path start x 2 and end x 1 give ss 5040 and st 2520, so the edge to the
            // target's node costs 2520 and the one to the source's node 0.
            if(ss > st) {
              int k = (int) Math.rint((ss - st));
              edgeCost.set(e2, 0);
              edgeCost.set(e3, k);
            } else {
              int k = (int) Math.rint((st - ss));
              edgeCost.set(e2, k);
              edgeCost.set(e3, 0);
            }
          }
        }
      }
    }

    // Each alignable vertex gets a helper node tied to the pivot node and to its solver node with
    // capacity sinkWeight; its scaled centre x is the cost on one side, e.g. x 1.5 costs 3780 on
    // the vertex side and x -1 costs 2520 on the pivot side.
    if(sinkEnabled && hasAlignedNodes) {
      pivotNode = solverGraph.createNode();
      int sinkWeightNow = sinkWeight;

      for(NodeCursor nc = graph.nodes(); nc.ok(); nc.next()) {
        Node2 v = nc.node();

        if(isAlignable(graph, classes, v, false)) {
          Node2 headNode2 = nodeRm[v.index()];

          Node2 fake2 = solverGraph.createNode();

          Edge2 e1 = solverGraph.createEdge(fake2, pivotNode);
          Edge2 e2 = solverGraph.createEdge(fake2, headNode2);

          edgeCap.set(e1, sinkWeightNow);
          edgeCap.set(e2, sinkWeightNow);

          double ss =
              (UNIT_SCALE * graph.getCenterX(v));

          double st = 0;
          if(ss > st) {
            int k = (int) Math.rint((ss - st));
            edgeCost.set(e1, 0);
            edgeCost.set(e2, k);
          } else {
            int k = (int) Math.rint((st - ss));
            edgeCost.set(e1, k);
            edgeCost.set(e2, 0);
          }
        }
      }
    }

    // Must run after every other capacity is set, since secondary mode sums them, and before the
    // symmetric doubling.
    if(mode == MODE_SECONDARY) {
      int cpe = 0;
      EdgeCursor c = solverGraph.edges();
      for(; c.ok(); c.next()) {
        int v = edgeCap.getInt(c.edge());
        // Sums all capacities with 0 counted as 1. The group edges are still at 0 here, so each
        // counts once.
        cpe += v == 0 ? 1 : v;
      }

      // group edges get twice the summed capacity of all edges

      c = groupEdges.cursor();
      while(c.ok()) {
        edgeCap.set(c.edge(), 2 * cpe);
        c.next();
      }

    } else {

      // In primary mode every group edge gets capacity 1.
      ec = groupEdges.cursor();
      while(ec.ok()) {
        edgeCap.set(ec.edge(), 1);
        ec.next();
      }
    }

    // Doubling happens before the extra nodeTop edges are added, so those keep capacity 1.
    if(symmetric) {
      // double all capacities
      for(ec = solverGraph.edges(); ec.ok(); ec.next()) {
        Edge2 e2 = ec.edge();
        edgeCap.set(e2, 2 * edgeCap.getInt(e2));
      }
    }


    // symmetric leveling
    if(symmetric) {
      // link the top node to every inner solver node
      List extraEdges = new ArrayList(solverGraph.nodeCount());
      // pivotNode is excluded; it is null when the sink edges were not built.
      for(NodeCursor nc = solverGraph.nodes(); nc.ok(); nc.next()) {
        Node2 n = nc.node();
        if(n != nodeTop && n != nodeBottom && n != pivotNode) {
          Edge2 e2 = solverGraph.createEdge(nodeTop, n);
          edgeCap.set(e2, 1);
          extraEdges.add(e2);
        }
      }

      // first flow
      int[] flowValues = new int[solverGraph.nodeCount()];
      // flowValues receives one integer per solver node, read below as a scaled x.
      FlowSolver.solve(solverGraph, ArrayFactory.wrap(flowValues),
                       edgeCap, edgeCost);

      // adjustOffsets changes flowValues in place before it is combined with the second result.
      if(pivotNode != null) {
        int flowValue = -flowValues[pivotNode.index()];
        adjustOffsets(graph, layering, classes, flowValue, flowValues, nodeRm);
      }

      // second flow with the added edges leading into the bottom node
      for(int i = 0; i < extraEdges.size(); ++i) {
        Edge2 tmpEdge = (Edge2) extraEdges.get(i);
        // Each extra edge now runs from its inner node into nodeBottom instead of from nodeTop.
        solverGraph.reconnectEdgeEnds(tmpEdge, tmpEdge.target(), nodeBottom);
      }

      int[] tX = new int[solverGraph.nodeCount()];
      FlowSolver.solve(solverGraph, ArrayFactory.wrap(tX),
                       edgeCap, edgeCost);

      if(pivotNode != null) {
        int flowValue = -tX[pivotNode.index()];
        adjustOffsets(graph, layering, classes, flowValue, tX, nodeRm);
      }

      int mx = Integer.MAX_VALUE, mx2 = Integer.MAX_VALUE;
      int shift;

      // The shift puts the pivot at x = 0, or without a pivot the sum of the smallest values among
      // nodeTop's direct successors in each run.
      if(pivotNode != null) {
        shift = -(flowValues[pivotNode.index()] +
                  tX[pivotNode.index()]);
      } else {
        for(Edge2 e2 = nodeTop.firstOutEdge(); e2 != null; e2 = e2.nextOutEdge()) {
          int headIndex = e2.target().index();
          mx = Math.min(mx, flowValues[headIndex]);
          mx2 = Math.min(mx2, tX[headIndex]);
        }
        shift = -(mx + mx2);
      }


      // assign coordinates, 0.0001984126984126984 == 1 / (2 * UNIT_SCALE)
      for(NodeCursor ncc = graph.nodes(); ncc.ok(); ncc.next()) {
        Node2 v = ncc.node();
        int compC = nodeRm[v.index()].index();

        // With a pivot, alignable vertices keep their x; example: values 2520 and 2520 with shift
        // 0 give x = 5040 / 5040 = 1.
        if((pivotNode == null || !isAlignable(graph, classes, v, false))) {
          graph.setCenter(
              v,
              (flowValues[compC] + tX[compC] + shift) * 0.0001984126984126984,
              graph.getCenterY(v));
        }
      }

      // Turns the sort-level arrays into coordinates: boundaryVertSep[i] becomes the x of support
      // node i - 1 (for level 0, nodeTop's x minus its upper bound) and verticalSepPerLevel[i] the
      // x of support node i (for the last level, its spread plus nodeBottom's x).
      if(boundaryVertSep != null) {
        boundaryVertSep[0] =
            (flowValues[nodeTop.index()] + tX[nodeTop.index()] + shift) *
            0.0001984126984126984 - boundaryVertSep[0];
        for(int i = 0; i < sortedLevelNodes.length; ++i) {
          int levelIndex = sortedLevelNodes[i].index();
          verticalSepPerLevel[i] =
              (flowValues[levelIndex] + tX[levelIndex] + shift) *
              0.0001984126984126984;

          if(i > 0) {
            boundaryVertSep[i] = verticalSepPerLevel[i - 1];
          }
        }
        if(sortedLevelNodes.length > 0) {
          boundaryVertSep[sortedLevelNodes.length] = verticalSepPerLevel[
              sortedLevelNodes.length - 1];
        }
        verticalSepPerLevel[sortedLevelNodes.length] +=
            (flowValues[nodeBottom.index()] +
             tX[nodeBottom.index()] + shift) *
            0.0001984126984126984;
      }
    } else {

      // One solve; distances receives one integer per solver node.
      int[] distances = new int[solverGraph.nodeCount()];
      FlowSolver.solve(solverGraph, ArrayFactory.wrap(distances),
                       edgeCap, edgeCost);

      int mx;
      // With a pivot, its value maps to x = 0 and adjustOffsets runs; otherwise the smallest value
      // among nodeTop's direct successors maps to 0.
      if(pivotNode != null) {
        mx = -distances[pivotNode.index()];
        adjustOffsets(graph, layering, classes, mx, distances, nodeRm);
      } else {
        int minDistance = Integer.MAX_VALUE;
        for(Edge2 e2 = nodeTop.firstOutEdge(); e2 != null; e2 = e2.nextOutEdge()) {
          minDistance = Math.min(minDistance, distances[e2.target().index()]);
        }
        mx = -minDistance;
      }

      // assign coordinates, 0.0003968253968253968 == 1 / UNIT_SCALE
      for(NodeCursor ncc = graph.nodes(); ncc.ok(); ncc.next()) {
        Node2 v = ncc.node();

        // With a pivot, alignable vertices keep their x; example: value 5040 with mx 0 gives x =
        // 2.
        if(pivotNode == null || !isAlignable(graph, classes, v, false)) {
          graph.setCenter(
              v,
              (mx + distances[nodeRm[v.index()].index()]) * 0.0003968253968253968,
              graph.getCenterY(v));
        }
      }
      // Same conversion of sort-level bounds as in the symmetric branch, from a single result.
      if(boundaryVertSep != null) {
        boundaryVertSep[0] =
            (distances[nodeTop.index()] + mx) * 0.0003968253968253968 -
            boundaryVertSep[0];
        for(int i = 0; i < sortedLevelNodes.length; ++i) {
          verticalSepPerLevel[i] =
              (distances[sortedLevelNodes[i].index()] + mx) *
              0.0003968253968253968;

          if(i > 0) {
            boundaryVertSep[i] = verticalSepPerLevel[i - 1];
          }
        }
        if(sortedLevelNodes.length > 0) {
          boundaryVertSep[sortedLevelNodes.length] = verticalSepPerLevel[
              sortedLevelNodes.length - 1];
        }
        verticalSepPerLevel[sortedLevelNodes.length] +=
            (distances[nodeBottom.index()] + mx) * 0.0003968253968253968;
      }
    }

    // Each SortKey gets its level's left bound as pivot and the width up to the right bound as
    // offset; for a middle level that is the distance between the support nodes around it.
    if(sortedLevelNodes != null) {
      for(int level = 0; level < layering.layerCount(); ++level) {
        Layer li = layering.layerAt(level);
        int k = 0;
        for(ListNode li2 = li.getNodes().firstNode();
            li2 != null; li2 = li2.next()) {
          Node2 v = (Node2) li2.value();
          positions[v.index()] = k++;
          SortKey sortKey = classifier.getInfo(v).getSortKey();
          if(sortKey != null) {
            int sortLevel = sortKey.getLevel();
            sortKey.setPivot(boundaryVertSep[sortLevel]);
            sortKey.setOffset(
                verticalSepPerLevel[sortLevel] - boundaryVertSep[sortLevel]);
          }
        }
      }
    }

    // Drops the per-call references to the classifier and spec.
    classifier = null;
    spec = null;

  }

  /**
   * Moves solver values so alignable vertices land on their current x and drags the other vertices
   * of their row along; force is the scaled current x minus the solved value, and nothing happens
   * unless relaxable.
   */
  private void adjustOffsets(Graph2 graph,
                             Layering layering,
                             EdgeClassifier classes,
                             int mx, int[] distances,
                             Node2[] nodeRm) {
    if(!relaxable) {
      return;
    }
    for(int level = 0; level < layering.layerCount(); ++level) {
      Layer li = layering.layerAt(level);
      ListNode prevListNode = null;
      int prevForce = 0;
      for(ListNode li2 = li.getNodes().firstNode(); li2 != null;
          li2 = li2.next()) {
        Node2 v = (Node2) li2.value();
        if(isAlignable(graph, classes, v, false)) {
          int force =
              (int) Math.rint((graph.getCenterX(v) * UNIT_SCALE))
              - (mx + distances[nodeRm[v.index()].index()]);
          if(force != 0 || prevForce != 0) {
            // Before the first aligned vertex, a negative force moves every earlier vertex by the
            // same amount, keeping them left of it; a positive force leaves them.
            if(prevListNode == null) {
              if(force < 0) {
                // shift all preceding vertices
                for(ListNode li3 = li.getNodes().firstNode(); li3 != li2;
                    li3 = li3.next()) {
                  distances[nodeRm[((Node2) li3.value()).index()]
                      .index()] += force;
                }
              }
            } else {
              // If the force drops between two aligned vertices, values map linearly from [mp1,
              // mp2] onto [mp1 + prevForce, mp2 + force]; mp1 0, mp2 100, prevForce 20 and force
              // -10 move 50 to 20 + rint(0.5 * 70) = 55.
              int k = force - prevForce;
              if(k < 0) {
                // linearly interpolate
                int auxVal = 1;
                // prevListNode already received prevForce, so subtracting it gives its value
                // before that shift.
                int mp1 = distances[nodeRm[((Node2) prevListNode.value())
                    .index()]
                                    .index()] - prevForce;
                int mp2 = distances[nodeRm[v.index()].index()];
                for(ListNode li3 = prevListNode.next(); li3 != li2;
                    li3 = li3.next(), ++auxVal) {
                  Node2 v2 = (Node2) li3.value();
                  double inter = ((double) (distances[nodeRm[v2.index()].index()] - mp1)
                                  / (mp2 - mp1));
                  distances[nodeRm[v2.index()].index()] = mp1 +
                      prevForce +
                      (int) Math.rint((
                                         inter
                                         * ((mp2 +
                                             force) - (mp1 + prevForce))));
                }
              } else if(prevForce > 0) {
                // If the force grows after a positive one, vertices between move by prevForce + k
                // / 2 with integer division; forces 10 and 30 move them by 20.
                int half = prevForce + k / 2;
                for(ListNode li3 = prevListNode.next();
                    li3 != li2; li3 = li3.next()) {
                  distances[nodeRm[((Node2) li3.value()).index()]
                      .index()] += half;
                }
              }
            }
            // The aligned vertex itself moves by its full force whenever either force is non-zero.
            distances[nodeRm[v.index()].index()] += force;
          }
          prevForce = force;
          prevListNode = li2;
        }
      }
      // After the last aligned vertex, a positive force moves every later vertex in the row by it.
      if(prevForce > 0 && prevListNode != null) {
        for(ListNode li3 = prevListNode.next(); li3 != null;
            li3 = li3.next()) {
          distances[nodeRm[((Node2) li3.value()).index()]
              .index()] += prevForce;
        }
      }
    }
  }

  /**
   * Rounds the capacity to the nearest integer; gridScale 16000 times ratio 0.25 gives 4000.
   */
  private final void addScaledEdge(Node2 u, Node2 v, double separation, double capacity,
                                   app.graph.model.Graph2 g,
                                   EdgeMap edgeCap,
                                   EdgeMap edgeCost) {
    addEdge(u, v, separation, (int) Math.rint(capacity), g, edgeCap, edgeCost);
  }

  /**
   * Creates u to v with the separation, scaled by UNIT_SCALE and rounded up, as cost; 10.5 gives
   * 26460.
   */
  private final Edge2 addEdge(Node2 u, Node2 v,
                              double separation,
                              int cap,
                              app.graph.model.Graph2 g,
                              EdgeMap edgeCap,
                              EdgeMap edgeCost) {

    Edge2 e1 = g.createEdge(u, v);

    edgeCap.set(e1, cap);
    edgeCost.set(e1, (int) Math.ceil((separation * UNIT_SCALE)));
    return e1;
  }

  /**
   * Zero between two alignable vertices when relaxable, otherwise the spec's minimum distance if
   * non-negative, else 0; null left or right stands for the row border, and the classifier and
   * spec fields must have been set by solve.
   */
  protected double getPairSeparation (Graph2 graph, Layer li,
                                      Node2 left, Node2 right) {
    if(relaxable && left != null && right != null &&
       isAlignable(graph, classifier, left, false) &&
       isAlignable(graph, classifier, right, false)) {
      return 0;
    }

    if(spec != null) {
      double separation = spec.getMinDistance(classifier, left, right);
      if(separation >= 0) {
        return separation;
      }
    }
    return 0;
  }
}
