/*
 * Tests how TouchOverlay turns touches into the setState line it sends to native code. It uses the
 * Harness layout, with L at (90, 60), A at (710, 60) and the halves split at x = 400. Buttons are
 * reported as a bit mask and each stick as x,y from -1 to 1.
 */
package io.github.brabero.robotron64;

import static android.view.MotionEvent.ACTION_CANCEL;
import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_DOWN;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_POINTER_UP;
import static android.view.MotionEvent.ACTION_UP;
import static io.github.brabero.robotron64.Harness.RELEASED;
import static io.github.brabero.robotron64.Harness.last;
import static io.github.brabero.robotron64.Harness.touch;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TouchOverlayTest {
    /**
     * Shifts pointer index 1 into the action, for the second finger's POINTER_DOWN and POINTER_UP;
     * 2 * SECOND gives index 2.
     */
    private static final int SECOND = 1 << ACTION_POINTER_INDEX_SHIFT;

    private TouchOverlay overlay;

    @Before public void closeMenu() {
        overlay = Harness.closeMenu(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    @Test public void buttonsAndSticksReachNativeCode() {
        touch(overlay, ACTION_DOWN, 710, 60);
        assertEquals("setState buttons=1 move=0.00,0.00 aim=0.00,0.00", last("setState"));
        touch(overlay, ACTION_POINTER_DOWN | SECOND, 710, 60, 90, 60);
        // A alone gives 1 and L adds 512, so both held give 513.
        assertEquals("setState buttons=513 move=0.00,0.00 aim=0.00,0.00", last("setState"));
        touch(overlay, ACTION_POINTER_UP | SECOND, 710, 60, 90, 60);
        touch(overlay, ACTION_UP, 710, 60);
        assertEquals(RELEASED, last("setState"));

        // Each stick centres where its finger lands.
        touch(overlay, ACTION_DOWN, 200, 300);
        touch(overlay, ACTION_POINTER_DOWN | SECOND, 200, 300, 600, 300);
        // Each finger moves 35 px, which reads as 0.50, so full deflection is 70 px; up is
        // negative on the aim stick's y.
        touch(overlay, ACTION_MOVE, 235, 300, 600, 265);
        assertEquals("setState buttons=0 move=0.50,0.00 aim=0.00,-0.50", last("setState"));
    }

    @Test public void stickValuesAreClampedAndHaveADeadZone() {
        touch(overlay, ACTION_DOWN, 200, 300);
        // A 210 px move is three times full deflection and is clamped to 1.00.
        touch(overlay, ACTION_MOVE, 200, 510);
        assertEquals("setState buttons=0 move=0.00,1.00 aim=0.00,0.00", last("setState"));
        // A point 5 px from the centre works out to about 0.07, which is inside the dead zone, so
        // the stick reports 0.00.
        touch(overlay, ACTION_MOVE, 205, 300);
        assertEquals(RELEASED, last("setState"));
        touch(overlay, ACTION_MOVE, 200, 265);
        // Lifting the finger re-centres the stick, even after it was moved 35 px up.
        touch(overlay, ACTION_UP, 200, 265);
        assertEquals(RELEASED, last("setState"));
    }

    @Test public void onlyTheFirstFreeFingerOnAHalfGrabsItsStick() {
        // A finger on L, on the left half, holds the button and not the stick.
        touch(overlay, ACTION_DOWN, 90, 60);
        // The finger that landed on L moves 35 px, yet move stays at 0.00.
        touch(overlay, ACTION_MOVE, 125, 60);
        assertEquals("setState buttons=512 move=0.00,0.00 aim=0.00,0.00", last("setState"));

        // A third finger on the held stick's half moves nothing.
        touch(overlay, ACTION_POINTER_DOWN | SECOND, 90, 60, 200, 300);
        // The third finger, at x = 300, is also on the left half, but the second finger already
        // holds that stick.
        touch(overlay, ACTION_POINTER_DOWN | 2 * SECOND, 90, 60, 200, 300, 300, 300);
        touch(overlay, ACTION_MOVE, 90, 60, 200, 300, 335, 300);
        assertEquals("setState buttons=512 move=0.00,0.00 aim=0.00,0.00", last("setState"));
        touch(overlay, ACTION_MOVE, 90, 60, 235, 300, 335, 300);
        assertEquals("setState buttons=512 move=0.50,0.00 aim=0.00,0.00", last("setState"));

        // Cancel drops every finger and releases both the button and the stick.
        touch(overlay, ACTION_CANCEL, 90, 60, 235, 300, 335, 300);
        assertEquals(RELEASED, last("setState"));
    }
}
