package io.github.brabero.robotron64;

import static io.github.brabero.robotron64.Harness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PickFilesTest {
    /**
     * Holds the source files that the picker returns; the file Uris point into it.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private MainActivity activity;
    private File picked;

    @Before public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The activity copies picks into this folder, and the expected log lines are built from
        // its path.
        picked = new File(activity.getCacheDir(), "picked");
    }

    @Test public void pickedFilesAreCopiedForNativeCode() throws Exception {
        Intent request = pick(true);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
        assertTrue(request.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", request.getType());
        // A multiple pick asks the picker to allow several files.
        assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));

        answer(request, file("a.txt", "first"), file("b.txt", "second"));
        assertEquals("pickDone " + picked + ": " + picked + "/0/a.txt " + picked + "/1/b.txt", await("pickDone"));
        assertEquals("second", Files.readString(new File(picked, "1/b.txt").toPath()));
    }

    @Test public void aSinglePickReplacesThePreviousPick() throws Exception {
        // A single pick answers with setData rather than ClipData.
        shadowOf(activity).receiveResult(pick(false), Activity.RESULT_OK, new Intent().setData(file("a.txt", "a")));
        // Waits for the first line and clears it, so the next await cannot return it.
        await("pickDone");
        shadowOf(activity).receiveResult(pick(false), Activity.RESULT_OK, new Intent().setData(file("b.txt", "b")));
        assertEquals("pickDone " + picked + ": " + picked + "/0/b.txt", await("pickDone"));
        // The second pick also uses index 0, and the first pick's a.txt is gone, so the old pick
        // was removed, not merged.
        assertFalse(new File(picked, "0/a.txt").exists());
    }

    @Test public void nothingIsPickedOnCancelOrWithoutAPicker() {
        shadowOf(activity).receiveResult(pick(true), Activity.RESULT_CANCELED, null);
        // A cancel is answered at once, so last is read without waiting.
        assertEquals("pickDone nothing", Harness.last("pickDone"));

        // With activity checks on, Robolectric fails startActivity when no activity resolves the
        // intent, and the app reports this with a toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        activity.pickFiles(true);
        assertEquals("No file picker on this device", ShadowToast.getTextOfLatestToast());
        assertEquals("pickDone nothing", Harness.last("pickDone"));
    }

    @Test public void aPickThatCannotBeReadLeavesNothing() throws Exception {
        // The second Uri names a file that was never written, so reading it fails, and the
        // readable first file must not be left behind either.
        answer(pick(true), file("a.txt", "a"), Uri.fromFile(new File(temp.getRoot(), "gone.txt")));
        assertEquals("pickDone nothing", await("pickDone"));
        assertEquals("Could not read the selected file", ShadowToast.getTextOfLatestToast());
        // Not even the picked folder remains after the failed copy.
        assertFalse(picked.exists());
    }

    @Test public void displayNamesStayInsideTheirFolders() throws Exception {
        // Registers Picks under the authority "picks" so that document Uris get their display
        // names from it.
        Robolectric.setupContentProvider(Picks.class, "picks");
        answer(pick(true), document("docs/save.bin"), document(""), document(".."));
        // docs/save.bin keeps only save.bin, while an empty name and ".." both fall back to the
        // name picked, so no copy leaves its numbered folder.
        assertEquals("pickDone " + picked + ": " + picked + "/0/save.bin " + picked + "/1/picked "
                + picked + "/2/picked", await("pickDone"));
    }

    /** Asks for files as the game does and returns the picker's intent. */
    private Intent pick(boolean multiple) {
        activity.pickFiles(multiple);
        // Takes the intent that pickFiles started for a result, so that the reply can be matched
        // to it.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Returns several items from the picker, as ClipData. */
    private void answer(Intent request, Uri first, Uri... more) {
        // The first Uri starts the ClipData and the rest are added in order, and this order sets
        // each copy's index.
        ClipData clip = ClipData.newRawUri("", first);
        for (Uri uri : more)
            clip.addItem(new ClipData.Item(uri));
        Intent result = new Intent();
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    private Uri file(String name, String text) throws IOException {
        File file = new File(temp.getRoot(), name);
        Files.writeString(file.toPath(), text);
        return Uri.fromFile(file);
    }

    /** A document that Picks names, whose content the content resolver serves. */
    private Uri document(String name) {
        // The name travels as a query parameter, which Picks reads back.
        Uri uri = new Uri.Builder().scheme("content").authority("picks").appendQueryParameter("name", name).build();
        // Gives the document one byte of content, so the copy has something to read.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[1]));
        return uri;
    }

    /** A document provider that names each document after the URI's name parameter. */
    public static class Picks extends ContentProvider {
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Builds the cursor from whatever columns are asked for and puts the name parameter in
            // its single row.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { uri.getQueryParameter("name") });
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
