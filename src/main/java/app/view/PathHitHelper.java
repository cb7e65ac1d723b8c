package app.view;

import app.geom.Geometry;
import app.graph.model.ListNode;
import java.awt.geom.Arc2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Collection of static functions for tracing shape paths. See {@link ShapeBase}.
 */
class PathHitHelper { 

	private PathHitHelper() {
	}

	/**
	 * Trims a path at its intersections with the source and target figures, then shortens both ends
	 * by the minimum lengths and cap offsets of the shape's source and target measures.
	 * 
	 * @param shape connects source and target.
	 * @param input an input path to trim.
	 * @param output an output path.
	 * @param sourceBoundaryPoint a point to hold the calculated boundary point on the source figure.
	 * @param targetBoundaryPoint a point to hold the calculated boundary point on the target figure.
	 * @return 4 if the source end was trimmed for its cap, 8 if the target end was, or both.
	 */
	public static byte trimPathEnds(final ShapeBase shape, GeneralPath input, GeneralPath output,
			Point2D sourceBoundaryPoint, Point2D targetBoundaryPoint) {
		byte state = 0;
		// The stroke width scales the cap offsets.
		float unit = shape.getStroke().getLineWidth();
		// A width of 9 gives unit 1 + 8 / 8 = 2, so caps grow by one unit per eight units of
		// width.
		if (unit != 1f) {
			// Damp the influence of the stroke width.
			unit = 1f + (unit - 1f) / 8f;
		}
		// Replace each segment with a rough polyline that can be tested for intersection.
		PathIterator inputIter = input.getPathIterator(null, 0.5);
		final Figure source = shape.getSourceFigure();
		final Figure target = shape.getTargetFigure();
		float sourceX = (float) shape.getSourceProvider().getAnchorX(source);
		float sourceY = (float) shape.getSourceProvider().getAnchorY(source);
		float currentX;
		float currentY;
		float[] seg = new float[2];
		// With an empty input there is no previous point, so the source anchor serves as the
		// segment start for clipping.
		if (!inputIter.isDone()) {
			inputIter.currentSegment(seg);
			currentX = seg[0];
			currentY = seg[1];
		} else {
			currentX = sourceX;
			currentY = sourceY;
		}
		final Point2D.Double pClip = new Point2D.Double();
		// Skip the points of the path that lie within the source figure.
		while (!inputIter.isDone()) {
			inputIter.currentSegment(seg);
			inputIter.next();
			if (!source.containsPoint(seg[0], seg[1])) {
				break;
			}
			currentX = seg[0];
			currentY = seg[1];
		}
		float[] path = new float[32];
		int ip = 0;
		if (source.findBoundaryPoint(currentX, currentY, seg[0], seg[1], pClip)) {
			// The segment crosses the source figure's outline; start at the clipping point.
			path[ip++] = (float) (pClip.getX());
			path[ip++] = (float) (pClip.getY());
			sourceBoundaryPoint.setLocation(pClip);
		} else {
			path[ip++] = seg[0];
			path[ip++] = seg[1];
			sourceBoundaryPoint.setLocation(seg[0], seg[1]);
		}
		// Copy the rest of the path; the target anchor stands in if no points are left.
		float targetX = (float) shape.getTargetProvider().getAnchorX(target);
		float targetY = (float) shape.getTargetProvider().getAnchorY(target);
		seg[0] = targetX;
		seg[1] = targetY;
		while (!inputIter.isDone()) {
			inputIter.currentSegment(seg);
			inputIter.next();
			// ip and the array length both stay even, so checking for equality before each pair
			// always leaves room for its x and y.
			if (ip == path.length) {
				float[] pathDup = new float[path.length * 2];
				System.arraycopy(path, 0, pathDup, 0, path.length);
				path = pathDup;
			}
			path[ip++] = seg[0];
			path[ip++] = seg[1];
		}
		// Look back from the end of the path for the last point outside the target figure.
		currentX = seg[0];
		currentY = seg[1];
		// ie walks back over the x,y pairs from the end. When it stops, ie - 1 is the x index of
		// the last kept point. If every point lies inside the target figure, ie ends at 0, en
		// becomes -1 and the output stays empty.
		int ie = ip;
		for (; ie > 1;) {
			seg[1] = path[--ie];
			seg[0] = path[--ie];
			if (target.containsPoint(seg[0], seg[1])) {
				// Still within the target figure's boundary so this point is dropped.
				currentX = seg[0];
				currentY = seg[1];
			} else {
				if (target.findBoundaryPoint(currentX, currentY, seg[0], seg[1], pClip)) {
					// Replace the following point with the clipping point on the target figure.
					ie++;
					if (ie + 2 > path.length) {
						float[] pathDup = new float[ie + 4];
						System.arraycopy(path, 0, pathDup, 0, path.length);
						path = pathDup;
					}
					path[++ie] = (float) pClip.x;
					path[++ie] = (float) pClip.y;
					targetBoundaryPoint.setLocation(pClip);
				} else {
					ie++;
					targetBoundaryPoint.setLocation(currentX, currentY);
				}
				break;
			}
		}
		// Index of the first point (i) and of the last point (en) of the remaining path.
		int i = 0;
		// en indexes the x of the last point, whose y is path[en+1]. At least two points remain
		// only while i < en.
		int en = ie - 1;
		// Shorten the start of the path by the source's minimum length.
		if (i < en) {
			float minimum = (float) shape.getSourceArrow().getMinLength(); 
			if (minimum > 0f) {
				float length = 0;
				float pathLen;
				for (;i < en && length < minimum;) {
					pathLen = path[i+2] - path[i];
					currentY = path[i+3] - path[i+1];
					pathLen = (float) Math.sqrt((double)(pathLen * pathLen + currentY * currentY));
					length += pathLen;
					if (length > minimum) {
						// Moves the start to a point length - minimum before the segment end. With
						// segments of 10 and 10 and a minimum of 15, length goes 10, then 20, and
						// the start lands 5 before the third point, 15 along the path. If the path
						// is no longer than the minimum, i reaches en and nothing is output.
						path[i] = path[i+2] - (length - minimum) * (path[i+2] - path[i]) / pathLen; 
						path[i+1] = path[i+3] - (length - minimum) * (path[i+3] - path[i+1]) / pathLen;
						break;
					}
					i += 2;
				}
			}
		}
		// Shorten the end of the path by the target's minimum length.
		if (i < en) {
			float minimum = (float) shape.getTargetArrow().getMinLength(); 
			if (minimum > 0f) {
				float length = 0;
				float pathLen;
				for (;i < en && length < minimum;) {
					pathLen = path[en-2] - path[en];
					currentY = path[en-1] - path[en+1];
					pathLen = (float) Math.sqrt((double)(pathLen * pathLen + currentY * currentY));
					length += pathLen;
					if (length > minimum) {
						path[en] = path[en-2] - (length - minimum) * (path[en-2] - path[en]) / pathLen; 
						path[en+1] = path[en-1] - (length - minimum) * (path[en-1] - path[en+1]) / pathLen;
						break;
					}
					en -= 2;
				}
			}
		}
		if (i < en) {
			float offset = (float) (shape.getSourceArrow().getScale()) * unit;
			if (offset > 0f) {
				// Cut the start of the path where it leaves the circle of radius offset around the first point.
				sourceX = path[i];
				sourceY = path[i+1];
				float offsetSq = offset * offset;
				for (;i < en;) {
					// Position of the segment start relative to the circle center.
					targetX = path[i] - sourceX;
					targetY = path[i+1] - sourceY;
					float targetDistSq = targetX * targetX + targetY * targetY; 
					// Position of the segment end relative to the circle center.
					float edgeX = path[i+2] - sourceX;
					float edgeY = path[i+3] - sourceY;
					if (edgeX * edgeX + edgeY * edgeY >= offsetSq) {
						// The segment leaves the circle: solve |start + root * edge| = offset for root.
						edgeX = path[i+2] - path[i]; 
						edgeY = path[i+3] - path[i+1];  
						float coefA = (edgeX * edgeX) + (edgeY * edgeY);
						float beta = 2 * ((targetX * edgeX) + (targetY * edgeY));
						// The constant term is negative because the segment start lies inside the
						// circle: it is the center on the first pass and the previous end
						// afterwards. So the discriminant is positive and only the + root can fall
						// in [0, 1].
						float squareArgRoot = (beta * beta) - (4 * coefA *((targetX * targetX) + (targetY * targetY) - offsetSq));
						if (squareArgRoot >= 0) {
							float root = (-beta + (float)Math.sqrt(squareArgRoot)) / (2 * coefA);
							if (root >= 0 && root <= 1) {
								path[i] += root * edgeX;
								path[i+1] += root * edgeY;
								// Add a short lead-in point that keeps the direction towards the circle center.
								if (targetDistSq > 0 && i >= 2) {
									targetDistSq = (float)Math.sqrt(targetDistSq);
									path[i-2] = path[i] - targetX * 0.1f / targetDistSq;
									path[i-1] = path[i+1] - targetY * 0.1f / targetDistSq;
									i -= 2;
								}
							}
						}
						// Bit 4 is set once a segment reaches the circle, whether or not the cut
						// above was applied.
						state |= 4;
						break;
					}
					i += 2;
				}
			}
		}
		if (i < en) {
			float offset = (float) (shape.getTargetArrow().getScale()) * unit;
			if (offset > 0f) {
				// Cut the end of the path where it enters the circle of radius offset around the last point.
				targetX = path[en];
				targetY = path[en+1];
				float offsetSq = offset * offset;
				for (;i < en;) {
					// Position of the segment end relative to the circle center.
					float edgeX = path[en] - targetX;
					float edgeY = path[en+1] - targetY;
					float targetDistSq = edgeX * edgeX + edgeY * edgeY; 
					// Position of the segment start relative to the circle center.
					currentX = path[en-2] - targetX;
					currentY = path[en-1] - targetY;
					if (currentX * currentX + currentY * currentY >= offsetSq) {
						// The segment enters the circle: solve |end + root * edge| = offset for root.
						currentX = path[en-2] - path[en];
						currentY = path[en-1] - path[en+1];
						float coefA = (currentX * currentX) + (currentY * currentY);
						float beta = 2 * ((edgeX * currentX) + (edgeY * currentY));
						float squareArgRoot = (beta * beta) - (4 * coefA *((edgeX * edgeX) + (edgeY * edgeY) - offsetSq));
						if (squareArgRoot >= 0) {
							float root = (-beta + (float)Math.sqrt(squareArgRoot)) / (2 * coefA);
							if (root >= 0 && root <= 1) {
								path[en] += root * currentX;
								path[en+1] += root * currentY;
								// Add a short lead-out point that keeps the direction towards the circle center.
								if (targetDistSq > 0 && en + 3 < path.length) {
									targetDistSq = (float)Math.sqrt(targetDistSq);
									path[en+2] = path[en] - edgeX * 0.1f / targetDistSq;
									path[en+3] = path[en+1] - edgeY * 0.1f / targetDistSq;
									en += 2;
								}
							}
						}
						state |= 8;
						break;
					}
					en -= 2;
				}
			}
		}
		output.reset();
		if (i < en) {
			// Copy all remaining points from i to en.
			output.moveTo(path[i++], path[i++]);
			while (i <= en) {
				output.lineTo(path[i++], path[i++]);
			}
		}
		return state;
	}
	
