/*
 * Distributes the segments of a channel onto parallel tracks, so that segments whose extents along
 * the channel overlap get different track indices, and maps each track to a coordinate between two
 * boundaries. Callers construct or reset with the boundaries, add plain segments and chain
 * segments, call assignTracks, and only then query track indices or coordinates. Each segment is
 * stored with x running along the channel and y across it. Where its end points lie relative to
 * the channel midpoint decides a category that drives the processing order. Each chain is merged
 * into one bounding segment whose track all of its members share, and tracks come from a sweep
 * line that holds a step profile of the highest occupied track along x.
 */
package graph.routing;

import app.graph.model.DoublyLinkedList;
import app.graph.model.ListNode;
import app.geom.Point3;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assigns the segments of a channel to tracks so that overlapping segments
 * are placed on different tracks.
 */
public class ChannelTrackLayout {

  // data members
  private byte direction;

  /**
   * Maps a segment key, or a chain's list for chain bounding segments, to its Segment; a repeated
   * key replaces the earlier entry here while both segments stay in the segments list.
   */
  private Map segmentByKey;
  /**
   * The segments that take part in track assignment, in insertion order: plain segments and, once
   * assignTracks has run, one bounding segment per chain.
   */
  private List segments;

  /**
   * Lower and upper boundary across the channel and their midpoint; midCoord splits the segment
   * end points into below and not below.
   */
  private double minCoord, maxCoord, midCoord;

  /**
   * Highest track assigned so far; -1 means no segment has been placed, so getTrackCount returns
   * 0.
   */
  private int maxTrack;


  /**
   * Chain key to the list of that chain's segments; chains holds the same lists in creation order,
   * and keyToChain maps each member segment key to its list.
   */
  private Map chainByGroup = new HashMap();
  private List chains = new ArrayList();
  private Map keyToChain = new HashMap();

  /**
   * Keys reported by iterateKeys and isRegistered; chain member keys only join here when
   * buildChainBounds runs.
   */
  private Set registeredKeys = new HashSet();

  /**
   * While alignNearSegments is true, segments shorter than minSeparation along the channel go
   * straight to track 0.
   */
  private boolean alignNearSegments = true;
  private double minSeparation = 0.5d;

  /**
   * Direction flag: segment points are transposed before they are used.
   */
  public static final byte DIRECTION_TRANSPOSED = 0;

  /**
   * Direction flag: segment points are used as given.
   */
  public static final byte DIRECTION_AS_GIVEN = 1;

  /**
   * Creates a new instance with the specified parameters.
   */
  public ChannelTrackLayout( double leftBoundary, double rightBoundary, byte direction ) {
    segmentByKey = new HashMap( 11 );
    segments = new ArrayList( 62 );
    reset( leftBoundary, rightBoundary, direction );
  }

  /**
   * Creates a new instance with the specified parameters.
   */
  public ChannelTrackLayout(
      double leftBoundary,
      double rightBoundary ) {
    this( leftBoundary, rightBoundary, DIRECTION_AS_GIVEN );
  }

  /**
   * Clears all segments, chains and keys. The boundaries may be given in either order, e.g. 10 and
   * 2 give minCoord 2, maxCoord 10 and midCoord 6.
   */
  public void reset( double leftBoundary, double rightBoundary, byte direction ) {
    registeredKeys.clear();
    keyToChain.clear();
    chains.clear();
    chainByGroup.clear();

    minCoord = Math.min( leftBoundary, rightBoundary );
    maxCoord = Math.max( leftBoundary, rightBoundary );
    midCoord = ( leftBoundary + rightBoundary ) / 2;
    this.direction = direction;

    segmentByKey.clear();
    segments.clear();

    maxTrack = -1;
  }

