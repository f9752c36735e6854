/*
 * Drives the picture-preparation screens one at a time under Robolectric. It covers cropping a
 * camera or gallery picture, brightness and flip, rotation, Gaussian blur, and the Gabor filter
 * with its threshold and inverse. It also covers saving, listing, choosing and deleting named
 * settings. The screens pass pictures through InternalStorage files (colorBmp, originalBmp,
 * rotatedBmp, gaussianBmp, gaborBmp) and pass the "analysisorigin" extra to the next screen, so
 * each test writes the file its screen reads, works the widgets, then checks the file written and
 * the Intent started. Several screens also share values through static fields, which
 * resetSharedState puts back before every test.
 */
package com.telrotia.GelApp;

import static com.telrotia.GelApp.GelTestSupport.gel;
import static com.telrotia.GelApp.GelTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import com.telrotia.GelApp.DNA.DNAAutoActivity;
import com.telrotia.GelApp.DNA.DNASegmentationActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Preparing the gel picture: import and crop, brightness, rotation, blur, Gabor, saved settings. */
@RunWith(RobolectricTestRunner.class)
public class PreparationTest {

	/**
	 * The application context; files the test plants or reads through it sit in the same
	 * app-private files directory the screens use, which the getFileStreamPath checks rely on.
	 */
	Context context = RuntimeEnvironment.getApplication();

	@Before
	public void resetSharedState() {
		// The home screen loads OpenCV before any of these screens opens.
		OpenCVLoader.initDebug();
		// The screens keep these in statics, which outlive a test.
		GaborActivity.sigmavalue = 0;
		GaborActivity.lambdavalue = 0;
		GaborActivity.thresholdvalue = 0;
		// 1 is the value before any Inverse press; the Gabor test sets 0 itself to model a later
		// visit.
		GaborActivity.inverse = 1;
		// Cleared so a setting chosen in one test can't follow into the automatic screen of the
		// next.
		RotationActivity.settings = null;
	}

	static Intent origin(String analysis) {
		// Screens branch on this extra between the protein and DNA paths and pass it on, which
		// assertStarted checks.
		return new Intent().putExtra("analysisorigin", analysis);
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup() carries the screen through create, start and resume, so its views and listeners
		// exist before the first click.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static void click(Activity activity, int button) {
		activity.findViewById(button).performClick();
		idle();
	}

	static void assertStarted(Activity from, Class<?> screen, String analysis) {
		// Robolectric hands out each started Intent once, so consecutive calls check consecutive
		// starts, and null means nothing was started since the last call.
		Intent started = shadowOf(from).getNextStartedActivity();
		assertEquals(screen.getName(), started.getComponent().getClassName());
		assertEquals(analysis, started.getStringExtra("analysisorigin"));
	}

	/** The user lets go of the bar at progress. */
	static void release(SeekBar bar, int progress) {
		bar.setProgress(progress);
		// setProgress alone reaches onProgressChanged only; work a screen does when the finger
		// lifts needs onStopTrackingTouch called as the touch would call it.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
	}

	static int red(Bitmap bitmap, int x, int y) {
		return Color.red(bitmap.getPixel(x, y));
	}

	static Bitmap shown(Activity activity) {
		// Throws a ClassCastException if ivImage holds anything other than a BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.ivImage)).getDrawable()).getBitmap();
	}

	/** Picks a source in the list the crop screen shows: 0 camera, 1 gallery. */
	static Intent pickSource(CropImageActivity crop, int row) {
		AlertDialog sources = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(sources.getListView().getAdapter() instanceof AdapterGetImage);
		// Exactly two rows; the row number chooses the source, and the Intent that row started is
		// returned for the caller to answer.
		assertEquals(2, sources.getListView().getAdapter().getCount());
		shadowOf(sources).clickOnItem(row);
		idle();
		return shadowOf(crop).getNextStartedActivity();
	}

	static void cropNext(CropImageActivity crop) {
		// The layout pass gives the crop view its size with the picture in it before Next reads
		// the crop window.
		crop.findViewById(R.id.cropImageView).requestLayout();
		idle();
		click(crop, R.id.btNext);
	}

