/*
 * Lets the user drag, pinch-zoom, step-zoom and rotate an image read from the "imagePath" extra,
 * then saves what the image view shows as a JPEG at the "outputPath" extra. onCreate decodes the
 * file, shows it and wires five buttons. onTouch and the zoom buttons all edit the shared
 * imageMatrix, so a new drag or pinch starts from whatever the buttons left. Saving copies the
 * view's drawing cache, or draws the view into a bitmap of the stored screen size when no cache
 * exists, then returns result 22 and finishes.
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

import com.nortalia.fullscreencallerid.util.BitmapUtils;
import com.nortalia.fullscreencallerid.util.Tracking;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.FileOutputStream;

public class CropImage extends Activity implements OnTouchListener {
	private Bitmap originalBitmap;
	private Bitmap rotatedBitmap;
	/**
	 * Transform the view draws the image with; every gesture or zoom press changes it in place and
	 * passes it back to the view.
	 */
	Matrix imageMatrix = new Matrix(); 
    /**
     * Snapshot taken when a gesture starts; each move rebuilds imageMatrix from it, so motion is
     * measured from the gesture start rather than summed per event.
     */
    Matrix savedMatrix = new Matrix(); 
    PointF startPoint = new PointF(); 
    /**
     * Pinch centre, fixed when the second finger lands; static, so it is shared by every instance
     * of this screen.
     */
    public static PointF touchMidPoint = new PointF(); 
    /**
     * 0 idle, 1 dragging, 2 pinch scaling, as set in onTouch.
     */
    public static int touchMode = 0; 
    /**
     * Finger spacing when the pinch began; divisor of the pinch scale.
     */
    float oldDistance;
    private String outputPath = "";
    private ImageView imageView;
    private ImageView zoomInButton;
	private ImageView zoomOutButton;
	private ImageView saveButton;
	private ImageView rotateButton;
	private ImageView cancelButton;
	/**
	 * Sent to the caller only after a successful save; cancel finishes without setting it.
	 */
	private int resultCode = 22;
	private Vibrator vibrator;
	private final String screenName = "截圖";
	
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);// 去掉Activity上面的狀態列
		// Window features must be requested before setContentView adds content, so this order is
		// needed.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.crop_image);
		Tracking.trackScreen(this, screenName);
		
		// An OutOfMemoryError anywhere in setup shows the too-large toast and leaves the screen
		// open with whatever was set up so far.
		try {
			// Request and show AdView
			AdView adView = (AdView) this.findViewById(R.id.adView);
	        AdRequest adRequest = new AdRequest.Builder().build();
	        adView.loadAd(adRequest);
			 
			vibrator = (Vibrator)getApplication().getSystemService(Service.VIBRATOR_SERVICE);
			imageView = (ImageView) findViewById(R.id.imageView);
			saveButton = (ImageView) findViewById(R.id.save);
			rotateButton = (ImageView) findViewById(R.id.rotate);
			cancelButton = (ImageView) findViewById(R.id.cancel);
			zoomInButton = (ImageView) findViewById(R.id.zoomIn);
			zoomOutButton = (ImageView) findViewById(R.id.zoomOut);
			String imagePath = getIntent().getStringExtra("imagePath");
			outputPath = getIntent().getStringExtra("outputPath");
	
			// Enabled so the save button can copy the pixels the view has already rendered.
			imageView.setDrawingCacheEnabled(true);
			final SharedPreferences settings = getSharedPreferences(
					"Preference", MODE_PRIVATE);
			// Stored screen size, 480x800 if never saved; used as the canvas size when the view
			// has no drawing cache.
			final int screenWidth = settings
					.getInt("widthPix", 480);
			final int screenHeight = settings
					.getInt("HeightPix", 800);
			imageView.setOnTouchListener(this);
	
			originalBitmap = BitmapUtils.scaleBitmap(BitmapFactory
					.decodeFile(imagePath), 1920);
			imageView.setImageBitmap(originalBitmap);
			System.gc();
			
			// 存檔
			saveButton.setOnClickListener(new OnClickListener() {
				@SuppressLint("NewApi")
				public void onClick(View v) {
					try {
						trackEvent("存檔");
						vibrator.vibrate(20);
						// Without a cache, the view is drawn into a fresh screen-sized RGB_565
						// bitmap instead.
						if (imageView.getDrawingCache() == null) {
							Bitmap bitmap = Bitmap.createBitmap(screenWidth,
									screenHeight, Bitmap.Config.RGB_565);
							Canvas canvas = new Canvas(bitmap);
							imageView.draw(canvas);
							FileOutputStream fos = new FileOutputStream(new File(outputPath));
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
							// Copied first because turning the cache off on the next line releases
							// the bitmap getDrawingCache returned.
							Bitmap newBitmap = Bitmap.createBitmap(imageView.getDrawingCache());
							imageView.setDrawingCacheEnabled(false);
							
							FileOutputStream fos = new FileOutputStream(new File(outputPath));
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
						Toast toast = Toast.makeText(CropImage.this,
								R.string.saving, Toast.LENGTH_LONG);
						toast.show();
						// Result is set before finish so the caller receives it.
						setResult(resultCode);
						finish();
					} catch (OutOfMemoryError err) {
						CallerIdUtils.logErrorToFile(err);
						Toast toast = Toast.makeText(CropImage.this,
								R.string.image_size_too_large, Toast.LENGTH_LONG);
						toast.show();
					} catch (Exception e) {
						CallerIdUtils.logExceptionToFile(e);
					}

				}

			});
			// 旋轉
			rotateButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					try {
						trackEvent("旋轉");
						vibrator.vibrate(20);
						// Takes whatever bitmap is shown now, original or an earlier rotation, so
						// each press adds 90 degrees; a 1200x800 image becomes 800x1200, and four
						// presses return to the start.
						Bitmap normalBmp = ((BitmapDrawable) imageView
								.getDrawable()).getBitmap();
						int width = normalBmp.getWidth();
						int height = normalBmp.getHeight();
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						rotatedBitmap = Bitmap.createBitmap(normalBmp, 0, 0, width,
								height, matrix, true);
						imageView.setImageBitmap(rotatedBitmap);
						// The previous bitmap is recycled only after the view shows the new one.
						normalBmp.recycle();
					} catch (OutOfMemoryError err) {
						CallerIdUtils.logErrorToFile(err);
						Toast toast = Toast.makeText(CropImage.this,
								R.string.image_size_too_large, Toast.LENGTH_LONG);
						toast.show();
					} catch (Exception e) {
						CallerIdUtils.logExceptionToFile(e);
					}
				}
			});
			// 取消
			cancelButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					trackEvent("取消");
					vibrator.vibrate(20);
					finish();
				}
			});
			// 放大
			zoomInButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					trackEvent("Zoom In");
					vibrator.vibrate(20);
					// Scales about the origin, not the view centre; one zoom in then one zoom out
					// leaves 1.15 x 0.85 = 0.9775, not exactly 1.
					imageMatrix.postScale(1.15f, 1.15f);
					imageView.setImageMatrix(imageMatrix);
				}
			});
			// 縮小
			zoomOutButton.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					trackEvent("Zoom Out");
					vibrator.vibrate(20);
					imageMatrix.postScale(0.85f, 0.85f);
					imageView.setImageMatrix(imageMatrix);
				}
			});
		} catch (OutOfMemoryError err) {
			CallerIdUtils.logErrorToFile(err);
			Toast toast = Toast.makeText(CropImage.this,
					R.string.image_size_too_large, Toast.LENGTH_LONG);
			toast.show();
		} catch (Exception e) {
			CallerIdUtils.logExceptionToFile(e);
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
			// Only spacing over 10 px enters scale mode, so oldDistance is always above 10 when it
			// divides below.
			if (oldDistance > 10f) {
				savedMatrix.set(imageMatrix);
				calculateMidPoint(touchMidPoint, event);
				touchMode = 2; // Scale mode
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting any finger ends the gesture; the finger still down does not drag again until
			// a new ACTION_DOWN.
			touchMode = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			if (touchMode == 1) { // Drag mode
				// Down at (100,200) and now at (130,180) gives a translation of (30,-20) from the
				// saved matrix.
				imageMatrix.set(savedMatrix);
				// No scaling here, just move
				imageMatrix.postTranslate(event.getX()-startPoint.x,event.getY()-startPoint.y);
			} else if (touchMode == 2) { // Scale mode
				float newDistance = spacing(event);
				if (newDistance > 10f) {
					imageMatrix.set(savedMatrix);
					// Spacing 200 at the start and 300 now gives scale 1.5 about the midpoint; 100
					// now gives 0.5.
					float scale = newDistance / oldDistance;
					// using touchMidPoint middle point
					imageMatrix.postScale(scale, scale, touchMidPoint.x,touchMidPoint.y);
				}
			}
			break;
		}
		view.setImageMatrix(imageMatrix);
		// Returning true consumes the down event, which keeps the later move and up events of that
		// gesture coming here.
		return true; // indicate event was handled
	}

	/*
	 * Calculate the distance between 2 fingers
	 */
	private float spacing(MotionEvent motionEvent) {
		// Straight-line distance between pointers 0 and 1; (0,0) and (30,40) give 50. Needs at
		// least two pointers.
		float x = motionEvent.getX(0) - motionEvent.getX(1);
		float y = motionEvent.getY(0) - motionEvent.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/*
	 * Calculate the middle point between two fingers
	 */
	private void calculateMidPoint(PointF point, MotionEvent motionEvent) {
		// Averages pointers 0 and 1; (100,100) and (300,500) give (200,300).
		float x = motionEvent.getX(0) + motionEvent.getX(1);
		float y = motionEvent.getY(0) + motionEvent.getY(1);
		point.set(x / 2, y / 2);
	}
	
	/**
	 * Reports a click with the given label under this screen's name.
	 */
	private void trackEvent(String label){
		Tracking.trackEvent(this, screenName, "點擊", label);
	}
	
}