  /**
   * Adds a new segment specified via two points.
   */
  public void addSegment( Object key, Point3 start, Point3 end ) {
    // Transposition swaps x and y so that x always runs along the channel and y across it.
    if( direction == DIRECTION_TRANSPOSED ) {
      start = new Point3( start.y, start.x );
      end = new Point3( end.y, end.x );
    }

    Segment segment;
    // Segments are stored so that start.x is never greater than end.x.
    if( start.x > end.x ) {
      segment = new Segment( key, end, start );
    } else {
      segment = new Segment( key, start, end );
    }

    segmentByKey.put( key, segment );
    segments.add( segment );

    registeredKeys.add( key );
  }

  /**
   * Adds a new segment specified via two points to the the specified chain.
   */
  public void addChainSegment( Object key, Object chainKey, Point3 start, Point3 end ) {
    if( direction == DIRECTION_TRANSPOSED ) {
      start = new Point3( start.y, start.x );
      end = new Point3( end.y, end.x );
    }

    // The first segment for a chain key creates its list. Member segments are not added to
    // segments; they are represented only by the chain's bounding segment built in assignTracks.
    DoublyLinkedList dll = (DoublyLinkedList)chainByGroup.get( chainKey );
    if( dll == null ) {
      dll = new DoublyLinkedList();
      chainByGroup.put( chainKey, dll );
      chains.add( dll );
    }

    if( start.x > end.x ) {
      dll.add( new Segment( key, end, start ) );
    } else {
      dll.add( new Segment( key, start, end ) );
    }

    keyToChain.put( key, dll );
  }


  public Iterator iterateKeys() {
    return registeredKeys.iterator();
  }

  public boolean isRegistered( Object key ) {
    return registeredKeys.contains( key );
  }

  /**
   * Must run before any track or coordinate query, since tracks are only set here.
   */
  public void assignTracks() {
    if( chainByGroup.size() > 0 ) {
      buildChainBounds();
    }

    Segment[] segmentArray = new Segment[segments.size()];
    // The sweep line spans the full x range of all segments and starts with two points of height
    // -1, so the first segment placed gets track 0.
    double minX = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;

    for( int i = segments.size() - 1; i >= 0; i-- ) {
      segmentArray[i] = (Segment)segments.get( i );
      maxX = Math.max( maxX, segmentArray[i].end.x );
      minX = Math.min( minX, segmentArray[i].start.x );
    }

    // The sorted order is the placement order, which decides which segments claim the lower
    // tracks.
    Arrays.sort( segmentArray, new SegmentOrder() );

    DoublyLinkedList sweepLine = new DoublyLinkedList();
    sweepLine.addFirst( new SegmentPoint( this, minX, -1 ) );
    sweepLine.addLast( new SegmentPoint( this, maxX, -1 ) );

    for( int i = 0; i < segmentArray.length; i++ ) {
      placeSegment( sweepLine, segmentArray[i] );
    }
  }

  /**
   * Builds one bounding segment per chain, keyed by the chain's list. It spans from the smallest
   * member start x to the largest member end x, and each end takes the smallest or largest member
   * y depending on where the member supplying that end lies relative to midCoord.
   */
  private void buildChainBounds() {
    for( int i = chains.size() - 1; i >= 0; i-- ) {
      double firstAlong = Double.MAX_VALUE;
      double lastAlong = -Double.MAX_VALUE;
      double coord = Double.MAX_VALUE;
      // Local maximum of the member y values; inside this loop it hides the field of the same
      // name.
      double maxCoord = -Double.MAX_VALUE;
      boolean firstIsUpper = true;
      boolean lastIsUpper = true;

      DoublyLinkedList dll = (DoublyLinkedList)chains.get( i );
      for( ListNode ln = dll.firstNode(); ln != null; ln = ln.next() ) {
        Segment segment = (Segment)ln.value();

        if( segment.start.y < coord ) coord = segment.start.y;
        if( segment.end.y < coord ) coord = segment.end.y;
        if( segment.start.y > maxCoord ) maxCoord = segment.start.y;
        if( segment.end.y > maxCoord ) maxCoord = segment.end.y;

        if( segment.start.x < firstAlong ) {
          firstAlong = segment.start.x;
          // E.g. with midCoord 5, a member from (0,2) to (4,8) has its start below the middle, so
          // firstIsUpper is true and the bounding start takes the smallest y.
          byte position = segment.positionRelativeTo( midCoord );
          firstIsUpper = ( position == Segment.START_BELOW_ONLY ||
                           position == Segment.BOTH_BELOW );
        }
        if( segment.end.x > lastAlong ) {
          lastAlong = segment.end.x;
          byte position = segment.positionRelativeTo( midCoord );
          lastIsUpper = ( position == Segment.END_BELOW_ONLY ||
                          position == Segment.BOTH_BELOW );
        }

        registeredKeys.add( segment.key );
      }

      Point3 start = new Point3( firstAlong, firstIsUpper ? coord : maxCoord );
      Point3 end = new Point3( lastAlong, lastIsUpper ? coord : maxCoord );

      Segment segment = new Segment( dll, start, end );
      segmentByKey.put( dll, segment );
      segments.add( segment );
    }
  }

