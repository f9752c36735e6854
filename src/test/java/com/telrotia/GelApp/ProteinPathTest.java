/*
 * Runs the protein path after preparation under Robolectric. It covers band detection in
 * SegmentationActivity and AutoActivity, box editing in FullScreenActivity, and labelling marker
 * bands with standard values in CompareActivity and CompareFullScreenActivity. It also covers
 * sizing fragments and graphing the fit in CalculateActivity, and the annotated full-screen result
 * with its PNG export. Before each test the stored protein MarkerStandard goes into
 * HomeActivity.ms, the gel into RotationActivity's statics, and a thresholded copy and the gel
 * into gaborBmp and rotatedBmp. Later screens are opened directly with Intents carrying the box
 * lists ("markerlist", "componentlist") an earlier screen would send, so each stage is checked
 * alone; lists are compared as text of left and top edges.
 */
package com.telrotia.GelApp;

import static com.telrotia.GelApp.GelTestSupport.MARKER_TOPS;
import static com.telrotia.GelApp.GelTestSupport.idle;
import static com.telrotia.GelApp.GelTestSupport.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.android.internal.view.menu.MenuBuilder;
import com.telrotia.GelApp.Markers.ConnectedComponent;
import com.telrotia.GelApp.Markers.MarkerStandard;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.achartengine.GraphicalActivity;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Scalar;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The protein path from band detection to the exported results, on a gel made here. */
@RunWith(RobolectricTestRunner.class)
public class ProteinPathTest {

	/**
	 * Marker boxes are drawn yellow and fragment boxes red; these ARGB values are compared with
	 * picture pixels.
	 */
	static final int YELLOW = Color.rgb(255, 255, 0), RED = Color.rgb(255, 0, 0);

	/**
	 * The same bitmap is put in RotationActivity's statics, so drawing on it changes what the
	 * detection screens read.
	 */
	Bitmap gel = GelTestSupport.gel();
	HomeActivity home;

	@Before
	public void chooseTheProteinStandardAndTakeTheGel() throws Exception {
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Loaded under the name HomeTest uses; the standard has nine bands, which caps the marker
		// boxes the editor and CompareActivity accept.
		HomeActivity.ms = (MarkerStandard) InternalStorage.readObject(home, HomeTest.PROTEIN_STANDARD);
		// What RotationActivity holds and GaborActivity stores: the gel and its black-on-white bands.
		RotationActivity.colorBmp = gel;
		RotationActivity.originalBmp = gel;
		RotationActivity.settings = null;
		Bitmap binary = gel.copy(Bitmap.Config.ARGB_8888, true);
		for (int y = 0; y < binary.getHeight(); y++) {
			for (int x = 0; x < binary.getWidth(); x++) {
				// Red below 128 counts as band and turns black, the rest white: a band pixel with
				// red 40 becomes black.
				binary.setPixel(x, y, Color.red(binary.getPixel(x, y)) < 128 ? Color.BLACK : Color.WHITE);
			}
		}
		InternalStorage.writeBitmap(home, "gaborBmp", binary);
		InternalStorage.writeBitmap(home, "rotatedBmp", gel);
	}

	/**
	 * The lists below use boxes 40 pixels wide (left to left + 39) and 8 rows tall (top to top +
	 * 7).
	 */
	static ConnectedComponent box(int left, int top, int right, int bottom) {
		ConnectedComponent c = new ConnectedComponent();
		c.left = left;
		c.top = top;
		c.right = right;
		c.bottom = bottom;
		return c;
	}

	static ArrayList<ConnectedComponent> markers() {
		ArrayList<ConnectedComponent> list = new ArrayList<ConnectedComponent>();
		// One marker per MARKER_TOPS entry in the lane from x 20 to 59; detection reports tops 30,
		// 70 up to 270, seven boxes.
		for (int top : MARKER_TOPS) {
			list.add(box(20, top, 59, top + 7));
		}
		return list;
	}

