/*
 * Draws an editable controller layout: touch zones over an optional background image, with touches
 * that select, move and resize them. Zone centres are stored as fractions 0..1 of the screen. In
 * landscape rotations draw() shows a stored (x, y) at screen (y, 1 - x), and onTouchEvent()
 * applies the inverse, so a layout keeps its place when the device turns. Analog and d-pad radii
 * are fractions of minDimension, while digital radii are pixels set by createButton(). A press
 * selects the nearest zone and later moves drag it; a press on the ring of a selected analog or
 * d-pad zone resizes it instead.
 */
package com.norlanor.sixaxiscontroller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.norlanor.sixaxiscontroller.TouchZone.ZoneType;

import java.util.ArrayList;
import java.util.List;

public class SixaxisButtonView extends View 
{
	private Bitmap backgroundImage = null;
	private List<TouchZone> buttons = new ArrayList<TouchZone>();
	/**
	 * Zone moved by the current gesture; it is cleared on up or cancel, while selectedButton stays
	 * set.
	 */
	private TouchZone activeButton = null;
	private TouchZone selectedButton = null;
	/**
	 * grabX/grabY keep the zone's centre and touchX/touchY the finger position at the press, so a
	 * move adds the finger's travel to the original centre.
	 */
	private float grabX;
	private float grabY;
	private float touchX;
	private float touchY;
	/**
	 * Gap between the finger and the ring when a resize starts; each move subtracts it so the ring
	 * does not jump to the finger.
	 */
	private float dragOffset;
	/**
	 * Time of the last press, used both for double-tap detection and for how long the finger has
	 * been down during moves.
	 */
	private long lastTouchTime;
	private boolean dragging = false;
	
	/**
	 * Must be set through setActivity() before any double tap, because onDoubleTap() is called on
	 * it directly.
	 */
	private SixaxisLayoutActivity activity = null;
	
	/**
	 * Quarter turns applied to the background image. Values 0, 1 and 2 have their own branches in
	 * draw(); any other value takes the last one. The margins widen or shift the area the image is
	 * stretched over.
	 */
	public int orientation = 0;
	public int marginLeft = 0;
	public int marginRight = 0;
	public int marginTop = 0;
	public int marginBottom = 0;
	
	// Display assets
	private Paint backgroundPaint = new Paint();
	private Paint titlePaint;
	private Paint labelPaint;
	private Paint highlightPaint;
	private Paint shadowPaint;
	private Paint crossPaint;
	private Paint buttonPaint;
	private Paint selectedPaint;
	
	public SixaxisButtonView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		
		backgroundPaint.setColor(Color.argb(255, 230, 230, 230));
		
		titlePaint = new Paint();
		titlePaint.setColor(Color.argb(255, 0, 0, 0));
		titlePaint.setTextSize(dpToPixels(16));
		titlePaint.setTextAlign(Paint.Align.CENTER);
		titlePaint.setAntiAlias(true);
		
		labelPaint = new Paint();
		labelPaint.setColor(Color.argb(255, 0, 0, 0));
		labelPaint.setTextSize(dpToPixels(8));
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setAntiAlias(true);
		
		highlightPaint = new Paint();
		highlightPaint.setColor(Color.argb(160, 120, 150, 200));
		highlightPaint.setAntiAlias(true);
		
		shadowPaint = new Paint();
		shadowPaint.setColor(Color.argb(80, 100, 100, 100));
		shadowPaint.setAntiAlias(true);
		
		crossPaint = new Paint();
		crossPaint.setColor(Color.argb(100, 200, 200, 200));
		crossPaint.setAntiAlias(true);
		crossPaint.setStrokeWidth(4);
		crossPaint.setStyle(Paint.Style.STROKE);
		
		buttonPaint = new Paint();
		buttonPaint.setColor(Color.argb(200, 120, 150, 200));
		buttonPaint.setAntiAlias(true);
		
