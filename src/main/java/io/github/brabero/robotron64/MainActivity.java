/*
 * Starts the SDL-based game and prepares the app's external files folder before SDL's own startup
 * runs: environment variables point the native side at the folder, and bundled assets are copied
 * into it. Once running, it lays a TouchOverlay over the SDL view and shows it only when no
 * physical joystick is attached and native code reports the game menu closed. Native code can also
 * call pickFiles. The chosen documents are copied into the cache on a worker thread, and their
 * paths go back through nativePickDone, with nulls meaning the pick was cancelled or failed.
 */
package io.github.brabero.robotron64;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.hardware.input.InputManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

public class MainActivity extends SDLActivity implements InputManager.InputDeviceListener {
    private static final String TAG = "Robotron64";

    /** Assets copied into the app folder on every start, replacing what is there. */
    private static final String[] GAME_ASSETS = {
        "assets",
        "recompcontrollerdb.txt",
    };

    private TouchOverlay touchOverlay;
    /**
     * Starts true, so the overlay stays hidden until native code first reports the menu closed
     * through setMenuOpen.
     */
    private boolean menuOpen = true;

    @Override protected String[] getLibraries() {
        // SDLActivity loads these libraries by name, in the listed order.
        return new String[] { "SDL2", "Robotron64" };
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        File appFolder = getExternalFilesDir(null);

        try {
            // Both variables and the asset copies must be in place before super.onCreate, which
            // loads the native libraries and starts the game.
            Os.setenv("APP_FOLDER_PATH", appFolder.getAbsolutePath(), true);
            Os.setenv("HOME", appFolder.getAbsolutePath(), true);

            for (String path : GAME_ASSETS)
                copyAssets(path, new File(appFolder, path));
        } catch (ErrnoException | IOException e) {
            // A setup failure is only logged; startup continues with whatever the folder already
            // holds.
            Log.e(TAG, "Failed to set up the app folder", e);
        }

        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Lets the game draw into the display cutout along the short edges instead of leaving a
        // band there.
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        getWindow().setAttributes(params);
        hideSystemBars();

        // SDLActivity sets mBrokenLibraries when loading failed. In that case neither the overlay
        // nor the device listener is created and touchOverlay stays null, which onPause and
        // onDestroy check.
        if (mBrokenLibraries) {
            return;
        }

        touchOverlay = new TouchOverlay(this);
        ((ViewGroup) getContentView()).addView(touchOverlay,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));

        InputManager inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
        // Device callbacks are delivered on the main looper, so updateTouchOverlay runs on the UI
        // thread.
        inputManager.registerInputDeviceListener(this, new Handler(Looper.getMainLooper()));

