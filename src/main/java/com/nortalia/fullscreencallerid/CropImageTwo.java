/*
 * Lets the user drag, zoom and rotate an image from the "imagePath" extra, then stores it as a
 * contact picture. On save, CallerDao maps the "contactName" extra to a file id; the view is
 * written as <id>.pic in the app storage directory, then that file is decoded again, downsampled,
 * and written as <id>.thumb. Motorola devices always draw the view into a screen-sized bitmap;
 * other devices copy the drawing cache when there is one. Touch and zoom buttons share
 * imageMatrix, and success returns result 22 and finishes.
 */
package com.nortalia.fullscreencallerid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.nortalia.fullscreencallerid.database.CallerDao;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

public class CropImageTwo extends Activity implements OnTouchListener {
	// these matrices will be used to move and zoom image
	Matrix imageMatrix = new Matrix();
	/**
	 * Copy of imageMatrix taken when a gesture starts; moves rebuild from it, so each event sets
	 * the absolute offset or scale of the gesture.
	 */
	Matrix savedMatrix = new Matrix();

	// we can be in one of these 3 states
	// NONE = 0;
	// DRAG = 1;
	// ZOOM = 2;

	public static int touchMode = 0;

	// remember some things for zooming
	PointF startPoint = new PointF();
	/**
	 * Pinch pivot, set when the second finger lands; static, so shared across instances.
	 */
	public static PointF touchMidPoint = new PointF();
	/**
	 * Spacing at pinch start, always over 10 px once scale mode is set.
	 */
	float oldDistance;
	private String contactName = "";
	/**
	 * Only used to turn the contact name into the base name of the saved files.
	 */
	private CallerDao fileNamer;
	private ImageView imageView;
	private ImageView zoomInButton;
	private ImageView zoomOutButton;
	private ImageView saveButton;
	private ImageView rotateButton;
	private ImageView cancelButton;
	/**
	 * Sent back only after both files are written.
	 */
	private int resultCode = 22;
	private Vibrator vibrator;
	private Bitmap originalBitmap;
	private Bitmap rotatedBitmap;