	/**
	 * Computes a chain of straight lines from the source to the target through the bends of the shape's route,
	 * clipped by the source and target figures and shortened by the minimum lengths and cap offsets of
	 * the shape's source and target measures.
	 * 
	 * @param shape the shape object that is tracing an end-to-end path.
	 * @param	output a GeneralPath buffer object to hold the output path.
	 * @param	sourceBoundaryPoint a point to hold the calculated boundary point on the source figure if any.
	 * @param	targetBoundaryPoint a point to hold the calculated boundary point on the target figure if any.
	 * @return 4 if the source end was trimmed for its cap, 8 if the target end was, or both.
	 */
	public static byte computeEdgePath(final ShapeBase shape, GeneralPath output, Point2D sourceBoundaryPoint, Point2D targetBoundaryPoint) {
		byte state = 0;
		final SelectionList tempRoute = shape.bends;
		// pClip is reused from Scratch, so it is zeroed before use.
		final Point2D.Double pClip = SharedScratch.get().point;
		pClip.y = pClip.x = 0;
		final Figure source = shape.getSourceFigure();
		final Figure target = shape.getTargetFigure();
		final PointProvider sourceProvider = shape.getSourceProvider();
		final PointProvider targetProvider = shape.getTargetProvider();
		boolean overlapFound = false;

		// Every early return below leaves output empty. Boundary points set before that return
		// keep their values.
		output.reset();

		// Start point: the source anchor, clipped on the source figure if the anchor lies inside it.
		double currentX = sourceProvider.getAnchorX(source);
		double currentY = sourceProvider.getAnchorY(source);
		ListNode start = tempRoute.firstNode();
		ListNode sourceEnd = null;
		if (source.containsPoint(currentX, currentY)) { 
			double oldX = currentX;
			double oldY = currentY;
			// Look for the first route segment that leaves the source figure.
			for (; start != null; start = start.next()) {
				Bend b = (Bend) start.value();
				overlapFound = sourceProvider.clip(source, oldX, oldY, b.getX(), b.getY(), pClip);
				if (overlapFound) {
					currentX = pClip.x;
					currentY = pClip.y;
					// sourceEnd is the last route node inside the source figure, or null when the
					// first route segment already leaves it. Bends up to it are never drawn.
					sourceEnd = start.prev();
					break;
				}
				oldX = b.getX();
				oldY = b.getY();
			}
			if (!overlapFound && start == null) {
				// All bends lie within the source figure; clip the segment towards the target anchor.
				overlapFound = sourceProvider.clip(source, oldX, oldY, targetProvider.getAnchorX(target), targetProvider.getAnchorY(target), pClip);
				if (overlapFound) {
					sourceEnd = tempRoute.lastNode();
					currentX = pClip.x;
					currentY = pClip.y;
				}
			}
			if (!overlapFound) {
				return state;
			}
		}
		
		sourceBoundaryPoint.setLocation(currentX, currentY);

		// End point: the target anchor, clipped on the target figure if the anchor lies inside it.
		boolean targetOverlapFound = false;
		double endX = targetProvider.getAnchorX(target);
		double endY = targetProvider.getAnchorY(target);
		ListNode finish = tempRoute.lastNode();
		ListNode term = null;
		boolean endsBefore = false;
		if (target.containsPoint(endX, endY)) { 
			double oldX = endX;
			double oldY = endY;
			// Look for the last route segment that enters the target figure (reverse order).
			for (; finish != null; finish = finish.prev()) {
				if (finish == sourceEnd) {
					// The remaining bends lie within the source figure; clip the segment towards the start point.
					targetOverlapFound = targetProvider.clip(target, oldX, oldY, currentX, currentY, pClip);
					if (!targetOverlapFound) {
						output.reset();
						return state;
					}
					endX = pClip.x;
					endY = pClip.y;
					// term is the first node after the bends to draw. endsBefore records that the
					// remaining bends lie inside the source figure, so none of them is drawn.
					term = finish.next();
					endsBefore = true;
					break;
				}
				Bend b = (Bend) finish.value();
				double bendX = b.getX();
				double bendY = b.getY();
				targetOverlapFound = targetProvider.clip(target, oldX, oldY, bendX, bendY, pClip);
				if (targetOverlapFound) {
					endX = pClip.x;
					endY = pClip.y;
					term = finish.next();
					break;
				}
				oldX = bendX;
				oldY = bendY;
			}
			if (!targetOverlapFound) {
				targetOverlapFound = targetProvider.clip(target, oldX, oldY, currentX, currentY, pClip);
				if (targetOverlapFound) {
					// A clipping point within the source figure is of no use.
					if (source.containsPoint(pClip.x, pClip.y)) {
						targetOverlapFound = false;
					}
					endX = pClip.x;
					endY = pClip.y;
					// No route segment enters the target figure, so finish is null here and no
					// bend is drawn.
					term = sourceEnd;
				}
			}
			if (!targetOverlapFound) {
				return state;
			}
		}
		
		targetBoundaryPoint.setLocation(endX, endY);

		double unitSize = shape.getUnit();
		ListNode tempNode = start;
		// Minimum length at the start.
		double minimumLength = shape.getSourceArrow().getMinLength();
		if (minimumLength > 0) {
			double nextX;
			double nextY;
			if (tempNode != term && tempNode != null) {
				Bend b = (Bend) tempNode.value();
				nextX = b.getX();
				nextY = b.getY();
			} else {
				nextX = endX;
				nextY = endY;
			}
			double offsetX = nextX - currentX; 
			double offsetY = nextY - currentY;
			double length = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
			if (length > minimumLength) {
				// The first segment is long enough.
				currentX += offsetX * minimumLength / length;
				currentY += offsetY * minimumLength / length;
			} else {
				if (tempNode == term) {
					return state;  
				}
				// Walk along the route until the minimum length is reached.
				double prevX = currentX;
				double prevY = currentY;
				double travelled = 0;
				// On leaving this loop, tempNode is the first bend after the new start point,
				// which is the first bend still to be drawn.
				for (; tempNode != term && travelled < minimumLength; tempNode = tempNode.next()) {
					Bend b = (Bend) tempNode.value();
					offsetX = b.getX() - prevX; 
					offsetY = b.getY() - prevY;
					length = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
					travelled += length;
					if (travelled >= minimumLength) {
						// With segments of 10 and 20 and a minimum of 25, travelled reaches 30 at
						// the second bend, so the start lands 5 before it.
						currentX = b.getX() - (travelled - minimumLength) * offsetX / length;
						currentY = b.getY() - (travelled - minimumLength) * offsetY / length;
						break;
					}
					prevX = b.getX();
					prevY = b.getY();
				}
				if (tempNode == term && travelled < minimumLength) {
					// The last segment up to the end point is included.
					offsetX = endX - prevX; 
					offsetY = endY - prevY;
					length = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
					double total = travelled + length;
					// The negated test also returns when total is NaN.
					if (!(total >= minimumLength)) {
						return state;  
					}
					currentX = endX - (total - minimumLength) * offsetX / length;
					currentY = endY - (total - minimumLength) * offsetY / length;
				}
			}
		}
		// Minimum length at the end.
		minimumLength = shape.getTargetArrow().getMinLength();
		if (minimumLength > 0) {
			double nextX;
			double nextY;
			if (finish != sourceEnd && finish != null) {
				Bend b = (Bend) finish.value();
				nextX = b.getX();
				nextY = b.getY();
			} else {
				nextX = currentX;
				nextY = currentY;
			}
			double offsetX = nextX - endX; 
			double offsetY = nextY - endY;
			double length = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
			if (length > minimumLength) {
				// The last segment is long enough.
				endX += offsetX * minimumLength / length;
				endY += offsetY * minimumLength / length;
			} else {
				if (finish == sourceEnd || finish == null) {
					return state;  
				}
				// Walk back along the route until the minimum length is reached.
				double prevX = endX;
				double prevY = endY;
				double travelled = 0;
				// finish ends as the last bend before the new end point, mirroring tempNode at the
				// start.
				for (; finish != sourceEnd && travelled < minimumLength; finish = finish.prev()) { 
					Bend b = (Bend) finish.value();
					offsetX = b.getX() - prevX; 
					offsetY = b.getY() - prevY;
					length = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
					travelled += length;
					if (travelled >= minimumLength) {
						endX = b.getX() - (travelled - minimumLength) * offsetX / length;
						endY = b.getY() - (travelled - minimumLength) * offsetY / length;
						break;
					}
					prevX = b.getX();
					prevY = b.getY();
				}
				if (finish == sourceEnd && travelled < minimumLength) {
					// The first segment from the start point is included.
					offsetX = currentX - prevX; 
					offsetY = currentY - prevY;
					length = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
					double total = travelled + length;
					if (!(total >= minimumLength)) {
						return state;  
					}
					endX = currentX - (total - minimumLength) * offsetX / length;
					endY = currentY - (total - minimumLength) * offsetY / length;
				}
			}
		}
		// Cap at the start.
		double capSize = shape.getSourceArrow().getScale() * unitSize;
		if (capSize > 0) {
			double nextX;
			double nextY;
			if (tempNode == null) {
				nextX = endX;
				nextY = endY;
			} else {
				Bend b = (Bend) tempNode.value();
				nextX = b.getX();
				nextY = b.getY();
			}
			double offsetX = nextX - currentX; 
			double offsetY = nextY - currentY;
			double length = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
			// The cap is cut only when the first segment is longer than it, and only then is bit 4
			// set. A cap of 10 on a segment of length 30 moves the start a third of the way along.
			if (length > capSize) {
				currentX += offsetX * capSize / length;
				currentY += offsetY * capSize / length;
				state |= 4;
			} 
		}
		// Cap at the end.
		capSize = shape.getTargetArrow().getScale() * unitSize;
		if (capSize > 0) {
			double nextX;
			double nextY;
			if (finish == null) {
				nextX = currentX;
				nextY = currentY;
			} else {
				Bend b = (Bend) finish.value();
				nextX = b.getX();
				nextY = b.getY();
			}
			double offsetX = nextX - endX; 
			double offsetY = nextY - endY;
			double length = Math.sqrt(offsetX * offsetX + offsetY * offsetY);
			// As at the start, bit 8 is set only when the last segment is longer than the cap.
			if (length > capSize) {
				endX += offsetX * capSize / length;
				endY += offsetY * capSize / length;
				state |= 8;
			}
		}
		// Build the polyline through the remaining bends.
		output.moveTo((float)currentX, (float)currentY);
		// Draws the bends from tempNode through finish inclusive, with finish.getNext() as the
		// stop marker. With endsBefore set, no bend is drawn.
		if (finish != null && tempNode != null && !endsBefore) {
			ListNode p = finish.next();
			while (tempNode != p) {
				Bend b = (Bend) tempNode.value();
				output.lineTo((float)b.getX(), (float)b.getY());
				tempNode = tempNode.next();
			}
		}
		output.lineTo((float)endX, (float)endY);
		return state;
	}