	static ArrayList<ConnectedComponent> fragments() {
		ArrayList<ConnectedComponent> list = new ArrayList<ConnectedComponent>();
		// Two fragment lanes, x 90 to 129 with tops 60, 130, 210 and x 160 to 199 twenty rows
		// lower at 80, 150, 230, interleaved in the list: 90/60, 160/80, 90/130 and so on.
		for (int top : new int[] {60, 130, 210}) {
			list.add(box(90, top, 129, top + 7));
			list.add(box(160, top + 20, 199, top + 27));
		}
		return list;
	}

	static String tops(ArrayList<ConnectedComponent> list) {
		StringBuilder text = new StringBuilder();
		for (ConnectedComponent c : list) {
			// Each box becomes "left/top"; the trailing space is trimmed, giving for example
			// "20/30 20/70".
			text.append(c.left).append('/').append(c.top).append(' ');
		}
		return text.toString().trim();
	}

	static String edges(ConnectedComponent c) {
		return c.left + "," + c.top + "," + c.right + "," + c.bottom;
	}

	/**
	 * The extra comes back as a Serializable, so the cast to the list type is unchecked.
	 */
	@SuppressWarnings("unchecked")
	static ArrayList<ConnectedComponent> list(Intent intent, String key) {
		return (ArrayList<ConnectedComponent>) intent.getSerializableExtra(key);
	}

