/*
 * Robolectric tests that drive the DNA screens through detection, automatic ladder detection, the
 * editor's save, band values, sizes and the results picture. setUp opens HomeActivity, selects the
 * 100bp ladder as HomeActivity.ms, and stores a stained colour gel both in RotationActivity's
 * static bitmaps and in the "rotatedBmp" file, with a grey filtered copy in "gaborBmp". The
 * screens under test read that shared static and stored state, and tests change it before building
 * a screen. Helpers build band boxes, run a screen's detect button with a minimum size, and follow
 * a tap into the editor to check the box lists it is handed.
 */
package com.telrotia.GelApp;

import static com.telrotia.GelApp.GelTestSupport.MARKER_TOPS;
import static com.telrotia.GelApp.GelTestSupport.idle;
import static com.telrotia.GelApp.GelTestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.telrotia.GelApp.DNA.DNAAutoActivity;
import com.telrotia.GelApp.DNA.DNACalculateActivity;
import com.telrotia.GelApp.DNA.DNACalculateFullscreenActivity;
import com.telrotia.GelApp.DNA.DNASegmentationActivity;
import com.telrotia.GelApp.DNA.DNAValueActivity;
import com.telrotia.GelApp.Markers.ConnectedComponent;
import com.telrotia.GelApp.Markers.MarkerStandard;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The DNA path: band detection, automatic detection, marker values, sizes and results. */
@RunWith(RobolectricTestRunner.class)
public class DNAPathTest {

	/** Tops of the sample bands: lane x 90..130 and lane x 160..200. */
	static final int[] LANE1_TOPS = {60, 130, 210}, LANE2_TOPS = {80, 150, 230};

	/**
	 * The Context used for internal storage files, for reading standards and for building dialogs
	 * outside the screens under test.
	 */
	HomeActivity home;

	/** The gel as a DNA stain shows it: light bands on a dark gel. */
	static Bitmap stained() {
		// Each colour channel becomes 255 minus itself and alpha is kept, so the gel's brightness
		// is inverted.
		return filtered(new float[] {-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});
	}

	/** What the filter screen hands on: the gel in grey, dark bands on light. */
	static Bitmap filteredGray() {
		// A saturation of 0 turns the matrix into one that maps each pixel to grey.
		ColorMatrix gray = new ColorMatrix();
		gray.setSaturation(0);
		return filtered(gray.getArray());
	}

	/**
	 * Draws the shared gel through the colour filter into a new mutable ARGB_8888 bitmap of the
	 * same size, so each call gives a fresh copy that a test may paint on.
	 */
	static Bitmap filtered(float[] colorMatrix) {
		Bitmap gel = GelTestSupport.gel();
		Bitmap out = Bitmap.createBitmap(gel.getWidth(), gel.getHeight(), Bitmap.Config.ARGB_8888);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
		new Canvas(out).drawBitmap(gel, 0, 0, paint);
		return out;
	}

	@Before
	public void setUp() throws Exception {
		// HomeActivity must be set up first, because choose and the stored bitmaps use it as their
		// Context.
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		choose("100bp ladder (DNA)");
		RotationActivity.colorBmp = stained();
		RotationActivity.originalBmp = RotationActivity.colorBmp;
		// Written as PNG by InternalStorage, so the screens read back exactly these pixels.
		InternalStorage.writeBitmap(home, "rotatedBmp", stained());
		InternalStorage.writeBitmap(home, "gaborBmp", filteredGray());
	}

	void choose(String standard) throws Exception {
		// The standard is read from internal storage under its display name and becomes the one
		// every screen compares against.
		HomeActivity.ms = (MarkerStandard) InternalStorage.readObject(home, standard);
	}

	/**
	 * Each box is 40 px wide (left to left + 39) and 8 rows high, so bands(90, 60) gives x 90..129
	 * and rows 60..67.
	 */
	static ArrayList<ConnectedComponent> bands(int left, int... tops) {
		ArrayList<ConnectedComponent> bands = new ArrayList<>();
		for (int top : tops) {
			ConnectedComponent band = new ConnectedComponent();
			band.left = left;
			band.right = left + 39;
			band.top = top;
			band.bottom = top + 7;
			bands.add(band);
		}
		return bands;
	}

	/**
	 * Six boxes, lane 1 before lane 2, which is the order of the tops checked in assertOnTheBands
	 * and sizesGraphAndResultsScreen.
	 */
	static ArrayList<ConnectedComponent> samples() {
		ArrayList<ConnectedComponent> samples = bands(90, LANE1_TOPS);
		samples.addAll(bands(160, LANE2_TOPS));
		return samples;
	}

