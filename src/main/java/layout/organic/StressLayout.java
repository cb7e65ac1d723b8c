/*
 * Places nodes with a spectral method. buildSystem fills a packed symmetric matrix from node
 * adjacency plus a per-node weight vector. computeEigenvectors normalizes and flips that matrix,
 * then finds two vectors by power iteration, and doLayoutCore uses them as x and y before scaling.
 * The graph and node count live in fields only between bindGraph and unbindGraph, so buildSystem
 * must run after bindGraph. Node index() values are used directly as array positions, so they must
 * lie in 0..nodeCount-1.
 */
package layout.organic;

import app.graph.layout.AbstractLayouter;
import app.graph.layout.Graph2;
import app.graph.layout.GraphLayoutUtils;
import app.graph.model.Edge2;
import app.graph.model.EdgeCursor;
import app.graph.model.Node2;
import app.graph.model.NodeCursor;

/**
 * Spectral layout. Node coordinates come from the two dominant vectors of a flipped,
 * degree-normalized system. They are then scaled so the mean edge length equals the preferred
 * edge length.
 */
class StressLayout extends AbstractLayouter {
  private Graph2 graph;
  private int nodeCount;
  private double preferredEdgeLength = 80d;

  public double getPreferredEdgeLength() {
    return preferredEdgeLength;
  }
  public void setPreferredEdgeLength(double preferredEdgeLength) {
    this.preferredEdgeLength = preferredEdgeLength;
  }

  public StressLayout() {
  }

  public boolean canLayoutCore(Graph2 g) {
    return true;
  }

  
  /**
   * A holds the lower triangle row by row, with entry (i, j), i <= j, at i + j(j+1)/2. For
   * example, (1, 2) sits at 1 + 3 = 4.
   */
  private void buildSystem(float[] A, float[] b) {
    NodeCursor nc = graph.nodes();
    while (nc.ok()) {
      Node2 sv1 = nc.node();
      int v1 = sv1.index();
      float sum = 0;
      for (Edge2 ed = sv1.firstOutEdge(); ed != null; ed = ed.nextOutEdge()) {
        int v2 = ed.target().index();
        // A non-loop edge is seen as an out-edge of its source and again as an in-edge of its
        // target, so its entry is decremented from both ends; self-loops (v1 == v2) are skipped.
        if (v1 < v2) {
          sum++;
          A[v1 + ((v2 * (v2 + 1)) / 2)] -= 1;
        } else if (v1 > v2) {
          sum++;
          A[v2 + ((v1 * (v1 + 1)) / 2)] -= 1;
        }
      }
      for (Edge2 ed = sv1.firstInEdge(); ed != null; ed = ed.nextInEdge()) {
        int v2 = ed.source().index();
        if (v1 < v2) {
          sum++;
          A[v1 + ((v2 * (v2 + 1)) / 2)] -= 1;
        } else if (v1 > v2) {
          sum++;
          A[v2 + ((v1 * (v1 + 1)) / 2)] -= 1;
        }
      }
      // The diagonal is the count of non-loop incident edge visits made above.
      A[v1 + ((v1 * (v1 + 1)) / 2)] = sum;
      b[v1] = (1 + (sv1.degree() / 3));
      nc.next();
    }
  }