		selectedPaint = new Paint();
		selectedPaint.setColor(Color.argb(200, 150, 200, 150));
		selectedPaint.setAntiAlias(true);
		selectedPaint.setStrokeWidth(4);
		selectedPaint.setStyle(Paint.Style.STROKE);
	}
	
	public float mmToPixels(float x)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, x, this.getResources().getDisplayMetrics());
	}
	
	public TouchZone createButton(String name, float x, float y)
	{
		TouchZone newButton = new TouchZone();
		
		newButton.inputName = name;
		newButton.centerX = x;
		newButton.centerY = y;
		
		if (newButton.getType() == TouchZone.ZoneType.DIGITAL)
		{
			// Digital zones get a fixed 3.5 mm radius in pixels; other types keep the radius
			// TouchZone starts with, which draw() treats as a screen fraction.
			newButton.setRadius(mmToPixels(3.5f));
		}
		
		return newButton;
	}
	
	public void clearButtons()
	{
		buttons.clear();
		// Dropping the selection keeps it from pointing at a zone that is no longer in the list.
		selectedButton = null;
	}
	
	public void addButton(TouchZone button)
	{
		buttons.add(button);
	}
	
	public float dpToPixels(float x)
	{
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, x, this.getResources().getDisplayMetrics());
	}
	
	public void removeSelectedButton()
	{
		if (selectedButton != null)
		{
			buttons.remove(selectedButton);
			selectedButton = null;
		}
	}
	
	@Override
	public void draw(Canvas canvas) 
	{
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		
		Display display = wm.getDefaultDisplay();
		
		final int rotation = display.getRotation();
		final int width = display.getWidth();
		final int height = display.getHeight();
		
		int minDimension;
		
		// minDimension is the display width in the 0/180 rotations and the height in 90/270. In
		// both cases it is the same physical edge, so fractional radii keep their size when the
		// device turns.
		if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
		{
			minDimension = width;
		}
		else
		{
			minDimension = height;
		}
		
		// Clear the view
		canvas.drawRect(0, 0, width, height, backgroundPaint);
		
		// Do we have a background image?
		if (backgroundImage != null)
		{
			// The image is stretched with FILL, without keeping its aspect, onto a rectangle sized
			// for the unturned layout and widened by the margins. It is then shifted by half the
			// screen size, rotated about the origin and shifted back to the screen centre.
			// Orientations 1 and 3 use a rectangle with width and height swapped, because the
			// quarter turn swaps them back to cover the screen.
			Matrix transform = new Matrix();
			RectF source = new RectF(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());

			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
			{
				if (orientation == 0)
				{
					transform.setRectToRect(source, new RectF(this.marginLeft, this.marginTop, width + this.marginRight, height + this.marginBottom), Matrix.ScaleToFit.FILL);
					transform.postTranslate(-width / 2, -height / 2);
					transform.postRotate((-orientation * 90.0f));
					transform.postTranslate(width / 2, height / 2);
				}
				else if (orientation == 1)
				{
					transform.setRectToRect(source, new RectF(-this.marginBottom, this.marginLeft, height - this.marginTop, width + this.marginRight), Matrix.ScaleToFit.FILL);
					transform.postTranslate(-height / 2, -width / 2);
					transform.postRotate((-orientation * 90.0f));
					transform.postTranslate(width / 2, height / 2);
				}
				else if (orientation == 2)
				{
					transform.setRectToRect(source, new RectF(-this.marginRight, -this.marginBottom, width - this.marginLeft, height - this.marginTop), Matrix.ScaleToFit.FILL);
					transform.postTranslate(-width / 2, -height / 2);
					transform.postRotate((-orientation * 90.0f));
					transform.postTranslate(width / 2, height / 2);
				}
				else
				{
					transform.setRectToRect(source, new RectF(this.marginTop, -this.marginRight, height + this.marginBottom, width - this.marginLeft), Matrix.ScaleToFit.FILL);
					transform.postTranslate(-height / 2, -width / 2);
					transform.postRotate((-orientation * 90.0f));
					transform.postTranslate(width / 2, height / 2);
				}
			}
			else
			{
				// Landscape adds a further -90° and swaps width and height relative to the
				// portrait cases. For example, orientation 0 stretches onto a height × width
				// rectangle, turns it -90° about the centre, and lands it over the width × height
				// screen.
				if (orientation == 0)
				{
					transform.setRectToRect(source, new RectF(this.marginLeft, this.marginTop, height + this.marginRight, width + this.marginBottom), Matrix.ScaleToFit.FILL);
					transform.postTranslate(-height / 2, -width / 2);
					transform.postRotate((-90.0f) - (orientation * 90.0f));
					transform.postTranslate(width / 2, height / 2);
				}
				else if (orientation == 1)
				{
					transform.setRectToRect(source, new RectF(-this.marginBottom, this.marginLeft, width - this.marginTop, height + this.marginRight), Matrix.ScaleToFit.FILL);
					transform.postTranslate(-width / 2, -height / 2);
					transform.postRotate((-90.0f) - (orientation * 90.0f));
					transform.postTranslate(width / 2, height / 2);
				}
				else if (orientation == 2)
				{
					transform.setRectToRect(source, new RectF(-this.marginRight, -this.marginBottom, height - this.marginLeft, width - this.marginTop), Matrix.ScaleToFit.FILL);
					transform.postTranslate(-height / 2, -width / 2);
					transform.postRotate((-90.0f) - (orientation * 90.0f));
					transform.postTranslate(width / 2, height / 2);
				}
				else
				{
					transform.setRectToRect(source, new RectF(this.marginTop, -this.marginRight, width + this.marginBottom, height - this.marginLeft), Matrix.ScaleToFit.FILL);
					transform.postTranslate(-width / 2, -height / 2);
					transform.postRotate((-90.0f) - (orientation * 90.0f));
					transform.postTranslate(width / 2, height / 2);
				}
			}
			
			canvas.drawBitmap(backgroundImage, transform, null);
		}
		else if (buttons.isEmpty())
		{
			// The hint shows only when there is neither a background image nor any zone.
			canvas.drawText(getContext().getString(R.string.touch_tap_menu), width * 0.5f, height * 0.5f, titlePaint);
		}
		
		for (TouchZone button : buttons)
		{
			float x = button.centerX;
			float y = button.centerY;
	
			// A stored (x, y) is drawn at (y, 1 - x). A zone stored at (0.2, 0.7) therefore
			// appears at 0.7 across and 0.8 down.
			if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
			{
				final float tmp = 1.0f - x;
				
				x = y;
				y = tmp;
			}
			
			if (button == selectedButton)
			{
				// buttonPaint is recoloured for every zone, so the selected zone's colour does not
				// carry over to the next one.
				buttonPaint.setColor(Color.argb(160, 255, 120, 140));
				
				if (button.getType() == ZoneType.ANALOG || button.getType() == ZoneType.DPAD)
				{
					// The selection ring lies 0.175 * 0.5 beyond the zone radius, the same band
					// that onTouchEvent() adds when resizing.
					canvas.drawCircle(width * x, height * y, (button.radius + (0.175f * 0.5f)) * minDimension, selectedPaint);
				}
			}
			else
			{
				buttonPaint.setColor(Color.argb(160, 80, 100, 150));
			}
			
			if (button.getType() == ZoneType.ANALOG)
			{
				if (button.delay > 0)
				{
					// delay is read as a percentage of the radius. A delay of 50 shades a disc
					// half the zone's radius.
					canvas.drawCircle(width * x, height * y, button.radius * (button.delay / 100.0f) * minDimension, shadowPaint);
				}
				
				// When wrap is set, a crosshair spans the zone's full diameter on both axes.
				if (button.wrap == true)
				{
					canvas.drawLine((x * width) - (button.radius * minDimension), y * height, (x * width) + (button.radius * minDimension), y * height, crossPaint);
					canvas.drawLine(x * width, (y * height) - (button.radius * minDimension), x * width, (y * height) + (button.radius * minDimension), crossPaint);
				}
			}

			// The gradient centre sits 0.75 radius above the zone centre and reaches twice the
			// radius, which lightens the top of the zone.
			RadialGradient gradient = new RadialGradient(x * width, (y * height) - (button.radius * minDimension * 0.75f), (button.radius * minDimension) * 2.0f, Color.argb(160, 255, 255, 255), Color.argb(160, 120, 150, 200), Shader.TileMode.CLAMP);
			highlightPaint.setShader(gradient);
			
			// Shadow stretched to the left, right, up or down depending on the state
			if (button.state == 1)
			{
				canvas.drawRoundRect(new RectF(x * width - button.radius * 3, y * height - button.radius, 
						x * width + button.radius, y * height + button.radius), button.radius, button.radius, shadowPaint);
			}
			else if (button.state == 2)
			{
				canvas.drawRoundRect(new RectF(x * width - button.radius, y * height - button.radius, 
						x * width + button.radius * 3, y * height + button.radius), button.radius, button.radius, shadowPaint);
			}
			else if (button.state == 3)
			{
				canvas.drawRoundRect(new RectF(x * width - button.radius, y * height - button.radius * 3, 
						x * width + button.radius, y * height + button.radius), button.radius, button.radius, shadowPaint);
			}
			else if (button.state == 4)
			{
				canvas.drawRoundRect(new RectF(x * width - button.radius, y * height - button.radius, 
						x * width + button.radius, y * height + button.radius * 3), button.radius, button.radius, shadowPaint);
			}
			
			if (button.getType() == ZoneType.DPAD)
			{
				// Draw a round rect
				RectF frame = new RectF(x * width - (button.radius * minDimension), y * height - (button.radius * minDimension), 
						x * width + (button.radius * minDimension), y * height + (button.radius * minDimension));
				
				canvas.drawRoundRect(frame, (button.radius * minDimension) * 0.2f, (button.radius * minDimension) * 0.2f, buttonPaint);
				
				// Insetting by 4 px leaves a rim of buttonPaint showing around the highlight.
				frame.inset(4, 4);
				
				canvas.drawRoundRect(frame, (button.radius * minDimension) * 0.2f, (button.radius * minDimension) * 0.2f, highlightPaint);
			
				// Draw arrow heads in each compass direction
				Path arrows = new Path();
				
				final float triangleSize = (button.radius * minDimension) * 0.25f;
				// Each index pairs arrowDirX and arrowDirY as the outward direction of one
				// arrow head. perpX and perpY form the unit perpendicular that sets the width
				// of its base.
				final float arrowDirX[] = {0.0f, 0.9f, 1.0f, 0.9f, 0.0f, -0.9f, -1.0f, -0.9f};
				final float arrowDirY[] = {1.0f, 0.9f, 0.0f, -0.9f, -1.0f, -0.9f, 0.0f, 0.9f};
			
				for (int i = 0; i < 8; i++)
				{
					final float angle = i * 0.7853981634f;
					final float cosOfAngle = arrowDirX[i];
					final float sinOfAngle = arrowDirY[i];
					// Diagonals such as (0.9, 0.9) have magnitude ≈ 1.273, giving a perpendicular
					// of ≈ (0.707, -0.707); an axis direction (1, 0) gives (0, -1). The tip sits
					// 0.95 radius out, and the base lies triangleSize back toward the centre,
					// spreading triangleSize to each side.
					final float magnitude = (float)Math.sqrt((cosOfAngle * cosOfAngle) + (sinOfAngle * sinOfAngle));
					final float perpX = sinOfAngle / magnitude;
					final float perpY = -cosOfAngle / magnitude;
					final float vx = x * width + ((button.radius * minDimension * 0.95f) * cosOfAngle);
					final float vy = y * height + ((button.radius * minDimension * 0.95f) * sinOfAngle);
					
					arrows.moveTo(vx, vy);
					arrows.lineTo(vx - (triangleSize * cosOfAngle) + (triangleSize * perpX), vy - (triangleSize * sinOfAngle) + (triangleSize * perpY));
					arrows.lineTo(vx - (triangleSize * cosOfAngle) - (triangleSize * perpX), vy - (triangleSize * sinOfAngle) - (triangleSize * perpY));
				}
			
				canvas.drawPath(arrows, buttonPaint);
				
				// Draw circle in the middle
				canvas.drawCircle(x * width, y * height, (button.radius * minDimension) * 0.25f, buttonPaint);
			}
			else if (button.getType() == ZoneType.ANALOG)
			{
				canvas.drawCircle(x * width, y * height, button.radius * minDimension, buttonPaint);
				// The highlight disc is 4 px smaller, leaving a rim of buttonPaint around it.
				canvas.drawCircle(x * width, y * height, (button.radius * minDimension) - 4, highlightPaint);
			}
			else
			{
				// Digital radii are already in pixels, so they are used here without minDimension.
				canvas.drawCircle(x * width, y * height, button.radius, buttonPaint);
				canvas.drawCircle(x * width, y * height, button.radius - 4, highlightPaint);
			}
			
			// Draw title over the top
			canvas.drawText(button.inputName, x * width, y * height, labelPaint);
		}

		// Requesting another draw at the end keeps the view repainting, so changes from touches
		// appear without any other redraw call.
		invalidate();
	}
	
	public List<TouchZone> getButtonList()
	{
		return buttons;
	}
	
	public TouchZone getSelectedButton()
	{
		return selectedButton;
	}

	public boolean onTouchEvent(MotionEvent event) 
	{
		WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int rotation = display.getRotation();
		
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				long thisTime = SystemClock.elapsedRealtime();
				
				// Two presses less than 300 ms apart count as a double tap. The press is still
				// handled as a selection below.
				if (thisTime - lastTouchTime < 300)
				{
					activity.onDoubleTap();
				}
				
				lastTouchTime = thisTime;
				
				// Pick the next button to grab
				float x = event.getX() / getWidth();
				float y = event.getY() / getHeight();
				float divX = getWidth();
				float divY = getHeight();
				
				// Screen (x, y) becomes stored (1 - y, x), the inverse of draw(). divX and divY
				// swap so they stay along the layout's axes.
				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
				{
					final float tmp = 1.0f - y;
					
					y = x;
					x = tmp;
					
					divX = getHeight();
					divY = getWidth();
				}
				
				// aspect scales vertical offsets into units of the horizontal axis, so distances
				// measured with it trace circles on screen. A 1080 × 1920 portrait view gives
				// aspect ≈ 1.78.
				final float aspect = divY / divX;
				
				// The resize ring is checked only for a selected analog or d-pad zone; every other
				// press falls through to plain selection.
				if (selectedButton != null && (selectedButton.getType() == ZoneType.ANALOG || selectedButton.getType() == ZoneType.DPAD) && selectedButton.isInRing(x, y, aspect))
				{
					float dx = x - selectedButton.centerX;
					float dy = (y - selectedButton.centerY) * aspect;
					
					float distance = (float)Math.sqrt((dx * dx) + (dy * dy));
					
					// Example: radius 0.1 and a touch 0.19 away give an offset of 0.19 - 0.1875 =
					// 0.0025. A later move to 0.25 sets the radius to 0.25 - 0.0875 - 0.0025 =
					// 0.16.
					dragOffset = distance - (selectedButton.radius + ((0.175f) * 0.5f));
					
					dragging = true;
				}
				// Just a select and move
				else
				{
					float distance = 0.0f;
					TouchZone nextButton = null;
					
					for (TouchZone button : buttons)
					{
						// A negative result counts as a miss. The smallest non-negative distance
						// wins, and ties keep the earlier zone because the test is strictly
						// less-than.
						float newDistance = button.distanceWithin(x, y, divX, divY);
						
						if ((newDistance >= 0.0f) && (nextButton == null || newDistance < distance))
						{
							distance = newDistance;
							nextButton = button;
						}
					}
					
					if (nextButton != null)
					{
						grabX = nextButton.centerX;
						grabY = nextButton.centerY;
						touchX = x;
						touchY = y;
						
						activeButton = nextButton;
						selectedButton = activeButton;
					}
					else
					{
						// A press that hits no zone clears the selection.
						selectedButton = null;
					}
					
					dragging = false;
				}
				break;
			}
			
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_MOVE:
			{
				long holdTime = SystemClock.elapsedRealtime() - lastTouchTime;
				
				float x = event.getX() / getWidth();
				float y = event.getY() / getHeight();
				// This is the same height-to-width aspect as on press, inverted in landscape to
				// match the swapped axes.
				float aspect = (float)getHeight() / (float)getWidth();
				
				if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
				{
					final float tmp = 1.0f - y;
					
					y = x;
					x = tmp;
					
					aspect = 1.0f / aspect;
				}
				
				if (dragging)
				{
					float dx = x - selectedButton.centerX;
					float dy = (y - selectedButton.centerY) * aspect;

					float distance = (float)Math.sqrt((dx * dx) + (dy * dy));
					
					// The radius never drops below 0.06, however far the finger moves inward.
					selectedButton.radius = Math.max(0.06f, distance - ((0.175f) * 0.5f) - dragOffset);
				}
				else if (activeButton != null)
				{
					// Moves count only after the finger has been down for more than 100 ms, so a
					// quick tap selects a zone without nudging it.
					if (holdTime > 100)
					{
						// The new centre is the grabbed centre plus the finger's travel, clamped
						// so the zone stays within 0..1 on each axis.
						activeButton.centerX = Math.max(0.0f, Math.min(1.0f, x + grabX - touchX));
						activeButton.centerY = Math.max(0.0f, Math.min(1.0f, y + grabY - touchY));
					}
					
					// Up and cancel end the move by releasing activeButton; the selection remains.
					if (event.getAction() != MotionEvent.ACTION_MOVE)
					{
						activeButton = null;
					}
				}
				
				break;
			}
		}
		
		// Every event is consumed, so the view keeps receiving the rest of each gesture.
		return true;
	}

	public void setActivity(SixaxisLayoutActivity activity)
	{
		this.activity = activity;
	}
	
	public void setBackgroundImage(Bitmap image)
	{
		this.backgroundImage = image;
	}
}