	/**
	 * The camera answers with the picture in the "data" extra; the gel is 220 by 320, so only
	 * bounds are checked: wider than 100, taller than 150, never bigger than the gel.
	 */
	@Test
	public void cameraPictureIsCroppedAndHandedToBrightness() throws Exception {
		CropImageActivity crop = open(CropImageActivity.class, origin("Protein"));
		Intent camera = pickSource(crop, 0);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(crop).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", gel()));
		cropNext(crop);
		Bitmap cropped = InternalStorage.readBitmap(context, "colorBmp");
		assertTrue(cropped.getWidth() > 100 && cropped.getWidth() <= 220);
		assertTrue(cropped.getHeight() > 150 && cropped.getHeight() <= 320);
		assertStarted(crop, BrightnessActivity.class, "Protein");
	}

	@Test
	public void galleryPictureIsTakenAndACancelledPickLeavesNone() throws Exception {
		CropImageActivity crop = open(CropImageActivity.class, origin("DNA"));
		Intent gallery = pickSource(crop, 1);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// A cancelled pick brings no data: Next then starts nothing and colorBmp is never written.
		shadowOf(crop).receiveResult(gallery, Activity.RESULT_CANCELED, null);
		cropNext(crop);
		assertNull(shadowOf(crop).getNextStartedActivity());
		assertFalse(context.getFileStreamPath("colorBmp").exists());

		// btImage brings the source list back for a second pick.
		click(crop, R.id.btImage);
		gallery = pickSource(crop, 1);
		Uri uri = Uri.parse("content://gallery/gel.png");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		gel().compress(Bitmap.CompressFormat.PNG, 100, png);
		// Opening this URI through the shadow content resolver now yields these PNG bytes, as a
		// gallery provider's would.
		shadowOf(crop.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(crop).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(uri));
		cropNext(crop);
		assertTrue(InternalStorage.readBitmap(context, "colorBmp").getWidth() > 100);
		assertStarted(crop, BrightnessActivity.class, "DNA");
	}

	@Test
	public void brightnessShiftsTheGrayAndFlipKeepsBothImagesMirrored() throws Exception {
		InternalStorage.writeBitmap(context, "colorBmp", gel());
		BrightnessActivity screen = open(BrightnessActivity.class, origin("Protein"));
		// Values before any change: (100,5) lies in light background and (40,34) inside the top
		// marker band.
		int light = red(BrightnessActivity.activeBmp, 100, 5);
		int dark = red(BrightnessActivity.activeBmp, 40, 34);
		SeekBar bar = screen.findViewById(R.id.sbBrightness);
		bar.setProgress(70);
		// Progress 70 adds 20 and 60 adds 10, so 50 leaves the gray unchanged; the shown picture
		// follows setProgress without a release.
		assertEquals(light + 20, red(shown(screen), 100, 5));

		// Moving the slider after Flip must keep the gray image mirrored like the colour one.
		click(screen, R.id.btFlip);
		bar.setProgress(60);
		click(screen, R.id.btNext);
		Bitmap gray = InternalStorage.readBitmap(context, "originalBmp");
		Bitmap color = InternalStorage.readBitmap(context, "colorBmp");
		// Flip mirrors across the 220-pixel width, x going to 219 - x: the band pixel at 40 moves
		// to 179 and a background pixel to 40, each raised by 10 for progress 60. The colour copy
		// is mirrored too but keeps its values.
		assertEquals(dark + 10, red(gray, 179, 34));
		assertEquals(light + 10, red(gray, 40, 34));
		assertTrue(red(color, 179, 34) < 100 && red(color, 40, 34) > 200);
		assertStarted(screen, RotationActivity.class, "Protein");
	}

	@Test
	public void rotationTurnsBothImagesAndLeadsOnOrToAuto() throws Exception {
		InternalStorage.writeBitmap(context, "originalBmp", gel());
		InternalStorage.writeBitmap(context, "colorBmp", gel());
		RotationActivity screen = open(RotationActivity.class, origin("Protein"));
		// Turning right makes 220x320 into 320x220; clockwise, (x,y) goes to (319 - y, x), so the
		// band pixel at (40,34) lands at (285,40).
		click(screen, R.id.btRotateright);
		click(screen, R.id.btNext);
		Bitmap rotated = InternalStorage.readBitmap(context, "rotatedBmp");
		assertEquals(Arrays.asList(320, 220), Arrays.asList(rotated.getWidth(), rotated.getHeight()));
		assertTrue(red(rotated, 285, 40) < 100);
		// The static colour picture is turned along with the gray one.
		assertEquals(320, RotationActivity.colorBmp.getWidth());
		assertStarted(screen, GaussianActivity.class, "Protein");

		// Rotating left undoes the turn; Auto also writes rotatedBmp before starting the automatic
		// screen, which for DNA is DNAAutoActivity.
		click(screen, R.id.btRotateleft);
		click(screen, R.id.btAuto);
		assertEquals(220, InternalStorage.readBitmap(context, "rotatedBmp").getWidth());
		assertEquals(220, RotationActivity.colorBmp.getWidth());
		assertStarted(screen, AutoActivity.class, "Protein");

		RotationActivity dna = open(RotationActivity.class, origin("DNA"));
		click(dna, R.id.btAuto);
		assertStarted(dna, DNAAutoActivity.class, "DNA");
	}