  private double[][] computeEigenvectors(float[] A, float[] b) {
    double e1[];
    double e2[];
    int n = b.length;
    float sqrt[] = new float[n];
    for (int k = n - 1; k >= 0; --k) {
      sqrt[k] = (float) Math.sqrt(b[k]);
    }
    // B is A scaled by 1/sqrt(b[i] * b[j]), walking the same packed order as A.
    float B[] = new float[A.length];
    int ln = 0;
    for (int i = 0; i < n; ++i) {
      for (int j = 0; j <= i; ++j) {
        B[ln] = A[ln] / (sqrt[i] * sqrt[j]);
        ++ln;
      }
    }

    // max bounds each row's absolute sum. Replacing B by max·I − B makes the smallest eigenvalues
    // the largest, so power iteration below reaches them.
    float max = 0;
    for (int i = 0; i < n; ++i) {
      float sum = 0;
      int ixl = i * (i + 1) / 2;
      for (int j = 0; j < i; ++j) {
        sum += Math.abs(B[j + ixl]);
      }
      sum += B[i + ixl];
      for (int j = i + 1; j < n; ++j) {
        sum += Math.abs(B[i + (j * (j + 1) / 2)]);
      }
      if (sum > max) {
        max = sum;
      }
    }
    ln = 0;
    for (int i = 0; i < n; ++i) {
      for (int j = 0; j < i; ++j) {
        B[ln] = -B[ln];
        ++ln;
      }
      B[ln] = max - B[ln];
      ++ln;
    }

    // u is the normalized sqrt(b) vector, which every iteration projects out of v.
    double u[] = new double[n];
    double dd = 0;
    for (int k = n - 1; k >= 0; --k) {
      u[k] = sqrt[k];
      dd += u[k] * u[k];
    }
    dd = 1d / Math.sqrt(dd);

    for (int k = n - 1; k >= 0; --k) {
      u[k] *= dd;
    }
    // The random start is scaled by sqrt(b) and kept non-negative.
    double v[] = new double[n];
    dd = 0;
    for (int k = n - 1; k >= 0; --k) {
      v[k] = sqrt[k] * Math.abs(Math.random());
      dd += v[k] * v[k];
    }
    dd = 1d / Math.sqrt(dd);
    for (int k = n - 1; k >= 0; --k) {
      v[k] *= dd;
    }
   
    double v0[] = new double[n];
    double bz[] = new double[n];
    // The post-decrement in the loop test allows at most 1001 passes; the loop ends early once 1 −
    // v·v0 ≤ 1E-7.
    int mc = 1000;
    double ps;
    do {
      System.arraycopy(v, 0, v0, 0, n);
      ps = 0;
      for (int j = n - 1; j >= 0; --j) {
        ps += u[j] * v[j];
      }
      for (int j = n - 1; j >= 0; --j) {
        v[j] -= u[j] * ps;
      }
      System.arraycopy(v, 0, bz, 0, n);
      // matrix-vector product over the packed lower triangle, accumulated in float precision
      float norm = 0;
      // k is the start of row j; the first inner loop reads row j up to the diagonal. The second
      // moves to entry (j, j+1) and then steps down the column by i+1 per row.
      int k = 0;
      for (int j = 0; j < n; ++j) {
        k += j;
        int lm = k;
        float sum = 0;
        for (int i = 0; i <= j; ++i) {
          sum += bz[i] * B[lm];
          ++lm;
        }
        lm += j;
        for (int i = j + 1; i < n; ++i) {
          sum += bz[i] * B[lm];
          lm += i + 1;
        }
        v[j] = sum;
        norm += sum * sum;
      }
      ps = 0;
      // A zero product leaves v all zeros, so ps stays 0 and only the pass limit ends the loop.
      dd = norm > 0 ? 1d / Math.sqrt(norm) : 0d;
      for (int j = n - 1; j >= 0; --j) {
        v[j] *= dd;
        ps += v[j] * v0[j];
      }

    } while (1 - ps > 1E-7 && mc-- > 0);
    e1 = v;
    double v1[] = e1;
    int keep = 1000;
    v = new double[n];
    dd = 0;
    for (int k = n - 1; k >= 0; --k) {
      v[k] = sqrt[k] * Math.abs(Math.random());
      dd += v[k] * v[k];
    }
    dd = 1d / Math.sqrt(dd);
    for (int k = n - 1; k >= 0; --k) {
      v[k] *= dd;
    }
    mc = keep;
    do {
      System.arraycopy(v, 0, v0, 0, n);
      ps = 0;
      for (int j = n - 1; j >= 0; --j) {
        ps += u[j] * v[j];
      }
      // The second vector is also kept orthogonal to e1 by subtracting its projection PP.
      double PP = 0;
      for (int j = n - 1; j >= 0; --j) {
        PP += v1[j] * v[j];
      }
      for (int j = n - 1; j >= 0; --j) {
        v[j] -= u[j] * ps + v1[j] * PP;
      }
      System.arraycopy(v, 0, bz, 0, n);
      float norm = 0;
      int k = 0;
      for (int j = 0; j < n; ++j) {
        k += j;
        int lm = k;
        float sum = 0;
        for (int i = 0; i <= j; ++i) {
          sum += bz[i] * B[lm];
          ++lm;
        }
        lm += j;
        for (int i = j + 1; i < n; ++i) {
          sum += bz[i] * B[lm];
          lm += i + 1;
        }
        v[j] = sum;
        norm += sum * sum;
      }
      ps = 0;
      dd = norm > 0 ? 1d / Math.sqrt(norm) : 0d;
      for (int j = n - 1; j >= 0; --j) {
        v[j] *= dd;
        ps += v[j] * v0[j];
      }
    } while (1 - ps > 1E-7 && mc-- > 0);

    e2 = v;

    // EV aliases e1, so dividing by sqrt maps both vectors back to unscaled coordinates in place.
    double EV[] = e1;
    for (int el = n - 1; el >= 0; --el) {
      EV[el] /= sqrt[el];
      e2[el] /= sqrt[el];
    }

    return new double[][]{e1, e2};
  }

  public void doLayoutCore(Graph2 g) {
    if (!bindGraph(g)) {
      return;
    }
    float[] A = new float[nodeCount * (nodeCount + 1) / 2];
    float[] b = new float[nodeCount];
    buildSystem(A, b);
    double[][] eigenvectors = computeEigenvectors(A, b);

    double[] xa = eigenvectors[0];
    double[] ya = eigenvectors[1];

    GraphLayoutUtils.resetAllEdges(g);

    // With no edges the 600 default stays, giving a factor of preferredEdgeLength / 600.
    double meanEdgeLength = 600d;
    double accu = 0d;
    EdgeCursor edges = g.edges();
    while (edges.ok()) {
      Edge2 re = edges.edge();
      int si = re.source().index();
      int ti = re.target().index();
      double diffx = xa[si] - xa[ti];
      double diffy = ya[si] - ya[ti];
      accu += Math.sqrt(diffx * diffx + diffy * diffy);
      edges.next();
    }
    if (g.edgeCount() > 0) {
      meanEdgeLength = accu / g.edgeCount();
    }

    // Scales so the mean edge length becomes preferredEdgeLength, e.g. mean 0.05 with 80 gives
    // factor 1600. A mean of 0 leaves coordinates unscaled.
    double factor = meanEdgeLength > 0 ? preferredEdgeLength / meanEdgeLength : 1.0;
    NodeCursor nodes = g.nodes();
    while (nodes.ok()) {
      int i = nodes.node().index();
      g.setLocation(nodes.node(), xa[i] * factor, ya[i] * factor);
      nodes.next();
    }

    unbindGraph();
  }

  /**
   * Empty or null graphs return false, and doLayoutCore then leaves the graph untouched.
   */
  private boolean bindGraph(Graph2 g) {
    if (g != null && g.nodeCount() >= 1) {
      graph = g;
      nodeCount = g.nodeCount();
      return true;
    }
    return false;
  }

  private void unbindGraph() {
    graph = null;
    nodeCount = 0;
  }

  static final class Point22 {
    double posX;
    double posY;
  }
}
