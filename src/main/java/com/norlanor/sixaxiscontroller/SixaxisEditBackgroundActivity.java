/*
 * Lets the user fit a background image to the screen. The image named by the intent's data URI is
 * downsampled, shown through a matrix, and adjusted with a rotate button and eight press-and-hold
 * edge buttons. The state is a quarter-turn orientation plus four pixel offsets. It is seeded from
 * intent extras, kept across recreation in the instance-state bundle, and returned as extras with
 * RESULT_OK when Back is pressed. Every change ends in updateImageMatrix, which maps the image
 * onto a screen-sized rectangle widened by the offsets and then rotates it about the screen
 * centre.
 */
package com.norlanor.sixaxiscontroller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SixaxisEditBackgroundActivity extends android.support.v7.app.c implements View.OnClickListener,
	View.OnTouchListener {
	
	private ImageView backgroundImage;
	private int imageWidth;
	private int imageHeight;
	/**
	 * Quarter turns applied to the image; the rotate button keeps it cycling through 0 to 3.
	 */
	private int orientation;
	/**
	 * Pixels added to the sides of the destination rectangle in updateImageMatrix; in orientation
	 * 0, a positive value moves that edge right or down.
	 */
	private int offsetLeft;
	private int offsetRight;
	private int offsetTop;
	private int offsetBottom;
	/**
	 * Drives the repeat while a button is held; repeatRunnable is posted here and removed on
	 * release and in onDestroy.
	 */
	private Handler handler;
	/**
	 * The button currently held, which applyButtonOffset reads without a null check, so it must be
	 * set whenever that method runs.
	 */
	private View pressedView;
	
	public SixaxisEditBackgroundActivity() {
		orientation = 0;
		offsetLeft = 0;
		offsetRight = 0;
		offsetTop = 0;
		offsetBottom = 0;
		
		handler = new Handler();
		pressedView = null;
	}
	
	/**
	 * Decodes in two passes, each on a fresh stream because the first is consumed. The first pass
	 * reads only the dimensions; the second decodes with a power-of-two sample size that brings
	 * the longer side near 512. Example: 3000x2000 gives log(512/3000)/log(0.5) ≈ 2.55, rounded to
	 * 3, so scale 8 and a 375x250 bitmap.
	 */
	private Bitmap loadBitmap(Uri uri) throws IOException {
		InputStream in = getContentResolver().openInputStream(uri);
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		// Find out bounds first
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(in, null, options);
		in.close();
		
		// Determine scale
		int scale = 1;
		if (options.outHeight > 512 || options.outWidth > 512) {
			scale = (int)Math.pow(2, (int)Math.round(
					Math.log(512 / (double)Math.max(options.outHeight,
							options.outWidth)) / Math.log(0.5)));
		}
		
		// Load only the required data
		options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		options.inPurgeable = true;
		
		in = getContentResolver().openInputStream(uri);
		// BitmapFactory returns null when the data can't be decoded; onCreate then finishes the
		// activity.
		Bitmap result = BitmapFactory.decodeStream(in, null, options);
		in.close();
		
		return result;
	}
	
	/**
	 * Moves one edge by one pixel for the held button. At display rotation 0 or 180, each button
	 * changes its own offset, with "more" moving the edge outward and "less" inward. At 90 or 270
	 * the buttons drive other offsets: top drives offsetRight, bottom drives offsetLeft, left
	 * drives offsetTop and right drives offsetBottom.
	 */
	private void applyButtonOffset() {
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		int displayRotation = display.getRotation();
		
		switch (pressedView.getId()) {
		case R.id.edit_background_top_more:
			if (displayRotation == Surface.ROTATION_0 ||
					displayRotation == Surface.ROTATION_180) {
				offsetTop--;
			} else {
				offsetRight++;
			}
			
			updateImageMatrix();
			break;
			
		case R.id.edit_background_top_less:
			if (displayRotation == Surface.ROTATION_0 ||
					displayRotation == Surface.ROTATION_180) {
				offsetTop++;
			} else {
				offsetRight--;
			}
			
			updateImageMatrix();
			break;
			
		case R.id.edit_background_bottom_more:
			if (displayRotation == Surface.ROTATION_0 ||
					displayRotation == Surface.ROTATION_180) {
				offsetBottom++;
			} else {
				offsetLeft--;
			}
			
			updateImageMatrix();
			break;
			
		case R.id.edit_background_bottom_less:
			if (displayRotation == Surface.ROTATION_0 ||
					displayRotation == Surface.ROTATION_180) {
				offsetBottom--;
			} else {
				offsetLeft++;
			}
			
			updateImageMatrix();
			break;
			
		case R.id.edit_background_left_more:
			if (displayRotation == Surface.ROTATION_0 ||
					displayRotation == Surface.ROTATION_180) {
				offsetLeft--;
			} else {
				offsetTop--;
			}
			
			updateImageMatrix();
			break;
			
		case R.id.edit_background_left_less:
			if (displayRotation == Surface.ROTATION_0 ||
					displayRotation == Surface.ROTATION_180) {
				offsetLeft++;
			} else {
				offsetTop++;
			}
			
			updateImageMatrix();
			break;
			
		case R.id.edit_background_right_more:
			if (displayRotation == Surface.ROTATION_0 ||
					displayRotation == Surface.ROTATION_180) {
				offsetRight++;
			} else {
				offsetBottom++;
			}
			
			updateImageMatrix();
			break;
			
		case R.id.edit_background_right_less:
			if (displayRotation == Surface.ROTATION_0 ||
					displayRotation == Surface.ROTATION_180) {
				offsetRight--;
			} else {
				offsetBottom--;
			}
				
			updateImageMatrix();
			break;
		}
	}
	
	/**
	 * Builds the image matrix in three steps. setRectToRect first stretches the whole image with
	 * FILL, ignoring its aspect ratio, onto a destination rectangle whose sides take the offsets
	 * in an order chosen by orientation. The matrix then moves that rectangle's centre to the
	 * origin, rotates it, and moves it to the screen centre. Example: portrait, orientation 0,
	 * zero offsets on 1080x1920 gives a 0,0..1080,1920 rectangle, a 0 degree turn, and the image
	 * exactly filling the screen.
	 */
	private void updateImageMatrix() {
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		float screenWidth = display.getWidth();
		float screenHeight = display.getHeight();
		int displayRotation = display.getRotation();
		Matrix matrix = new Matrix();
		RectF src = new RectF(0, 0, imageWidth, imageHeight);
		
		// At 90 or 270 display rotation, the rectangle's width and height are swapped and an extra
		// -90 degrees is added. The rectangle is laid out across the current display's dimensions
		// and then turned to fit them.
		if (displayRotation == Surface.ROTATION_90 ||
				displayRotation == Surface.ROTATION_270) {
			if (orientation == 0) {
				matrix.setRectToRect(src, new RectF(offsetLeft, offsetTop,
						offsetRight + screenHeight, offsetBottom + screenWidth),
						Matrix.ScaleToFit.FILL);
				matrix.postTranslate(-screenHeight / 2, -screenWidth / 2);
				matrix.postRotate(-90.0f - orientation * 90.0f);
				matrix.postTranslate(screenWidth / 2, screenHeight / 2);
			} else if (orientation == 1) {
				// For odd orientations the rectangle is built with swapped sides, so the quarter
				// turn brings it back to the screen's shape.
				matrix.setRectToRect(src, new RectF(-offsetBottom, offsetLeft,
						screenWidth - offsetTop, offsetRight + screenHeight),
						Matrix.ScaleToFit.FILL);
				matrix.postTranslate(-screenWidth / 2, -screenHeight / 2);
				matrix.postRotate(-90.0f - orientation * 90.0f);
				matrix.postTranslate(screenWidth / 2, screenHeight / 2);
			}  else if (orientation == 2) {
				matrix.setRectToRect(src, new RectF(-offsetRight, -offsetBottom,
						screenHeight - offsetLeft, screenWidth - offsetTop),
						Matrix.ScaleToFit.FILL);
				matrix.postTranslate(-screenHeight / 2, -screenWidth / 2);
				matrix.postRotate(-90.0f - orientation * 90.0f);
				matrix.postTranslate(screenWidth / 2, screenHeight / 2);
			} else {
				matrix.setRectToRect(src, new RectF(offsetTop, -offsetRight,
						offsetBottom + screenWidth, screenHeight - offsetLeft),
						Matrix.ScaleToFit.FILL);
				matrix.postTranslate(-screenWidth / 2, -screenHeight / 2);
				matrix.postRotate(-90.0f - orientation * 90.0f);
				matrix.postTranslate(screenWidth / 2, screenHeight / 2);
			}
		} else {
			if (orientation == 0) {
				matrix.setRectToRect(src, new RectF(offsetLeft, offsetTop,
						offsetRight + screenWidth, offsetBottom + screenHeight),
						Matrix.ScaleToFit.FILL);
				matrix.postTranslate(-screenWidth / 2, -screenHeight / 2);
				matrix.postRotate(-orientation * 90.0f);
				matrix.postTranslate(screenWidth / 2, screenHeight / 2);
			} else if (orientation == 1) {
				matrix.setRectToRect(src, new RectF(-offsetBottom, offsetLeft,
						screenHeight - offsetTop, offsetRight + screenWidth),
						Matrix.ScaleToFit.FILL);
				matrix.postTranslate(-screenHeight / 2, -screenWidth / 2);
				matrix.postRotate(-orientation * 90.0f);
				matrix.postTranslate(screenWidth / 2, screenHeight / 2);
			}  else if (orientation == 2) {
				matrix.setRectToRect(src, new RectF(-offsetRight, -offsetBottom,
						screenWidth - offsetLeft, screenHeight - offsetTop),
						Matrix.ScaleToFit.FILL);
				matrix.postTranslate(-screenWidth / 2, -screenHeight / 2);
				matrix.postRotate(-orientation * 90.0f);
				matrix.postTranslate(screenWidth / 2, screenHeight / 2);
			} else {
				matrix.setRectToRect(src, new RectF(offsetTop, -offsetRight,
						offsetBottom + screenHeight, screenWidth - offsetLeft),
						Matrix.ScaleToFit.FILL);
				matrix.postTranslate(-screenHeight / 2, -screenWidth / 2);
				matrix.postRotate(-orientation * 90.0f);
				matrix.postTranslate(screenWidth / 2, screenHeight / 2);
			}
		}
		
		backgroundImage.setImageMatrix(matrix);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.edit_background_rotate:
			// Each tap adds a quarter turn, wrapping from 3 back to 0.
			orientation = (orientation + 1) % 4;
			updateImageMatrix();
			break;
			
		default:
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit_background_layout);
		
		((ImageButton)findViewById(R.id.edit_background_rotate)).setOnClickListener(this);
		((ImageButton)findViewById(R.id.edit_background_top_more)).setOnTouchListener(this);
		((ImageButton)findViewById(R.id.edit_background_top_less)).setOnTouchListener(this);
		((ImageButton)findViewById(R.id.edit_background_bottom_more)).setOnTouchListener(this);
		((ImageButton)findViewById(R.id.edit_background_bottom_less)).setOnTouchListener(this);
		((ImageButton)findViewById(R.id.edit_background_left_more)).setOnTouchListener(this);
		((ImageButton)findViewById(R.id.edit_background_left_less)).setOnTouchListener(this);
		((ImageButton)findViewById(R.id.edit_background_right_more)).setOnTouchListener(this);
		((ImageButton)findViewById(R.id.edit_background_right_less)).setOnTouchListener(this);
		backgroundImage = (ImageView)findViewById(R.id.edit_background_image);
		
		// Orientation and offsets are read from the extras only after a successful decode. A null
		// bitmap or any IOException finishes the activity before updateImageMatrix runs.
		try {
			Intent intent = getIntent();
			Bitmap bitmap = loadBitmap(intent.getData());
			backgroundImage.setImageBitmap(bitmap);
			
			if (bitmap != null) {
				// These sizes form the source rectangle in updateImageMatrix, so they must be set
				// before its first call.
				imageWidth = bitmap.getWidth();
				imageHeight = bitmap.getHeight();
				orientation = intent.getIntExtra("orientation", 0);
				offsetLeft = intent.getIntExtra("offsetLeft", 0);
				offsetRight = intent.getIntExtra("offsetRight", 0);
				offsetTop = intent.getIntExtra("offsetTop", 0);
				offsetBottom = intent.getIntExtra("offsetBottom", 0);
			} else {
				finish();
				return;
			}
		} catch (FileNotFoundException e) {
			finish();
			return;
		} catch (IOException e) {
			finish();
			return;
		}
		
		updateImageMatrix();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending repeat stops the runnable from running again after the activity is
		// destroyed.
		handler.removeCallbacks(repeatRunnable);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result is set before super handles Back, which finishes the activity; other keys
		// pass through unchanged.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Return the edited values to the caller
			Intent intent = new Intent();
			intent.putExtra("orientation", orientation);
			intent.putExtra("offsetLeft", offsetLeft);
			intent.putExtra("offsetRight", offsetRight);
			intent.putExtra("offsetTop", offsetTop);
			intent.putExtra("offsetBottom", offsetBottom);
			setResult(RESULT_OK, intent);
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// This runs after onCreate, so the saved values override those onCreate read from the
		// intent extras.
		orientation = savedInstanceState.getInt("orientation", 0);
		offsetLeft = savedInstanceState.getInt("offsetLeft", 0);
		offsetRight = savedInstanceState.getInt("offsetRight", 0);
		offsetTop = savedInstanceState.getInt("offsetTop", 0);
		offsetBottom = savedInstanceState.getInt("offsetBottom", 0);
		updateImageMatrix();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("orientation", orientation);
		outState.putInt("offsetLeft", offsetLeft);
		outState.putInt("offsetRight", offsetRight);
		outState.putInt("offsetTop", offsetTop);
		outState.putInt("offsetBottom", offsetBottom);
		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent e) {
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressedView = v;
			applyButtonOffset();
			// Removing first keeps a second press from starting a second repeat chain alongside
			// the first.
			handler.removeCallbacks(repeatRunnable);
			handler.postDelayed(repeatRunnable, 400);
			break;
			
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pressedView = null;
			handler.removeCallbacks(repeatRunnable);
			break;
		}
		
		return false;
	}
	
	// Keeps applying the offset while a button is held down
	private Runnable repeatRunnable = new Runnable() {
		// Re-posts itself every 10 ms, so a held button moves its edge by up to about 100 pixels
		// per second until onTouch or onDestroy removes it.
		public void run() {
			applyButtonOffset();
			handler.postDelayed(repeatRunnable, 10);
		}
	};
}