	@Test
	public void gaussianSliderBlursWhatNextStores() throws Exception {
		InternalStorage.writeBitmap(context, "rotatedBmp", gel());
		GaussianActivity screen = open(GaussianActivity.class, origin("DNA"));
		((SeekBar) screen.findViewById(R.id.sbGaussian)).setProgress(5);
		// Progress 5 was set without a release; Next stores the blurred picture in gaussianBmp for
		// the Gabor screen.
		click(screen, R.id.btNext);
		Bitmap blurred = InternalStorage.readBitmap(context, "gaussianBmp");
		// Next to a band the background darkens and the band's edge lightens.
		assertTrue(red(blurred, 40, 27) < red(gel(), 40, 27) - 10);
		// Row 30 is the band's top row and row 27 is background three rows above, so the blur
		// mixes them in both directions.
		assertTrue(red(blurred, 40, 30) > red(gel(), 40, 30) + 10);
		assertStarted(screen, GaborActivity.class, "DNA");
	}

	@Test
	public void gaborControlsFilterThresholdInvertAndNextStores() throws Exception {
		InternalStorage.writeBitmap(context, "gaussianBmp", gel());
		// As an earlier visit leaves it after one Inverse; the threshold controls themselves
		// always threshold plainly, so from here Inverse swaps black and white.
		GaborActivity.inverse = 0;
		GaborActivity screen = open(GaborActivity.class, origin("Protein"));
		EditText etSigma = screen.findViewById(R.id.etSigma);
		etSigma.append("5");
		// Appending "00" would make 500, which the sigma field refuses, keeping 5 while sbSigma
		// follows the text.
		etSigma.append("00");
		assertEquals("5", etSigma.getText().toString());
		assertEquals(5, ((SeekBar) screen.findViewById(R.id.sbSigma)).getProgress());

		// Releasing the lambda bar at 20 fills etLambda and lambdavalue; plus then minus steps to
		// 21 and back.
		release(screen.findViewById(R.id.sbLambda), 20);
		click(screen, R.id.btPlusLambda);
		click(screen, R.id.btMinusLambda);
		assertEquals("20", ((EditText) screen.findViewById(R.id.etLambda)).getText().toString());
		assertEquals(20, GaborActivity.lambdavalue);

		release(screen.findViewById(R.id.sbThreshold), 128);
		// Released at 128, plus makes 129; appending 0 would give 1290, out of range, so the text
		// stays 129.
		click(screen, R.id.btPlusThreshold);
		EditText etThreshold = screen.findViewById(R.id.etThreshold);
		assertEquals("129", etThreshold.getText().toString());
		etThreshold.append("0");
		assertEquals("129", etThreshold.getText().toString());

		Bitmap binary = shown(screen);
		// Inverse turns each value v into 255 - v, checked at a band pixel and a background pixel.
		click(screen, R.id.btInverse);
		Bitmap inverted = shown(screen);
		for (int[] p : new int[][] {{40, 34}, {100, 5}}) {
			assertEquals(255 - red(binary, p[0], p[1]), red(inverted, p[0], p[1]));
		}
		// Next stores exactly the inverted picture on screen.
		click(screen, R.id.btNext);
		assertTrue(inverted.sameAs(InternalStorage.readBitmap(context, "gaborBmp")));
		assertStarted(screen, SegmentationActivity.class, "Protein");
	}