  /**
   * Orders segments by category first, using the byte values 0 to 3: BOTH_BELOW, then
   * START_BELOW_ONLY, then END_BELOW_ONLY, then NEITHER_BELOW.
   */
  private class SegmentOrder implements Comparator {
    public int compare( Object left, Object right ) {
      Segment leftSegment = (Segment)left;
      Segment rightSegment = (Segment)right;

      byte leftPosition = leftSegment.positionRelativeTo( midCoord );
      byte rightPosition = rightSegment.positionRelativeTo( midCoord );

      if( leftPosition != rightPosition ) {
        return leftPosition - rightPosition;
      }

      // Within BOTH_BELOW a segment lying strictly inside another comes first, and within
      // NEITHER_BELOW the enclosing one comes first; in both cases, of two disjoint segments the
      // left one comes first.
      switch( leftPosition ) {
        case Segment.BOTH_BELOW:
          if( leftSegment.start.x > rightSegment.start.x
              && leftSegment.end.x < rightSegment.end.x ) return -1;
          if( rightSegment.start.x > leftSegment.start.x
              && rightSegment.end.x < leftSegment.end.x ) return 1;
          if( leftSegment.end.x < rightSegment.start.x ) return -1;
          if( rightSegment.end.x < leftSegment.start.x ) return 1;
          break;
        // A segment shifted right at both ends comes first. With equal starts the longer one comes
        // first, with equal ends the later-starting one, and otherwise, when one contains the
        // other, the enclosing one; these branches always return.
        case Segment.START_BELOW_ONLY:
          if( leftSegment.start.x > rightSegment.start.x
              && leftSegment.end.x > rightSegment.end.x ) return -1;
          if( rightSegment.start.x > leftSegment.start.x
              && rightSegment.end.x > leftSegment.end.x ) return 1;
          if( leftSegment.start.x == rightSegment.start.x ) {
            return ( leftSegment.end.x > rightSegment.end.x ) ? -1 : 1;
          } else if( leftSegment.end.x == rightSegment.end.x ) {
            return ( leftSegment.start.x > rightSegment.start.x ) ? -1 : 1;
          } else {
            return ( leftSegment.start.x <= rightSegment.start.x ) ? -1 : 1;
          }
        // Mirror of the previous case: a segment shifted left at both ends comes first. With equal
        // starts the shorter one comes first, with equal ends the earlier-starting one, and
        // otherwise the nested one.
        case Segment.END_BELOW_ONLY:
          if( leftSegment.start.x < rightSegment.start.x
              && leftSegment.end.x < rightSegment.end.x ) return -1;
          if( rightSegment.start.x < leftSegment.start.x
              && rightSegment.end.x < leftSegment.end.x ) return 1;
          if( leftSegment.start.x == rightSegment.start.x ) {
            return ( leftSegment.end.x < rightSegment.end.x ) ? -1 : 1;
          } else if( leftSegment.end.x == rightSegment.end.x ) {
            return ( leftSegment.start.x < rightSegment.start.x ) ? -1 : 1;
          } else {
            return ( leftSegment.start.x >= rightSegment.start.x ) ? -1 : 1;
          }
        case Segment.NEITHER_BELOW:
          if( leftSegment.start.x < rightSegment.start.x
              && leftSegment.end.x > rightSegment.end.x ) return -1;
          if( rightSegment.start.x < leftSegment.start.x
              && rightSegment.end.x > leftSegment.end.x ) return 1;
          if( leftSegment.end.x < rightSegment.start.x ) return -1;
          if( rightSegment.end.x < leftSegment.start.x ) return 1;
      }

      // Reached only for BOTH_BELOW and NEITHER_BELOW pairs that overlap or touch. They are
      // ordered by start x, then by end x, and identical extents compare as 0.
      double diff = leftSegment.start.x - rightSegment.start.x;
      if( diff == 0 ) { // if start coords are equal, sort depending on end position
        diff = leftSegment.end.x - rightSegment.end.x;
        if( diff == 0 ) {
          diff = leftSegment.start.x - rightSegment.start.x;
          if( diff > 0 ) {
            return -1;
          } else if( diff < 0 ) {
            return 1;
          } else {
            return 0;
          }
        }

        return ( diff > 0 ) ? 1 : -1;
      }

      return ( diff > 0 ) ? 1 : -1;
    }
  }

