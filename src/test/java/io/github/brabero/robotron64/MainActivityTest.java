package io.github.brabero.robotron64;

import static android.view.MotionEvent.ACTION_DOWN;
import static io.github.brabero.robotron64.Harness.RELEASED;
import static io.github.brabero.robotron64.Harness.last;
import static io.github.brabero.robotron64.Harness.overlay;
import static io.github.brabero.robotron64.Harness.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.InputDeviceBuilder;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void startCopiesTheAssetPackAndHidesTheControlsUnderTheMenu() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // These files are written before launch to show that start overwrites the controller
        // database but leaves other files in the folder untouched.
        Files.writeString(new File(folder, "recompcontrollerdb.txt").toPath(), "old");
        Files.writeString(new File(folder, "save.bin").toPath(), "kept");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(new File(folder, "assets/placeholder.txt").isFile());
        // The file held "old" before launch, so this prefix proves that start replaced it.
        assertTrue(Files.readString(new File(folder, "recompcontrollerdb.txt").toPath()).startsWith("# Game controller"));
        assertEquals("kept", Files.readString(new File(folder, "save.bin").toPath()));
        // The menu counts as open on start, so the controls stay hidden until setMenuOpen(false).
        assertEquals(View.GONE, overlay(activity).getVisibility());
        assertEquals("setEnabled true", last("setEnabled"));
    }

    @Test public void theGameMenuHidesTheControlsAndReleasesThem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TouchOverlay overlay = Harness.closeMenu(activity);
        assertEquals(View.VISIBLE, overlay.getVisibility());

        // Holds A at (710, 60) so that opening the menu has a held button to release.
        touch(overlay, ACTION_DOWN, 710, 60);
        activity.setMenuOpen(true);
        // The effect of setMenuOpen is checked only after the main looper is idled, as
        // Harness.closeMenu also does.
        shadowOf(activity.getMainLooper()).idle();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(RELEASED, last("setState"));
    }

    @Test public void aPhysicalJoystickTakesOverFromTouch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TouchOverlay overlay = Harness.closeMenu(activity);

        // Neither a virtual device nor one without an X axis counts as a controller.
        addDevice(activity, 5, InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_Y);
        addDevice(activity, -1, InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_X);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("setEnabled true", last("setEnabled"));

        // A gamepad source with an X axis is the case that counts, so the overlay hides and
        // setEnabled false reaches native code.
        addDevice(activity, 7, InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK, MotionEvent.AXIS_X);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals("setEnabled false", last("setEnabled"));

        // The shadow InputManager drops the device before the callback, so the activity no longer
        // finds a controller and touch comes back.
        shadowOf(inputManager(activity)).removeInputDevice(7);
        activity.onInputDeviceRemoved(7);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("setEnabled true", last("setEnabled"));
    }

    @Test public void pauseReleasesAHeldButton() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Holds A, then pauses through the lifecycle instead of calling setMenuOpen.
        touch(Harness.closeMenu(controller.get()), ACTION_DOWN, 710, 60);
        controller.pause();
        assertEquals(RELEASED, last("setState"));
    }

    @Test public void withoutItsLibrariesTheAppHasNoControls() {
        ActivityController<Unlinked> controller = Robolectric.buildActivity(Unlinked.class).setup();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof android.widget.TextView);
        // Walks the finished activity through the rest of its lifecycle, which must not fail even
        // though no overlay exists.
        controller.pause().stop().destroy();
    }

    /** The app with a native library that is not there. */
    public static class Unlinked extends MainActivity {
        /**
         * Keeps SDL2 first, as the base getLibraries does, so the load fails on the second name.
         */
        @Override protected String[] getLibraries() {
            return new String[] { "SDL2", "Missing" };
        }
    }

    private static InputManager inputManager(Context context) {
        return (InputManager) context.getSystemService(Context.INPUT_SERVICE);
    }

    /** Plugs in a device, telling the activity as the InputManager would. */
    private static void addDevice(MainActivity activity, int id, int sources, int axis) {
        // The motion range lies on the given axis for the joystick source, from -1 to 1. The
        // sources and axis passed in decide whether the activity counts the device as a
        // controller.
        shadowOf(inputManager(activity)).addInputDevice(InputDeviceBuilder.newBuilder()
                .setId(id).setSources(sources).addMotionRange(axis, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0).build());
        activity.onInputDeviceAdded(id);
    }
}
