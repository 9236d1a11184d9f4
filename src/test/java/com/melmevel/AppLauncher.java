/*
 * Robolectric test that starts the app through TestSupport.launch and reports what it shows. It
 * prints the activity's class, the flip feed's page count, the selected page and the texts visible
 * on it, then writes a PNG of the whole window. Nothing is asserted; the output is meant to be
 * read. texts walks the view tree depth first and is reused by the other tests.
 */
package com.melmevel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aphidmobile.flip.FlipViewController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Starts the app as a device would (run while the backend stand-in runs), prints what it shows, saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        Activity activity = TestSupport.launch();
        FlipViewController flip = activity.findViewById(R.id.flipView);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        System.out.println("Feed: " + flip.getAdapter().getCount() + " flip pages; page " + flip.getSelectedItemPosition()
                + " shows " + texts(flip.getSelectedView(), new ArrayList<>()));
        System.out.println("Screenshot: " + screenshot(activity, "target/screenshot.png"));
    }

    static String screenshot(Activity activity, String path) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's current size, so the window must already be laid out;
        // a zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File(path);
        // For "target/screenshot.png" this creates the target directory relative to the working
        // directory if it is not there yet.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the absolute path plus the pixel size, for example "(480x800)", for the printed
        // line.
        return png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")";
    }

    public static List<String> texts(View v, List<String> out) {
        // Only TextViews that are shown and hold text are added; children are visited in order, so
        // the list follows the depth-first layout order.
        if (v instanceof TextView && v.isShown() && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        return out;
    }
}
