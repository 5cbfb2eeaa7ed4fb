/*
 * Runs MainActivity through a full start and end under Robolectric and prints what happens. With
 * log output routed to standard output, it lists every file in the app's external files folder and
 * shows whether the touch controls are visible before and after the game menu closes. It then
 * pauses, stops and destroys the activity.
 */
package io.github.brabero.robotron64;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would, on the stand-ins in stubs/: the README's start command runs it.
 * Lines tagged StubGame are what reached the stand-in game.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        ShadowLog.stream = System.out;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        File folder = activity.getExternalFilesDir(null);
        System.out.println("App folder " + folder + " holds:");
        printFiles(folder, "");
        printOverlay(activity);

        System.out.println("The game menu closes.");
        activity.setMenuOpen(false);
        shadowOf(Looper.getMainLooper()).idle();
        printOverlay(activity);

        controller.pause().stop().destroy();
    }

    private static void printFiles(File folder, String prefix) {
        // Recurses into folders and builds each file's path, relative to the top folder, from the
        // prefix.
        for (File file : folder.listFiles()) {
            if (file.isDirectory())
                printFiles(file, prefix + file.getName() + "/");
            else
                System.out.println("  " + prefix + file.getName());
        }
    }

    private static void printOverlay(MainActivity activity) {
        System.out.println("Touch controls shown: "
                + (Harness.overlay(activity).getVisibility() == View.VISIBLE));
    }
}
