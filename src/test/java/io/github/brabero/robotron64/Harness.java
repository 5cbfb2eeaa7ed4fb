package io.github.brabero.robotron64;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.util.List;

import org.robolectric.shadows.ShadowLog;

/** Finds the app's views and reads the lines that the stand-in game logs for each native call. */
final class Harness {
    /** The state with no button held and both sticks at rest. */
    static final String RELEASED = "setState buttons=0 move=0.00,0.00 aim=0.00,0.00";

    private Harness() {}

    /** The touch controls, laid over SDL's content view, the only child of the window's content. */
    static TouchOverlay overlay(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (TouchOverlay) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /**
     * Closes the game menu as the game does and lays the controls out at 800 x 400 px, density 1:
     * L at (90, 60), A at (710, 60), sticks 70 px across, left half below x = 400.
     */
    static TouchOverlay closeMenu(MainActivity activity) {
        activity.setMenuOpen(false);
        shadowOf(Looper.getMainLooper()).idle();
        TouchOverlay overlay = overlay(activity);
        overlay.layout(0, 0, 800, 400);
        return overlay;
    }

    /** Sends a touch event whose pointers, ids 0, 1, ..., stand at the given x, y pairs. */
    static void touch(TouchOverlay overlay, int action, float... xy) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < properties.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, properties.length, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }

    /** The last line of the stand-in game that starts with prefix, or null. */
    static String last(String prefix) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("StubGame");
        for (int i = items.size() - 1; i >= 0; i--) {
            if (items.get(i).msg.startsWith(prefix))
                return items.get(i).msg;
        }
        return null;
    }

    /**
     * Waits up to ten seconds for the stand-in game's line that starts with prefix, then clears the
     * log so that the next wait is for a new line.
     */
    static String await(String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        String line;
        while ((line = last(prefix)) == null && System.currentTimeMillis() < end)
            Thread.sleep(20);
        ShadowLog.clear();
        shadowOf(Looper.getMainLooper()).idle();
        return line;
    }
}
