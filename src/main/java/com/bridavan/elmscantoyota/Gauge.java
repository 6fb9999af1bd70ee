/*
 * Draws a two-dial instrument cluster as an Android view: a speedometer on the left, a tachometer
 * on the right, optional coolant and transmission-fluid bars between them, and three lines of
 * shift, flow and fuel-economy text. The unchanging parts (backgrounds, ticks, labels, scaled
 * arrow bitmaps) are painted once into an offscreen bitmap by buildFace, which runs from
 * onSizeChanged and from onDraw whenever needsRedraw is set. Each onDraw copies that bitmap and
 * then paints the needles, bars and text on top. Callers feed values through the setTarget
 * methods, which record a start time; updateAnimations, run at the end of each onDraw, moves the
 * shown values linearly toward their targets and calls invalidate until all of them arrive.
 */
package com.bridavan.elmscantoyota;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.bridavan.elmscandemo.R;

public class Gauge extends View {

	/**
	 * Scaled artwork reused by every frame; faceBitmap holds the whole pre-rendered static face
	 * and is replaced each time buildFace runs.
	 */
	private Bitmap backgroundBitmap, bevelBitmap, redArrowBitmap, greenArrowBitmap, faceBitmap;

	/**
	 * dialPaint is reconfigured many times inside buildFace, so its colour, style and shadow at
	 * any point depend on the steps before it; lcdPaint is set up again at the start of each
	 * onDraw.
	 */
	private Paint bitmapPaint, dialPaint, lcdPaint;

	private Path needlePath;

	private Paint textPaint;
	/**
	 * Layout values are only filled in by buildFace, so onDraw must not use them before the face
	 * has been built at least once.
	 */
	private int height, width, speedCenterX, rpmCenterX, centerY;
	private int dialCenterY;
	private float dialRadius;
	private boolean antialias = true;
	/**
	 * 0 shows a km/h label and 1 an mph label; 1 also makes the economy math multiply the speed by
	 * 1.609 to get km/h.
	 */
	private int speedUnit = 0;
	private String testString = "";
	/**
	 * Angles are in degrees and go into sin and cos so that 0 points straight down and 180
	 * straight up; 70 to 290 sweeps from lower left over the top to lower right.
	 */
	private double minSpeedAngle = 70, maxSpeedAngle = 290;
	private int minSpeedScale = 0, maxSpeedScale = 260;
	/**
	 * With these defaults the speed dial gets 27 major ticks every 10 units, one minor tick
	 * halfway between each pair, and 14 labels every 20 units.
	 */
	private int speedSegments = 26, speedScaleSegments = 13,
			speedDividers = 2, speedScaleDivisor = 1,
			minSpeed = 0, maxSpeed = 260;
	/**
	 * Values of 0 or below hide the shift text; setShift keeps it between -1 and 6.
	 */
	private int shiftGear = -1;
	private boolean enableCruiseControl = false;
	/**
	 * Set by setters that change what the static face shows; onDraw checks it and rebuilds the
	 * face bitmap before drawing.
	 */
	private boolean needsRedraw = true;
	private boolean lock = false;
	/**
	 * Each shown value has a target, a value the animation starts from and a start time in
	 * milliseconds; a start time of 0 means that value is not animating.
	 */
	private double currentSpeed = 0, cruiseControlSpeed = 0;
	private double targetSpeed = currentSpeed, targetCruiseSpeed = cruiseControlSpeed;
	private double speedAnimFrom, cruiseAnimFrom;
	private long speedAnimStart, cruiseAnimStart;
	/**
	 * Fuel flow read by onDraw as litres per hour, shown as is or converted to gallons and used to
	 * derive fuel economy.
	 */
	private double average = 0;
	/**
	 * Unit codes: volume 0 L/h, 1 US gal/h, 2 imperial gal/h; economy 0 L/100 km, 1 US MPG, 2
	 * imperial MPG, 3 km/l. The labels are kept in step by the two setters.
	 */
	private int volumeUnits = 0, fuelEconomyUnits = 0;
	private String volumeUnitLabel = " L/H", fuelEconomyLabel = " L/100 km";
	private double minRPMAngle = 70, maxRPMAngle = 290;
	private int minRPMScale = 0, maxRPMScale = 8000;
	/**
	 * With the defaults the RPM dial has 9 labelled major ticks from 0 to 8 (thousands), four
	 * minor ticks between each pair, i.e. one every 200 rpm, and ticks from 6400 rpm upward drawn
	 * red.
	 */
	private int rpmSegments = 8, rpmScaleSegments = 8,
			rpmDividers = 5, rpmScaleDivisor = 1000,
			minRPM = 0, maxRPM = 8000, redZone = 6400,
			minCoolantTemp = 40, maxCoolantTemp = 140,
			minATFTemp = 40, maxATFTemp = 140,
			redCoolantTemp = 110, redATFTemp = 110;
	private boolean enableDrawTemp = true;
	private double currentRPM = minRPM, currentCoolantTemp = 0, currentATFTemp = 0;
	private double targetRPM = currentRPM, targetCoolantTemp = currentCoolantTemp, targetATFTemp = currentATFTemp;
	private double rpmAnimFrom, coolantAnimFrom, atfAnimFrom;
	private long rpmAnimStart, coolantAnimStart, atfAnimStart;

	/**
	 * Inflation constructor; forwards with style 0 so all setup lives in the three-argument form.
	 */
	public Gauge(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Creates the paints that both buildFace and onDraw reuse; textPaint draws the centred
	 * temperature numbers and lcdPaint the readout lines.
	 */
	public Gauge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		bitmapPaint = new Paint();
		dialPaint = new Paint();
		lcdPaint = new Paint();
		textPaint = new Paint();
		needlePath = new Path();

		textPaint.setAntiAlias(true);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Align.CENTER);

