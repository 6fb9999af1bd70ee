/*
 * Draws live, timestamped series as a scrolling line chart in an Android View, with the newest
 * samples at the right edge and older ones further left. Callers create channels with addChannels
 * and append readings with addValue; each reading is stamped with the current time, and its x
 * position is its age in milliseconds inside the window xMinValue..xMaxValue. Each onDraw eases
 * the displayed bounds toward their targets, then drawAxes lays out the grid and refreshes the y
 * targets through updateBounds, then drawSeries builds one path per channel. drawSeries
 * invalidates again whenever data exists, so frames keep coming. Touch input moves only the x
 * targets, through scrollBy and zoomBy.
 */
package com.bridavan.elmscantoyota;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.ArrayList;

public class LineChart extends View {
	/**
	 * Colour for each channel, indexed directly by channel number for the line, the fill and the
	 * label, so channel indices must stay below the length of this array.
	 */
	public static final int[] palette = {
		Color.rgb(25,118,210), Color.rgb(67,160,71), Color.rgb(229,57,53),
		Color.rgb(255,179,0), Color.rgb(109,76,65), Color.rgb(94,53,177),
		Color.rgb(105,240,174), Color.rgb(121,134,203), Color.rgb(140,234,255),
		Color.rgb(245,199,0), Color.rgb(64,89,128), Color.rgb(106,150,31),
		Color.rgb(217,80,138), Color.rgb(254,149,7), Color.rgb(106,167,134),
		Color.rgb(217,184,162), Color.rgb(53,194,209), Color.rgb(255,102,0),
		Color.rgb(192,255,140), Color.rgb(149,165,124), Color.rgb(191,134,134),
		Color.rgb(179,48,80), Color.rgb(255,208,140), Color.rgb(179,100,53),
		Color.rgb(255,140,157),
	};
	
	/**
	 * One sample: timestamp is the System.currentTimeMillis value taken in addValue, and value may
	 * later be rewritten in place by smoothing; as a non-static inner class it needs an enclosing
	 * LineChart instance.
	 */
	public class chartValue {
		long timestamp;
		double value;
	}
	
	// Settings
	private Paint		axisPaint;
	private Paint		linePaint;
	private Paint		fillPaint;
	private Paint		gridPaint;
	private Paint		labelPaint;
	private float		strokeWidth;
	private float		axisWidth;
	private float		padding;
	/**
	 * Label size comes from the bounds of a digit string measured in init and setTypeface; when
	 * axes are drawn, this strip is reserved below and to the right of the plot area.
	 */
	private float		labelHeight;
	private float		labelWidth;
	private boolean		antiAlias;
	
	// Bounds
	private double		yMinValue = 0;
	/**
	 * When yMinValue and yMaxValue are both zero, updateBounds treats the y range as unset and
	 * copies its first targets straight in instead of easing toward them.
	 */
	private double		yMaxValue = 0;
	private double		xMinValue = 0;
	/**
	 * X bounds are ages in milliseconds: 0 maps to the right edge (now) and 30000 maps to the left
	 * edge (thirty seconds ago).
	 */
	private double		xMaxValue = 30 * 1000;
	/**
	 * zoomBy keeps the window width, xMax minus xMin, between these two scales, which default to
	 * 10 s and 60 s.
	 */
	private double		xMinScale = 10 * 1000;
	private double		xMaxScale = 60 * 1000;
	
	// Animation targets for bounds
	private double		targetYMin = yMinValue;
	/**
	 * Targets are where the bounds should end up; animateBounds moves the displayed values toward
	 * them, while the public setters write both so the change takes effect at once.
	 */
	private double		targetYMax = yMaxValue;
	private double		targetXMin = xMinValue;
	private double		targetXMax = xMaxValue;
	
