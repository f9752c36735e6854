/*
 * Walks marker standards end to end under Robolectric: the gel picture from GelTestSupport goes
 * into the media store, is picked through a faked document-picker result, filtered, searched for
 * bands, trimmed with simulated drags, given values, saved and listed, then used to label a
 * protein comparison. Robolectric does not start activities itself, so each screen is built by
 * hand from the intent the previous screen started. Static fields on MarkerGaborActivity,
 * MarkerValueActivity, RotationActivity, CompareActivity and HomeActivity carry state between
 * screens and also between tests, so tests set the ones they rely on. Work on the app's own
 * threads is awaited with idleUntil; further tests cover editing, missing pictures, a media store
 * without file paths, detection on a large gel and saves that fail.
 */
package com.telrotia.GelApp;

import static com.telrotia.GelApp.GelTestSupport.MARKER_TOPS;
import static com.telrotia.GelApp.GelTestSupport.gel;
import static com.telrotia.GelApp.GelTestSupport.idle;
import static com.telrotia.GelApp.GelTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.telrotia.GelApp.Markers.ConnectedComponent;
import com.telrotia.GelApp.Markers.MarkerConnectedComponent;
import com.telrotia.GelApp.Markers.MarkerEditActivity;
import com.telrotia.GelApp.Markers.MarkerGaborActivity;
import com.telrotia.GelApp.Markers.MarkerSaveDialog;
import com.telrotia.GelApp.Markers.MarkerSegmentActivity;
import com.telrotia.GelApp.Markers.MarkerStandard;
import com.telrotia.GelApp.Markers.MarkerValueActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Marker standards: create one from a gel picture, list it, use it, edit it. */
@RunWith(RobolectricTestRunner.class)
public class MarkerStandardTest {

	/**
	 * A fresh home screen for each test; its first start stores the presets these tests pick from.
	 */
	HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

	Dialog openMarkerSelection(int button) {
		home.findViewById(button).performClick();
		idle();
		// Returns whatever dialog appeared last; unlike the home tests, its type is not checked
		// here.
		return ShadowDialog.getLatestDialog();
	}

	static void check(Dialog dialog, String title) {
		RadioGroup group = dialog.findViewById(R.id.rgMarkers);
		for (int i = 0; i < group.getChildCount(); i++) {
			if (((RadioButton) group.getChildAt(i)).getText().toString().equals(title)) {
				((RadioButton) group.getChildAt(i)).setChecked(true);
				return;
			}
		}
		throw new AssertionError(title + " is not listed");
	}

	static Intent started(Activity activity, Class<?> screen) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Checks which screen was started and hands back its intent so the caller can build that
		// screen next.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Puts the gel picture in the media store as a gallery does; returns its document id. */
	String galleryPicture() throws Exception {
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, "gel.png");
		values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
		// The shadow media store answers the insert with a new row whose DATA column holds the
		// file path it chose.
		Uri item = home.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		try (Cursor cursor = home.getContentResolver().query(item, new String[] {MediaStore.MediaColumns.DATA}, null, null, null)) {
			cursor.moveToFirst();
			File file = new File(cursor.getString(0));
			// The parent folder of that path may not exist yet.
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				// Writing the PNG at the row's path makes opening the row yield the gel picture.
				gel().compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
		// A media document id has the form image: followed by the row id, which the media
		// documents provider maps back to the row.
		return "image:" + item.getLastPathSegment();
	}

	/** Answers the document picker the screen opens with the picture's document. */
	static void pick(Activity screen, int button, String documentId) {
		screen.findViewById(button).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
		// The same document URI a real picker would return for that row.
		Uri document = DocumentsContract.buildDocumentUri("com.android.providers.media.documents", documentId);
		// Delivers the answer to the screen's onActivityResult with a read grant, as the picker
		// does.
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(document).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
		idle();
	}

