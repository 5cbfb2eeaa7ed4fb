/*
 * Stand-in for SDL's Java activity, which SDL ships as source and no registry serves. It loads the
 * native libraries that getLibraries() names and gives the game a content view to lay its views
 * over. It has none of SDL's surface, audio or input.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** Whether the libraries failed to load on the last start. */
    protected static boolean mBrokenLibraries;

    private View contentView;

    /** The native libraries to load, in order. */
    protected String[] getLibraries() {
        return new String[] { "SDL2" };
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mBrokenLibraries = false;
        try {
            for (String library : getLibraries())
                System.loadLibrary(library);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load the native libraries", e);
            mBrokenLibraries = true;
            TextView message = new TextView(this);
            message.setText("Could not load the game: " + e.getMessage());
            setContentView(message);
            finish();
            return;
        }

        contentView = new FrameLayout(this);
        setContentView(contentView);
    }

    /** The layout that the game's views are added to. */
    protected View getContentView() {
        return contentView;
    }
}