        updateTouchOverlay();
    }

    @Override protected void onDestroy() {
        // The listener was registered only when the overlay was created, so the same null check
        // decides whether to unregister it.
        if (touchOverlay != null) {
            InputManager inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
            inputManager.unregisterInputDeviceListener(this);
        }

        super.onDestroy();
    }

    @Override protected void onPause() {
        // Fingers still down when the activity pauses would get no up event, so every control is
        // released and the neutral state is sent.
        if (touchOverlay != null)
            touchOverlay.releaseAll();

        super.onPause();
    }

    @Override public void onInputDeviceAdded(int deviceId) {
        updateTouchOverlay();
    }

    @Override public void onInputDeviceRemoved(int deviceId) {
        updateTouchOverlay();
    }

    @Override public void onInputDeviceChanged(int deviceId) {
        updateTouchOverlay();
    }

    /**
     * Called from native code when the game menu opens or closes. The touch
     * controls are hidden while the menu is open.
     */
    @SuppressWarnings("unused")
    public void setMenuOpen(boolean open) {
        // The flag and the view are only changed on the UI thread, whichever thread native code
        // calls from.
        runOnUiThread(() -> {
            menuOpen = open;
            updateTouchOverlay();
        });
    }

    private void updateTouchOverlay() {
        boolean controlled = hasController();
        // Native touch input depends only on the controller, while visibility also depends on the
        // menu. With no controller and the menu open, the overlay is hidden but native touch input
        // stays enabled.
        boolean show = !controlled && !menuOpen;

        // Held fingers are released before hiding, so no button or stick stays active in native
        // code once the view is gone.
        if (!show)
            touchOverlay.releaseAll();
        touchOverlay.setVisibility(show ? View.VISIBLE : View.GONE);

        TouchOverlay.nativeSetEnabled(!controlled);
    }

    private boolean hasController() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice device = InputDevice.getDevice(id);
            // A device counts only if it is physical, reports all the joystick source bits and has
            // an X axis on that source.
            if (device != null && !device.isVirtual()
                    && (device.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                    && device.getMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK) != null)
                return true;
        }
        return false;
    }

    /** Native asks for the file picker while the game is running. */
    @SuppressWarnings("unused")
    public void pickFiles(boolean multiple) {
        runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType("*/*");
            // Any MIME type is offered; with multiple allowed, the picks come back as ClipData.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);

            try {
                startActivityForResult(intent, REQUEST_PICK_FILES);
            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "No file picker on this device", e);
                Toast.makeText(this, "No file picker on this device", Toast.LENGTH_LONG).show();
                // Native code gets the same null result as for a cancelled pick.
                nativePickDone(null, null);
            }
        });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes are handled only by the super call above.
        if (requestCode != REQUEST_PICK_FILES)
            return;

        List<Uri> uris = new ArrayList<>();
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A multi-select result arrives as ClipData, while a single pick may only set getData,
            // so both are checked.
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++)
                    uris.add(clip.getItemAt(i).getUri());
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }

        // A cancel or an empty selection reports nulls at once, without starting the copy thread.
        if (uris.isEmpty()) {
            nativePickDone(null, null);
            return;
        }

        // Copy off the main thread; the files can be large.
        new Thread(() -> copyPickedFiles(uris), "PickFiles").start();
    }

    /** Copies each picked URI into picked/<index>/<name>, then reports the paths to native code. */
    private void copyPickedFiles(List<Uri> uris) {
        // Earlier picks are deleted first, so the folder holds only the current selection.
        File root = new File(getCacheDir(), "picked");
        deleteRecursively(root);

        try {
            String[] paths = new String[uris.size()];
            for (int i = 0; i < paths.length; i++) {
                Uri uri = uris.get(i);

                // One folder per pick, so each file keeps its display name and picks
                // with the same name don't overwrite each other.
                File file = new File(new File(root, Integer.toString(i)), displayName(uri));
                // Creates both picked and the index folder. If that fails, FileOutputStream throws
                // an IOException, which is handled below.
                file.getParentFile().mkdirs();

                try (InputStream in = getContentResolver().openInputStream(uri);
                     OutputStream out = new FileOutputStream(file)) {
                    // A null stream is turned into an IOException so it takes the same failure
                    // path as a read error.
                    if (in == null)
                        throw new IOException("No stream for " + uri);
                    copyStream(in, out);
                }
                // Two picks both named save.dat become picked/0/save.dat and picked/1/save.dat,
                // and paths keeps them in the order of uris.
                paths[i] = file.getAbsolutePath();
            }

            // Runs on the PickFiles thread, not the UI thread.
            nativePickDone(root.getAbsolutePath(), paths);
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Failed to copy the picked files", e);
            // One failed copy discards the whole selection, so native code never receives a
            // partial list.
            deleteRecursively(root);
            // A Toast is shown from the UI thread, so it is posted there.
            runOnUiThread(() -> Toast.makeText(this,
                    "Could not read the selected file", Toast.LENGTH_LONG).show());
            nativePickDone(null, null);
        }
    }

    /** The display name of a pick, falling back to the last path segment of the URI. */
    private String displayName(Uri uri) {
        String name = null;
        // A null cursor or an empty result leaves name null for the fallback below.
        try (Cursor cursor = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst())
                name = cursor.getString(0);
        }

        if (name == null)
            name = uri.getLastPathSegment();
        // getName keeps only the last path component, so a/b/save.dat becomes save.dat and the
        // file stays inside its numbered folder.
        name = name == null ? "" : new File(name).getName();

        // Names that are empty or refer to a directory get a fixed one instead.
        if (name.isEmpty() || name.equals(".") || name.equals(".."))
            name = "picked";
        return name;
    }

    private void deleteRecursively(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion.
        // Children go first because a directory must be empty before it can be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children)
                deleteRecursively(child);
        }
        file.delete();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        // Reapplies hiding each time the window regains focus, for example after the file picker
        // closes.
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            hideSystemBars();
    }

    /** A fullscreen game takes the whole screen, status and nav bar included. */
    private void hideSystemBars() {
        // API level R and newer use WindowInsetsController; older releases use the visibility
        // flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            WindowInsetsController insetsController = getWindow().getInsetsController();
            if (insetsController != null) {
                insetsController.hide(WindowInsets.Type.systemBars());
                // A swipe from an edge shows the bars only briefly, and they hide again on their
                // own.
                insetsController.setSystemBarsBehavior(
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // IMMERSIVE_STICKY gives the same swipe behaviour, and the LAYOUT flags lay content
            // out as if the bars were absent.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
    }

    /**
     * Copy `path` from the asset package into `dest`, replacing every file.
     * `path` can be a file or a folder from the asset pack.
     */
    private void copyAssets(String path, File dest) throws IOException {
        AssetManager assets = getAssets();
        // list returns an empty array for a single file, so an empty result means path is copied
        // as a file.
        String[] children = assets.list(path);
        if (children == null || children.length == 0) {
            copyFile(assets, path, dest);
        } else {
            // Folders are created before their children are copied, so assets/x/y.bin ends up at
            // appFolder/assets/x/y.bin.
            dest.mkdirs();
            for (String child : children)
                copyAssets(path + "/" + child, new File(dest, child));
        }
    }

    private void copyFile(AssetManager assets, String asset, File dest) throws IOException {
        // FileOutputStream truncates an existing file, which is how an old copy gets overwritten.
        try (InputStream in = assets.open(asset);
             OutputStream out = new FileOutputStream(dest)) {
            copyStream(in, out);
        }
    }

    private void copyStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 64 KiB chunks until read reports the end of the stream. Closing the streams is
        // left to the caller.
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
    }

    /**
     * Receives the picked root folder and the file paths, or two nulls for a cancelled, empty or
     * failed pick.
     */
    private static native void nativePickDone(String pickedDir, String[] paths);

    /**
     * Matched in onActivityResult to recognise the picker's result.
     */
    private static final int REQUEST_PICK_FILES = 1;
}