	/**
	 * The first count values of the selected standard, in the order it stores them.
	 */
	ArrayList<Integer> standardValues(int count) {
		ArrayList<Integer> values = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			values.add(HomeActivity.ms.getmarkers().get(i).value);
		}
		return values;
	}

	static Bitmap shown(ImageView view) {
		// Assumes the view shows a BitmapDrawable, as the screens here set bitmaps on their image
		// views.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	/** Runs a detection screen's detect button with the given minimum size. */
	static <T extends Activity> T detect(Class<T> screen, String minsize) {
		// The screen is built with analysisorigin "DNA" and taken through its full lifecycle
		// before the button is pressed.
		T activity = Robolectric.buildActivity(screen, new Intent().putExtra("analysisorigin", "DNA")).setup().get();
		ImageView image = activity.findViewById(R.id.ivImage);
		Bitmap before = shown(image);
		((EditText) activity.findViewById(R.id.etMinsize)).setText(minsize);
		activity.findViewById(R.id.btEdge).performClick();
		// An empty size never starts a run, so only a real run is waited for and checked; the
		// caller checks the toast itself.
		if (!minsize.isEmpty()) {
			// Waiting stops when a new bitmap object is shown or when a dialog other than the
			// progress dialog has become the latest, whichever comes first.
			idleUntil(() -> shown(image) != before || !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
			// An error during the run would leave its error dialog as the latest dialog, so a
			// progress dialog here means the run ended without one.
			assertTrue("no error dialog", ShadowDialog.getLatestDialog() instanceof ProgressDialog);
			assertTrue(image.isEnabled());
		}
		idle();
		return activity;
	}

	/** Taps the image on the screen and returns the lists it sends to the editor. */
	@SuppressWarnings("unchecked")
	static Intent tapToEditor(Activity screen) {
		// The tap starts FullScreenActivity with the detected ladder boxes as markerlist and the
		// sample boxes as componentlist.
		screen.findViewById(R.id.ivImage).performClick();
		Intent editor = shadowOf(screen).getNextStartedActivity();
		assertEquals(FullScreenActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals("DNA", editor.getStringExtra("analysisorigin"));
		ArrayList<ConnectedComponent> markers = (ArrayList<ConnectedComponent>) editor.getSerializableExtra("markerlist");
		ArrayList<ConnectedComponent> fragments = (ArrayList<ConnectedComponent>) editor.getSerializableExtra("componentlist");
		assertEquals(MARKER_TOPS.length, markers.size());
		for (int i = 0; i < markers.size(); i++) {
			ConnectedComponent marker = markers.get(i);
			// Each ladder box must cover at least x 20..59, the whole ladder lane.
			assertTrue(marker.left <= 20 && marker.right >= 59);
			// An 8-row band's centre is top + 3, since (top + top + 7) / 2 rounds down; a box
			// whose centre is within 3 rows of that passes.
			assertTrue(Math.abs((marker.top + marker.bottom) / 2 - (MARKER_TOPS[i] + 3)) <= 3);
		}
		// Six fragments, all right of x 60, so no sample box comes from the ladder lane.
		assertEquals(6, fragments.size());
		for (ConnectedComponent fragment : fragments) {
			assertTrue(fragment.left > 60);
		}
		return editor;
	}

	@Test
	public void detectFindsTheBandsAndATapOpensTheEditor() throws Exception {
		DNASegmentationActivity screen = detect(DNASegmentationActivity.class, "");
		assertEquals("Enter a minimum size to detect", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// The image stays disabled until a detection has succeeded, so it cannot open the editor
		// yet.
		assertFalse(screen.findViewById(R.id.ivImage).isEnabled());

		screen = detect(DNASegmentationActivity.class, "200");
		Bitmap boxes = shown((ImageView) screen.findViewById(R.id.ivImage));
		// Box edges over the marker lane and a sample lane; the gel between the lanes is untouched.
		assertTrue(boxes.getPixel(20, 34) != RotationActivity.colorBmp.getPixel(20, 34));
		assertTrue(boxes.getPixel(90, 64) != RotationActivity.colorBmp.getPixel(90, 64));
		// x 75 lies between the ladder lane and lane 1, so nothing is drawn there.
		assertEquals(RotationActivity.colorBmp.getPixel(75, 100), boxes.getPixel(75, 100));
		Intent editor = tapToEditor(screen);
		// The editor also receives the picture as the "BMP2" byte array.
		assertNotNull(editor.getByteArrayExtra("BMP2"));
		assertOnTheBands(editor);

		// Bands found two rows low in the filtered gel are moved up onto the picture's bands.
		Bitmap filtered = filteredGray(), low = filtered.copy(Bitmap.Config.ARGB_8888, true);
		// The copy keeps the original top two rows and gets the whole gel drawn two rows lower
		// over the rest.
		new Canvas(low).drawBitmap(filtered, 0, 2, null);
		InternalStorage.writeBitmap(home, "gaborBmp", low);
		assertOnTheBands(tapToEditor(detect(DNASegmentationActivity.class, "200")));
	}

	/** Each box the editor gets ends on its band's rows. */
	static void assertOnTheBands(Intent editor) {
		// Tops must match exactly, not within a tolerance as in tapToEditor.
		ArrayList<?> markers = (ArrayList<?>) editor.getSerializableExtra("markerlist");
		for (int i = 0; i < MARKER_TOPS.length; i++) {
			assertEquals(MARKER_TOPS[i], ((ConnectedComponent) markers.get(i)).top);
		}
		for (Object fragment : (ArrayList<?>) editor.getSerializableExtra("componentlist")) {
			// These are the sample tops of LANE1_TOPS and LANE2_TOPS.
			assertTrue(Arrays.asList(60, 130, 210, 80, 150, 230).contains(((ConnectedComponent) fragment).top));
		}
	}

	@Test
	public void detectionLocksLandscapeAndCopesWithATopMarginAndAThinLine() throws Exception {
		// The added qualifier puts the test in a landscape configuration before the screen is
		// built.
		RuntimeEnvironment.setQualifiers("+land");
		DNASegmentationActivity screen = Robolectric.buildActivity(DNASegmentationActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.etMinsize)).setText("2oo");
		screen.findViewById(R.id.btEdge).performClick();
		idleUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		// A size that is no number ends the run in its error, which leaves the run's lock in place.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());

		// A black margin along the picture's top, and a scratch one pixel high across the filtered gel.
		Bitmap color = stained(), filtered = filteredGray();
		// A default Paint fills in opaque black, so the same 220 x 20 margin is blacked out in
		// both pictures.
		new Canvas(color).drawRect(0, 0, 220, 20, new Paint());
		new Canvas(filtered).drawRect(0, 0, 220, 20, new Paint());
		// Rows 300..301 at x 5..215: a black line one pixel high across nearly the whole width.
		new Canvas(filtered).drawRect(5, 300, 215, 301, new Paint());
		RotationActivity.colorBmp = color;
		InternalStorage.writeBitmap(home, "gaborBmp", filtered);
		// detect's own checks require this run to end without an error dialog and with the image
		// enabled.
		detect(DNASegmentationActivity.class, "200");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void autoDetectionCopesWithAMissingPictureAndALightEdgeAndLeavesOutTheFaintestCandidate() throws Exception {
		// Without the stored picture the screen shows its error instead of crashing.
		home.deleteFile("rotatedBmp");
		Robolectric.buildActivity(DNAAutoActivity.class).setup();
		// The dialog's standard message view holds the error text that the check reads.
		TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertTrue(message.getText().toString().startsWith("We apologize"));

		// A light strip along the picture's top edge: its box is one row high.
		Bitmap picture = stained();
		Paint light = new Paint();
		light.setColor(Color.rgb(225, 220, 165));
		// Rows 0..9 across the full 220 px width are filled with the light colour.
		new Canvas(picture).drawRect(0, 0, 220, 10, light);
		RotationActivity.colorBmp = picture;
		InternalStorage.writeBitmap(home, "rotatedBmp", picture);
		detect(DNAAutoActivity.class, "200");

		// Six values against seven ladder bands: the faint band, the leftmost box, is left out.
		MarkerStandard six = (MarkerStandard) InternalStorage.readObject(home, "100bp ladder (DNA)");
		// Drops every value from index 6 on, leaving six ladder values.
		six.markerslist.subList(6, six.markerslist.size()).clear();
		HomeActivity.ms = six;
		picture = stained();
		light.setColor(Color.rgb(140, 140, 105));
		// A dimmer patch at x 16..59, rows 190..197, in the ladder lane, which adds a seventh
		// candidate band.
		new Canvas(picture).drawRect(16, 190, 60, 198, light);
		RotationActivity.colorBmp = picture;
		InternalStorage.writeBitmap(home, "rotatedBmp", picture);
		DNAAutoActivity screen = detect(DNAAutoActivity.class, "200");
		screen.findViewById(R.id.ivImage).performClick();
		ArrayList<ConnectedComponent> markers = (ArrayList<ConnectedComponent>) shadowOf(screen).getNextStartedActivity().getSerializableExtra("markerlist");
		assertEquals(6, markers.size());
		for (ConnectedComponent marker : markers) {
			// Each kept ladder box lies wholly above row 190 or wholly below row 197, so none of
			// them covers the patch.
			assertTrue(marker.bottom < 190 || marker.top > 197);
		}

		// Detect while a run goes on (as it does after Cancel) starts no second run beside it.
		GelTestSupport.HeldStandard held = new GelTestSupport.HeldStandard(six);
		HomeActivity.ms = held;
		screen.findViewById(R.id.btEdge).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		screen.findViewById(R.id.btEdge).performClick();
		// The second click must leave the first run's dialog as the latest one, so no new run was
		// begun.
		assertSame(progress, ShadowDialog.getLatestDialog());
		held.held.countDown();
		// Counting down lets the held run finish; the image is enabled again once it has.
		idleUntil(() -> screen.findViewById(R.id.ivImage).isEnabled());
	}

	@Test
	public void autoDetectionPicksTheLadderLaneAndGoesOnToTheEditor() throws Exception {
		// 12 ladder values against 13 bands: every band is a candidate.
		choose("1kb ladder (DNA)");
		DNAAutoActivity screen = detect(DNAAutoActivity.class, "200");
		// Detect again runs again and closes its progress dialog.
		screen.findViewById(R.id.btEdge).performClick();
		// The second run must also close its progress dialog, not leave it showing.
		idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
		tapToEditor(screen);
	}

	Intent saveChanges(ArrayList<ConnectedComponent> markers, ArrayList<ConnectedComponent> fragments) {
		// The intent an editor gets after segmentation, with the given ladder and sample boxes.
		Intent detected = new Intent().putExtra("analysisorigin", "DNA").putExtra("origin", "Segmentation")
				.putExtra("markerlist", markers).putExtra("componentlist", fragments);
		FullScreenActivity editor = Robolectric.buildActivity(FullScreenActivity.class, detected).setup().get();
		// Confirming goes to the next screen only when the lists are accepted; otherwise no
		// activity starts and null is returned.
		shadowOf(editor).clickMenuItem(R.id.btConfirm);
		idle();
		return shadowOf(editor).getNextStartedActivity();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void saveChangesLabelsTheMarkersAndNextGoesOnToTheSizes() throws Exception {
		ArrayList<ConnectedComponent> markers = bands(20, MARKER_TOPS);
		// Reversed order, so the checks after Next show the boxes were sorted top-down again.
		java.util.Collections.reverse(markers);
		Intent labelling = saveChanges(markers, samples());
		assertEquals(DNAValueActivity.class.getName(), labelling.getComponent().getClassName());
		DNAValueActivity values = Robolectric.buildActivity(DNAValueActivity.class, labelling).setup().get();

		values.findViewById(R.id.btSaveSettings).performClick();
		idle();
		Dialog save = ShadowDialog.getLatestDialog();
		assertTrue(save instanceof SettingSaveDialog);
		((EditText) save.findViewById(R.id.etSave)).setText("dna gel");
		// Saving under "dna gel" must store the single-name list under the "dnasettings" key.
		save.findViewById(R.id.btSave).performClick();
		idle();
		assertEquals(Arrays.asList("dna gel"), InternalStorage.readObject(home, "dnasettings"));
		new SettingsDialog(home, "DNA").show();
		idle();
		RadioGroup listed = ShadowDialog.getLatestDialog().findViewById(R.id.rgSettings);
		// The settings dialog for DNA lists the saved name as its first choice.
		assertEquals("dna gel", ((RadioButton) listed.getChildAt(0)).getText().toString());

		values.findViewById(R.id.btNext).performClick();
		Intent sizes = shadowOf(values).getNextStartedActivity();
		assertEquals(DNACalculateActivity.class.getName(), sizes.getComponent().getClassName());
		// The sizes screen receives one standard value per ladder band, in the standard's order.
		assertEquals(standardValues(MARKER_TOPS.length), sizes.getSerializableExtra("markervalues"));
		ArrayList<ConnectedComponent> sorted = (ArrayList<ConnectedComponent>) sizes.getSerializableExtra("markerlist");
		for (int i = 0; i < MARKER_TOPS.length; i++) {
			assertEquals(MARKER_TOPS[i], sorted.get(i).top);
		}
	}

	@Test
	public void saveChangesRefusesNoFragmentsOrMoreMarkersThanTheStandard() {
		// An empty fragment list is refused with its toast.
		assertNull(saveChanges(bands(20, MARKER_TOPS), new ArrayList<>()));
		assertEquals("No fragments to calculate", ShadowToast.getTextOfLatestToast());
		// Eleven ladder bands against the ten values of the 100bp ladder.
		assertNull(saveChanges(bands(20, 10, 35, 60, 85, 110, 135, 160, 185, 210, 235, 260), samples()));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please ensure that the number of marker bands"));
	}

	/** Taps the zoomable view at a point of the picture. */
	static void tap(View view, Matrix imageMatrix, float x, float y) {
		// The point is given in picture pixels and mapped to view coordinates through the image
		// matrix, as a finger on screen would give it.
		float[] point = {x, y};
		imageMatrix.mapPoints(point);
		long now = SystemClock.uptimeMillis();
		// Down then up at the same spot 50 ms apart, so it counts as a tap, not a drag.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
		idle();
	}

	/**
	 * Counts pixels whose full ARGB value equals color, so alpha must match too.
	 */
	static int count(Bitmap picture, int color) {
		int[] pixels = new int[picture.getWidth() * picture.getHeight()];
		picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
		int n = 0;
		for (int pixel : pixels) {
			n += pixel == color ? 1 : 0;
		}
		return n;
	}

	@Test
	public void sizesGraphAndResultsScreen() throws Exception {
		ArrayList<Integer> markerValues = standardValues(MARKER_TOPS.length);
		Intent computed = new Intent().putExtra("componentlist", samples())
				.putExtra("markerlist", bands(20, MARKER_TOPS)).putExtra("markervalues", markerValues);
		DNACalculateActivity sizes = Robolectric.buildActivity(DNACalculateActivity.class, computed).setup().get();
		sizes.findViewById(R.id.btGraph).performClick();
		// The graph button opens the chart library's activity.
		assertEquals("org.achartengine.GraphicalActivity", shadowOf(sizes).getNextStartedActivity().getComponent().getClassName());
		sizes.findViewById(R.id.ivImage).performClick();
		Intent results = shadowOf(sizes).getNextStartedActivity();
		assertEquals(DNACalculateFullscreenActivity.class.getName(), results.getComponent().getClassName());
		// A fragment level with a ladder band has its size; one between two bands lies between theirs.
		ArrayList<?> fragmentSizes = (ArrayList<?>) results.getSerializableExtra("componentvalues");
		int[] tops = {60, 130, 210, 80, 150, 230};
		assertEquals(tops.length, fragmentSizes.size());
		for (int i = 0; i < tops.length; i++) {
			// The arithmetic takes ladder band k to start at row 30 + 40k; for top 60, (60 - 30) /
			// 40 = 0 with remainder 30, so the fragment lies between bands 0 and 1.
			int above = (tops[i] - 30) / 40;
			float size = (Float) fragmentSizes.get(i);
			// A zero remainder means level with a band: top 150 gives 120 / 40 = 3, so its size
			// must be within 0.5 of markerValues[3].
			if ((tops[i] - 30) % 40 == 0) {
				assertEquals(markerValues.get(above), size, 0.5);
			} else {
				// Strictly below the band above and above the band below, since the values fall
				// down the gel.
				assertTrue(size < markerValues.get(above) && size > markerValues.get(above + 1));
			}
		}
		DNACalculateFullscreenActivity screen = Robolectric.buildActivity(DNACalculateFullscreenActivity.class, results).setup().get();

		// Each colour and size item redraws the picture; a ladder or sample box edge takes its colour.
		Object[][] items = {
				{R.id.btRedMarker, Color.RED, 20}, {R.id.btBlueMarker, Color.BLUE, 20}, {R.id.btGreenMarker, Color.GREEN, 20},
				{R.id.btBlackMarker, Color.BLACK, 20}, {R.id.btWhiteMarker, Color.WHITE, 20}, {R.id.btYellowMarker, Color.YELLOW, 20},
				{R.id.btBlueFragment, Color.BLUE, 160}, {R.id.btGreenFragment, Color.GREEN, 160}, {R.id.btYellowFragment, Color.YELLOW, 160},
				{R.id.btBlackFragment, Color.BLACK, 160}, {R.id.btWhiteFragment, Color.WHITE, 160}, {R.id.btRedFragment, Color.RED, 160},
				{R.id.btRed, Color.RED, 0}, {R.id.btBlue, Color.BLUE, 0}, {R.id.btBlack, Color.BLACK, 0},
				{R.id.btWhite, Color.WHITE, 0}, {R.id.btYellow, Color.YELLOW, 0}, {R.id.btGreen, Color.GREEN, 0},
				{R.id.btSizexsmall, 0, 0}, {R.id.btSizevsmall, 0, 0}, {R.id.btSizesmall, 0, 0}, {R.id.btSizenormal, 0, 0},
				{R.id.btSizebig, 0, 0}, {R.id.btSizevbigger, 0, 0}, {R.id.btSizexbigger, 0, 0}};
		// Every item must change the picture; marker colours are checked at (20, 34), a ladder box
		// edge, and fragment colours at (160, 86), lane 2's edge.
		for (Object[] item : items) {
			Bitmap before = shown(screen.imgView);
			shadowOf(screen).clickMenuItem((Integer) item[0]);
			Bitmap after = shown(screen.imgView);
			assertFalse(after.sameAs(before));
			int color = (Integer) item[1], edgeX = (Integer) item[2];
			if (edgeX != 0) {
				assertEquals(color, after.getPixel(edgeX, edgeX == 20 ? 34 : 86));
			} else if (color != 0) {
				assertTrue(count(after, color) > count(before, color));
			}
		}

		// Values at point: a tap level with the third ladder band shows that band's size there.
		Bitmap values = shown(screen.imgView);
		shadowOf(screen).clickMenuItem(R.id.btInstant);
		Matrix imageMatrix = new Matrix(screen.imgView.getImageMatrix());
		// Row 113 is the centre, top + 3, of the band starting at 30 + 40 * 2, the third ladder
		// band.
		tap(screen.imgView, imageMatrix, 150, 113);
		float[] point = {150, 113};
		// Mapping forward and then back through the inverse repeats the float rounding the view
		// applies to a touch, so the expected mark lands on exactly the same pixel.
		imageMatrix.mapPoints(point);
		Matrix inverse = new Matrix();
		imageMatrix.invert(inverse);
		inverse.mapPoints(point);
		Mat expected = new Mat();
		Utils.bitmapToMat(values, expected);
		Point at = new Point(point[0], point[1]);
		// A filled dot of radius 3 and the band value as text, in the view's current text colour
		// and font scale.
		Imgproc.circle(expected, at, 3, CalculateTouchImageView.textcolor, -1);
		Imgproc.putText(expected, " " + markerValues.get(2), at, 3, CalculateTouchImageView.selectedFontScale, CalculateTouchImageView.textcolor, 2);
		// RGB_565, the format the screen shows, so sameAs compares like with like.
		Bitmap expectedPicture = Bitmap.createBitmap(values.getWidth(), values.getHeight(), Bitmap.Config.RGB_565);
		Utils.matToBitmap(expected, expectedPicture);
		assertTrue(shown(screen.imgView).sameAs(expectedPicture));

		shadowOf(screen).clickMenuItem(R.id.btClear);
		assertTrue(shown(screen.imgView).sameAs(values));

		shadowOf(screen).clickMenuItem(R.id.btExport);
		idle();
		Dialog export = ShadowDialog.getLatestDialog();
		assertTrue(export instanceof ExportSaveDialog);
		((EditText) export.findViewById(R.id.etSave)).setText("dna sizes");
		export.findViewById(R.id.btSave).performClick();
		idle();
		assertEquals("Image saved successfully", ShadowToast.getTextOfLatestToast());
		// The export is written as a PNG under the external storage's Pictures/saved_images
		// folder, named after the entered text.
		File saved = new File(Environment.getExternalStorageDirectory(), "Pictures/saved_images/dna sizes.png");
		Bitmap exported;
		try (FileInputStream in = new FileInputStream(saved)) {
			exported = BitmapFactory.decodeStream(in);
		}
		// The exported file must have the size of the picture shown.
		assertEquals(values.getWidth(), exported.getWidth());
		assertEquals(values.getHeight(), exported.getHeight());
	}
}