	@Test
	public void gaborControlsBackAtZeroShowWhatNextStores() throws Exception {
		InternalStorage.writeBitmap(context, "gaussianBmp", gel());
		GaborActivity screen = open(GaborActivity.class, origin("Protein"));
		EditText etLambda = screen.findViewById(R.id.etLambda);
		((EditText) screen.findViewById(R.id.etSigma)).setText("5");
		etLambda.setText("1");
		// Lambda stepped down to 0 means no filter, whatever sigma holds.
		click(screen, R.id.btMinusLambda);
		// With lambda stepped from 1 to 0 the screen shows its unfiltered originalBmp.
		assertTrue(screen.originalBmp.sameAs(shown(screen)));

		etLambda.setText("20");
		Bitmap gabor = shown(screen);
		// Threshold 128 changes the picture; released back at 0 it shows the unthresholded filter
		// output again, and Next stores that.
		release(screen.findViewById(R.id.sbThreshold), 128);
		release(screen.findViewById(R.id.sbThreshold), 0);
		assertTrue(gabor.sameAs(shown(screen)));
		click(screen, R.id.btNext);
		assertTrue(gabor.sameAs(InternalStorage.readBitmap(context, "gaborBmp")));
	}

	@Test
	public void recommendedSettingsGiveABinaryPictureForDNA() throws Exception {
		InternalStorage.writeBitmap(context, "gaussianBmp", gel());
		GaborActivity screen = open(GaborActivity.class, origin("DNA"));
		// Recommended fills the controls for DNA, threshold 240 among them; every seventh pixel of
		// the middle row is then checked to be 0 or 255.
		click(screen, R.id.btRecommended);
		assertEquals("240", ((EditText) screen.findViewById(R.id.etThreshold)).getText().toString());
		Bitmap binary = shown(screen);
		for (int x = 0; x < binary.getWidth(); x += 7) {
			int value = red(binary, x, binary.getHeight() / 2);
			assertTrue(value == 0 || value == 255);
		}
		click(screen, R.id.btNext);
		assertTrue(binary.sameAs(InternalStorage.readBitmap(context, "gaborBmp")));
		// On the DNA path Next leads to DNASegmentationActivity.
		assertStarted(screen, DNASegmentationActivity.class, "DNA");
	}

	/** Saves the given blur, threshold and inverse under title as the save-settings button does. */
	static void saveSetting(Activity from, String analysis, String title, int blur, int threshold, int inverse) {
		// The dialog takes blur, threshold and inverse from these statics rather than from
		// arguments, so they are set before it saves.
		GaussianActivity.currentprogress = blur;
		GaborActivity.thresholdvalue = threshold;
		GaborActivity.inverse = inverse;
		SettingSaveDialog save = new SettingSaveDialog(from, analysis);
		save.show();
		((EditText) save.findViewById(R.id.etSave)).setText(title);
		// A refused title leaves the dialog open, which assertRefused relies on.
		save.findViewById(R.id.btSave).performClick();
		idle();
	}