  /**
   * A sweep line point: y is the highest occupied track from x up to the next point, and upper
   * records whether the segment end it marks lies below midCoord.
   */
  private static class SegmentPoint extends Point2D.Double {
    boolean upper;
    private final ChannelTrackLayout outer;

    SegmentPoint( ChannelTrackLayout outerInstance, double x, double y ) {
      this( outerInstance, x, y, true );
    }

    SegmentPoint( ChannelTrackLayout outerInstance, double x, double y, boolean upper ) {
      super( x, y );
      this.outer = outerInstance;
      this.upper = upper;
    }
  }

  /**
   * Places a segment one track above the highest step it covers, then rewrites the sweep line.
   * Example: A from 0 to 10 and B from 5 to 15 on the profile (0,-1),(15,-1): A gets track 0 and
   * leaves (0,0),(10,-1),(15,-1); B starts inside the step of height 0, so it gets track 1.
   */
  private void placeSegment( DoublyLinkedList sweepLine, Segment segment ) {
    // segments shorter than the minimum separation are put on track 0
    if( alignNearSegments && Math.abs( segment.start.x - segment.end.x ) < minSeparation ) {
      segment.track = 0;
      maxTrack = Math.max( maxTrack, 0 );
      return;
    }

    byte position = segment.positionRelativeTo( midCoord );

    SegmentPoint cur;
    SegmentPoint start = new SegmentPoint( this, segment.start.getX(), segment.start.getY(),
                                           ( position == Segment.START_BELOW_ONLY ||
                                             position == Segment.BOTH_BELOW ) );
    SegmentPoint end = new SegmentPoint( this, segment.end.getX(), segment.end.getY(),
                                         ( position == Segment.END_BELOW_ONLY ||
                                           position == Segment.BOTH_BELOW ) );

    // Walks to the first point at or right of start.x; y keeps the height of the step in effect at
    // start.x.
    ListNode ln = sweepLine.firstNode();
    cur = (SegmentPoint)ln.value();
    double y = cur.getY();

    while( start.getX() > cur.getX() ) {
      y = cur.getY();
      ln = ln.next();
      cur = (SegmentPoint)ln.value();
    }

    ListNode startNode = sweepLine.insertBefore( start, ln );
    double endY = y;

    // Removes every point up to and including end.x, raising y to the highest step covered; endY
    // ends as the height that resumes after end.x.
    while( end.getX() >= cur.getX() ) {
      endY = cur.getY();
      y = Math.max( endY, y );
      sweepLine.unlink( ln );
      ln = ln.next();
      if( ln == null ) break;
      cur = (SegmentPoint)ln.value();
    }

    // If a neighbouring point lies within 5 units of a segment end and marks the opposite side of
    // midCoord, the adjacent step's height also counts, so the new segment goes above that step
    // too.
    if( startNode.prev() != null ) {
      SegmentPoint prev = (SegmentPoint)startNode.prev().value();
      if( prev.getX() + 5 > start.getX() && prev.upper != start.upper &&
          startNode.prev().prev() != null ) {
        y = Math.max( y, ( (SegmentPoint)startNode.prev().prev().value() ).getY() );
      }
    }
    if( startNode.next() != null ) {
      SegmentPoint next = (SegmentPoint)startNode.next().value();
      if( next.getX() - 5 < end.getX() && next.upper != end.upper ) {
        y = Math.max( y, next.getY() );
      }
    }

    // The start point now carries the new height, and the point at end.x restores the previous
    // height after the segment.
    startNode.setValue( new SegmentPoint( this, segment.start.getX(), y + 1 ) );
    sweepLine.insertAfter( new SegmentPoint( this, segment.end.getX(), endY ), startNode );

    // Rounding turns the double height back into an integer track.
    segment.track = (int)Math.round( y + 1 );
    maxTrack = Math.max( maxTrack, segment.track );
  }