	/** Called when the activity is first created. */
	@SuppressLint("ClickableViewAccessibility")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 去掉Activity上面的狀態列
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_image);
		try {
			fileNamer = new CallerDao(this);
			vibrator = (Vibrator) getApplication().getSystemService(
					Service.VIBRATOR_SERVICE);
			imageView = (ImageView) findViewById(R.id.imageView);
			saveButton = (ImageView) findViewById(R.id.save);
			rotateButton = (ImageView) findViewById(R.id.rotate);
			cancelButton = (ImageView) findViewById(R.id.cancel);
			zoomInButton = (ImageView) findViewById(R.id.zoomIn);
			zoomOutButton = (ImageView) findViewById(R.id.zoomOut);
			final SharedPreferences settings = getSharedPreferences(
					"Preference", MODE_PRIVATE);
			final int screenWidth = settings
					.getInt("widthPix", 480);
			final int screenHeight = settings
					.getInt("HeightPix", 800);
			// Missing extras surface as exceptions in the outer catch, which logs and closes the
			// screen.
			String imagePath = getIntent().getStringExtra("imagePath");
			contactName = getIntent().getStringExtra("contactName");
			// Only the file's byte length is read from this.
			File output = new File(imagePath);
	
			imageView.setDrawingCacheEnabled(true);
			imageView.setOnTouchListener(this);
	
			BitmapFactory.Options options = new BitmapFactory.Options();
			// Byte size over two bytes per screen pixel; a 3,840,000-byte file on 480x800 gives
			// 3,840,000 / 768,000 = 5, which the decoder rounds down to 4, so each side is
			// quartered. Files under 768,000 bytes give 0 and decode at full size.
			options.inSampleSize = (int) (output.length()/ (screenWidth * screenHeight * 2)); // 圖片原始大小 / viewWidth & viewHeight =
														// 程式使用的圖片大小
			options.inDither = false;
			// Lets the system drop the decoded pixels under memory pressure and decode them again
			// from the kept input.
			options.inPurgeable = true;
			options.inInputShareable = true;
	
			try {
				// Sets inNativeAlloc by reflection where the field exists; where it does not, the
				// empty catch leaves the options as they are.
				Field f = BitmapFactory.Options.class.getField("inNativeAlloc");
				f.setBoolean(options, true);
			} catch (Exception e1) {
			}
			originalBitmap = BitmapFactory.decodeFile(imagePath, options);
			imageView.setImageBitmap(originalBitmap);
			System.gc();
	
			// 存檔
			saveButton.setOnClickListener(new OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(View v) {
					try {
						String origFileName = fileNamer
								.getOrCreateId(contactName);
						// Both files share the id as base name and live in the app storage
						// directory, so saving again for the same contact overwrites them.
						String fileName = CallerIdUtils.getAppStorageDir() + "/"
								+ origFileName + ".pic";
						String thumbPath = CallerIdUtils.getAppStorageDir()
								+ "/" + origFileName + ".thumb";
	
						vibrator.vibrate(20);
						// Motorola devices skip the drawing cache and always render the view into
						// a screen-sized RGB_565 bitmap.
						if (Build.MANUFACTURER.toLowerCase().contains(
								"motorola")) {
							Bitmap b = Bitmap.createBitmap(screenWidth,
									screenHeight, Bitmap.Config.RGB_565);
							Canvas c = new Canvas(b);
							imageView.draw(c);
							FileOutputStream fos = new FileOutputStream(new File(
									fileName));
							b.compress(
									Bitmap.CompressFormat.JPEG, 100,
									fos);
							
							try {
								fos.flush();
							} finally {
								fos.close();
							}
							b.recycle();
							
						} else {
							if (imageView.getDrawingCache() == null) {
								Bitmap bitmap = Bitmap.createBitmap(screenWidth,
										screenHeight, Bitmap.Config.RGB_565);
								Canvas canvas = new Canvas(bitmap);
								imageView.draw(canvas);
								
								FileOutputStream fos = new FileOutputStream(new File(
										fileName));
								bitmap.compress(
										Bitmap.CompressFormat.JPEG, 100,
										fos);
								
								try {
									fos.flush();
								} finally {
									fos.close();
								}
								bitmap.recycle();
								
							} else {
								// Copied before the cache is disabled, since disabling it releases
								// the cached bitmap.
								Bitmap newBitmap = Bitmap.createBitmap(imageView.getDrawingCache());
								imageView.setDrawingCacheEnabled(false);
								FileOutputStream fos = new FileOutputStream(new File(
										fileName));
								newBitmap.compress(
										Bitmap.CompressFormat.JPEG, 100,
										fos);
								try {
									fos.flush();
								} finally {
									fos.close();
								}
								newBitmap.recycle();
							}
						}
	
						// The thumbnail is built from the .pic just written, not from the view, so
						// the full image must be on disk first.
						ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
						BitmapFactory.Options thumbOptions = new BitmapFactory.Options();
						thumbOptions.inDither = true;// optional
						thumbOptions.inPreferredConfig = Bitmap.Config.RGB_565;// optional
	
						// One sample step per 50,000 bytes; a 400,000-byte picture gives 8, an
						// eighth of each side. Pictures under 50,000 bytes give 0 and decode at
						// full size.
						thumbOptions.inSampleSize = (int) (new File(fileName).length() / 50000);
						try {
							Field f = BitmapFactory.Options.class.getField("inNativeAlloc");
							f.setBoolean(thumbOptions, true);
						} catch (Exception e1) {
	
						}
	
						// Compressed into memory first, then written to the .thumb file in one
						// call.
						Bitmap bitmap = BitmapFactory.decodeFile(fileName,
								thumbOptions);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
								byteArrayOutputStream);
						bitmap.recycle();
						FileOutputStream outputStream = new FileOutputStream(
								new File(thumbPath));
						try {
							outputStream.write(byteArrayOutputStream.toByteArray());
							outputStream.flush();
						} finally {
							outputStream.close();
						}
						byteArrayOutputStream.close();
						Toast toast = Toast.makeText(CropImageTwo.this,
								R.string.saving, Toast.LENGTH_LONG);
						toast.show();
						// Reached only when both files were written without error.
						setResult(resultCode);
						finish();
	
					} catch (OutOfMemoryError err) {
						// Out of memory during save: trace printed, toast shown, screen stays open
						// with no result.
						err.printStackTrace();
						Toast toast = Toast.makeText(CropImageTwo.this,
								R.string.image_size_too_large, Toast.LENGTH_LONG);
						toast.show();
					} catch (Exception e) {
						e.printStackTrace();
					}
	
				}
	
			});
			// 旋轉
			rotateButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					try {
						vibrator.vibrate(20);
						// Rotates whatever is shown now by 90 degrees, so presses accumulate; an
						// 800x600 image becomes 600x800.
						Bitmap normalBmp = ((BitmapDrawable) imageView
								.getDrawable()).getBitmap();
						int width = normalBmp.getWidth();
						int height = normalBmp.getHeight();
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						rotatedBitmap = Bitmap.createBitmap(normalBmp, 0, 0, width,
								height, matrix, true);
						imageView.setImageBitmap(rotatedBitmap);
						// Recycled only after the view holds the rotated copy.
						normalBmp.recycle();
					} catch (OutOfMemoryError err) {
						// Out of memory here keeps the current image; other exceptions are
						// ignored.
						Toast toast = Toast.makeText(CropImageTwo.this,
								R.string.image_size_too_large, Toast.LENGTH_LONG);
						toast.show();
					} catch (Exception e) {
	
					}
				}
			});
			// 取消
			cancelButton.setOnClickListener(new OnClickListener() {
	
				public void onClick(View v) {
					vibrator.vibrate(20);
					finish();
				}
			});
			// 放大
			zoomInButton.setOnClickListener(new OnClickListener() {
	
				public void onClick(View v) {
					vibrator.vibrate(20);
					// Scale about the origin; zoom in followed by zoom out leaves 1.15 x 0.85 =
					// 0.9775.
					imageMatrix.postScale(1.15f, 1.15f);
					imageView.setImageMatrix(imageMatrix);
				}
			});
			// 縮小
			zoomOutButton.setOnClickListener(new OnClickListener() {
	
				public void onClick(View v) {
					vibrator.vibrate(20);
					imageMatrix.postScale(0.85f, 0.85f);
					imageView.setImageMatrix(imageMatrix);
				}
			});
		} catch (OutOfMemoryError err) {
			// Unlike other exceptions, out of memory keeps the screen open.
			Toast toast = Toast.makeText(CropImageTwo.this,
					R.string.image_size_too_large, Toast.LENGTH_LONG);
			toast.show();
		} catch (Exception e) {
			// Without its image or listeners the screen can do nothing, so it closes.
			CallerIdUtils.logExceptionToFile(e);
			finish();
		}
	}

	@Override
	public void onDestroy() {
		if(originalBitmap != null){
			originalBitmap.recycle();
		}
		if(rotatedBitmap != null){
			rotatedBitmap.recycle();
		}
		super.onDestroy();
	}

	@SuppressLint("ClickableViewAccessibility")
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		// Handle touch events here...
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(imageMatrix);
			startPoint.set(event.getX(), event.getY());
			touchMode = 1;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDistance = spacing(event);
			// Pinch starts only past 10 px spacing, which keeps the scale divisor away from zero.
			if (oldDistance > 10f) {
				savedMatrix.set(imageMatrix);
				calculateMidPoint(touchMidPoint, event);
				touchMode = 2; // Scale mode
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Any lifted finger ends the gesture; a new ACTION_DOWN is needed to drag again.
			touchMode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1) { // Drag mode
				// Down at (50,50), now at (80,90): translation (30,40) from the saved matrix.
				imageMatrix.set(savedMatrix);
				// No scaling here, just move
				imageMatrix.postTranslate(event.getX() - startPoint.x,
						event.getY() - startPoint.y);
			} else if (touchMode == 2) { // Scale mode
				float newDistance = spacing(event);
				if (newDistance > 10f) {
					imageMatrix.set(savedMatrix);
					// From 150 px to 300 px spacing gives scale 2 about the pinch midpoint.
					float scale = newDistance / oldDistance;
					// using touchMidPoint middle point
					imageMatrix
							.postScale(scale, scale, touchMidPoint.x, touchMidPoint.y);
				}
			}
			break;
		}
		view.setImageMatrix(imageMatrix);
		// Consuming ACTION_DOWN keeps the rest of the gesture coming to this listener.
		return true; // indicate event was handled
	}

	/*
	 * Calculate the distance between 2 fingers
	 */
	private float spacing(MotionEvent motionEvent) {
		// Distance between pointers 0 and 1; (10,10) and (40,50) give 50.
		float x = motionEvent.getX(0) - motionEvent.getX(1);
		float y = motionEvent.getY(0) - motionEvent.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/*
	 * Calculate the middle point between two fingers
	 */
	private void calculateMidPoint(PointF point, MotionEvent motionEvent) {
		// Midpoint of pointers 0 and 1; (0,0) and (200,100) give (100,50).
		float x = motionEvent.getX(0) + motionEvent.getX(1);
		float y = motionEvent.getY(0) + motionEvent.getY(1);
		point.set(x / 2, y / 2);
	}

}