	static Dialog openSettings(RotationActivity screen, String title) {
		// On the rotation screen btSave opens the SettingsDialog list: one radio button per saved
		// title, or a "No settings found" row when none is saved.
		click(screen, R.id.btSave);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof SettingsDialog);
		RadioGroup group = dialog.findViewById(R.id.rgSettings);
		for (int i = 0; i < group.getChildCount(); i++) {
			if (((RadioButton) group.getChildAt(i)).getText().toString().equals(title)) {
				((RadioButton) group.getChildAt(i)).setChecked(true);
				return dialog;
			}
		}
		// A missing title fails here rather than at a later click.
		throw new AssertionError(title + " is not listed");
	}

	RotationActivity rotation(String analysis) throws Exception {
		// RotationActivity needs both pictures in storage before it opens.
		InternalStorage.writeBitmap(context, "originalBmp", gel());
		InternalStorage.writeBitmap(context, "colorBmp", gel());
		return open(RotationActivity.class, origin(analysis));
	}

	@Test
	public void savedSettingOpensTheAutomaticScreenWithItsValues() throws Exception {
		RotationActivity screen = rotation("Protein");
		saveSetting(screen, "Protein", "faint gels", 4, 90, 0);
		click(screen, R.id.btRotateright);
		Dialog dialog = openSettings(screen, "faint gels");
		dialog.findViewById(R.id.btSelect).performClick();
		idle();
		assertFalse(dialog.isShowing());
		// The turn made before Select reaches rotatedBmp: width 320 rather than the gel's 220.
		assertEquals(320, InternalStorage.readBitmap(context, "rotatedBmp").getWidth());
		Intent started = shadowOf(screen).getNextStartedActivity();
		assertEquals(AutoActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Protein", started.getStringExtra("analysisorigin"));

		AutoActivity auto = open(AutoActivity.class, started);
		// The automatic screen takes the chosen setting's blur, threshold and inverse: 4, 90, 0.
		assertEquals(Arrays.asList(4, 90, 0), Arrays.asList(auto.gaussianprogress, auto.thresholdvalue, auto.inverse));
	}

	@Test
	public void deletingADNASettingRemovesItFromTheDNAIndexAndTheOtherLeadsToDNAAuto() throws Exception {
		RotationActivity screen = rotation("DNA");
		saveSetting(screen, "DNA", "dna A", 2, 200, 1);
		saveSetting(screen, "DNA", "dna B", 3, 210, 0);
		Dialog dialog = openSettings(screen, "dna A");
		dialog.findViewById(R.id.btDelete).performClick();
		idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		// Delete asks first in a DeleteDialog; only Yes removes the setting.
		assertTrue(confirm instanceof DeleteDialog);
		confirm.findViewById(R.id.btYes).performClick();
		idle();
		// DNA titles are indexed in "dnasettings" and each setting lives in a file named by its
		// title, so both the index entry and that file go.
		assertEquals(new ArrayList<>(Arrays.asList("dna B")), InternalStorage.readObject(context, "dnasettings"));
		assertFalse(context.getFileStreamPath("dna A").exists());
		assertFalse(dialog.isShowing());
		assertEquals("Setting deleted", ShadowToast.getTextOfLatestToast());

		openSettings(screen, "dna B").findViewById(R.id.btSelect).performClick();
		idle();
		// Select stores the chosen setting in RotationActivity.settings and, for DNA, starts
		// DNAAutoActivity.
		assertEquals(210, RotationActivity.settings.thresholdprogress);
		assertStarted(screen, DNAAutoActivity.class, "DNA");
	}

	@Test
	public void withoutSavedSettingsNothingIsDeletedAndPlainAutoUsesNoSetting() throws Exception {
		RotationActivity screen = rotation("Protein");
		Dialog dialog = openSettings(screen, "No settings found");
		dialog.findViewById(R.id.btDelete).performClick();
		idle();
		// The placeholder row can't be deleted: no confirmation opens and the settings dialog
		// stays latest.
		assertSame(dialog, ShadowDialog.getLatestDialog());

		saveSetting(screen, "Protein", "faint gels", 4, 90, 0);
		openSettings(screen, "faint gels").findViewById(R.id.btSelect).performClick();
		idle();
		assertEquals(AutoActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		click(screen, R.id.btAuto);
		AutoActivity auto = open(AutoActivity.class, shadowOf(screen).getNextStartedActivity());
		// Plain Auto after a selection starts the automatic screen with no setting.
		assertNull(auto.slsettings);
	}

	static void assertRefused(Activity from, String analysis, String title) {
		saveSetting(from, analysis, title, 2, 200, 1);
		// The title is passed as the message so a failure names it.
		assertTrue(title, ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Please enter another title.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aSettingTitleOfTheOtherAnalysisAnIndexOrWithASlashIsRefused() throws Exception {
		RotationActivity screen = rotation("DNA");
		saveSetting(screen, "Protein", "faint gels", 4, 90, 0);
		// Protein titles are indexed in "listofsettings"; a title equal to an index file name, one
		// used by the other analysis, or one with a slash is refused.
		assertRefused(screen, "Protein", "dnasettings");
		assertRefused(screen, "DNA", "faint gels");
		saveSetting(screen, "DNA", "dna B", 3, 210, 0);
		for (String title : new String[] {"faint gels", "listofsettings", "gels/faint"}) {
			assertRefused(screen, "DNA", title);
		}
		// The refused saves changed no file: the Protein setting keeps 90 and each index holds its
		// one title.
		assertEquals(90, ((Settings) InternalStorage.readObject(context, "faint gels")).thresholdprogress);
		assertEquals(Arrays.asList("faint gels"), InternalStorage.readObject(context, "listofsettings"));
		assertEquals(Arrays.asList("dna B"), InternalStorage.readObject(context, "dnasettings"));
		// Its own title is saved over, as before.
		saveSetting(screen, "DNA", "dna B", 3, 220, 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(220, ((Settings) InternalStorage.readObject(context, "dna B")).thresholdprogress);
	}
}