		lcdPaint.setAntiAlias(true);
		lcdPaint.setColor(Color.BLACK);
		lcdPaint.setTextAlign(Align.LEFT);
	}

	/**
	 * Uses the parent's size for EXACTLY and AT_MOST specs; for UNSPECIFIED it falls back to 320
	 * pixels.
	 */
	private int measureDimension(int measureSpecMode, int measureSpecSize) {
		if (measureSpecMode == MeasureSpec.EXACTLY
				|| measureSpecMode == MeasureSpec.AT_MOST) {
			return measureSpecSize;
		}

		return 320;
	}

	/**
	 * Paints every non-moving part of both dials into a fresh bitmap sized to the view, and
	 * rescales the needle bitmaps to the new dial radius. All positions scale with the view width,
	 * so the layout keeps its proportions at any width.
	 */
	private void buildFace() {
		// reset flag
		needsRedraw = false;

		width = getWidth();
		height = getHeight();
		faceBitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);

		Canvas gaugeCanvas = new Canvas(faceBitmap);

		// setup the paints
		dialPaint.setStyle(Paint.Style.FILL);

		// Everything below is sized from this radius; at a width of 1920 it is 345.6 pixels.
		dialRadius = (float) (width * 0.18);
		textPaint.setShadowLayer(dialRadius / 100, 0, 0, Color.WHITE);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(dialRadius / 11);

		dialPaint.setColor(Color.BLACK);
		dialPaint.setAntiAlias(antialias);

		centerY = height / 2;

		// Used only to place the unit label: the label sits markWidth/2 above the dial centre, 192
		// pixels at a width of 1920.
		final int markWidth = (int) (width * 0.2);
		// Dial centres sit at fixed fractions of the width, 438/1920 and 1480/1920, so at 1920
		// pixels they are at x = 438 and x = 1480.
		speedCenterX = (int) (width * 438 / 1920d);
		dialCenterY = centerY;
		rpmCenterX = (int) (width * 1480 / 1920d);

		// background
		backgroundBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_background);
		// The same background is scaled to a 2.3-radius square and centred on both dials.
		backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap,
				(int) (2.3f * dialRadius), (int) (2.3f * dialRadius), true);
		gaugeCanvas.drawBitmap(backgroundBitmap, speedCenterX
				- backgroundBitmap.getWidth() / 2f, dialCenterY
				- backgroundBitmap.getHeight() * .5f, bitmapPaint);
		gaugeCanvas.drawBitmap(backgroundBitmap, rpmCenterX
				- backgroundBitmap.getWidth() / 2f, dialCenterY
				- backgroundBitmap.getHeight() * .5f, bitmapPaint);

		// bevel
		bevelBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.gauge_bevel);
		// Only the speed dial gets the bevel, placed below its centre.
		bevelBitmap = Bitmap.createScaledBitmap(bevelBitmap, (int) dialRadius,
				(int) (dialRadius * .4f), true);
		gaugeCanvas.drawBitmap(bevelBitmap, speedCenterX
				- bevelBitmap.getWidth() / 2f, dialCenterY
				+ bevelBitmap.getHeight() * .85f, bitmapPaint);

		// start by drawing the mark
		dialPaint.setColor(Color.WHITE);
		dialPaint.setStrokeWidth(markWidth / 100f);
		dialPaint.setStyle(Paint.Style.STROKE);
		// The shadow layer gives the white ticks and labels a glow; it stays on dialPaint until
		// clearShadowLayer near the end.
		dialPaint.setShadowLayer(dialRadius / 128, 0, 0, Color.WHITE);
		// Switched back to FILL before anything is drawn, so the STROKE line above has no effect
		// on the ticks.
		dialPaint.setStyle(Paint.Style.FILL);

		// draw the segments
		for (int i = 0; i <= speedSegments; i++) {
			// convert mph and angle into canvas dimensions
			double smallMarkAngle = (minSpeedAngle + (maxSpeedAngle - minSpeedAngle)
					/ (double) speedSegments * (double) i) / 180 * Math.PI;
			// A major tick runs from radius/1.07 out to the full radius; minor ticks below start
			// at radius/1.04, so they are shorter.
			float startX = (float) (speedCenterX - Math.sin(smallMarkAngle)
					* (dialRadius / 1.07));
			float startY = (float) (dialCenterY + Math.cos(smallMarkAngle)
					* (dialRadius / 1.07));
			float endX = (float) (speedCenterX - Math.sin(smallMarkAngle)
					* (dialRadius));
			float endY = (float) (dialCenterY + Math.cos(smallMarkAngle)
					* (dialRadius));

			// draw it
			gaugeCanvas.drawLine(startX, startY, endX, endY, dialPaint);
		}

		dialPaint.setStrokeWidth(dialRadius / 100);
		// For each gap between two major ticks, draws speedDividers - 1 evenly spaced minor ticks;
		// with a divider count of 1 or less none are drawn.
		for (int i = 0; i < speedSegments; i++) {
			double startMarkAngle = (minSpeedAngle
					+ (maxSpeedAngle - minSpeedAngle) / (double) speedSegments * (double) i);

			double endMarkAngle = (minSpeedAngle
					+ (maxSpeedAngle - minSpeedAngle) / (double) speedSegments * (double) (i + 1));

			for (int j = 1; j < speedDividers; j++) {
				// convert mph and angle into canvas dimensions
				double smallMarkAngle = (startMarkAngle + (endMarkAngle - startMarkAngle)
						/ (double) speedDividers * (double) j)
						/ 180 * Math.PI;

				float startX = (float) (speedCenterX - Math
						.sin(smallMarkAngle) * (dialRadius / 1.04));
				float startY = (float) (dialCenterY + Math
						.cos(smallMarkAngle) * (dialRadius / 1.04));
				float endX = (float) (speedCenterX - Math.sin(smallMarkAngle)
						* (dialRadius));
				float endY = (float) (dialCenterY + Math.cos(smallMarkAngle)
						* (dialRadius));

				// draw it
				gaugeCanvas.drawLine(startX, startY, endX, endY, dialPaint);
			}
		}

		dialPaint.setTextSize(dialRadius / 8);
		dialPaint.setTextSkewX(-0.1f);
		dialPaint.setTextAlign(Align.CENTER);

		for (int i = 0; i <= speedScaleSegments; i++) {
			double markAngle = (minSpeedAngle + (maxSpeedAngle - minSpeedAngle)
					/ (double) speedScaleSegments * (double) i);

			// Multiplying before the integer divisions keeps the result exact; with the defaults
			// label i is 260 * i / 1 / 13 = 20 * i, giving 0 to 260.
			String labelText = Integer.toString(
					(minSpeedScale + (maxSpeedScale - minSpeedScale) * i / speedScaleDivisor / speedScaleSegments));
			float textX = (float) (speedCenterX - Math.sin(markAngle
					/ 180 * Math.PI)
					* (dialRadius / 1.25));
			// The small downward offset of radius/20 roughly centres the text vertically on its
			// angle, since drawText places the baseline.
			float textY = (float) (dialCenterY + Math.cos(markAngle
					/ 180 * Math.PI)
					* (dialRadius / 1.25) + dialRadius / 20);

			// draw it
			gaugeCanvas.drawText(labelText, textX, textY, dialPaint);
		}

		dialPaint.setTextSize(dialRadius / 11);
		if (speedUnit == 0)
			gaugeCanvas.drawText("km/h", (float) speedCenterX, (float) dialCenterY
					- markWidth / 2f, dialPaint);
		else if (speedUnit == 1)
			gaugeCanvas.drawText("mph", (float) speedCenterX, (float) dialCenterY
					- markWidth / 2f, dialPaint);
		
		// Angle where red starts, scaled by redZone / maxRPM; with 6400 of 8000 it is 70 + 220 *
		// 0.8 = 246 degrees.
		double redZonePoint = (minRPMAngle + (maxRPMAngle - minRPMAngle) * (double) redZone / (double) maxRPM);
		
		// draw the segments
		for (int i = 0; i <= rpmSegments; i++) {
			// convert rpm and angle into canvas dimensions
			double markAngle = minRPMAngle + (maxRPMAngle - minRPMAngle)
					/ (double) rpmSegments * (double) i;
			
			// Colour is picked per tick by angle: major tick 7 lies at 70 + 27.5 * 7 = 262.5
			// degrees, past 246, so it is red, while tick 6 at 235 stays white.
			if (markAngle >= redZonePoint) {
				dialPaint.setShadowLayer(dialRadius / 100, 0, 0, Color.RED);
				dialPaint.setColor(Color.RED);
			} else {
				dialPaint.setShadowLayer(dialRadius / 100, 0, 0, Color.WHITE);
				dialPaint.setColor(Color.WHITE);
			}
			
			double smallMarkAngle = markAngle / 180d * Math.PI;
			float startX = (float) (rpmCenterX - Math.sin(smallMarkAngle)
					* (dialRadius / 1.07));
			float startY = (float) (dialCenterY + Math.cos(smallMarkAngle)
					* (dialRadius / 1.07));
			float endX = (float) (rpmCenterX - Math.sin(smallMarkAngle)
					* (dialRadius));
			float endY = (float) (dialCenterY + Math.cos(smallMarkAngle)
					* (dialRadius));

			// draw it
			gaugeCanvas.drawLine(startX, startY, endX, endY, dialPaint);
		}

		dialPaint.setStrokeWidth(dialRadius / 100);
		for (int i = 0; i < rpmSegments; i++) {
			double startMarkAngle = (minRPMAngle
					+ (maxRPMAngle - minRPMAngle) / (double) rpmSegments * (double) i);

			double endMarkAngle = (minRPMAngle
					+ (maxRPMAngle - minRPMAngle) / (double) rpmSegments * (double) (i + 1));

			for (int j = 1; j < rpmDividers; j++) {
				// convert rpm and angle into canvas dimensions
				double markAngle = (startMarkAngle + (endMarkAngle - startMarkAngle)
						/ (double) rpmDividers * (double) j);

				if (markAngle >= redZonePoint) {
					dialPaint.setShadowLayer(dialRadius / 100, 0, 0, Color.RED);
					dialPaint.setColor(Color.RED);
				} else {
					dialPaint.setShadowLayer(dialRadius / 100, 0, 0, Color.WHITE);
					dialPaint.setColor(Color.WHITE);
				}
				
				double smallMarkAngle = markAngle
						/ 180 * Math.PI;

				float startX = (float) (rpmCenterX - Math
						.sin(smallMarkAngle) * (dialRadius / 1.04));
				float startY = (float) (dialCenterY + Math
						.cos(smallMarkAngle) * (dialRadius / 1.04));
				float endX = (float) (rpmCenterX - Math.sin(smallMarkAngle)
						* (dialRadius));
				float endY = (float) (dialCenterY + Math.cos(smallMarkAngle)
						* (dialRadius));

				// draw it
				gaugeCanvas.drawLine(startX, startY, endX, endY, dialPaint);
			}
		}

		dialPaint.setTextSize(dialRadius / 8);
		dialPaint.setTextSkewX(-0.1f);
		dialPaint.setTextAlign(Align.CENTER);

		for (int i = 0; i <= rpmScaleSegments; i++) {
			double markAngle = (minRPMAngle
					+ (maxRPMAngle - minRPMAngle) / (double) rpmScaleSegments * (double) i);
			
			if (markAngle >= redZonePoint) {
				dialPaint.setShadowLayer(dialRadius / 100, 0, 0, Color.RED);
				dialPaint.setColor(Color.RED);
			} else {
				dialPaint.setShadowLayer(dialRadius / 100, 0, 0, Color.WHITE);
				dialPaint.setColor(Color.WHITE);
			}
			
			String labelText = Integer.toString(
					(minRPMScale + (maxRPMScale - minRPMScale) * i / rpmScaleDivisor / rpmScaleSegments));
			float textX = (float) (rpmCenterX - Math.sin(markAngle
					/ 180 * Math.PI)
					* (dialRadius / 1.22));
			float textY = (float) (dialCenterY + Math.cos(markAngle
					/ 180 * Math.PI)
					* (dialRadius / 1.22) + dialRadius / 20);

			// draw it
			gaugeCanvas.drawText(labelText, textX, textY, dialPaint);
		}

		// reset the paint to white
		dialPaint.setShadowLayer(dialRadius / 100, 0, 0, Color.WHITE);
		dialPaint.setColor(Color.WHITE);
		
		dialPaint.setTextSize(dialRadius / 11);
		gaugeCanvas.drawText("x1000 r/min", (float) rpmCenterX, (float) dialCenterY
				- markWidth / 2f, dialPaint);
		
		// Draws the static part of the temperature bars: titles, two bracket-shaped scales and the
		// C and H marks. The bracket bottoms at 0.83 radius below centre match where onDraw starts
		// the bars.
		if (enableDrawTemp) {
			dialPaint.setTextSize(dialRadius / 11);
			gaugeCanvas.drawText("Coolant", (int) (width * .475), dialCenterY + dialRadius / 1.05f, dialPaint);
			gaugeCanvas.drawText("ATF", (int) (width * .54), dialCenterY + dialRadius / 1.05f, dialPaint);

			dialPaint.setStyle(Style.STROKE);

			// The same Path object is reset and reused for each bracket, and later nothing else
			// uses it.
			needlePath.reset();
			needlePath.moveTo(width * .461f, dialCenterY + dialRadius * .83f);
			needlePath.lineTo(width * .453f, dialCenterY + dialRadius * .83f);
			needlePath.lineTo(width * .453f, dialCenterY + dialRadius * .4f);
			needlePath.lineTo(width * .461f, dialCenterY + dialRadius * .4f);
			needlePath.lineTo(width * .453f, dialCenterY + dialRadius * .4f);
			needlePath.lineTo(width * .453f, dialCenterY + dialRadius * .24f);
			needlePath.lineTo(width * .461f, dialCenterY + dialRadius * .24f);
			gaugeCanvas.drawPath(needlePath, dialPaint);

			needlePath.reset();
			needlePath.moveTo(width * .542f, dialCenterY + dialRadius * .83f);
			needlePath.lineTo(width * .55f, dialCenterY + dialRadius * .83f);
			needlePath.lineTo(width * .55f, dialCenterY + dialRadius * .4f);
			needlePath.lineTo(width * .542f, dialCenterY + dialRadius * .4f);
			needlePath.lineTo(width * .55f, dialCenterY + dialRadius * .4f);
			needlePath.lineTo(width * .55f, dialCenterY + dialRadius * .24f);
			needlePath.lineTo(width * .542f, dialCenterY + dialRadius * .24f);
			gaugeCanvas.drawPath(needlePath, dialPaint);

			dialPaint.setStyle(Style.FILL);
			dialPaint.setColor(Color.rgb(0, 128, 255));
			dialPaint.setShadowLayer(dialRadius / 100, 0, 0, Color.rgb(0, 128, 255));
			gaugeCanvas.drawText("C", width / 2, dialCenterY + dialRadius / 1.25f, dialPaint);

			dialPaint.setColor(Color.RED);
			dialPaint.setShadowLayer(dialRadius / 100, 0, 0, Color.RED);
			gaugeCanvas.drawText("H", width / 2, dialCenterY + dialRadius / 3f, dialPaint);
		}
		
		// Removed so the needle and bar drawing in onDraw do not inherit the glow.
		dialPaint.clearShadowLayer();

		redArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.red_arrow);
		// One scale factor for both arrows makes the red arrow 1.1 radii tall and keeps the green
		// arrow in the same proportion.
		float arrowScale = dialRadius / redArrowBitmap.getHeight() * 1.1f;
		redArrowBitmap = Bitmap.createScaledBitmap(redArrowBitmap,
				(int) (redArrowBitmap.getWidth() * arrowScale),
				(int) (redArrowBitmap.getHeight() * arrowScale), true);
		
		greenArrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.green_arrow);
		greenArrowBitmap = Bitmap.createScaledBitmap(greenArrowBitmap,
				(int) (greenArrowBitmap.getWidth() * arrowScale),
				(int) (greenArrowBitmap.getHeight() * arrowScale), true);

	}

	/**
	 * Advances every running animation from the time since its start and keeps redrawing while any
	 * remains. Speed, cruise and RPM move over 500 ms, temperatures over 1000 ms; for example a
	 * speed going from 0 to 100 shows 50 after 250 ms.
	 */
	private void updateAnimations() {
		// A value that already equals its target stops its animation, including when a setter
		// changed the current value directly.
		if (currentSpeed == targetSpeed)
			speedAnimStart = 0;
		
		if (cruiseControlSpeed == targetCruiseSpeed)
			cruiseAnimStart = 0;
		
		if (currentRPM == targetRPM)
			rpmAnimStart = 0;

		if (currentCoolantTemp == targetCoolantTemp)
			coolantAnimStart = 0;

		if (currentATFTemp == targetATFTemp)
			atfAnimStart = 0;

		// When nothing is moving it returns without invalidate, so the view stops redrawing until
		// a setter requests it.
		if (speedAnimStart == 0 && cruiseAnimStart == 0 &&
			rpmAnimStart == 0 && coolantAnimStart == 0 && atfAnimStart == 0)
			return;

		if (speedAnimStart != 0) {
			currentSpeed = speedAnimFrom
					+ ((targetSpeed - speedAnimFrom) * (double) (System
					.currentTimeMillis() - speedAnimStart)) / 500d;
	
			// Once the time is over the value snaps to the exact target, which also undoes any
			// overshoot from the last frame.
			if (System.currentTimeMillis() - speedAnimStart > 500) {
				currentSpeed = targetSpeed;
				speedAnimStart = 0;
			}
		}
		
		if (cruiseAnimStart != 0) {
			cruiseControlSpeed = cruiseAnimFrom
					+ ((targetCruiseSpeed - cruiseAnimFrom) * (double) (System
					.currentTimeMillis() - cruiseAnimStart)) / 500d;
	
			if (System.currentTimeMillis() - cruiseAnimStart > 500) {
				cruiseControlSpeed = targetCruiseSpeed;
				cruiseAnimStart = 0;
			}
		}

		if (rpmAnimStart != 0) {
			currentRPM = rpmAnimFrom
					+ ((targetRPM - rpmAnimFrom) * (double) (System
					.currentTimeMillis() - rpmAnimStart)) / 500d;
	
			if (System.currentTimeMillis() - rpmAnimStart > 500) {
				currentRPM = targetRPM;
				rpmAnimStart = 0;
			}
		}
		
		if (coolantAnimStart != 0) {
			currentCoolantTemp = coolantAnimFrom
					+ ((targetCoolantTemp - coolantAnimFrom) * (double) (System
					.currentTimeMillis() - coolantAnimStart)) / 1000d;
	
			if (System.currentTimeMillis() - coolantAnimStart > 1000) {
				currentCoolantTemp = targetCoolantTemp;
				coolantAnimStart = 0;
			}
		}

		if (atfAnimStart != 0) {
			currentATFTemp = atfAnimFrom
					+ ((targetATFTemp - atfAnimFrom) * (double) (System
					.currentTimeMillis() - atfAnimStart)) / 1000d;
	
			if (System.currentTimeMillis() - atfAnimStart > 1000) {
				currentATFTemp = targetATFTemp;
				atfAnimStart = 0;
			}
		}
		
		// Requests another frame, which calls onDraw and then this method again, forming the
		// animation loop.
		invalidate();
	}
	
	public boolean isEnableCruiseControl() {
		return enableCruiseControl;
	}

	public double getCruiseControlSpeed() {
		return cruiseControlSpeed;
	}
	
	public double getCurrentATFTemp() {
		return currentATFTemp;
	}

	public double getCurrentCoolantTemp() {
		return currentCoolantTemp;
	}

	public double getCurrentRPM() {
		return currentRPM;
	}

	public double getCurrentSpeed() {
		return currentSpeed;
	}

	public int getMaxATFTemp() {
		return maxATFTemp;
	}

	public int getMaxCoolantTemp() {
		return maxCoolantTemp;
	}
	
	public int getMaxRPM() {
		return maxRPM;
	}

	public double getMaxRPMAngle() {
		return maxRPMAngle;
	}

	public int getMaxRPMScale() {
		return maxRPMScale;
	}

	public int getMaxSpeed() {
		return maxSpeed;
	}

	public double getMaxSpeedAngle() {
		return maxSpeedAngle;
	}

	public int getMaxSpeedScale() {
		return maxSpeedScale;
	}
	
	public int getMinATFTemp() {
		return minATFTemp;
	}

	public int getMinCoolantTemp() {
		return minCoolantTemp;
	}

	public int getMinRPM() {
		return minRPM;
	}

	public double getMinRPMAngle() {
		return minRPMAngle;
	}

	public int getMinRPMScale() {
		return minRPMScale;
	}

	public int getMinSpeed() {
		return minSpeed;
	}

	public double getMinSpeedAngle() {
		return minSpeedAngle;
	}

	public int getMinSpeedScale() {
		return minSpeedScale;
	}

	public int getRPMDividers() {
		return rpmDividers;
	}

	public int getRPMScaleDivisor() {
		return rpmScaleDivisor;
	}

	public int getRPMScaleSegments() {
		return rpmScaleSegments;
	}

	public int getRPMSegments() {
		return rpmSegments;
	}
	
	public int getRedATFTemp() {
		return redATFTemp;
	}

	public int getRedCoolantTemp() {
		return redCoolantTemp;
	}

	public int getSpeedDividers() {
		return speedDividers;
	}

	public int getSpeedScaleDivisor() {
		return speedScaleDivisor;
	}

	public int getSpeedScaleSegments() {
		return speedScaleSegments;
	}

	public int getSpeedSegments() {
		return speedSegments;
	}
	
	public int getSpeedUnit() {
		return speedUnit;
	}

	/**
	 * Draws one frame: copies the cached face, writes the readout text, then rotates the needle
	 * bitmaps and fills the temperature bars, and finally steps the animations.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		bitmapPaint.setStyle(Paint.Style.FILL);
		bitmapPaint.setAntiAlias(antialias);
		bitmapPaint.setFilterBitmap(antialias);

		// Rebuilds the face here because setters that change it only set the flag.
		if (needsRedraw)
			buildFace();
		canvas.drawBitmap(faceBitmap, 0, 0, bitmapPaint);

		String s = "";
		
		// Set up doodad for LCD
		lcdPaint.setColor(Color.rgb(32,32,32));
		lcdPaint.setTextSize(dialRadius / 9);
    	lcdPaint.setTextSkewX(-0.03f);
    	lcdPaint.setTextAlign(Align.RIGHT);
    	// Dark text with an offset grey shadow to look like segments of an LCD.
    	lcdPaint.setShadowLayer(dialRadius / 200, -dialRadius / 200, dialRadius / 200, Color.rgb(64,64,64));
    
		// For example shiftGear 3 with lock true shows "Shift 3+"; with lock false it shows "Shift
		// 3-".
		if (shiftGear > 0) {
			s = "Shift " + Integer.toString(shiftGear);
			if (lock)
				s += "+";
			else
				s += "-";
		}
		canvas.drawText(s, (float) (width * .29), centerY + dialRadius / 2.2f, lcdPaint);

		// Flow is converted from litres by 3.785 for US gallons and 4.546 for imperial; an unknown
		// code leaves the value in litres.
		double avgFlow = average;
		switch (volumeUnits) {
		case 0:
			break;
		case 1:
			avgFlow = average / 3.785;
			break;
		case 2:
			avgFlow = average / 4.546;
			break;
		}

		canvas.drawText(String.format("%.2f", avgFlow) + volumeUnitLabel, (float) (width * .29), centerY + dialRadius / 1.74f, lcdPaint);
		
		// Economy uses the target speed, not the animated one, so it does not sweep while the
		// needle moves.
		double speedKmh = targetSpeed;
		if (speedUnit == 1)
			speedKmh *= 1.609;
		
		// L/100 km is 100 * flow / speed; for 6 L/h at 60 km/h it is 10.00. The speed check keeps
		// this division from dividing by zero, and results above 99.9 are capped.
		if (fuelEconomyUnits == 0) {
			if (targetSpeed != 0) {
				double fuelEconomy = (100 * average / speedKmh);
				if (fuelEconomy > 99.9)
					fuelEconomy = 99.9;
	            s = String.format("%.2f", fuelEconomy);
			} else {
	           s = "-";
			}
		} else if (fuelEconomyUnits == 3) {
			if (average != 0) {
				// km/l is speed divided by flow: 60 km/h at 6 L/h gives 10.00.
				double fuelEconomy = speedKmh / average;
				if (fuelEconomy > 99.9)
					fuelEconomy = 99.9;
	            s = String.format("%.2f", fuelEconomy);
			} else {
	           s = "-";
			}
		} else if (fuelEconomyUnits == 1) {
			if (average != 0) {
				// US MPG
				double fuelEconomy = (speedKmh / 1.609) / (average / 3.785);
				if (fuelEconomy > 99.9)
					fuelEconomy = 99.9;
	            s = String.format("%.2f", fuelEconomy);
			} else {
	           s = "-";
			}
		} else if (fuelEconomyUnits == 2) {
			// Imperial MPG
			if (average != 0) {
				double fuelEconomy = (speedKmh / 1.609) / (average / 4.546);
				if (fuelEconomy > 99.9)
					fuelEconomy = 99.9;
	            s = String.format("%.2f", fuelEconomy);
			} else {
	           s = "-";
			}
		}

        // An unknown economy code leaves s as the flow string built above is not reused, so s
        // keeps the shift text or empty from earlier.
        canvas.drawText(s + fuelEconomyLabel, (float) (width * .29), centerY + dialRadius / 1.42f, lcdPaint); 
		
		bitmapPaint.clearShadowLayer();

				
		// draw the cruise control needle via matrix
		if (enableCruiseControl) {
			// Clamps the stored value here as well, because minSpeed and maxSpeed can be changed
			// after the value was set.
			if (cruiseControlSpeed > maxSpeed)
				cruiseControlSpeed = maxSpeed;
			
			if (cruiseControlSpeed < minSpeed)
				cruiseControlSpeed = minSpeed;
			
			// The needle angle uses the scale range, not minSpeed and maxSpeed; with defaults 130
			// maps to 70 + 220 * 130 / 260 = 180 degrees, pointing straight up.
			double cruiseAngle = (minSpeedAngle + (maxSpeedAngle - minSpeedAngle) * (cruiseControlSpeed - minSpeedScale)
					/ (maxSpeedScale - minSpeedScale));
	
			// save and restore limit the rotation to this one bitmap, so later drawing is not
			// rotated.
			canvas.save();
			canvas.rotate((float) cruiseAngle, speedCenterX, dialCenterY);
			canvas.drawBitmap(greenArrowBitmap, speedCenterX - greenArrowBitmap.getWidth() / 2,
					dialCenterY - greenArrowBitmap.getHeight() * .146377f, bitmapPaint);
			canvas.restore();
		}
		
		// draw the needle via matrix
		if (currentSpeed > maxSpeed)
			currentSpeed = maxSpeed;
		
		if (currentSpeed < minSpeed)
			currentSpeed = minSpeed;
		
		double speedAngle = (minSpeedAngle + (maxSpeedAngle - minSpeedAngle) * (currentSpeed - minSpeedScale)
				/ (maxSpeedScale - minSpeedScale));

		canvas.save();
		canvas.rotate((float) speedAngle, speedCenterX, dialCenterY);
		canvas.drawBitmap(redArrowBitmap, speedCenterX - redArrowBitmap.getWidth() / 2,
				dialCenterY - redArrowBitmap.getHeight() * .146377f, bitmapPaint);
		canvas.restore();
		
		// draw RPM needle via matrix
		if (currentRPM > maxRPM)
			currentRPM = maxRPM;
		
		if (currentRPM < minRPM)
			currentRPM = minRPM;
		
		// Same mapping as the speed needle; 4000 rpm gives 180 degrees with the defaults. The
		// tachometer reuses the red arrow bitmap.
		double rpmAngle = (minRPMAngle + (maxRPMAngle - minRPMAngle) * (currentRPM - minRPMScale)
				/ (maxRPMScale - minRPMScale));

		canvas.save();
		canvas.rotate((float) rpmAngle, rpmCenterX, dialCenterY);
		canvas.drawBitmap(redArrowBitmap, rpmCenterX - redArrowBitmap.getWidth() / 2,
				dialCenterY - redArrowBitmap.getHeight() * .146377f, bitmapPaint);
		canvas.restore();
		
		if (enableDrawTemp) {
			float percentual;
			// clamp only the bar level; the shown value stays unclamped
			double coolantTemp = currentCoolantTemp;
	
			if (coolantTemp < minCoolantTemp)
				coolantTemp = minCoolantTemp;
			else if (coolantTemp > maxCoolantTemp)
				coolantTemp = maxCoolantTemp;
	
			// Fraction of the range, 0 to 1; coolant at 90 with a 40 to 140 range gives 0.5.
			percentual = (float) ((coolantTemp - minCoolantTemp) / (maxCoolantTemp - minCoolantTemp));
	
			// Colour uses the unclamped value, so it turns red at redCoolantTemp or above even if
			// that is beyond the range.
			if (currentCoolantTemp < redCoolantTemp) {
				bitmapPaint.setColor(Color.rgb(200, 200, 200));
			} else {
				bitmapPaint.setColor(Color.rgb(255, 64, 64));
			}
			// The bar grows upward from 0.83 radius below centre and is at most 0.6 radius tall;
			// at 0.5 its top sits at 0.53 radius.
			canvas.drawRect(width * .464f, centerY + dialRadius * .83f
							- percentual * dialRadius * .6f,
					width * .485f, centerY + dialRadius * .83f, bitmapPaint);
	
			// The number is truncated to an integer, not rounded.
			canvas.drawText(Integer.toString((int) currentCoolantTemp),
					width * .474f, centerY + dialRadius * .2f, textPaint);
	
			double atfTemp = currentATFTemp;
	
			if (atfTemp < minATFTemp)
				atfTemp = minATFTemp;
			else if (atfTemp > maxATFTemp)
				atfTemp = maxATFTemp;
	
			percentual = (float) ((atfTemp - minATFTemp) / (maxATFTemp - minATFTemp));
	
			if (currentATFTemp < redATFTemp) {
				bitmapPaint.setColor(Color.rgb(200, 200, 200));
			} else {
				bitmapPaint.setColor(Color.rgb(255, 64, 64));
			}
			canvas.drawRect(width * .517f, centerY + dialRadius * .83f
							- percentual * dialRadius * .6f,
					width * .539f, centerY + dialRadius * .83f, bitmapPaint);
	
			canvas.drawText(Integer.toString((int) currentATFTemp),
					width * .528f, centerY + dialRadius * .2f, textPaint);
		}

		// draw the test string for debugging
		if (!testString.isEmpty()) {
			bitmapPaint.setColor(Color.GREEN);
			canvas.drawText(testString, (float) speedCenterX, (float) centerY,
					bitmapPaint);
		}
		
		// Run last so the values changed here are drawn on the next frame requested by invalidate.
		updateAnimations();
	}

	/**
	 * Takes the size from the parent's spec for each axis independently, so the aspect ratio is
	 * not enforced here.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int width;
		int height;

		// Measure Width
		width = measureDimension(widthMode, widthSize);
		// Measure Height
		height = measureDimension(heightMode, heightSize);

		setMeasuredDimension(width, height);
	}
	
	/**
	 * Rebuilds the face at once because every layout value depends on the view size.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		buildFace();
	}
	
	/**
	 * The face bitmap must be rebuilt because dialPaint antialiasing is baked into it; onDraw also
	 * applies the flag to bitmapPaint each frame.
	 */
	public void setAntialias(boolean antialias) {
		this.antialias = antialias;
		needsRedraw = true;
	}

	/**
	 * Only redraws; no animation applies to the flow value.
	 */
	public void setAverage(double average) {
		this.average = average;
		invalidate();
	}
	
	/**
	 * Sets the cruise value at once without animation or a redraw; a running cruise animation will
	 * overwrite it on the next frame.
	 */
	public void setCruiseControlSpeed(double cruiseControlSpeed) {
		if (cruiseControlSpeed < minSpeed) {
			cruiseControlSpeed = minSpeed;
		} else if (cruiseControlSpeed > maxSpeed) {
			cruiseControlSpeed = maxSpeed;
		}
		
		this.cruiseControlSpeed = cruiseControlSpeed;
	}

	public void setCurrentATFTemp(double currentATFTemp) {
		if (currentATFTemp < minATFTemp) {
			currentATFTemp = minATFTemp;
		} else if (currentATFTemp > maxATFTemp) {
			currentATFTemp = maxATFTemp;
		}

		this.currentATFTemp = currentATFTemp;
	}

	public void setCurrentCoolantTemp(double currentCoolantTemp) {
		if (currentCoolantTemp < minCoolantTemp) {
			currentCoolantTemp = minCoolantTemp;
		} else if (currentCoolantTemp > maxCoolantTemp) {
			currentCoolantTemp = maxCoolantTemp;
		}

		this.currentCoolantTemp = currentCoolantTemp;
	}

	/**
	 * Sets the value directly with no redraw; if an RPM animation is running the next frame
	 * replaces it with the interpolated value.
	 */
	public void setCurrentRPM(double currentRPM) {
		if (currentRPM < minRPM) {
			currentRPM = minRPM;
		} else if (currentRPM > maxRPM) {
			currentRPM = maxRPM;
		}

		this.currentRPM = currentRPM;
	}
	
	public void setCurrentSpeed(double currentSpeed) {
		if (currentSpeed < minSpeed) {
			currentSpeed = minSpeed;
		} else if (currentSpeed > maxSpeed) {
			currentSpeed = maxSpeed;
		}

		this.currentSpeed = currentSpeed;
	}
	
	public void setEnableCruiseControl(boolean enableCruiseControl) {
		this.enableCruiseControl = enableCruiseControl;
	}
	
	public void setEnableDrawTemp(boolean enableDrawTemp) {
		this.enableDrawTemp = enableDrawTemp;
		needsRedraw = true;
	}
	
	/**
	 * Codes 1 and 2 share the " MPG" label and differ only in the gallon size used in onDraw;
	 * other codes keep the previous label.
	 */
	public void setFuelEconomyUnits(int fuelEconomyUnits) {
		this.fuelEconomyUnits = fuelEconomyUnits;
		switch (this.fuelEconomyUnits) {
		case 0:
			this.fuelEconomyLabel = " L/100 km";
			break;
		
		case 1:
			this.fuelEconomyLabel = " MPG";
			break;
		
		case 2:
			this.fuelEconomyLabel = " MPG";
			break;
		
		case 3:
			this.fuelEconomyLabel = " Km/l";
			break;
		}
	}

	public void setLCDTypeface(Typeface typeface) {
		lcdPaint.setTypeface(typeface);
	}
	
	public void setLock(boolean lock) {
		this.lock = lock;
	}
	
	/**
	 * The range limits here and below are read on each frame and by the clamping setters; the
	 * temperature scale drawing in buildFace does not use them.
	 */
	public void setMaxATFTemp(int maxATFTemp) {
		this.maxATFTemp = maxATFTemp;
	}

	public void setMaxCoolantTemp(int maxCoolantTemp) {
		this.maxCoolantTemp = maxCoolantTemp;
	}
	
	/**
	 * Also used by buildFace as the denominator of the red-zone angle, which is only recomputed
	 * when the face is rebuilt.
	 */
	public void setMaxRPM(int maxRPM) {
		this.maxRPM = maxRPM;
	}

	public void setMaxRPMAngle(double maxRPMAngle) {
		this.maxRPMAngle = maxRPMAngle;
	}

	public void setMaxRPMScale(int maxRPMScale) {
		this.maxRPMScale = maxRPMScale;
	}

	public void setMaxSpeed(int maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public void setMaxSpeedAngle(double maxSpeedAngle) {
		this.maxSpeedAngle = maxSpeedAngle;
	}

	public void setMaxSpeedScale(int maxSpeedScale) {
		this.maxSpeedScale = maxSpeedScale;
	}
	
	public void setMinATFTemp(int minATFTemp) {
		this.minATFTemp = minATFTemp;
	}

	public void setMinCoolantTemp(int minCoolantTemp) {
		this.minCoolantTemp = minCoolantTemp;
	}

	public void setMinRPM(int minRPM) {
		this.minRPM = minRPM;
	}

	public void setMinRPMAngle(double minRPMAngle) {
		this.minRPMAngle = minRPMAngle;
	}

	public void setMinRPMScale(int minRPMScale) {
		this.minRPMScale = minRPMScale;
	}

	public void setMinSpeed(int minSpeed) {
		this.minSpeed = minSpeed;
	}

	public void setMinSpeedAngle(double minSpeedAngle) {
		this.minSpeedAngle = minSpeedAngle;
	}
	
	public void setMinSpeedScale(int minSpeedScale) {
		this.minSpeedScale = minSpeedScale;
	}

	/**
	 * Tick and label counts only take effect on the face when it is rebuilt; a scale divisor or
	 * segment count of 0 would make the label division fail.
	 */
	public void setRPMDividers(int rpmDividers) {
		this.rpmDividers = rpmDividers;
	}

	public void setRPMScaleDivisor(int rpmScaleDivisor) {
		this.rpmScaleDivisor = rpmScaleDivisor;
	}

	public void setRPMScaleSegments(int rpmScaleSegments) {
		this.rpmScaleSegments = rpmScaleSegments;
	}

	public void setRPMSegments(int rpmSegments) {
		this.rpmSegments = rpmSegments;
	}
	
	public void setRedATFTemp(int redATFTemp) {
		this.redATFTemp = redATFTemp;
	}

	public void setRedCoolantTemp(int redCoolantTemp) {
		this.redCoolantTemp = redCoolantTemp;
	}

	/**
	 * Zero is replaced with 11000, which is above the default maxRPM, so no tick reaches the red
	 * angle with the defaults.
	 */
	public void setRedZone(int redZone) {
		if (redZone == 0)
			redZone = 11000;
		
		this.redZone = redZone;
		needsRedraw = true;
	}
	
	/**
	 * Values below -1 become -1 and above 6 become 6; onDraw shows text only for 1 to 6.
	 */
	public void setShift(int shiftGear) {
		if (shiftGear < -1)
			shiftGear = -1;
		
		if (shiftGear > 6)
			shiftGear = 6;
		
		this.shiftGear = shiftGear;
	}
	
	public void setSpeedDividers(int speedDividers) {
		this.speedDividers = speedDividers;
	}

	public void setSpeedScaleDivisor(int speedScaleDivisor) {
		this.speedScaleDivisor = speedScaleDivisor;
	}

	public void setSpeedScaleSegments(int speedScaleSegments) {
		this.speedScaleSegments = speedScaleSegments;
	}
	
	public void setSpeedSegments(int speedSegments) {
		this.speedSegments = speedSegments;
	}
	
	/**
	 * Flags a rebuild only when the unit really changes, since the face must swap its km/h or mph
	 * label.
	 */
	public void setSpeedUnit(int speedUnit) {
		if (this.speedUnit != speedUnit) {
			this.speedUnit = speedUnit;
			needsRedraw = true;
		}
	}

	/**
	 * Not clamped, so a shown temperature can go past the range; the bars still clamp in onDraw.
	 * The comparison is with the current value, so passing the current value while an animation
	 * runs leaves that animation going.
	 */
	public void setTargetATFTemp(double targetATFTemp) {
		if (targetATFTemp == currentATFTemp)
			return;
		
		this.targetATFTemp = targetATFTemp;
		atfAnimFrom = this.currentATFTemp;
		atfAnimStart = System.currentTimeMillis();
		invalidate();
	}
	
	public void setTargetCoolantTemp(double targetCoolantTemp) {
		if (targetCoolantTemp == currentCoolantTemp)
			return;
		
		this.targetCoolantTemp = targetCoolantTemp;
		coolantAnimFrom = this.currentCoolantTemp;
		coolantAnimStart = System.currentTimeMillis();
		invalidate();
	}
	
	/**
	 * Clamped to minSpeed and maxSpeed first, so the animation never aims beyond the dial.
	 */
	public void setTargetCruiseSpeed(double targetCruiseSpeed) {
		if (targetCruiseSpeed > maxSpeed) {
			targetCruiseSpeed = maxSpeed;
		} else if (targetCruiseSpeed < minSpeed) {
			targetCruiseSpeed = minSpeed;
		}
		
		// Compared with the shown value, not the previous target, so repeating the current value
		// does nothing.
		if (targetCruiseSpeed == cruiseControlSpeed)
			return;
		
		this.targetCruiseSpeed = targetCruiseSpeed;
		// The animation starts from whatever is shown now, so a new target mid-motion continues
		// smoothly from that point.
		cruiseAnimStart = System.currentTimeMillis();
		cruiseAnimFrom = this.cruiseControlSpeed;
		invalidate();
	}
	
	public void setTargetRPM(double targetRPM) {
		if (targetRPM > maxRPM) {
			targetRPM = maxRPM;
		} else if (targetRPM < minRPM) {
			targetRPM = minRPM;
		}

		if (targetRPM == currentRPM)
			return;
		
		this.targetRPM = targetRPM;
		rpmAnimStart = System.currentTimeMillis();
		rpmAnimFrom = this.currentRPM;
		invalidate();
	}
	
	/**
	 * Typical entry point for live data: clamp, then animate over 500 ms from the shown speed to
	 * the new one.
	 */
	public void setTargetSpeed(double targetSpeed) {
		if (targetSpeed > maxSpeed) {
			targetSpeed = maxSpeed;
		} else if (targetSpeed < minSpeed) {
			targetSpeed = minSpeed;
		}

		if (targetSpeed == currentSpeed)
			return;
		
		this.targetSpeed = targetSpeed;
		speedAnimStart = System.currentTimeMillis();
		speedAnimFrom = this.currentSpeed;
		invalidate();
	}
	
	/**
	 * Drawn in green at the speed dial centre whenever it is not empty.
	 */
	public void setTestString(String testString) {
		this.testString = testString;
	}

	/**
	 * Codes 1 and 2 both show " G/H"; onDraw uses the code to pick the gallon size. Other codes
	 * keep the previous label.
	 */
	public void setVolumeUnits(int volumeUnits) {
		this.volumeUnits = volumeUnits;
		switch (this.volumeUnits) {
		case 0:
			this.volumeUnitLabel = " L/H";
			break;
		
		case 1:
			this.volumeUnitLabel = " G/H";
			break;
		
		case 2:
			this.volumeUnitLabel = " G/H";
			break;
		}
	}
}