	/** Drags a finger over the picture from (x1, y1) to (x2, y2), given in picture pixels. */
	static void drag(android.widget.ImageView view, float x1, float y1, float x2, float y2) {
		float[] points = {x1, y1, x2, y2};
		// Maps picture pixels to view coordinates through the image matrix, so the drag lands on
		// the same pixels however the picture is scaled.
		view.getImageMatrix().mapPoints(points);
		long now = SystemClock.uptimeMillis();
		// Down, one move and up; when start and end are equal the drag acts as a tap.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, points[0], points[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, points[2], points[3], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, points[2], points[3], 0));
	}

	@Test
	public void aNewStandardMadeFromAGelIsSavedListedAndLabelsAProteinAnalysis() throws Exception {
		Dialog selection = openMarkerSelection(R.id.btProtein);
		check(selection, "Create New Marker");
		selection.findViewById(R.id.btSelect).performClick();
		idle();
		Intent create = started(home, MarkerGaborActivity.class);
		assertEquals("Protein", create.getStringExtra("markertype"));

		MarkerGaborActivity.inverse = 1; // static: as on a first start, whatever ran before
		MarkerGaborActivity gabor = Robolectric.buildActivity(MarkerGaborActivity.class, create).setup().get();
		pick(gabor, R.id.btImage, galleryPicture());
		// The filtered picture shows white bands on black: Inverse turns it as detection wants it.
		assertTrue(gabor.findViewById(R.id.btInverse).isEnabled());
		gabor.findViewById(R.id.btInverse).performClick();
		gabor.findViewById(R.id.btNext).performClick();
		idle();
		MarkerSegmentActivity segment = Robolectric.buildActivity(MarkerSegmentActivity.class,
				started(gabor, MarkerSegmentActivity.class)).setup().get();
		((EditText) segment.findViewById(R.id.etMinsize)).setText("100");
		// Detection runs off the main thread behind a progress dialog; the test waits until that
		// dialog closes.
		segment.findViewById(R.id.btEdge).performClick();
		final Dialog progress = ShadowDialog.getLatestDialog();
		idleUntil(() -> !progress.isShowing());
		segment.findViewById(R.id.btNext).performClick();
		idle();
		Intent toEdit = started(segment, MarkerEditActivity.class);
		MarkerEditActivity edit = Robolectric.buildActivity(MarkerEditActivity.class, toEdit).setup().get();
		// 13 bands found: 7 in the marker lane, 6 in the sample lanes. Erase the sample lanes with
		// one drag and the top marker band with a tap, then draw that band again.
		assertEquals(13, ((ArrayList<?>) toEdit.getSerializableExtra("markerlist")).size());
		shadowOf(edit).clickMenuItem(R.id.btErase);
		// The box spans x 75..215 over the full height: both sample lanes (x 90..200) fall inside
		// it, the marker lane (x 20..60) does not.
		drag(edit.imgView, 75, 5, 215, 315);
		// A tap at (40, 34) lies inside the top marker band, rows 30..38.
		drag(edit.imgView, 40, 34, 40, 34);
		shadowOf(edit).clickMenuItem(R.id.btEdit);
		// A new box from (18, 28) to (62, 40) encloses that band again.
		drag(edit.imgView, 18, 28, 62, 40);
		shadowOf(edit).clickMenuItem(R.id.btConfirm);
		Intent toValues = started(edit, MarkerValueActivity.class);

		MarkerValueActivity value = Robolectric.buildActivity(MarkerValueActivity.class, toValues).setup().get();
		// One value for each of the seven marker bands, top band first.
		int[] values = {100, 80, 60, 50, 40, 30, 20};
		int band = 0;
		android.widget.LinearLayout fields = value.findViewById(R.id.llValues);
		// The layout mixes other views with the fields; only the EditTexts take a value, in order.
		for (int i = 0; i < fields.getChildCount(); i++) {
			if (fields.getChildAt(i) instanceof EditText) {
				((EditText) fields.getChildAt(i)).setText("" + values[band++]);
			}
		}
		// Confirms that exactly seven fields were filled.
		assertEquals(values.length, band);
		value.findViewById(R.id.btNext).performClick();
		idle();
		Dialog save = ShadowDialog.getLatestDialog();
		assertTrue(save instanceof MarkerSaveDialog);
		((EditText) save.findViewById(R.id.etSave)).setText("Test ladder");
		save.findViewById(R.id.btSave).performClick();
		idle();
		started(value, HomeActivity.class);

		// The saved title is the typed name with the type in brackets and a trailing space
		// appended: "Test ladder" becomes this.
		String title = "Test ladder (Protein) ";
		assertTrue(((ArrayList<?>) InternalStorage.readObject(home, "listofstandards")).contains(title));
		selection = openMarkerSelection(R.id.btProtein);
		check(selection, title);
		selection.findViewById(R.id.btSelect).performClick();
		idle();
		MarkerStandard standard = HomeActivity.ms;
		assertEquals(title, standard.title);
		// The standard points at a copy of its picture that exists on disk.
		assertTrue(new File(standard.imgsrc).exists());
		assertEquals(MARKER_TOPS.length, standard.markerslist.size());
		for (int i = 0; i < MARKER_TOPS.length; i++) {
			// Top-down: box i overlaps band i, holds its value and a colour read from the picture.
			MarkerConnectedComponent mc = standard.markerslist.get(i);
			// Box i overlaps rows top..top+8 of band i and spans at least x 20..60.
			assertTrue(mc.top <= MARKER_TOPS[i] + 8 && mc.bottom >= MARKER_TOPS[i] && mc.left <= 20 && mc.right >= 60);
			assertEquals(values[i], mc.value);
			assertEquals(3, mc.color.length);
		}
		// The top band's colour equals the band paint, RGB 30, 35, 90.
		assertArrayEquals(new int[] {30, 35, 90}, standard.markerslist.get(0).color);

		// A protein analysis of the same gel labels its marker bands with the standard's values.
		RotationActivity.originalBmp = gel();
		RotationActivity.colorBmp = gel();
		// Boxes exactly on the marker lane's bands, standing in for what detection would hand on.
		ArrayList<ConnectedComponent> markers = new ArrayList<ConnectedComponent>();
		for (int top : MARKER_TOPS) {
			ConnectedComponent c = new ConnectedComponent();
			c.left = 20; c.right = 60; c.top = top; c.bottom = top + 8;
			markers.add(c);
		}
		CompareActivity compare = Robolectric.buildActivity(CompareActivity.class, new Intent(home, CompareActivity.class)
				.putExtra("componentlist", new ArrayList<ConnectedComponent>()).putExtra("markerlist", markers)
				.putExtra("analysisorigin", "Protein")).setup().get();
		compare.findViewById(R.id.btCompare).performClick();
		idle();
		// markervalues is static; its values follow the marker boxes top-down.
		assertEquals(Arrays.asList(100, 80, 60, 50, 40, 30, 20), CompareActivity.markervalues);
	}

