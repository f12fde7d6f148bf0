/*
 * Tests the two crop screens, CropImage and CropImageTwo, on a 200x100 red PNG written to the
 * cache folder before each test. Gestures and buttons are checked through the image view's matrix
 * and its bitmap, and saves are checked by the JPEG start marker in the output files. Both screens
 * are expected to finish with result code 22 after saving and with RESULT_CANCELED after
 * cancelling. CropImage writes to the path given in "outputPath"; CropImageTwo writes files named
 * after the id of the contact given in "contactName".
 */
package com.nortalia.fullscreencallerid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.nortalia.fullscreencallerid.database.CallerDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private String imagePath;

    @Before
    public void writeImage() throws Exception {
        File file = new File(app.getCacheDir(), "photo.png");
        Files.write(file.toPath(), DeviceSetup.png(Color.RED, 200, 100));
        imagePath = file.getPath();
    }

    /**
     * Every screen gets "imagePath" plus one screen-specific extra, and setup() runs the activity
     * through to resumed.
     */
    private Activity open(Class<? extends Activity> cls, String key, String value) {
        Intent intent = new Intent(app, cls).putExtra("imagePath", imagePath).putExtra(key, value);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static void touch(ImageView view, int action, float x, float y) {
        // Down time and event time are both 0, and the meta state is 0. Only the action and
        // coordinates matter here.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    private static float value(ImageView view, int index) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[index];
    }

    private static boolean isJpeg(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        // A JPEG file starts with the bytes FF D8, so this tells JPEG output apart from a copied
        // PNG.
        return bytes.length > 2 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8;
    }

    @Test
    public void cropImagePansZoomsRotatesAndSavesJpeg() throws Exception {
        File output = new File(app.getCacheDir(), "cropped.pic");
        Activity activity = open(CropImage.class, "outputPath", output.getPath());
        ImageView image = (ImageView) activity.findViewById(R.id.imageView);

        touch(image, MotionEvent.ACTION_DOWN, 10, 10);
        touch(image, MotionEvent.ACTION_MOVE, 40, 60);
        touch(image, MotionEvent.ACTION_UP, 40, 60);
        // Dragging from (10, 10) to (40, 60) moves the image by (30, 50). That holds only if the
        // matrix starts with no translation.
        assertEquals(30f, value(image, Matrix.MTRANS_X), 0.01f);
        assertEquals(50f, value(image, Matrix.MTRANS_Y), 0.01f);

        activity.findViewById(R.id.zoomIn).performClick();
        assertEquals(1.15f, value(image, Matrix.MSCALE_X), 0.001f);
        activity.findViewById(R.id.zoomOut).performClick();
        // Zoom in multiplies the scale by 1.15 and zoom out by 0.85, which is not its inverse:
        // 1.15 * 0.85 = 0.9775, not 1.
        assertEquals(1.15f * 0.85f, value(image, Matrix.MSCALE_X), 0.001f);

        activity.findViewById(R.id.rotate).performClick();
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Rotating replaces the shown bitmap, so 200x100 becomes 100x200, instead of only changing
        // the matrix.
        assertEquals(100, shown.getWidth());
        assertEquals(200, shown.getHeight());

        activity.findViewById(R.id.save).performClick();
        assertTrue(isJpeg(output));
        assertEquals(22, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cropImageTwoSavesPictureAndThumbUnderTheContactsId() throws Exception {
        String name = "Crop Two Contact";
        Activity activity = open(CropImageTwo.class, "contactName", name);
        // The storage folder is made after opening the screen, since it is needed only when the
        // files are saved.
        new File(CallerIdUtils.getAppStorageDir()).mkdirs(); // NewMainActivity makes it at start

        activity.findViewById(R.id.save).performClick();
        // Returns the id the save already created for this name, so both paths point at the files
        // just written.
        String id = new CallerDao(app).getOrCreateId(name);
        assertTrue(isJpeg(new File(CallerIdUtils.getAppStorageDir(), id + ".pic")));
        assertTrue(isJpeg(new File(CallerIdUtils.getAppStorageDir(), id + ".thumb")));
        assertEquals(22, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelFinishesWithoutResult22() {
        // Both screens are opened before either one is cancelled. The CropImage output path is
        // never written.
        for (Activity activity : new Activity[]{open(CropImage.class, "outputPath", imagePath + ".out"),
                open(CropImageTwo.class, "contactName", "Crop Cancel Contact")}) {
            activity.findViewById(R.id.cancel).performClick();
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        }
    }
}