	// Chart layout
	private boolean	debug = false;
	/**
	 * The outer index is the channel and each inner list holds that channel's samples oldest
	 * first; addValue appends only at the end and removes only from the front, and the index
	 * searches below rely on that order.
	 */
	private ArrayList<ArrayList<chartValue>> chartData;
	private Path linePath;
	private Path fillPath;
	private RectF clipBounds;
	private PointF segmentStart;
	private PointF segmentEnd;
	private int		verticalLabelsCount = 6;
	private int		horizontalLabelsCount = 6;
	/**
	 * A value of -1 means no channel is highlighted; any other value limits updateBounds to that
	 * channel and adds a fill under its curve.
	 */
	private int focusIndex = -1;
	private boolean	filled = false;
	private boolean	drawAxis = true;
	// How rendered data is cleared if this is an updatable chart.
	private int maxDataTime = (5 * 60 * 1000);	// Clear data older than this
	
	
	// Touch data
	private static final int TOUCH_MODE_NONE = 0;
	/**
	 * Only ZOOM_X changes behaviour on ACTION_MOVE; ZOOM_Y and NONE both fall through to
	 * scrolling.
	 */
	private static final int TOUCH_MODE_ZOOM_X = 2;	// Fingers spread mostly horizontally
	private static final int TOUCH_MODE_ZOOM_Y = 3;	// Fingers spread mostly vertically
	private int touchMode = TOUCH_MODE_NONE;
	/**
	 * Gives the straight-line distance between pointers 0 and 1; callers must first check that two
	 * pointers are down.
	 */
	private static float getPinchSpacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return (float)Math.sqrt(x * x + y * y);
	}
	private static float getPinchWidthX(MotionEvent event) {
		return Math.abs(event.getX(0) - event.getX(1));
	}
	private static float getPinchHeightY(MotionEvent event) {
		return Math.abs(event.getY(0) - event.getY(1));
	}
	/**
	 * Writes into the given point instead of returning a new one, which avoids an allocation per
	 * event.
	 */
	private static void midpoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	/**
	 * Read only to require at least 10 px between the fingers before a zoom mode is chosen.
	 */
	private float		pinchSpacing;			// The distance between two fingers that were last checked for zoom
	/**
	 * Refreshed after every zoom step, so each ACTION_MOVE zooms by the change since the previous
	 * event rather than since the pinch began.
	 */
	private float		pinchDeltaX;			// Horizontal distance between the two fingers
	private float		pinchDeltaY;			// Vertical distance between the two fingers
	/**
	 * The scroll step on ACTION_MOVE is the current x minus this x, and the value is updated at
	 * the end of each DOWN and non-zoom MOVE event.
	 */
	private PointF		lastTouch;				// Scroll dragging stuff
	private PointF		midPoint = new PointF();// The focus point between two pinching fingers
	
	// Viewport velocity
	private VelocityTracker velocityTracker = null;
	
	// Drawing
	private float[] points = new float[] {};	// Reused point buffer for drawing, to minimise allocations.
	
	private boolean	cubic = false;				// Whether we use Bezier curves or straight lines
	private boolean	smooth = true;				// Whether runs of repeated values are interpolated

	/**
	 * init must run before anything else, because every other method uses the paints, paths and
	 * channel list that it creates.
	 */
	public LineChart(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	/**
	 * Scans forward for the first sample no older than xMaxValue, then steps back extraPadding
	 * samples so the line enters from beyond the left edge. Example: now = 100000, xMaxValue =
	 * 30000 and timestamps 60000, 65000, 72000, 80000 give a cutoff of 70000 and a first index of
	 * 2; a padding of 2 then returns 0. The result is -1 for an unknown or empty channel.
	 */
	protected int findStartIndex(int channel, long currentTime, int extraPadding) {
		if (channel >= chartData.size()) {
			return -1;
		}
		ArrayList<chartValue> chartValues = chartData.get(channel);

		if (chartValues.isEmpty()) {
			return -1;
		}
		
		int startIndex = 0;
		for (startIndex = 0; startIndex < chartValues.size(); startIndex++) {
			if (!(chartValues.get(startIndex).timestamp < currentTime - xMaxValue)) {
				break;
			}
		}
		// Padding is clamped at index 0, so a window that starts before the oldest sample still
		// yields a valid start.
		if (startIndex >= extraPadding) {
			startIndex -= extraPadding;
		}
		else {
			startIndex = 0;
		}
		return startIndex;
	}
	
	/**
	 * Scans backward for the last sample at least xMinValue old, adds extraPadding and caps the
	 * result at the size, which makes it an exclusive end index. With xMinValue = 0 no sample is
	 * newer than now, so the scan stops at the last index and the result equals the size.
	 */
	protected int findEndIndex(int channel, long currentTime, int extraPadding) {
		if (channel >= chartData.size()) {
			return -1;
		}
		ArrayList<chartValue> chartValues = chartData.get(channel);
		
		if (chartValues.isEmpty()) {
			return -1;
		}

		int endIndex = chartValues.size() - 1;
		for (endIndex = chartValues.size() - 1; endIndex >= 0; endIndex--) {
			if (!(chartValues.get(endIndex).timestamp > currentTime - xMinValue)) {
				break;
			}
		}
		// A result equal to the list size means the newest sample is in range; drawSeries checks
		// exactly this to decide whether to extrapolate.
		endIndex = Math.min(endIndex + extraPadding, chartValues.size());
		
		return endIndex;
	}
	
	/**
	 * Frames are counted over windows longer than one second, and the count from the last finished
	 * window is shown as the fps label.
	 */
	private long fpsWindowStart = System.currentTimeMillis();// keep track of frames / second in case we're too slow
	private long frameCount = 0;
	private long lastFps = 0;
	
	// Draws the axis lines, every channel's curve and the per-channel / fps labels.
	private void drawSeries(Canvas canvas) {
		int appHeight;
		int appWidth;

		if (drawAxis) {
			// Plot size is the view size minus the label strip, padding on both sides and half the
			// axis stroke; drawAxes uses the same formula so the grid and the curves line up.
			// Example: a height of 400 with a label height of 14, padding of 3 and an axis width
			// of 6 gives 400 - 14 - 6 - 3 = 377.
			appHeight = (int)(getHeight() - labelHeight - (padding * 2) - (axisWidth / 2));
			appWidth = (int)(getWidth() - labelWidth - (padding * 2) - (axisWidth / 2));
			canvas.drawLine(0, appHeight, appWidth + (axisWidth / 2), appHeight, axisPaint);
			canvas.drawLine(appWidth, appHeight - (axisWidth / 2), appWidth, 0, axisPaint);
		}
		else {
			appHeight = getHeight();
			appWidth = getWidth();
		}

		// The save is taken before clipping so that restoreToCount removes the clip again before
		// the fps label is drawn.
		int saveCount = canvas.save();
		labelPaint.setTextAlign(Paint.Align.RIGHT);
		// Clip to chart bounds, which includes padding for line thickness and linecaps
		canvas.clipRect(0, 0, appWidth - (axisWidth / 2), appHeight - (axisWidth / 2));
		// Precalc this part for other stuff that needs it
		clipBounds.set(-axisWidth * 32, -axisWidth * 32, appWidth + (axisWidth * 32), appHeight + (axisWidth * 32));
		// One timestamp serves every channel, so all curves share the same age-to-x mapping within
		// a frame.
		long currentTime = System.currentTimeMillis();
		int segmentCount;
		
		// For each channel...
		int dataIndex;
		// dataIndex stays in scope after the loop so the fps label can be placed just below the
		// last channel's label.
		for (dataIndex = 0; dataIndex < chartData.size(); dataIndex++) {
			// Select the paint
			linePaint.setColor(palette[dataIndex]);
			
			ArrayList<chartValue> chartValues = chartData.get(dataIndex);
			// A channel needs two samples for the extrapolated point and for the interval label,
			// so shorter channels are skipped.
			if (chartValues.size() <= 1) {
				continue;
			}
			
			linePath.reset();
			
			// Store the visible curve points.
			int startIndex = findStartIndex(dataIndex, currentTime, 2);
			int endIndex = findEndIndex(dataIndex, currentTime, 2);
			segmentCount = endIndex - startIndex;
			// The buffer only grows and is reused across frames; the extra 4 floats leave room for
			// the extrapolated point.
			if (points.length < ((segmentCount * 2) + 4)) {
				points = new float[(segmentCount * 2) + 4];	
			}

			int drawIndex = 0;
			for (drawIndex = startIndex; drawIndex < endIndex; drawIndex++) {
				chartValue drawValue = chartValues.get(drawIndex);
				// Age minus xMinValue is normalised over the window width and mapped from appWidth
				// down to 0. Example: xMin 0, xMax 30000 and an age of 15000 give 0.5, which is
				// half of appWidth.
				points[(drawIndex - startIndex) * 2] = (float)lerp(appWidth, 0, ((currentTime - drawValue.timestamp) - xMinValue) / (xMaxValue - xMinValue));
				// A value equal to yMinValue maps to appHeight (the bottom) and one equal to
				// yMaxValue maps to 0 (the top).
				points[(drawIndex - startIndex) * 2 + 1] = (float)lerp(appHeight, 0, (float)((drawValue.value - yMinValue) / (yMaxValue - yMinValue)));
			}
			labelPaint.setColor(palette[dataIndex]);
			// If the data reaches the newest value, extrapolate one more point past it.
			if (endIndex == chartValues.size()) {
				// Take the last two points, stretch the line to offscreen
				// X
				long drawTime = chartValues.get(endIndex - 1).timestamp;
				// The extra point continues the last segment for twice its length. Example:
				// samples at times 1000 and 1100 with values 5 and 7 give a point at 1300 with
				// value 11; its negative age puts it to the right of appWidth, where the clip
				// hides it.
				long deltaTime = drawTime - chartValues.get(endIndex - 2).timestamp;
				drawTime = chartValues.get(endIndex - 1).timestamp + deltaTime * 2;
				// Y
				double drawValue = chartValues.get(endIndex - 1).value;
				double valueDelta = drawValue - chartValues.get(endIndex - 2).value;
				drawValue += valueDelta * 2;
				
				// Save the point
				points[segmentCount * 2] = (float)lerp(appWidth, 0, ((currentTime - drawTime) - xMinValue) / (xMaxValue - xMinValue));
				points[(segmentCount * 2) + 1] = (float)lerp(appHeight, 0, (float)((drawValue - yMinValue) / (yMaxValue - yMinValue)));
				// The extrapolated point is counted so that the clipping and path loops include
				// it.
				segmentCount++;
			}
			
			// Clip each straight segment to the padded bounds.
			if (!this.cubic) {
				// Each segment is clipped against clipBounds, which is the plot area widened by 32
				// axis widths; a clipped end point written back here becomes the start of the next
				// segment. In cubic mode this clipping is skipped.
				for (int i = 1; i < segmentCount; i++) {
					segmentStart.set(points[(i - 1) * 2], points[(i - 1) * 2 + 1]);
					segmentEnd.set(points[i * 2], points[i * 2 + 1]);
					
					if (clipLine(segmentStart, segmentEnd, clipBounds)) {
						points[(i - 1) * 2] = segmentStart.x;
						points[(i - 1) * 2 + 1] = segmentStart.y;
						points[i * 2] = segmentEnd.x;
						points[i * 2 + 1] = segmentEnd.y;
					}
					else {
						// A segment lying wholly outside is rejected by clipLine, so both of its
						// end points are clamped into the widened rectangle instead, which keeps
						// the path coordinates bounded.
						points[(i - 1) * 2] = Math.max(clipBounds.left, points[(i - 1) * 2]);
						points[(i - 1) * 2] = Math.min(clipBounds.right, points[(i - 1) * 2]);
						points[(i - 1) * 2 + 1] = Math.max(clipBounds.top, points[(i - 1) * 2 + 1]);
						points[(i - 1) * 2 + 1] = Math.min(clipBounds.bottom, points[(i - 1) * 2 + 1]);
						points[i * 2] = Math.max(clipBounds.left, points[i * 2]);
						points[i * 2] = Math.min(clipBounds.right, points[i * 2]);
						points[i * 2 + 1] = Math.max(clipBounds.top, points[i * 2 + 1]);
						points[i * 2 + 1] = Math.min(clipBounds.bottom, points[i * 2 + 1]);
					}
				}
			}

			// Put the clipped points on the rope
			linePath.reset();
			linePath.moveTo(points[0], points[1]);
			if (cubic) {
				int count = segmentCount;
				for (int i = 1; i < count; i++) {
					// At the ends the neighbour indices are clamped to the first point or to the
					// current point, so the tangents there use the points that exist.
					final int iBeforePrev = (i == 1) ? 0 : i - 2;
					final int iPrev = i - 1;
					final int iNext = (count > i + 1) ? i + 1 : i;

					// Tension of the curve between the points.
					final float cTension = 0.15f;
					// The first control point leaves the previous point along (current minus the
					// one before previous) times 0.15, and the second comes back from the current
					// point along (next minus previous) times 0.15. Example: x values 0, 10, 20
					// with i = 1 give cp1x = 1.5 and cp2x = 10 - 3 = 7.
					final float cX1 = (points[i * 2] - points[iBeforePrev * 2]) * cTension;
					final float cY1 = (points[i * 2 + 1] - points[iBeforePrev * 2 + 1]) * cTension;
					final float cX2 = (points[iNext * 2] - points[iPrev * 2]) * cTension;
					final float cY2 = (points[iNext * 2 + 1] - points[iPrev * 2 + 1]) * cTension;
					float cp1x = points[iPrev * 2] + cX1;
					float cp1y = points[iPrev * 2 + 1] + cY1;
					float cp2x = points[i * 2] - cX2;
					float cp2y = points[i * 2 + 1] - cY2;
					float ex = points[i * 2];
					float ey = points[i * 2 + 1];
					linePath.cubicTo(cp1x, cp1y,
							cp2x, cp2y,
							ex, ey);
				}
			}
			else {
				for (int i = 1; i < segmentCount; i++) {
					linePath.lineTo(points[i * 2], points[i * 2 + 1]);
				}
			}
			canvas.drawPath(linePath, linePaint);
			
			// The fill copies the curve, drops from its last point to the bottom edge, runs back
			// along the bottom to the first x and closes the shape at the first point.
			if (dataIndex == focusIndex || filled) {
				fillPath.reset();
				fillPath.addPath(linePath);
				// points[(segmentCount * 2) - 2] is the x of the final point, including the
				// extrapolated one.
				fillPath.lineTo(points[(segmentCount * 2) - 2], appHeight);
				fillPath.lineTo(points[0], appHeight);
				fillPath.lineTo(points[0], points[1]);
				fillPaint.setColor(withAlpha(palette[dataIndex], 64));
				canvas.drawPath(fillPath, fillPaint);
			}
			
			// Shows the gap in milliseconds between the two newest samples; each channel's label
			// sits 1.5 label heights below the previous one.
			canvas.drawText((chartValues.get(chartValues.size() - 1).timestamp - chartValues.get(chartValues.size() - 2).timestamp) + " ms", appWidth * 0.99f, labelHeight * ((dataIndex * 1.5f) + 1.5f), labelPaint);
		}
		canvas.restoreToCount(saveCount);
		
		// Calling invalidate from inside the draw requests the next frame, so the chart keeps
		// redrawing for as long as some channel holds two or more samples.
		if (!hasNoData()) {
			labelPaint.setColor(Color.BLACK);
			canvas.drawText(lastFps + " fps", appWidth * 0.99f, labelHeight * ((dataIndex * 1.5f) + 1.5f), labelPaint);
			// When a window longer than one second ends, its frame count becomes lastFps and
			// counting restarts from zero.
			if ((currentTime - fpsWindowStart) > 1000) {
				fpsWindowStart = currentTime;
				lastFps = frameCount;
				frameCount = 0;
			}
			frameCount += 1;
			invalidate();
		}
	}
	
	/**
	 * These are Cohen–Sutherland region bits; left and right cannot both be set, and neither can
	 * top and bottom, because each pair is tested with else-if.
	 */
	private final int codeLeft = 1;
	private final int codeRight = 2;
	private final int codeBottom = 4;
	private final int codeTop = 8;
	/**
	 * Top means a y smaller than rect.top, which is the upper side in screen coordinates.
	 */
	private int computeOutcode(PointF p, RectF rect) {
		int result = 0;
		if (p.x < rect.left) {
			result |= codeLeft;
		}
		else if (p.x > rect.right) {
			result |= codeRight;
		}
		if (p.y < rect.top) {
			result |= codeTop;
		}
		else if (p.y > rect.bottom) {
			result |= codeBottom;
		}
		
		return result;
	}
	// Clips arbitrary line to within a viewport
	private boolean clipLine(PointF p1, PointF p2, RectF bounds) {
		// p1 and p2 are changed in place. Each pass moves one outside end point onto the edge line
		// named by its bits, until both points are inside (returns true) or both share an outside
		// region (returns false, with the points partly moved).
		int outcode1 = computeOutcode(p1, bounds);
		int outcode2 = computeOutcode(p2, bounds);
		int outcodeOut;
		double x = 0;
		double y = 0;

		
		for(;;) {
			if ((outcode1 | outcode2) == 0) {
				return true;
			} else if ((outcode1 & outcode2) != 0) {
				return false;
			} else {
				// failed both tests, so calculate the line segment to clip
				// from an outside point to an intersection with clip edge

				// At least one endpoint is outside the clip rectangle; pick it.
				outcodeOut = (outcode1 != 0) ? outcode1 : outcode2;

				// Now find the intersection point;
				// use formulas y = y1 + slope * (x - x1), x = x1 + (1 / slope) * (y - y1)
				if ((outcodeOut & codeBottom) != 0) { // point is below the rectangle
					
					// The other point is not below the rectangle, so the two y values differ and
					// the division is defined. Example: p1 (0,0), p2 (10,20) and bottom 10 give x
					// = 0 + 10 * 10 / 20 = 5.
					x = p1.x + (p2.x - p1.x) * (bounds.bottom - p1.y) / (p2.y - p1.y);
					y = bounds.bottom;
				} else if ((outcodeOut & codeTop) != 0) { // point is above the rectangle
					x = p1.x + (p2.x - p1.x) * (bounds.top - p1.y) / (p2.y - p1.y);
					y = bounds.top;
				} else if ((outcodeOut & codeRight) != 0) { // point is to the right of rectangle
					y = p1.y + (p2.y - p1.y) * (bounds.right - p1.x) / (p2.x - p1.x);
					x = bounds.right;
				} else if ((outcodeOut & codeLeft) != 0) { // point is to the left of rectangle
					y = p1.y + (p2.y - p1.y) * (bounds.left - p1.x) / (p2.x - p1.x);
					x = bounds.left;
				} else {
					x = 0;
					y = 0;
				}

				// Now we move outside point to intersection point to clip
				// and get ready for next pass.
				if (outcodeOut == outcode1) {
					p1.x = (float) x;
					p1.y = (float) y;
					// The outcode is recomputed because the moved point can still lie outside on
					// the other axis.
					outcode1 = computeOutcode(p1, bounds);
				} else {
					p2.x = (float) x;
					p2.y = (float) y;
					outcode2 = computeOutcode(p2, bounds);
				}
			}
		}
	}

	/**
	 * Recomputes targetYMin and targetYMax from the samples inside the current x window, using
	 * either every channel or only the focused one. It changes only the targets; animateBounds
	 * moves the displayed range toward them.
	 */
	protected void updateBounds() {
		if (chartData.isEmpty()) {
			return;
		}

		boolean initialized = false;
		int rangeMinimum = 0;
		int rangeMaximum = chartData.size();
		if (focusIndex >= 0) {
			// If the focused channel has fewer than two samples, the scan starts at channel 0 but
			// still stops after focusIndex. Example: focusIndex 2 with one sample in channel 2
			// scans channels 0, 1 and 2.
			rangeMinimum = focusIndex < chartData.size() && chartData.get(focusIndex).size() > 1 ? focusIndex : 0;
			rangeMaximum = focusIndex + 1;
		}
		long currentTime = System.currentTimeMillis();
		int startIndex = 0;
		int endIndex = 0;
		// Must first find at least one initial value.
		for (int i = rangeMinimum; i < rangeMaximum; i++) {
			if (chartData.get(i).isEmpty()) {
				continue;
			}
			startIndex = findStartIndex(i, currentTime, 2);
			endIndex = findEndIndex(i, currentTime, 2);
			if (endIndex - startIndex <= 0) {
				continue;
			}
			// The targets are seeded from a visible sample so the comparisons below are not made
			// against the previous frame's range; the loop does not break, so the last channel
			// with visible samples does the seeding.
			targetYMax = targetYMin = chartData.get(i).get(startIndex).value;
			initialized = true;
		}
		// With no visible samples the targets keep their previous values.
		if (!initialized) {
			return;
		}
		for (int i = rangeMinimum; i < rangeMaximum; i++) {
			ArrayList<chartValue>chartValues = chartData.get(i);
			if (chartValues.size() <= 1) {
				continue;
			}

			startIndex = findStartIndex(i, currentTime, 2);
			endIndex = findEndIndex(i, currentTime, 2);
			if (endIndex - startIndex <= 0) {
				continue;
			}

			for (int j = startIndex; j < endIndex; j++) {
				chartValue value = chartValues.get(j);
				if (value.value < targetYMin) {
					targetYMin = value.value; 
				}
				if (value.value > targetYMax) {
					targetYMax = value.value;
				}
			}
		}

		
		// On the first call the displayed range jumps straight to the targets instead of easing up
		// from 0..0.
		if (yMinValue == 0 && yMaxValue == 0) {
			yMinValue = targetYMin;
			yMaxValue = targetYMax;
		}
	}

	/**
	 * Inner lists are emptied before the outer list is cleared, so any reference obtained through
	 * getChartData also sees empty channels.
	 */
	public void clearData() {
		for (int i = 0; i < chartData.size(); i++) {
			chartData.get(i).clear();
		}
		chartData.clear();
		// No channel is left to highlight, as setFocus does for an index outside the data.
		focusIndex = -1;
	}
	
	/**
	 * New channels are appended, so their indices continue from the current channel count.
	 */
	public void addChannels(int count) {
		for (int i = 0; i < count; i++) {
			chartData.add(new ArrayList<chartValue>());
		}
	}
	
	/**
	 * Samples for an unknown channel are dropped silently, and each accepted sample is stamped
	 * with the current time.
	 */
	public void addValue(int channel, double value) {
		if (channel >= chartData.size()) {
			return;
		}
		chartValue newValue = new chartValue();
		newValue.timestamp = System.currentTimeMillis();
		newValue.value = value;
		ArrayList<chartValue> chartValues = chartData.get(channel);
		chartValues.add(newValue);
		
		// Drop values older than maxDataTime
		long currentTime = System.currentTimeMillis();
		// Removal is only from the front, which works because samples are appended in time order.
		while (!chartValues.isEmpty() && currentTime - chartValues.get(0).timestamp > maxDataTime) {
			chartValues.remove(0);
		}
		
		// Only the first run of equal neighbours is changed, and it is ramped linearly toward the
		// first different value after it. Example: 3, 5, 5, 5, 8 gives runStart 1 and runEnd 4,
		// and becomes 3, 5, 6, 7, 8. The new values are written into the stored samples
		// permanently.
		if (smooth) {
			// Find the first run of repeated values and interpolate it towards the next differing value
			int runStart;
			for (runStart = 0; runStart < chartValues.size() - 1; runStart++) {
				if (chartValues.get(runStart).value == chartValues.get(runStart + 1).value) {
					break;
				}
			}
			// runStart equal to the last index means no adjacent pair was equal, which includes a
			// list of one sample.
			if (runStart != chartValues.size() - 1) {
				double startValue = chartValues.get(runStart).value;
				int runEnd;
				// The run stops at the last index at the latest. For a trailing run such as 3, 5,
				// 5, the end value equals the start value, so nothing changes until a different
				// value arrives.
				for (runEnd = runStart + 1; runEnd < chartValues.size() - 1 && chartValues.get(runEnd).value == startValue; runEnd++) {}
				double endValue = chartValues.get(runEnd).value;
				for (int i = runStart; i < runEnd; i++) {
					chartValue runValue = chartValues.get(i);
					runValue.value = lerp(startValue, endValue, (double)(i - runStart) / (double)(runEnd - runStart));
				}
			}
		}
		
		// A redraw is only requested once some channel has the two samples that drawSeries needs.
		if (!hasNoData()) {
			invalidate();
		}
	}
	
	/**
	 * step is in milliseconds of age: a positive step shows older data and a negative one moves
	 * toward now. flingTo moves only the targets, so animateBounds glides to them; otherwise the
	 * displayed bounds jump at once.
	 */
	protected void scrollBy(double step, boolean flingTo) {
		double actualStep = 0;

		// Don't scroll before the start of the time axis
		if (step < 0 && targetXMin + step < 0) {
			// Clamping the step means targetXMin can end at 0 but never below it, so the window
			// cannot start in the future.
			step = -(float)targetXMin;
		}
		long earliestValue = getEarliestTime(2);
		long currentTime = System.currentTimeMillis();
		// Check if you're scrolling in valid data bounds.
		if (step > 0) {
			// A forward step is cut so that targetXMax stops at the age of the earliest padded
			// sample, and it becomes zero if the window is already past that age. Example: a data
			// age of 50000, targetXMax 45000 and step 10000 give an actual step of 5000.
			if ((targetXMax + step) > (currentTime - earliestValue)) {
				if ((currentTime - earliestValue) > targetXMax) {
					actualStep = (float)((currentTime - earliestValue) - targetXMax);
				}
			}
			else {
				actualStep = step;
			}
		}
		else {
			actualStep = step;
		}
		targetXMin += actualStep;
		targetXMax += actualStep;
		if (!flingTo) {
			xMinValue = targetXMin;
			xMaxValue = targetXMax;
		}
	}
	
	/**
	 * A positive step lowers targetXMin, which widens the window (zoom out); a negative step
	 * narrows it. The trailing scroll of half the step keeps the centre in place. Example:
	 * 10000..40000 with step 2000 becomes 8000..40000 and then scrolls to 9000..41000, keeping the
	 * centre at 25000.
	 */
	protected void zoomBy(double step) {
		targetXMin -= step;

		// When the window would grow past xMaxScale, the change is reverted and step is zeroed so
		// the trailing scroll does nothing.
		if (targetXMax - targetXMin > xMaxScale) {
			// Zoomed out too far, undo
			targetXMin += step;
			step = 0;
		}

		// When the window would shrink below xMinScale, half of the step is given back and the
		// width is set to exactly xMinScale.
		if (targetXMax - targetXMin < xMinScale) {
			// Zoomed in too far, keep the minimum range
			targetXMin += (step / 2);
			targetXMax = xMinScale + targetXMin;
		}
		// This keeps the window from starting before now, so the right edge stays at age 0 or
		// older.
		if (targetXMin - step < 0) {
			targetXMin = 0;
		}
		xMinValue = targetXMin;
		xMaxValue = targetXMax;
		// This scroll is immediate and still goes through scrollBy's limits, so at the ends of the
		// data the centre can shift.
		scrollBy((step / 2) , false);
	}
	
	public void clearChannel(int channel) {
		if (channel >= chartData.size()) {
			return;
		}
		// After the channel is emptied, the remaining data may all be newer than the window's near
		// edge.
		chartData.get(channel).clear();
		
		// Need to scroll back to the new most recent data point
		long step = System.currentTimeMillis() - getEarliestTime(2) - (long)targetXMin;

		// Scroll back to valid data bounds
		if (step < 0) {
			// A negative step means targetXMin lies beyond the age of the oldest remaining padded
			// sample, so the window glides back until its near edge reaches that age.
			scrollBy(step, true);
		}
	}
	
	// "Nice number" algorithm for labels that stop at sensible values.
	public double niceStep(double range) {
		// Returns the candidate from {1,2,3,4,5,10} times 10^(ceil(log10 range) - 1) that lies
		// closest to range, keeping the earlier candidate on a tie. Example: the default 30 s
		// window over 6 labels gives a range of 5, a power of 1, and a step of 5.
		double steps[] = {1,2,3,4,5,10};
		double roughStep = range;
		double power = Math.pow(10, Math.ceil(Math.log10(roughStep)) - 1);
		double bestDiff;
		int closestIndex = 0;
		
		closestIndex = 0;
		roughStep = steps[closestIndex] * power;
		bestDiff = Math.abs(roughStep - range);
		
		for (int i = 1; i < steps.length; i++) {
			double possibleStep = steps[i] * power;
			double diff = Math.abs(possibleStep - range);
			if (bestDiff > diff) {
				closestIndex = i;
				bestDiff = diff;
				roughStep = steps[closestIndex] * power;
			}
		}
		return roughStep;
	}
	
	/**
	 * The paints must exist before setAntiAlias runs, because it touches all of them.
	 */
	private void init() {
		strokeWidth = DisplayUtils.dpToPx(2);
		axisWidth = Math.round(DisplayUtils.dpToPx(2));
		padding = Math.round(DisplayUtils.dpToPx(2));
		axisPaint = new Paint();
		axisPaint.setStyle(Paint.Style.STROKE);
		axisPaint.setStrokeWidth(axisWidth);
		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(strokeWidth);
		gridPaint = new Paint();
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(DisplayUtils.dpToPx(1));
		gridPaint.setColor(Color.argb(32, 0, 0, 0));
		labelPaint = new Paint();
		labelPaint.setTextSize(DisplayUtils.dpToPx(11));
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setStyle(Paint.Style.FILL);
		Rect tempBounds = new Rect();
		// The label size is measured once from a fixed digit string rather than from each label,
		// so the reserved strips stay constant between frames.
		labelPaint.getTextBounds("0,123456789", 0, 11, tempBounds);
		// Cache
		labelHeight = tempBounds.bottom - tempBounds.top;
		labelWidth = tempBounds.right - tempBounds.left;
		fillPaint = new Paint();
		fillPaint.setStyle(Paint.Style.FILL);
		setAntiAlias(true);

		chartData = new ArrayList<ArrayList<chartValue>>();
		
		linePath = new Path();
		fillPath = new Path();
		lastTouch = new PointF();
		segmentStart = new PointF();
		segmentEnd = new PointF();
		clipBounds = new RectF();
	}

	/**
	 * animateBounds runs here and again inside drawAxes when data exists, so with data present the
	 * bounds take two easing steps per frame.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		animateBounds();
		canvas.drawColor(Color.WHITE);
		drawAxes(canvas);
		drawSeries(canvas);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (debug) {
			Log.i("LineChart", "OnSizeChanged()");
		}
		// No sizes are cached here, since every draw reads getWidth and getHeight directly; this
		// block only logs when debug is on.
		if (w > 0 && h > 0 && w < 10000 && h < 10000) {
			if (debug) {
				Log.i("LineChart", "Setting chart dimens, width: " + w + ", height: " + h);
			}
		}
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec,
			int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Asks for at least 50 dp in each direction, as resolved by the measure spec, and never
		// less than the view's suggested minimum.
		int minimumDimension = (int)DisplayUtils.dpToPx(50);
		setMeasuredDimension(Math.max(getSuggestedMinimumWidth(), resolveSize(minimumDimension, widthMeasureSpec)), 
				Math.max(getSuggestedMinimumHeight(), resolveSize(minimumDimension, heightMeasureSpec)));
	}
	
	protected long getEarliestTime(int extraPadding) {
		if (chartData.isEmpty()) {
			return System.currentTimeMillis();
		}
		
		long earliestValue = System.currentTimeMillis();
		for (int i = 0; i < chartData.size(); i++) {
			ArrayList<chartValue> chartValues = chartData.get(i); 
			if (chartValues.isEmpty()) {
				continue;
			}
			// For each non-empty channel this takes the sample at index extraPadding - 1, or the
			// last one if the channel is shorter, and returns the earliest of these; it returns
			// now when no channel has samples.
			long checkTime = chartValues.get(Math.min(extraPadding - 1,chartValues.size() - 1)).timestamp;
			if (checkTime < earliestValue) {
				earliestValue = checkTime;
			}
		}
		return earliestValue;
	}
	
	// Draw axes, populate bounds, etc.
	protected void drawAxes(Canvas canvas) {
		// The plot area is computed exactly as in drawSeries, so the grid and the curves share the
		// same pixel mapping.
		int appHeight;
		int appWidth;

		if (drawAxis) {
			appHeight = (int)(getHeight() - labelHeight - (padding * 2) - (axisWidth / 2));
			appWidth = (int)(getWidth() - labelWidth - (padding * 2) - (axisWidth / 2));
			// I don't want to move the canvas or padding because this would make clipping angles look weird.
			canvas.drawLine(0, appHeight, appWidth + (axisWidth / 2), appHeight, axisPaint); 
			canvas.drawLine(appWidth, appHeight - (axisWidth / 2), appWidth, 0, axisPaint);
		}
		else {
			appHeight = getHeight();
			appWidth = getWidth();
		}
		
		// The x grid works in seconds. Example: the default window of 0..30000 ms gives 30 / 6 =
		// 5, so lines are drawn at 0, 5, ... 25; the line at 30 is not drawn because the loop
		// stops before gridEndX.
		double roughStepX = ((xMaxValue - xMinValue) / 1000) / horizontalLabelsCount;
		double gridStepX = niceStep(roughStepX);
		double gridStartX = Math.floor((xMinValue / 1000) / gridStepX) * gridStepX;
		double gridEndX = Math.ceil((xMaxValue / 1000) / gridStepX) * gridStepX;
		float pixel = 0;
		
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setColor(Color.BLACK);
		
		// Time grid lines and labels
		for (double i = gridStartX; i < gridEndX; i += gridStepX) {
			// Floor and ceil can extend the range past the window, and those lines are skipped.
			if (i < xMinValue / 1000 || i > xMaxValue / 1000) {
				continue;
			}
			pixel = (float)(lerp(appWidth, 0, (i - xMinValue / 1000) / ((xMaxValue - xMinValue) / 1000)));
			canvas.drawLine(Math.round(pixel), 0, Math.round(pixel), appHeight - (axisWidth / 2), gridPaint);
			if (drawAxis) {
				canvas.drawText(DisplayUtils.formatNumber((float)i, 2, false), pixel, appHeight + labelHeight + (padding / 2), labelPaint);
			}
		}
		
		if (hasNoData()) {
			return;
		}
		
		// updateBounds resets the targets from the data before the padding below is added to them.
		updateBounds();
		// Move the ticks a bit for prettiness
		double targetStep = ((targetYMax - targetYMin) / verticalLabelsCount);
		// Flat data would give a zero step, so it falls back to ten times the value, and to 6 *
		// 5.2 when the value is also zero. Example: every value at 20 gives a step of 200, so the
		// targets become 0 and 40.
		if (targetStep == 0) {
			targetStep = Math.abs(targetYMin) * 10;
		}
		if (targetStep == 0) {
			targetStep = (verticalLabelsCount) * 5.2;
		}
		targetYMin -= (targetStep / 10);
		targetYMax += (targetStep / 10);
		
		// Animate y bounds that were set above
		animateBounds();
		
		// The y grid uses the displayed (eased) bounds rather than the targets, so the labels move
		// together with the curves.
		double gridStep = niceStep((yMaxValue - yMinValue) / verticalLabelsCount);
		double gridStart = Math.floor(yMinValue / gridStep) * gridStep;
		double gridEnd = Math.ceil(yMaxValue / gridStep) * gridStep;
		float h = 0;
		labelPaint.setTextAlign(Paint.Align.LEFT);
		
		for (double i = gridStart; i < gridEnd; i += gridStep) {
			if (i < yMinValue || i > yMaxValue) {
				continue;
			}
			h = (float)lerp(appHeight, 0, (float)((i - yMinValue) / (yMaxValue - yMinValue)));
			canvas.drawLine(0, Math.round(h), appWidth - (axisWidth / 2), Math.round(h), gridPaint);
			if (drawAxis) {
				// Labels sit to the right of the vertical axis, and their baseline is lowered by
				// labelHeight / 2.5 to centre them on the grid line.
				canvas.drawText(DisplayUtils.formatNumber((float)i, 4, true), appWidth + padding, h + (labelHeight / 2.5f), labelPaint);
			}
		}
	}

	@Override
	public void clearFocus() {
		// Only the chart's highlighted channel is reset here.
		focusIndex = -1;
	}

	// Moves the visible bounds a twelfth of the way towards their targets each frame.
	protected void animateBounds() {
		double		delta = 0;

		// Differences below 1e-6 snap to the target so the easing settles; otherwise each call
		// closes a twelfth of the gap. Example: moving from 0 toward 12 gives 1 and then 1 +
		// 11/12.
		if (Math.abs(yMinValue - targetYMin) < 0.000001) {yMinValue = targetYMin;}
		else if (yMinValue != targetYMin) {
			delta = (targetYMin - yMinValue) / 12;
			yMinValue = yMinValue + delta;
		}
		
		if (Math.abs(yMaxValue - targetYMax) < 0.000001) {yMaxValue = targetYMax;}
		else if (yMaxValue != targetYMax) {
			delta = (targetYMax - yMaxValue) / 12;
			yMaxValue = yMaxValue + delta;
		}

		if (Math.abs(xMinValue - targetXMin) < 0.000001) {xMinValue = targetXMin;}
		else if (xMinValue != targetXMin) {
			delta = (targetXMin - xMinValue) / 12;
			xMinValue = xMinValue + delta;
		}

		if (Math.abs(xMaxValue - targetXMax) < 0.000001) {xMaxValue = targetXMax;}
		else if (xMaxValue != targetXMax) {
			delta = (targetXMax - xMaxValue) / 12;
			xMaxValue = xMaxValue + delta;
		}
	}
	
	/**
	 * The top byte of the colour is replaced, so an alpha of 64 gives about a quarter opacity
	 * whatever the palette alpha was.
	 */
	protected int withAlpha(int icolour, int alpha) {
		return (icolour & 0x00ffffff) | (alpha << 24);
	}
	
	// Some handy properties to get
	public double getAverage(int channel) {
		// Uses every stored sample, not just the visible ones, and returns 0.0 for an unknown or
		// empty channel, which a real average of 0 would also produce.
		if (channel >= chartData.size()) {
			return 0.0;
		}
		ArrayList<chartValue> chartValues = chartData.get(channel);
		if (chartValues.isEmpty()) {
			return 0.0;
		}
		double value = chartValues.get(0).value;
		for (int i = 1; i < chartValues.size(); i++) {
			value += chartValues.get(i).value;
		}
		value /= chartValues.size();
		return value;
	}

	/**
	 * Covers the whole stored history, including values already rewritten by smoothing.
	 */
	public double getMin(int channel) {
		if (channel >= chartData.size()) {
			return 0.0;
		}
		ArrayList<chartValue> chartValues = chartData.get(channel);
		if (chartValues.isEmpty()) {
			return 0.0;
		}
		double value = chartValues.get(0).value;
		for (int i = 1; i < chartValues.size(); i++) {
			if (chartValues.get(i).value < value) {
				value = chartValues.get(i).value;
			}
		}
		return value;
	}
	/**
	 * Covers the whole stored history, the same as getMin.
	 */
	public double getMax(int channel) {
		if (channel >= chartData.size()) {
			return 0.0;
		}
		ArrayList<chartValue> chartValues = chartData.get(channel);
		if (chartValues.isEmpty()) {
			return 0.0;
		}
		double value = chartValues.get(0).value;
		for (int i = 1; i < chartValues.size(); i++) {
			if (chartValues.get(i).value > value) {
				value = chartValues.get(i).value;
			}
		}
		return value;
	}

	/**
	 * "No data" means no channel has the two samples that drawSeries needs; a single sample still
	 * counts as none.
	 */
	public boolean hasNoData() {
		if (chartData.isEmpty()) {
			return true;
		}
		boolean result = true;
		for (int i = 0; i < chartData.size(); i++) {
			if (chartData.get(i).size() > 1) {
				result = false;
			}
		}
		return result;
	}
    /**
     * Unclamped: alpha 0 gives point1 and 1 gives point2. Passing (appWidth, 0) or (appHeight, 0)
     * reverses the direction of an axis.
     */
    protected double lerp(double point1, double point2, double alpha)
    {
        return point1 + alpha * (point2 - point1);
    }
    
    // Methods for accessing fields.
    public ArrayList<ArrayList<chartValue>> getChartData() {
    	// Returns the live list and not a copy, so changes made through it show up on the next
    	// frame.
    	return chartData;
    }
	public boolean getCubic() {
		return this.cubic;
	}
	public int getFocus() {
		return focusIndex;
	}
	public int getHorizontalLabelsCount() {
		return horizontalLabelsCount;
	}
	public int getMaxDataTime() {
		return maxDataTime;
	}
	public boolean getSmooth() {
		return this.smooth;
	}
	public int getVerticalLabelsCount() {
		return verticalLabelsCount;
	}
	public double getXMaxScale() {
		return xMaxScale;
	}
	public double getXMaxValue() {
		return xMaxValue;
	}
	public double getXMinScale() {
		return xMinScale;
	}
	public double getXMinValue() {
		return xMinValue;
	}
	public double getYMaxValue() {
		return yMaxValue;
	}
	public double getYMinValue() {
		return yMinValue;
	}
	
	public void setAntiAlias(boolean antiAlias) {
		this.antiAlias = antiAlias;
		axisPaint.setAntiAlias(this.antiAlias);
		linePaint.setAntiAlias(this.antiAlias);
		gridPaint.setAntiAlias(this.antiAlias);
		labelPaint.setAntiAlias(this.antiAlias);
		// The fill paint stays without antialiasing whatever the argument is.
		fillPaint.setAntiAlias(false);
	}
	/**
	 * The cubic mode also skips the per-segment clipping in drawSeries.
	 */
	public void setBicubic(boolean cubic) {
		this.cubic = cubic;
	}

	/**
	 * Replaces the backing data; each inner list holds one channel's values.
	 * @param chartData {@code ArrayList<ArrayList<chartValue>>} Model class to use as a datastore.
	 */
	public void setChartData(ArrayList<ArrayList<chartValue>> chartData) {
		this.chartData = chartData;
	}
	
	/**
	 * The paint receives the argument as it is, while the strokeWidth field holds the converted
	 * value; drawing reads only the paint.
	 */
	public void setChartStrokeWidth(float strokeWidthPixels) {
		this.strokeWidth = DisplayUtils.dpToPx(strokeWidthPixels);
		linePaint.setStrokeWidth(strokeWidthPixels);
	}
	public void setDrawAxis(boolean drawAxis) {
		this.drawAxis = drawAxis;
	}
    public void setFilled(boolean filled) {
    		this.filled = filled;
    }
    /**
     * Highlights a channel with a filled area; an index outside the data clears the focus.
     * @param position {@code int} focus position
     */
    public void setFocus(int position) {
    		// Any position below the channel count is stored as it is, so a negative value also
    		// disables the focus, because the other code only acts on focusIndex >= 0.
    		if (chartData.size() > position) {
    			focusIndex = position;
    		}
    		else {
    			focusIndex = -1;
    		}
    }

 	/**
 	 * Switches the view's layer between hardware and software rendering.
 	 */
 	public void setHardwareAccelerationEnabled(boolean enabled) {
 		setLayerType(enabled ? LAYER_TYPE_HARDWARE : LAYER_TYPE_SOFTWARE, null);
 	}
 	
	public void setHorizontalLabelsCount(int horizontalLabelsCount) {
		this.horizontalLabelsCount = horizontalLabelsCount;
	}
	public void setMaxDataTime(int milliseconds) {
		this.maxDataTime = milliseconds;
	}
	public void setSmooth(boolean smooth) {
		this.smooth = smooth;
	}
	/**
	 * The label size is measured again so that the plot area in both draw methods shrinks or grows
	 * to fit the new font.
	 */
	public void setTypeface(Typeface typeface) {
		labelPaint.setTypeface(typeface);
		Rect tempBounds = new Rect();
		labelPaint.getTextBounds("0,123456789", 0, 11, tempBounds);
		labelHeight = tempBounds.bottom - tempBounds.top;
		labelWidth = tempBounds.right - tempBounds.left;
	}
	public void setVerticalLabelsCount(int verticalLabelsCount) {
		this.verticalLabelsCount = verticalLabelsCount;
	}
	public void setXMaxScale(double xMaxScale) {
		this.xMaxScale = xMaxScale;
	}
	/**
	 * Setting both the value and the target makes the change immediate, with no easing.
	 */
	public void setXMaxValue(double xMaxValue) {
		this.xMaxValue = xMaxValue;
		this.targetXMax = xMaxValue;
	}
	public void setXMinScale(double xMinScale) {
		this.xMinScale = xMinScale;
	}
	/**
	 * Setting both the value and the target makes the change immediate, with no easing.
	 */
	public void setXMinValue(double xMinValue) {
		this.xMinValue = xMinValue;
		this.targetXMin = xMinValue;
	}
	public void setYMaxValue(double yMaxValue) {
		this.yMaxValue = yMaxValue;
		this.targetYMax = yMaxValue;
	}
	public void setYMinValue(double yMinValue) {
		this.yMinValue = yMinValue;
		this.targetYMin = yMinValue;
	}

	/**
	 * One finger drags the time window and a release flings it; two fingers spread mostly
	 * horizontally zoom the time axis. Every event is consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Without drawable data, touches are swallowed and no velocity tracker is created.
		if (hasNoData()) {
			return true;
		}
		
		int action;
		if (velocityTracker == null) {
			velocityTracker = VelocityTracker.obtain();
		}
		velocityTracker.addMovement(event);
		// Masking removes the pointer index, so ACTION_POINTER_DOWN matches for any second finger.
		action = event.getAction() & MotionEvent.ACTION_MASK;
    	switch (action) {
	    	case MotionEvent.ACTION_UP:
    			// Fling with the release velocity.
    			float graphWidth = (getWidth() - labelWidth - (padding * 2) - (axisWidth / 2));
    			// Despite its name, this is the number of milliseconds the window spans; divided
    			// by graphWidth it converts pixels to milliseconds. Example: 30000 ms across 600
    			// px is 50 ms per px.
    			float timeToPixels = (float)(xMaxValue - xMinValue);
    			float interpolation = 100;
    			// The velocity is measured in pixels per 100 ms.
    			velocityTracker.computeCurrentVelocity((int)(interpolation)); // every 100 ms, how fast in px?
    			float nextX = velocityTracker.getXVelocity(0);
				// lerp(0, v, r) is v * r, so this gives the pixel distance per 100 ms as a time
				// shift; a rightward release moves the window toward older data.
				double xDelta = lerp(0, nextX, timeToPixels / graphWidth);
    			scrollBy(xDelta, true);

				// The tracker is released on UP and CANCEL, and the next event obtains a new one.
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
	    		touchMode = TOUCH_MODE_NONE;
	    		return true;
	    	case MotionEvent.ACTION_DOWN:
				// Clearing on DOWN keeps movements from an earlier gesture out of the fling
				// velocity.
				velocityTracker.clear();
				break;
	    	case MotionEvent.ACTION_POINTER_DOWN:
	    			if (event.getPointerCount() < 2) {
	    				return true;
	    			}
	    			lastTouch.set(event.getX(), event.getY());
	    			
					pinchDeltaX = getPinchWidthX(event);
					pinchDeltaY = getPinchHeightY(event);
	    			pinchSpacing = getPinchSpacing(event);
	    			// With the fingers closer than 10 px the previous mode is kept.
	    			if (pinchSpacing > 10) {
	    				if (pinchDeltaX > pinchDeltaY) {
	    					touchMode = TOUCH_MODE_ZOOM_X;
	    				}
	    				else {
	    					touchMode = TOUCH_MODE_ZOOM_Y;
	    				}
	    			}
	    			midpoint(midPoint, event);
	    		return true;
	    	case MotionEvent.ACTION_MOVE:
	    		// Horizontal pinch zooms the time axis, anything else scrolls
	    		if (touchMode == TOUCH_MODE_ZOOM_X) {
						if (event.getPointerCount() < 2) {
							return true;
						}

						graphWidth = (getWidth() - labelWidth - (padding * 2) - (axisWidth / 2));
	    				timeToPixels = (float)(xMaxValue - xMinValue);
						float pxX = getPinchWidthX(event);
						// Pinching in gives a positive delta and zooms out, while spreading gives
						// a negative delta and zooms in. Example: at 50 ms per px, spreading by 20
						// px calls zoomBy(-1000).
						float relativeDeltaX = pinchDeltaX - pxX;
	    				zoomBy((float)lerp(0, relativeDeltaX, timeToPixels / graphWidth));
		    		pinchDeltaX = getPinchWidthX(event);
		    		return true;
	    		}
	    		else {

	    			graphWidth = (getWidth() - labelWidth - (padding * 2) - (axisWidth / 2));
    				timeToPixels = (float)(xMaxValue - xMinValue);
    				// The drag since the last event is converted to milliseconds and applied at
    				// once, without easing.
    				scrollBy((float)lerp(0, (event.getX() - lastTouch.x), timeToPixels / graphWidth), false);
    			}
	    		break;
	    	case MotionEvent.ACTION_CANCEL:
				if (velocityTracker != null) {
					velocityTracker.recycle();
					velocityTracker = null;
				}
	    		touchMode = TOUCH_MODE_NONE;
	    		return true;
	    	default:
	    		return true;
    	}
    	
    	// Stores the position after DOWN and after non-zoom MOVE events, so the next drag step is
    	// measured from here.
    	lastTouch.set(event.getX(), event.getY());
    	return true;
	}
}
