/*
 * Drives the home screen under Robolectric: each test gets a fresh HomeActivity built through
 * setup(), clicks its buttons, idles the main looper so that posted work and dialogs take effect,
 * then checks the latest dialog, the next started intent and the objects InternalStorage holds.
 * The helpers openMarkerSelection and check open the standard chooser and tick a radio button by
 * its exact text, so the tests rely on the listed labels matching the stored titles character for
 * character. HomeActivity.ms is static and outlives a test, so the selection test clears it before
 * relying on its value.
 */
package com.telrotia.GelApp;

import static com.telrotia.GelApp.GelTestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The home screen's jobs: start, choose a standard, delete one, About. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Must equal the stored title exactly, because check compares button text with equals.
	 */
	static final String PROTEIN_STANDARD = "SM1811 marker (Protein)";

	/**
	 * JUnit makes a new instance for each test method, so each test starts on a fresh home screen
	 * whose first start has stored the presets.
	 */
	HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

	@SuppressWarnings("unchecked")
	ArrayList<String> storedTitles() throws Exception {
		// The title list is kept as one serialized object under the key listofstandards;
		// readObject returns Object, hence the unchecked cast.
		return (ArrayList<String>) InternalStorage.readObject(home, "listofstandards");
	}

	Dialog openMarkerSelection(int button) {
		home.findViewById(button).performClick();
		// Runs the click's posted work so that the dialog exists before it is looked up.
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof MarkerSelectionDialog);
		return dialog;
	}

	void check(Dialog dialog, String title) {
		RadioGroup group = dialog.findViewById(R.id.rgMarkers);
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton button = (RadioButton) group.getChildAt(i);
			if (button.getText().toString().equals(title)) {
				button.setChecked(true);
				return;
			}
		}
		// Fails loudly instead of leaving nothing checked, so a renamed standard cannot pass
		// unnoticed.
		throw new AssertionError(title + " is not listed");
	}

	@Test
	public void firstStartStoresThePresetsAndOffersTheAnalyses() throws Exception {
		// The four presets in this order; storedTitles reads a new copy on each call.
		assertEquals(Arrays.asList(PROTEIN_STANDARD, "2 Log marker (DNA)", "100bp ladder (DNA)", "1kb ladder (DNA)"), storedTitles());
		for (String title : storedTitles()) {
			// Each title is also the storage key of its own standard, whose title field equals
			// that key.
			assertEquals(title, ((com.telrotia.GelApp.Markers.MarkerStandard) InternalStorage.readObject(home, title)).title);
		}
		assertEquals("Protein Analysis", ((TextView) home.findViewById(R.id.btProtein)).getText().toString());
		assertEquals("DNA Analysis", ((TextView) home.findViewById(R.id.btDNA)).getText().toString());
		assertEquals("About", ((TextView) home.findViewById(R.id.btAbout)).getText().toString());
	}

	@Test
	public void selectingAStandardStartsTheImportForThatAnalysis() {
		Dialog dialog = openMarkerSelection(R.id.btProtein);
		RadioGroup group = dialog.findViewById(R.id.rgMarkers);
		// Four presets plus the Create New Marker entry, which comes last.
		assertEquals(5, group.getChildCount());
		assertEquals("Create New Marker", ((RadioButton) group.getChildAt(4)).getText().toString());

		// Select with nothing checked does nothing.
		HomeActivity.ms = null;
		// With ms cleared first, the later title check proves that Select set it.
		dialog.findViewById(R.id.btSelect).performClick();
		idle();
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(home).getNextStartedActivity());

		check(dialog, PROTEIN_STANDARD);
		dialog.findViewById(R.id.btSelect).performClick();
		idle();
		assertEquals(PROTEIN_STANDARD, HomeActivity.ms.title);
		Intent started = shadowOf(home).getNextStartedActivity();
		// The protein button leads to the crop screen, with the origin carried as an extra.
		assertEquals(CropImageActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("Protein", started.getStringExtra("analysisorigin"));
		assertFalse(dialog.isShowing());

		// The DNA button opens the same chooser but passes DNA as the origin.
		dialog = openMarkerSelection(R.id.btDNA);
		check(dialog, "1kb ladder (DNA)");
		dialog.findViewById(R.id.btSelect).performClick();
		idle();
		assertEquals("1kb ladder (DNA)", HomeActivity.ms.title);
		assertEquals("DNA", shadowOf(home).getNextStartedActivity().getStringExtra("analysisorigin"));
	}

	@Test
	public void deletingAStandardRemovesItFromListAndStorage() throws Exception {
		Dialog dialog = openMarkerSelection(R.id.btDNA);
		check(dialog, "100bp ladder (DNA)");
		dialog.findViewById(R.id.btDelete).performClick();
		idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm instanceof DeleteDialog);
		confirm.findViewById(R.id.btYes).performClick();
		idle();
		assertFalse(storedTitles().contains("100bp ladder (DNA)"));
		// Four presets less the deleted one leaves three.
		assertEquals(3, storedTitles().size());
		// The standard's own file goes too, not only its entry in the list.
		assertFalse(home.getFileStreamPath("100bp ladder (DNA)").exists());
		// Three standards remain, plus the Create New Marker entry.
		assertEquals(4, ((RadioGroup) openMarkerSelection(R.id.btDNA).findViewById(R.id.rgMarkers)).getChildCount());
	}

	@Test
	public void aboutLeadsToTheLicenceNotes() {
		home.findViewById(R.id.btAbout).performClick();
		idle();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about instanceof AboutUsActivity && about.isShowing());
		about.findViewById(R.id.btAcknowledgement).performClick();
		idle();
		Intent started = shadowOf(home).getNextStartedActivity();
		assertEquals(AcknowledgementActivity.class.getName(), started.getComponent().getClassName());
		// The notes screen is built from the started intent so it opens as the app would open it.
		AcknowledgementActivity notes = Robolectric.buildActivity(AcknowledgementActivity.class, started).setup().get();
		assertTrue(((TextView) notes.findViewById(R.id.tvLicenses1)).getText().toString().contains("MIT"));
		assertTrue(((TextView) notes.findViewById(R.id.tvLicenses2)).getText().toString().contains("Apache"));
		assertTrue(((TextView) notes.findViewById(R.id.tvLicenses3)).getText().toString().contains("Apache"));
	}
}
