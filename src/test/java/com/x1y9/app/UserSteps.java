package com.x1y9.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.os.Looper;
import android.widget.ListView;

import com.x1y9.probe.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Map;
import java.util.function.BooleanSupplier;

/** What a user does with the app under Robolectric: start it, wait for its work, tap rows, open screens. */
public final class UserSteps {

    /** Starts the main list and waits until the scan has filled it. */
    public static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> list(main).getAdapter().getCount() > 0);
        return main;
    }

    public static ListView list(Activity activity) {
        return activity.findViewById(R.id.main_list);
    }

    /** Runs the main looper (and the background tasks it waits on) until done holds, for 60 s at most. */
    public static void waitFor(BooleanSupplier done) {
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!done.getAsBoolean()) {
                try { Thread.sleep(50); } catch (InterruptedException e) { }
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** The position of the row whose section title is name ("wifi", "memory", ...). */
    public static int row(Activity activity, String name) {
        ListView list = list(activity);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((Map) list.getAdapter().getItem(i)).get("title"))
                    || name.equals(((Map) list.getAdapter().getItem(i)).get("catlog"))) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /** Taps the row and returns the intent of the screen it starts, or null. */
    public static Intent tap(Activity activity, String name) {
        ListView list = list(activity);
        int position = row(activity, name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Starts the screen an intent names, through its whole start-up. */
    public static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Gives the device these hardware features, in both lists that the package manager keeps. */
    public static void feature(String... names) {
        ShadowPackageManager manager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        for (String name : names) {
            FeatureInfo info = new FeatureInfo();
            info.name = name;
            manager.addSystemAvailableFeature(info);
            manager.setSystemFeature(name, true);
        }
    }
}