  /**
   * A chain member key resolves to the chain's bounding segment, so all members of a chain share
   * one track; a key found in neither map throws IllegalArgumentException.
   */
  private Segment findSegment( Object key ) {
    Segment segment = (Segment)segmentByKey.get( key );

    if( segment == null ) {
      Object chainKey = keyToChain.get( key );
      if( chainKey != null ) {
        return (Segment)segmentByKey.get( chainKey );
      }
      throw new IllegalArgumentException( "No such key registered!" );
    }
    return segment;
  }

  /**
   * Spreads the tracks linearly over the boundaries: with minCoord 0, maxCoord 30 and maxTrack 2,
   * track 1 lies at 15. A single track 0 sits on the midpoint.
   */
  public double coordinateOf( Object key ) {
    if( maxTrack == 0 ) {
      return ( minCoord + maxCoord ) * 0.5d;
    }
    return minCoord + ( (double)getTrackIndex( key ) / (double)maxTrack ) * ( maxCoord - minCoord );
  }

  public int getTrackCount() {
    return maxTrack + 1;
  }

  public int getTrackIndex( Object key ) {
    return findSegment( key ).track;
  }

  /**
   * Takes a chain key rather than a segment key and returns the track of that chain's bounding
   * segment.
   */
  public int getTrackIndexOfKey( Object key ) {
    return getTrackIndex( chainByGroup.get( key ) );
  }

  /**
   * A segment with x along the channel and start.x never greater than end.x; placeSegment sets its
   * track.
   */
  static class Segment {
    static final byte BOTH_BELOW = 0;
    static final byte START_BELOW_ONLY = 1;
    static final byte END_BELOW_ONLY = 2;
    static final byte NEITHER_BELOW = 3;

    Object key;
    Point3 start;
    Point3 end;

    int track;

    Segment( Object key, Point3 start, Point3 end ) {
      this.key = key;
      this.start = start;
      this.end = end;
    }

    /**
     * Classifies both ends against a cross-channel coordinate. E.g. with y 5, start.y 2 and end.y
     * 8 give START_BELOW_ONLY; an end exactly at 5 counts as not below.
     */
    byte positionRelativeTo( double y ) {
      if( start.y < y ) {
        if( end.y < y ) {
          return BOTH_BELOW;

        } else {
          return START_BELOW_ONLY;
        }
      } else {
        if( end.y < y ) {
          return END_BELOW_ONLY;
        } else {
          return NEITHER_BELOW;
        }
      }
    }
  }


  public boolean getAlignNearSegments() {
    return alignNearSegments;
  }

  public void setAlignNearSegments( boolean b ) {
    alignNearSegments = b;
  }

  /**
   * True only for a chain key whose bounding segment exists, that is after assignTracks; plain
   * segment keys give false.
   */
  public boolean hasSegment( Object key ) {
    Object ck = chainByGroup.get( key );
    return ck != null && segmentByKey.containsKey( ck );
  }

  public double getMinSeparation() {
    return minSeparation;
  }

  public void setMinSeparation( double minSeparation ) {
    this.minSeparation = minSeparation;
  }
}
