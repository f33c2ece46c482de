/*
 * Robolectric harness that takes one of two paths depending on the args system property. If the
 * property is set, it runs MainActivity's console entry with the value split on whitespace.
 * Otherwise it builds the activity, waits for the main list to fill, and prints the title and each
 * row with its mark flags. It then renders the window's decor view into a PNG under target.
 */
package com.x1y9.app;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.x1y9.probe.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as its host would: `mvn -B -q test -Dtest=Launch -Dsurefire.failIfNoSpecifiedTests=false`
 * prints each row of the main list and saves target/screen.png. With -Dargs="..." it runs the console
 * entry MainActivity.main with those arguments instead (e.g. -Dargs=-b).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

    @Test
    public void launch() throws Exception {
        String args = System.getProperty("args");
        // A set property is what switches to console mode; a blank value runs main with an empty
        // array rather than with one empty-string argument.
        if (args != null) {
            MainActivity.main(args.trim().isEmpty() ? new String[0] : args.trim().split("\\s+"));
            return;
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.main_list);
        // Waits at most 600 rounds of 50 ms (about 30 seconds), idling the main looper each round
        // so posted list updates get applied; it stops early once the adapter reports any rows.
        for (int i = 0; i < 600 && list.getAdapter().getCount() == 0; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(activity.getTitle());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row view is built fresh with no recycled view, so the printed marks follow the
            // adapter's current data; zero-width spaces are dropped from the detail before
            // printing.
            View row = list.getAdapter().getView(i, null, list);
            String marks = (row.findViewById(R.id.main_list_x).getVisibility() == View.VISIBLE ? " [x]" : "")
                + (row.findViewById(R.id.main_list_success).getVisibility() == View.VISIBLE ? " [pass]" : "")
                + (row.findViewById(R.id.main_list_failure).getVisibility() == View.VISIBLE ? " [fail]" : "");
            System.out.println("== " + ((TextView) row.findViewById(R.id.main_list_title)).getText()
                + " " + ((TextView) row.findViewById(R.id.main_list_score)).getText() + marks);
            System.out.println(((TextView) row.findViewById(R.id.main_list_detail)).getText().toString().replace("\u200B", ""));
        }
        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view, and the native graphics mode set
        // on the class makes the draw produce actual pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/screen.png");
    }
}