	static Bitmap shown(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** The options menu as the window builds it, and a choice from it. */
	static Menu menu(Activity activity) {
		// MenuBuilder is the menu class the window would pass in; filling it through
		// onCreateOptionsMenu lets findItem reach the screen's items.
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	static void choose(Activity activity, Menu menu, int id) {
		// Calls the handler directly, as a tap on that item would.
		activity.onOptionsItemSelected(menu.findItem(id));
		idle();
	}

	/** Touches the view at the middle of a pixel of its picture. */
	static void touch(TouchImageView view, int action, float x, float y) {
		// Adding 0.5 aims at the pixel's centre; the image matrix then maps picture coordinates to
		// view coordinates, so any zoom or offset of the view is taken into account. Pixel (40,34)
		// becomes (40.5,34.5) before mapping.
		float[] point = {x + 0.5f, y + 0.5f};
		view.getImageMatrix().mapPoints(point);
		MotionEvent event = MotionEvent.obtain(0, 0, action, point[0], point[1], 0);
		view.dispatchTouchEvent(event);
		// The event goes back to MotionEvent's pool once dispatched.
		event.recycle();
	}

	static void drag(TouchImageView view, float x1, float y1, float x2, float y2) {
		// One down, one move to the far corner and an up there; the screens take the two points as
		// opposite corners of a box.
		touch(view, MotionEvent.ACTION_DOWN, x1, y1);
		touch(view, MotionEvent.ACTION_MOVE, x2, y2);
		touch(view, MotionEvent.ACTION_UP, x2, y2);
		idle();
	}

	static void tap(TouchImageView view, float x, float y) {
		// Down and up at one point, so both corners coincide.
		touch(view, MotionEvent.ACTION_DOWN, x, y);
		touch(view, MotionEvent.ACTION_UP, x, y);
		idle();
	}

	Intent protein() {
		return new Intent().putExtra("analysisorigin", "Protein");
	}

	/** FullScreenActivity as SegmentationActivity opens it with the detected boxes. */
	FullScreenActivity editor() {
		// "Segmentation" as origin tells the editor which screen opened it.
		Intent intent = protein().putExtra("origin", "Segmentation")
				.putExtra("componentlist", fragments()).putExtra("markerlist", markers());
		return Robolectric.buildActivity(FullScreenActivity.class, intent).setup().visible().get();
	}

	/** CompareActivity as FullScreenActivity's Save changes opens it. */
	CompareActivity compare() {
		// Seven markers, fewer than the standard's nine bands.
		return compare(markers());
	}

	CompareActivity compare(ArrayList<ConnectedComponent> markers) {
		Intent intent = protein().putExtra("origin", "Segmentation")
				.putExtra("componentlist", fragments()).putExtra("markerlist", markers);
		return Robolectric.buildActivity(CompareActivity.class, intent).setup().visible().get();
	}

	/** CalculateActivity as CompareActivity's Next opens it after Compare. */
	CalculateActivity calculate() {
		// One standard value per marker box from top to bottom, as Compare assigns them.
		ArrayList<Integer> values = new ArrayList<Integer>(Arrays.asList(250, 130, 100, 70, 55, 35, 25));
		Intent intent = new Intent().putExtra("componentlist", fragments()).putExtra("markerlist", markers())
				.putExtra("markervalues", values);
		return Robolectric.buildActivity(CalculateActivity.class, intent).setup().visible().get();
	}

	@Test
	public void detectFindsTheMarkerLaneAndTheFragments() {
		SegmentationActivity screen = Robolectric.buildActivity(SegmentationActivity.class, protein()).setup().get();
		EditText minsize = screen.findViewById(R.id.etMinsize);
		screen.findViewById(R.id.btEdge).performClick();
		idle();
		// Without a minimum size Detect only toasts: no progress dialog opens and Next stays off.
		assertEquals("Enter a minimum size to detect", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(screen.btNext.isEnabled());

		minsize.setText("100");
		screen.findViewById(R.id.btEdge).performClick();
		// The picture is enabled again when the detection pass ends, so waiting on it waits for
		// the pass.
		idleUntil(() -> screen.ivImage.isEnabled());
		// The boxes are drawn on the colour picture shown: yellow round markers, red round fragments.
		assertArrayEquals(new double[] {255, 255, 0}, Arrays.copyOf(screen.destImg.get(34, 20), 3), 0);
		// destImg.get takes row then column: (34,20) is the left edge of the first marker box
		// (rows 30 to 37), (64,90) that of the first fragment box; only the first three channels
		// are compared.
		assertArrayEquals(new double[] {255, 0, 0}, Arrays.copyOf(screen.destImg.get(64, 90), 3), 0);

		screen.btNext.performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(CompareActivity.class.getName(), next.getComponent().getClassName());
		// Each box rests on its band: a shift onto lighter rows is taken back.
		assertEquals("20/30 20/70 20/110 20/150 20/190 20/230 20/270", tops(list(next, "markerlist")));
		// Six fragments, three in each lane.
		assertEquals(6, list(next, "componentlist").size());
		assertEquals("Protein", next.getStringExtra("analysisorigin"));

		// Tapping the picture opens the box editor.
		screen.ivImage.performClick();
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(FullScreenActivity.class.getName(), edit.getComponent().getClassName());
	}

	/**
	 * A second Detect on a landscape screen, held in the worker until released: the screen stays
	 * landscape, the results can't be taken meanwhile, and neither Detect nor Cancel starts
	 * another pass over the same lists.
	 */
	static void detectAgainWhileAPassRuns(Activity screen) {
		((EditText) screen.findViewById(R.id.etMinsize)).setText("100");
		screen.findViewById(R.id.btEdge).performClick();
		idleUntil(() -> screen.findViewById(R.id.btNext).isEnabled());
		// The first pass has ended, so lists exist; only now is the standard swapped for
		// HeldStandard, whose latch keeps the next pass waiting in the worker.
		GelTestSupport.HeldStandard standard = new GelTestSupport.HeldStandard(HomeActivity.ms);
		HomeActivity.ms = standard;

		screen.findViewById(R.id.btEdge).performClick();
		idle();
		// During a pass the orientation is locked to the current one, landscape here, and the
		// picture and Next are off.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
		assertFalse(screen.findViewById(R.id.ivImage).isEnabled());
		assertFalse(screen.findViewById(R.id.btNext).isEnabled());
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		// Cancel toasts, yet the held pass goes on: the next Detect opens no new dialog and the
		// same progress dialog stays latest.
		progress.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("Detection cancelled", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btEdge).performClick();
		idle();
		assertSame(progress, ShadowDialog.getLatestDialog());

		// Counting the latch down lets the pass end, which unlocks the orientation and turns Next
		// back on.
		standard.held.countDown();
		idleUntil(() -> screen.findViewById(R.id.btNext).isEnabled());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, screen.getRequestedOrientation());
	}

	@Test
	public void detectionMovesBoxesOntoTheBandsEndsAtTheTopEdgeAndRunsOnePassAtATime() throws Exception {
		// Landscape, so the lock held during a pass differs from the default portrait.
		RuntimeEnvironment.setQualifiers("+land");
		// The bands found two rows low in the filtered picture, and a band cut by the top of
		// the picture, whose box can't slide above the first row.
		Bitmap binary = InternalStorage.readBitmap(home, "gaborBmp"), low = binary.copy(Bitmap.Config.ARGB_8888, true);
		// low is the filtered picture moved two rows down, so every band there starts two rows
		// below its band in the colour picture.
		new Canvas(low).drawBitmap(binary, 0, 2, null);
		Paint dark = new Paint();
		for (Bitmap picture : new Bitmap[] {gel, low}) {
			// A default Paint fills opaque black: columns 160 to 199, rows 0 to 8, in both
			// pictures.
			new Canvas(picture).drawRect(160, 0, 200, 9, dark);
		}
		InternalStorage.writeBitmap(home, "gaborBmp", low);
		SegmentationActivity screen = Robolectric.buildActivity(SegmentationActivity.class, protein()).setup().get();
		detectAgainWhileAPassRuns(screen);
		// The cut band's box ends at top 1 instead of sliding above the first row.
		assertTrue(Arrays.asList(tops(screen.componentlist).split(" ")).contains("160/1"));
		screen.btNext.performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		// Marker tops match the unshifted picture despite the two-row shift.
		assertEquals("20/30 20/70 20/110 20/150 20/190 20/230 20/270", tops(list(next, "markerlist")));
	}

	@Test
	public void autoDetectionFiltersThresholdsAndFindsTheBands() {
		AutoActivity screen = Robolectric.buildActivity(AutoActivity.class, protein()).setup().get();
		((EditText) screen.findViewById(R.id.etMinsize)).setText("100");
		screen.findViewById(R.id.btEdge).performClick();
		idleUntil(() -> screen.ivImage.isEnabled());

		screen.ivImage.performClick();
		Intent edit = shadowOf(screen).getNextStartedActivity();
		assertEquals(FullScreenActivity.class.getName(), edit.getComponent().getClassName());
		// The editor learns it was opened from the automatic screen.
		assertEquals("Auto", edit.getStringExtra("origin"));
		screen.btNext.performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(CompareActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(7, list(next, "markerlist").size());
		assertEquals(6, list(next, "componentlist").size());
		// Automatic detection finds the same tops with left edges at 9.
		assertEquals("9/30 9/70 9/110 9/150 9/190 9/230 9/270", tops(list(next, "markerlist")));
	}

	@Test
	public void autoDetectionRunsOnePassAtATime() {
		RuntimeEnvironment.setQualifiers("+land");
		detectAgainWhileAPassRuns(Robolectric.buildActivity(AutoActivity.class, protein()).setup().get());
	}

	@Test
	public void editingAddsAndErasesBoxesAndSaveHandsThemOn() {
		FullScreenActivity screen = editor();
		Menu menu = menu(screen);
		// Edit mode adds a fragment box by dragging, Markers mode a marker box, and Erase removes
		// boxes lying inside the dragged rectangle.
		choose(screen, menu, R.id.btEdit);
		drag(screen.imgView, 150, 290, 200, 300);
		choose(screen, menu, R.id.btMarkers);
		drag(screen.imgView, 20, 300, 60, 310);
		choose(screen, menu, R.id.btErase);
		// The rectangle 85 to 135 by 55 to 75 holds only the fragment 90/60 (rows 60 to 67).
		drag(screen.imgView, 85, 55, 135, 75);
		choose(screen, menu, R.id.btConfirm);

		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(CompareActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("20/30 20/70 20/110 20/150 20/190 20/230 20/270 20/300", tops(list(next, "markerlist")));
		assertEquals("160/80 90/130 160/150 90/210 160/230 150/290", tops(list(next, "componentlist")));
		// Added boxes come last, with exactly the dragged corners.
		assertEquals("20,300,60,310", edges(list(next, "markerlist").get(7)));
		assertEquals("150,290,200,300", edges(list(next, "componentlist").get(5)));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void saveRefusesMoreMarkerBandsThanTheStandardOrNone() {
		FullScreenActivity screen = editor();
		Menu menu = menu(screen);
		choose(screen, menu, R.id.btMarkers);
		for (int top : new int[] {280, 292, 304}) {
			drag(screen.imgView, 20, top, 60, top + 8);
		}
		// Seven markers plus three make ten against nine bands, so Confirm toasts and starts
		// nothing.
		choose(screen, menu, R.id.btConfirm);
		assertEquals("Please ensure that the number of marker bands correspond to the loaded marker standard.",
				ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		choose(screen, menu, R.id.btErase);
		// This drag covers every marker box, the lowest ending at 312, leaving none.
		drag(screen.imgView, 10, 20, 70, 315);
		choose(screen, menu, R.id.btConfirm);
		assertEquals("Please include marker bands.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void aTapWhileErasingRemovesOnlyTheTappedBox() {
		FullScreenActivity screen = editor();
		Menu menu = menu(screen);
		choose(screen, menu, R.id.btErase);
		// The drag erases 90/210 (rows 210 to 217).
		drag(screen.imgView, 85, 205, 135, 225);
		// The tap's own point is both corners: the fragment between it and the drag stays.
		tap(screen.imgView, 40, 34);
		choose(screen, menu, R.id.btConfirm);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals("20/70 20/110 20/150 20/190 20/230 20/270", tops(list(next, "markerlist")));
		assertEquals("90/60 160/80 90/130 160/150 160/230", tops(list(next, "componentlist")));
	}

	@Test
	public void compareLabelsTheMarkersAndAnEditedValueComesBack() {
		CompareActivity screen = compare();
		screen.btCompare.performClick();
		idle();
		// Compare assigns the standard's values to the markers from the top, keeping them in the
		// static markervalues.
		assertEquals(Arrays.asList(250, 130, 100, 70, 55, 35, 25), CompareActivity.markervalues);

		screen.ivImage.performClick();
		Intent full = shadowOf(screen).getNextStartedActivity();
		assertEquals(CompareFullScreenActivity.class.getName(), full.getComponent().getClassName());
		CompareFullScreenActivity values = Robolectric.buildActivity(CompareFullScreenActivity.class, full).setup().visible().get();
		// (40,74) lies in the second marker box, top 70, whose value is 130.
		tap(values.imgView, 40, 74);
		Dialog edit = ShadowDialog.getLatestDialog();
		assertTrue(edit instanceof CompareEditDialog);
		assertEquals("130", ((EditText) edit.findViewById(R.id.etValue)).getText().toString());
		((EditText) edit.findViewById(R.id.etValue)).setText("");
		edit.findViewById(R.id.btConfirm).performClick();
		// An empty value is refused and the dialog stays open.
		assertTrue(edit.isShowing());
		assertEquals("Enter a value", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.etValue)).setText("123");
		edit.findViewById(R.id.btConfirm).performClick();
		choose(values, menu(values), R.id.btConfirm);
		assertTrue(values.isFinishing());

		Bitmap before = shown(screen.ivImage);
		// A second Compare takes up the edit: 123 replaces 130 and the redrawn labels change the
		// picture.
		screen.btCompare.performClick();
		idle();
		assertEquals(Arrays.asList(250, 123, 100, 70, 55, 35, 25), CompareActivity.markervalues);
		assertFalse(before.sameAs(shown(screen.ivImage)));
		screen.btNext.performClick();
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(CalculateActivity.class.getName(), next.getComponent().getClassName());
		// Next hands the edited values on to CalculateActivity.
		assertEquals(Arrays.asList(250, 123, 100, 70, 55, 35, 25), next.getSerializableExtra("markervalues"));
	}

	@Test
	public void compareAsksForTheBandEditorWhenMarkersOutnumberTheStandard() {
		ArrayList<ConnectedComponent> markers = markers();
		// The standard has 9 bands.
		for (int top : new int[] {285, 297, 309}) {
			markers.add(box(20, top, 59, top + 7));
		}
		CompareActivity screen = compare(markers);
		// Ten markers against nine bands: the screen toasts on opening and turns off Compare, Next
		// and the picture.
		assertEquals("Please ensure that the number of marker bands correspond to the loaded marker standard.",
				ShadowToast.getTextOfLatestToast());
		assertFalse(screen.btCompare.isEnabled());
		assertFalse(screen.btNext.isEnabled());
		assertFalse(screen.ivImage.isEnabled());
	}

	@Test
	public void saveSettingsStoresASettingThatTheSettingsListShows() throws Exception {
		CompareActivity screen = compare();
		screen.btSaveSettings.performClick();
		idle();
		Dialog save = ShadowDialog.getLatestDialog();
		assertTrue(save instanceof SettingSaveDialog);
		((EditText) save.findViewById(R.id.etSave)).setText("protein gel");
		save.findViewById(R.id.btSave).performClick();
		idle();
		// A protein title is indexed in "listofsettings" and the setting stored in a file named by
		// that title.
		assertEquals(Arrays.asList("protein gel"), InternalStorage.readObject(screen, "listofsettings"));
		assertEquals("protein gel", ((Settings) InternalStorage.readObject(screen, "protein gel")).title);

		new SettingsDialog(screen, "Protein").show();
		idle();
		RadioGroup listed = ShadowDialog.getLatestDialog().findViewById(R.id.rgSettings);
		assertEquals(1, listed.getChildCount());
		assertEquals("protein gel", ((RadioButton) listed.getChildAt(0)).getText().toString());
	}

	@Test
	public void calculateSizesTheFragmentsAndGraphsTheFit() {
		CalculateActivity screen = calculate();
		assertEquals(6, CalculateActivity.componentvalues.size());
		// The fragment at the height of the 70 marker band gets 70; lower ones are smaller.
		assertEquals(70f, (Float) CalculateActivity.componentvalues.get(3), 0.01f);
		assertTrue((Float) CalculateActivity.componentvalues.get(0) > (Float) CalculateActivity.componentvalues.get(1));
		assertTrue((Float) CalculateActivity.componentvalues.get(4) < 70f);
		Bitmap boxes = shown(screen.ivImage);
		// Boxes are drawn on their left edges: marker yellow, fragment red.
		assertEquals(YELLOW, boxes.getPixel(20, 34));
		assertEquals(RED, boxes.getPixel(90, 64));

		screen.findViewById(R.id.btGraph).performClick();
		Intent graph = shadowOf(screen).getNextStartedActivity();
		assertEquals(GraphicalActivity.class.getName(), graph.getComponent().getClassName());
		XYMultipleSeriesDataset chart = (XYMultipleSeriesDataset) graph.getSerializableExtra("org.achartengine.dataset");
		assertEquals(3, chart.getSeriesCount());
		XYSeries marks = chart.getSeriesAt(0), frags = chart.getSeriesAt(1), line = chart.getSeriesAt(2);
		assertEquals(7, marks.getItemCount());
		// Marker points use log10 of the value as Y and the box top as X, so the second point has
		// Y log10 130 and lies 70 - 30 = 40 right of the first.
		assertEquals(Math.log10(130), marks.getY(1), 1e-9);
		assertEquals(40, marks.getX(1) - marks.getX(0), 1e-9);
		assertEquals(6, frags.getItemCount());
		double slope = (line.getY(1) - line.getY(0)) / (line.getX(1) - line.getX(0));
		// The slope from the line's first two points gives its value at the third fragment's X,
		// which must equal that fragment's Y: fragments lie on the fit.
		assertEquals(line.getY(0) + slope * (frags.getX(2) - line.getX(0)), frags.getY(2), 1e-9);
		// The chart Intent must build a GraphicalActivity without error.
		Robolectric.buildActivity(GraphicalActivity.class, graph).setup();
	}

	@Test
	public void resultsFullScreenRedrawsMarksPointsClearsAndExports() throws Exception {
		CalculateActivity results = calculate();
		results.ivImage.performClick();
		Intent full = shadowOf(results).getNextStartedActivity();
		assertEquals(CalculateFullScreenActivity.class.getName(), full.getComponent().getClassName());
		// Set before opening so the first drawing is known: green text, red fragments, yellow
		// markers, scale 1.0.
		CalculateTouchImageView.textcolor = new Scalar(0, 255, 0);
		CalculateTouchImageView.fragmentcolor = new Scalar(255, 0, 0);
		CalculateTouchImageView.markercolor = new Scalar(255, 255, 0);
		CalculateTouchImageView.selectedFontScale = 1.0;
		CalculateFullScreenActivity screen = Robolectric.buildActivity(CalculateFullScreenActivity.class, full).setup().visible().get();
		Menu menu = menu(screen);
		assertEquals(YELLOW, shown(screen.imgView).getPixel(20, 34));
		int[] items = {R.id.btRed, R.id.btYellow, R.id.btGreen, R.id.btBlue, R.id.btBlack, R.id.btWhite,
				R.id.btYellowFragment, R.id.btGreenFragment, R.id.btBlueFragment, R.id.btBlackFragment,
				R.id.btWhiteFragment, R.id.btRedFragment, R.id.btRedMarker, R.id.btGreenMarker, R.id.btBlueMarker,
				R.id.btBlackMarker, R.id.btWhiteMarker, R.id.btYellowMarker, R.id.btSizexsmall, R.id.btSizevsmall,
				R.id.btSizesmall, R.id.btSizebig, R.id.btSizevbigger, R.id.btSizexbigger, R.id.btSizenormal};
		// Every choice must change the picture, so the order never repeats the current state: text
		// starts green and Red comes first, fragment colours end on Red after White, marker
		// colours on Yellow after White, and Normal size follows Extra bigger.
		for (int item : items) {
			Bitmap before = shown(screen.imgView);
			choose(screen, menu, item);
			assertFalse(menu.findItem(item).getTitle().toString(), before.sameAs(shown(screen.imgView)));
		}
		choose(screen, menu, R.id.btBlueFragment);
		assertEquals(Color.BLUE, shown(screen.imgView).getPixel(90, 64));

		choose(screen, menu, R.id.btYellow);
		choose(screen, menu, R.id.btInstant);
		// While instant marking is on, the item reads "Stop"; a tap marks the point in the current
		// text colour.
		assertEquals("Stop", menu.findItem(R.id.btInstant).getTitle().toString());
		tap(screen.imgView, 205, 110);
		assertEquals(YELLOW, shown(screen.imgView).getPixel(205, 110));
		choose(screen, menu, R.id.btClear);
		// Clear removes the mark again.
		assertNotEquals(YELLOW, shown(screen.imgView).getPixel(205, 110));

		choose(screen, menu, R.id.btExport);
		Dialog export = ShadowDialog.getLatestDialog();
		assertTrue(export instanceof ExportSaveDialog);
		((EditText) export.findViewById(R.id.etSave)).setText("gel sizes");
		export.findViewById(R.id.btSave).performClick();
		idle();
		assertEquals("Image saved successfully", ShadowToast.getTextOfLatestToast());
		// Export writes the PNG named by the title under Pictures/saved_images in external
		// storage.
		File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/saved_images/gel sizes.png");
		assertTrue(saved.getPath(), saved.isFile());
		BitmapFactory.Options options = new BitmapFactory.Options();
		try (FileInputStream in = new FileInputStream(saved)) {
			Bitmap picture = BitmapFactory.decodeStream(in, null, options);
			// The export has the gel's full 220 by 320 size.
			assertArrayEquals(new int[] {220, 320}, new int[] {picture.getWidth(), picture.getHeight()});
		}
		assertEquals("image/png", options.outMimeType);
	}

	@Test
	public void withNoBoxesYetTheEditorDrawsAndAnEraseLeavesNoPreview() {
		ArrayList<ConnectedComponent> none = new ArrayList<ConnectedComponent>();
		Intent intent = protein().putExtra("origin", "Segmentation").putExtra("componentlist", none).putExtra("markerlist", none);
		FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class, intent).setup().visible().get();
		Menu menu = menu(screen);
		choose(screen, menu, R.id.btErase);
		drag(screen.imgView, 85, 55, 135, 75);
		// With no boxes the erase drag leaves no rectangle drawn: (85,55) stays light.
		assertTrue(Color.red(shown(screen.imgView).getPixel(85, 55)) > 200);
		choose(screen, menu, R.id.btMarkers);
		drag(screen.imgView, 20, 30, 60, 38);
		choose(screen, menu, R.id.btConfirm);
		Intent next = shadowOf(screen).getNextStartedActivity();
		// A marker added to an empty list comes first, with exactly the dragged corners.
		assertEquals("20,30,60,38", edges(list(next, "markerlist").get(0)));
	}
}