	/**
	 * Builds the path of a loopback connection: a full circle through the source anchor and the
	 * shape's first control point, trimmed by {@link #trimPathEnds}.
	 * 
	 * @param shape the looping shape.
	 * @param	output the calculated path after the trimmed ends. 
	 * @param	sourceBoundaryPoint a point to hold the calculated boundary point on the source figure.
	 * @param	targetBoundaryPoint a point to hold the calculated boundary point on the target figure.
	 * @return the state returned by {@link #trimPathEnds}.
	 */
	public static byte buildLoopPath(final ShapeBase shape, GeneralPath output, Point2D sourceBoundaryPoint, Point2D targetBoundaryPoint) {
		final float directionalAccuracy = 0.2f;
		final Figure sourceFigure = shape.getSourceFigure();
		double sx = shape.getSourceProvider().getAnchorX(sourceFigure);
		double sy = shape.getSourceProvider().getAnchorY(sourceFigure);
		// The circle's diameter runs from the source anchor to the first control point.
		Bend b = shape.getControlPoint(0);
		// The midpoint of the anchor and the control point is the center, so the radius is half
		// their distance and the anchor lies on the circle.
		double centerX = 0.5 * (b.getX() + sx);
		double centerY = 0.5 * (b.getY() + sy);
		double radius = Point2D.distance(centerX , centerY, sx, sy);
		Arc2D.Float temp = new Arc2D.Float(Arc2D.OPEN);
		// Passing the corner at center minus radius makes the frame a square of side 2 * radius.
		temp.setFrameFromCenter(centerX , centerY, centerX-radius, centerY-radius);
		// Start and end the circle at the source anchor.
		temp.setAngleStart(new Point2D.Double(sx, sy));
		temp.setAngleExtent(360);
		// Flattening at 0.2 is finer than the 0.5 used in trimPathEnds, so the later flattening
		// keeps these points.
		PathIterator l = temp.getPathIterator(null, directionalAccuracy);

		GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO, 2);
		path.append(l, false);