	@Test
	public void editingASavedStandardReopensItsPictureAndTitleAndSavingReplacesIt() throws Exception {
		// Uses the same title form a save produces.
		String title = "Old ladder (Protein) ";
		File picture = new File(home.getExternalFilesDir(null), "old ladder.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			gel().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MarkerStandard old = new MarkerStandard();
		old.title = title;
		old.imgsrc = picture.getPath();
		old.markerslist = new ArrayList<MarkerConnectedComponent>();
		// The standard is stored under its title and its title is appended to the list, as a save
		// would leave them.
		InternalStorage.writeObject(home, title, old);
		ArrayList<String> titles = (ArrayList<String>) InternalStorage.readObject(home, "listofstandards");
		titles.add(title);
		InternalStorage.writeObject(home, "listofstandards", titles);

		Dialog selection = openMarkerSelection(R.id.btDNA);
		check(selection, title);
		// Edit is pressed in the DNA chooser; the type below is still Protein, so it comes from
		// the standard and not from the button.
		selection.findViewById(R.id.btEdit).performClick();
		idle();
		Intent reopen = started(home, MarkerGaborActivity.class);
		assertEquals(picture.getPath(), reopen.getStringExtra("imgsrc"));
		// The bracketed type and trailing space are stripped from the title offered for editing.
		assertEquals("Old ladder", reopen.getStringExtra("mstitle"));
		assertEquals("Protein", reopen.getStringExtra("markertype"));
		MarkerGaborActivity gabor = Robolectric.buildActivity(MarkerGaborActivity.class, reopen).setup().get();
		// A pixel inside the top band reads as opaque RGB 30, 35, 90, showing the stored picture
		// was loaded.
		assertEquals(0xFF1E235A, MarkerGaborActivity.colorBmp.getPixel(40, MARKER_TOPS[0] + 4));
		// Next is enabled because a picture is loaded.
		assertTrue(gabor.findViewById(R.id.btNext).isEnabled());

		// The bands as the edit screen hands them on; the save dialog offers the old title.
		ConnectedComponent band = new ConnectedComponent();
		band.left = 20; band.right = 60; band.top = MARKER_TOPS[0]; band.bottom = MARKER_TOPS[0] + 8;
		MarkerValueActivity value = Robolectric.buildActivity(MarkerValueActivity.class, new Intent(gabor, MarkerValueActivity.class)
				.putExtra("markerlist", new ArrayList<>(Arrays.asList(band)))
				.putExtra("colorlist", new ArrayList<>(Arrays.asList(new int[] {30, 35, 90})))).setup().get();
		android.widget.LinearLayout fields = value.findViewById(R.id.llValues);
		((EditText) fields.getChildAt(fields.getChildCount() - 1)).setText("250");
		value.findViewById(R.id.btNext).performClick();
		idle();
		Dialog save = ShadowDialog.getLatestDialog();
		// The save dialog is prefilled with the standard's name without its suffix.
		assertEquals("Old ladder", ((EditText) save.findViewById(R.id.etSave)).getText().toString());
		save.findViewById(R.id.btSave).performClick();
		idle();
		started(value, HomeActivity.class);
		// The title list is unchanged: saving under an existing title replaces the standard
		// instead of adding a second entry.
		assertEquals(titles, InternalStorage.readObject(home, "listofstandards"));
		MarkerStandard saved = (MarkerStandard) InternalStorage.readObject(home, title);
		// The new band list replaces the old empty one.
		assertEquals(1, saved.markerslist.size());
		assertEquals(250, saved.markerslist.get(0).value);
		assertTrue(new File(saved.imgsrc).exists());
	}

	@Test
	public void editingAPresetWithoutPictureSaysSoAndGoesHome() {
		Dialog selection = openMarkerSelection(R.id.btProtein);
		check(selection, "SM1811 marker (Protein)");
		selection.findViewById(R.id.btEdit).performClick();
		idle();
		final MarkerGaborActivity gabor = Robolectric.buildActivity(MarkerGaborActivity.class,
				started(home, MarkerGaborActivity.class)).setup().get();
		// The preset has no picture path, so the filter screen reports it.
		assertEquals("Image not found at path", ShadowToast.getTextOfLatestToast());
		// The screen goes home only after a delay, so the test polls until it has started
		// something.
		idleUntil(() -> shadowOf(gabor).peekNextStartedActivity() != null);
		started(gabor, HomeActivity.class);
	}

	/** A media store whose pictures have no file path, as on newer devices. */
	public static class NoPathMedia extends ContentProvider {
		/**
		 * Every query answers one row whose DATA is null; the other operations change nothing.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
			cursor.addRow(new Object[] {null});
			return cursor;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void theFilterScreenSkipsAMissingPictureAndFiltersOnlyWithSigmaAndLambda() throws Exception {
		// Recreated for a picture that is gone: the screen opens empty.
		Bundle saved = new Bundle();
		// The state a recreated screen reads, naming a file that does not exist.
		saved.putString("filepath", new File(home.getFilesDir(), "gone.png").getPath());
		MarkerGaborActivity empty = Robolectric.buildActivity(MarkerGaborActivity.class,
				new Intent(home, MarkerGaborActivity.class).putExtra("markertype", "DNA")).setup(saved).get();
		assertEquals("Image does not exist.", ShadowToast.getTextOfLatestToast());
		// A picked picture without a file path loads nothing and raises no error.
		Robolectric.setupContentProvider(NoPathMedia.class, MediaStore.AUTHORITY);
		pick(empty, R.id.btImage, "image:1");
		// No alert means no error was shown for the null path.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Nothing loaded, so Next stays off.
		assertFalse(empty.findViewById(R.id.btNext).isEnabled());

		// A standard's picture reopened starts with sigma and lambda at 0: one alone shows the picture.
		File picture = new File(home.getExternalFilesDir(null), "ladder.png");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			gel().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		MarkerGaborActivity gabor = Robolectric.buildActivity(MarkerGaborActivity.class, new Intent(home, MarkerGaborActivity.class)
				.putExtra("markertype", "Protein").putExtra("imgsrc", picture.getPath()).putExtra("mstitle", "ladder")).setup().get();
		ImageView image = gabor.findViewById(R.id.ivImage);
		((EditText) gabor.findViewById(R.id.etSigma)).setText("5");
		// With only sigma set, the view shows the original bitmap object itself.
		assertSame(gabor.originalBmp, ((BitmapDrawable) image.getDrawable()).getBitmap());
		((EditText) gabor.findViewById(R.id.etLambda)).setText("10");
		// Once lambda is set as well, the view shows the filtered bitmap, a different object.
		assertSame(gabor.activeBmp, ((BitmapDrawable) image.getDrawable()).getBitmap());
		assertNotSame(gabor.originalBmp, gabor.activeBmp);
		// The sigma bar enables Inverse, which then works on the filtered picture.
		((SeekBar) gabor.findViewById(R.id.sbSigma)).setProgress(6);
		gabor.findViewById(R.id.btInverse).performClick();
		// Inverse raises no error dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Detection screens take their picture as PNG bytes in the BMP extra.
	 */
	static byte[] png(Bitmap bitmap) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
		return bytes.toByteArray();
	}

	/**
	 * Builds the detection screen, sets the minimum size and starts detection; it does not wait
	 * for the result.
	 */
	MarkerSegmentActivity segment(Bitmap filtered, String minsize) {
		MarkerSegmentActivity segment = Robolectric.buildActivity(MarkerSegmentActivity.class, new Intent(home, MarkerSegmentActivity.class)
				.putExtra("markertype", "Protein").putExtra("BMP", png(filtered))).setup().get();
		((EditText) segment.findViewById(R.id.etMinsize)).setText(minsize);
		segment.findViewById(R.id.btEdge).performClick();
		return segment;
	}

	@Test
	public void detectionFitsEachBoxToItsBandAndHoldsTheTurnAndNextUntilItsResults() throws Exception {
		// Runs in landscape so the tests can see the orientation locked during a pass and released
		// after it.
		RuntimeEnvironment.setQualifiers("+land");
		// The gel four times as large, so that a pass takes a while, with one more band touching
		// the top edge; the filtered picture shows the bands black on white, as
		// MarkerGaborActivity hands them on.
		MarkerGaborActivity.colorBmp = Bitmap.createScaledBitmap(gel(), 880, 1280, false);
		Bitmap filtered = Bitmap.createBitmap(880, 1280, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(filtered);
		canvas.drawColor(Color.WHITE);
		canvas.scale(4, 4);
		// A default Paint draws black, so the bands come out black on white.
		Paint band = new Paint();
		for (int top : MARKER_TOPS) {
			canvas.drawRect(20, top, 60, top + 8, band);
		}
		// Rows 0..9 before scaling: the extra band touches the top edge.
		canvas.drawRect(20, 0, 60, 9, band);
		band.setColor(Color.rgb(30, 35, 90));
		canvas = new Canvas(MarkerGaborActivity.colorBmp);
		canvas.scale(4, 4);
		// The same extra band drawn in colour on the colour picture, so both pictures agree.
		canvas.drawRect(20, 0, 60, 9, band);

		// A size too large for an int ends in the error: the turn stays locked, Next stays off.
		MarkerSegmentActivity failed = segment(filtered, "99999999999");
		final Dialog failing = ShadowDialog.getLatestDialog();
		// Waits until the progress dialog of the failed pass closes.
		idleUntil(() -> !failing.isShowing());
		assertNotSame(failing, ShadowAlertDialog.getLatestAlertDialog());
		// After the failure the screen stays locked in landscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, failed.getRequestedOrientation());
		assertFalse(failed.findViewById(R.id.btNext).isEnabled());

		// Cancel closes the progress but the pass goes on, and Detect waits for it. The pass
		// raises no error, and each box ends on its band's rows.
		final MarkerSegmentActivity segment = segment(filtered, "100");
		// The progress dialog is an AlertDialog, so its Cancel button is its negative button.
		AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		segment.findViewById(R.id.btEdge).performClick();
		// Pressing Detect again while the pass runs shows no new dialog.
		assertSame(progress, ShadowDialog.getLatestDialog());
		// The end of the pass shows as the orientation lock being released.
		idleUntil(() -> segment.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// No alert came after the progress dialog, so the pass raised no error.
		assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
		segment.findViewById(R.id.btNext).performClick();
		ArrayList<ConnectedComponent> boxes = ProteinPathTest.list(started(segment, MarkerEditActivity.class), "markerlist");
		// Sorted by top so the rows compare in band order.
		boxes.sort((a, b) -> a.top - b.top);
		StringBuilder rows = new StringBuilder();
		for (ConnectedComponent c : boxes) {
			rows.append(' ').append(c.top).append('-').append(c.bottom);
		}
		// The edge band, rows 0..9 scaled by four, is expected from row 1 to row 35.
		StringBuilder bands = new StringBuilder(" 1-35");
		for (int top : MARKER_TOPS) {
			// Each band top..top+8 scaled by four spans 4*top to 4*top+31; for top 30 that is
			// 120-151.
			bands.append(' ').append(4 * top).append('-').append(4 * top + 31);
		}
		assertEquals(bands.toString(), rows.toString());
	}

	@Test
	public void aSaveThatCannotBeStoredSaysWhyAndStaysOpen() throws Exception {
		// The save dialog reads these static fields, so they are set before it is built.
		MarkerGaborActivity.filetitle = "";
		MarkerGaborActivity.markertype = "Protein";
		MarkerGaborActivity.colorBmp = gel();
		MarkerValueActivity.markersconnectedlist = new ArrayList<MarkerConnectedComponent>();
		MarkerSaveDialog save = new MarkerSaveDialog(home);
		save.show();
		EditText title = save.findViewById(R.id.etSave);
		// The list cannot be read; then, with no list, the standard cannot be written; then the
		// title holds a path separator.
		String[][] cases = {{"Unreadable list", "StreamCorrupted"}, {"First ladder", "FileNotFound"}, {"a/b", "IllegalArgument"}};
		// Plain text in place of a serialized list makes reading it fail with
		// StreamCorruptedException.
		try (FileOutputStream out = new FileOutputStream(home.getFileStreamPath("listofstandards"))) {
			out.write("not a list".getBytes());
		}
		for (String[] c : cases) {
			if (c[0].equals("First ladder")) {
				home.getFileStreamPath("listofstandards").delete();
				// With the list deleted, a directory at the standard's file path makes writing it
				// fail with FileNotFoundException.
				home.getFileStreamPath("First ladder (Protein) ").mkdir();
			}
			title.setText(c[0]);
			save.findViewById(R.id.btSave).performClick();
			idle();
			// The toast names the exception; its text doubles as the failure message.
			assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), String.valueOf(ShadowToast.getTextOfLatestToast()).contains(c[1]));
			assertNull(shadowOf(home).getNextStartedActivity());
			// A failed save neither goes home nor closes the dialog.
			assertTrue(save.isShowing());
		}
	}
}