		// Clip the ends of the loop.
		GeneralPath clippedPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, 4+shape.getExtraSegments());
		byte state = trimPathEnds(shape, path, clippedPath, sourceBoundaryPoint, targetBoundaryPoint);
		
		PathIterator clippedShape = clippedPath.getPathIterator(null);
		output.reset();
		output.append(clippedShape, false);
		return state;
	}

	/**
	 * Computes the path with {@link #computeEdgePath} and, if the shape has extra segments,
	 * rounds its bends with quadratic curves.
	 * 
	 * @param shape connects source and target.
	 * @param	path on output the smoothed path.
	 * @param	sourceBoundaryPoint a point to hold the calculated boundary point on the source figure.
	 * @param	targetBoundaryPoint a point to hold the calculated boundary point on the target figure.
	 * @return the state returned by {@link #computeEdgePath}.
	 */
	public static byte smoothPath(final ShapeBase shape, GeneralPath path, Point2D sourceBoundaryPoint, Point2D targetBoundaryPoint) {
		byte state = computeEdgePath(shape, path, sourceBoundaryPoint, targetBoundaryPoint);
		if (shape.getExtraSegments() > 0) {
			PathIterator p = path.getPathIterator(null); 
			// computeEdgePath writes a moveTo and at least one lineTo whenever it writes anything,
			// so a non-empty path has the two points read below.
			if (p.isDone()) {
				return state;
			}
			GeneralPath smoothPath = new GeneralPath(GeneralPath.WIND_NON_ZERO, 2 + shape.getExtraSegments());
			float[] coords = new float[2];
			float[] pointOld = new float[2];
			float[] pointCurrent = new float[2];
			float[] pointNew = new float[2];
			float[] pointVector = new float[2];
	        
			p.currentSegment(pointOld);
			p.next();
			smoothPath.moveTo(pointOld[0], pointOld[1]);
			p.currentSegment(pointCurrent);
			p.next();
			computeOffsetVector(pointOld, pointCurrent, pointVector);
			while (!p.isDone()) {
				p.currentSegment(pointNew);
				p.next();
				// Repeated points are skipped.
				if (pointNew[0] != pointCurrent[0] || pointNew[1] != pointCurrent[1]) {
					coords[0] = pointOld[0];
					coords[1] = pointOld[1];
					pointOld[0] = pointCurrent[0];
					pointOld[1] = pointCurrent[1];
					pointCurrent[0] = pointNew[0];
					pointCurrent[1] = pointNew[1];
					
					int orientation = Geometry.orientation(coords[0], coords[1], pointCurrent[0], pointCurrent[1], pointOld[0], pointOld[1]);
					if (orientation != 0) {
						// Round the bend with a quadratic curve controlled by the bend point.
						smoothPath.lineTo(pointOld[0]-pointVector[0], pointOld[1]-pointVector[1]);
						computeOffsetVector(pointOld, pointCurrent, pointVector);
						smoothPath.quadTo(pointOld[0], pointOld[1], pointOld[0]+pointVector[0], pointOld[1]+pointVector[1]);
					} else {
						// Collinear points need no rounding.
						computeOffsetVector(pointOld, pointCurrent, pointVector);
					}
				}
			}
			smoothPath.lineTo(pointCurrent[0], pointCurrent[1]);
			path.reset();
			// Flattening at 1.0 turns the quadratic curves back into line segments.
			path.append(smoothPath.getPathIterator(null, 1.0), false);
		}
		return state;
	}


	/**
	 * Computes the offset used to round a bend: the vector from the first to the second point,
	 * scaled to length 10, or halved if the points are less than 20 apart.
	 * @param pointOld the first point.
	 * @param pointCurrent the second point.
	 * @param pointVector receives the offset vector.
	 */
	private static void computeOffsetVector(float[] pointOld, float[] pointCurrent, float[] pointVector) {
		pointVector[0] = pointCurrent[0] - pointOld[0];
		pointVector[1] = pointCurrent[1] - pointOld[1];
		float length = (float)(Math.sqrt(pointVector[0] * pointVector[0] + pointVector[1] * pointVector[1]));
		float scale;
		// Each offset is at most half the segment length, so the cuts from the two ends of a
		// segment never cross. A length of 12 gives an offset of 6, and a length of 40 gives 10.
		if (length < 20) {
			scale = 0.5f; // Equals 10 / length at length 20.
		} else {
			scale = 10f / length;
		}
		pointVector[0] = scale * pointVector[0];
		pointVector[1] = scale * pointVector[1];
	}
	
	/**
	 * Checks whether a line segment has any point inside a rectangle.
	 *
	 * @param bounds the bounds of the rectangle
	 * @param x1 x coordinate of the first end of the line
	 * @param y1 y coordinate of the first end of the line
	 * @param x2 x coordinate of the second end of the line
	 * @param y2 y coordinate of the second end of the line
	 * @return true if the line intersects the rectangle. 
	 */
	public static final boolean lineIntersectsRect(Rectangle2D bounds, double x1, double y1, double x2, double y2) {
		double left = bounds.getX();
		double right = bounds.getX() + bounds.getWidth();
		double top = bounds.getY();
		double bottom = bounds.getY() + bounds.getHeight();
		// Cohen-Sutherland outcodes of both end points.
		int b1 = 0;
		int b2 = 0;
		// The comparisons use <= and >=, so a point on an edge counts as outside.
		if (x1 <= left) {
			b1 |= 1;
		}
		if (x1 >= right) {
			b1 |= 2;
		}
		if (y1 <= top) {
			b1 |= 4;
		}
		if (y1 >= bottom) {
			b1 |= 8;
		}
		if (x2 <= left) {
			b2 |= 1;
		}
		if (x2 >= right) {
			b2 |= 2;
		}
		if (y2 <= top) {
			b2 |= 4;
		}
		if (y2 >= bottom) {
			b2 |= 8;
		}
		// Both ends beyond the same edge.
		if ((b1 & b2) != 0) {
			return false;
		}
		// Both ends inside.
		if ((b1 | b2) == 0) {
			return true;
		}
		// For a vertical line m is infinite and xInt equals x1. For a horizontal line the division
		// yields an infinity or NaN, which fails the range test, so only the left and right tests
		// can succeed. Identical end points never get here, because their outcodes are equal and
		// one of the tests above has already returned.
		double m = (y2 - y1) / (x2 - x1);
		// Crossing of the bottom and top edges.
		double xInt = x1 + (bottom - y1) / m;
		if (xInt > left && xInt < right) {
			return true;
		}
		xInt = x1 + (top - y1) / m;
		if (xInt > left && xInt < right) {
			return true;
		}
		// Crossing of the left and right edges.
		double yInt = y1 + (left - x1) * m;
		if (yInt > top && yInt < bottom) {
			return true;
		}
		yInt = y1 + (right - x1) * m;
		if (yInt > top && yInt < bottom) {
			return true;
		}
		return false;
	}

	/**
	 * Returns a new polyline through the flattened points of the given path in reverse order.
	 * 
	 * @param strip an existing path.
	 * @return the reversed polyline.
	 */
	public static GeneralPath reversePath(GeneralPath strip) {
		GeneralPath path;
		float[] coordsTemp = new float[60]; 
		int j = 0;
		float[] coord = new float[2];
		PathIterator spi = strip.getPathIterator(null, 0.1);
		while (!spi.isDone()) {
			spi.currentSegment(coord);
			coordsTemp[j++] = coord[0];
			coordsTemp[j++] = coord[1];
			if (j == coordsTemp.length) {
				// Growth doubles the array, capped at an extra 300 floats: 60, 120, 240, 480, 780.
				// Each size stays even, so checking after each pair always leaves room for the
				// next one.
				float[] tmp = new float[Math.min(coordsTemp.length * 2, coordsTemp.length + 300)];
				System.arraycopy(coordsTemp, 0, tmp, 0, coordsTemp.length);
				coordsTemp = tmp;
			}
			spi.next();
		}
		// Start at the last point and trace back to the first one.
		path = new GeneralPath(GeneralPath.WIND_NON_ZERO, j/2+5);
		// coord still holds the last point, which becomes the first point of the reversed path. i
		// starts at the y of the point before it.
		path.moveTo(coord[0], coord[1]);
		int i = j-3;
		while (i >= 0) {
			// The indices descend, so y is read before x.
			float y = coordsTemp[i--];
			path.lineTo(coordsTemp[i--], y);
		}
		return path;
	}
}
