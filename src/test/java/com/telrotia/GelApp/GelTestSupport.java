package com.telrotia.GelApp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;

import com.telrotia.GelApp.Markers.MarkerConnectedComponent;
import com.telrotia.GelApp.Markers.MarkerStandard;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/** What the screen tests share: a gel picture made here and waits for the app's threads. */
final class GelTestSupport {

	/** Tops of the bands in the marker lane; each band is 8 pixels high. */
	static final int[] MARKER_TOPS = {30, 70, 110, 150, 190, 230, 270};

	private GelTestSupport() {}

	/**
	 * A light gel with dark blue bands: the marker lane at x 20..60 holds a band at each of
	 * MARKER_TOPS, the sample lanes at x 90..130 and 160..200 hold three bands each.
	 */
	static Bitmap gel() {
		Bitmap gel = Bitmap.createBitmap(220, 320, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(gel);
		canvas.drawColor(Color.rgb(225, 228, 232));
		Paint band = new Paint();
		band.setColor(Color.rgb(30, 35, 90));
		for (int top : MARKER_TOPS) {
			canvas.drawRect(20, top, 60, top + 8, band);
		}
		for (int top : new int[] {60, 130, 210}) {
			canvas.drawRect(90, top, 130, top + 8, band);
			canvas.drawRect(160, top + 20, 200, top + 28, band);
		}
		return gel;
	}

	/** A standard whose bands a detection worker waits for until held is counted down. */
	static final class HeldStandard extends MarkerStandard {
		final CountDownLatch held = new CountDownLatch(1);

		HeldStandard(MarkerStandard standard) {
			title = standard.title;
			markerslist = standard.markerslist;
		}

		@Override
		public ArrayList<MarkerConnectedComponent> getmarkers() {
			try {
				if (Looper.myLooper() != Looper.getMainLooper()) {
					held.await();
				}
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			return super.getmarkers();
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until done holds, for work the app does on its own threads. */
	static void idleUntil(BooleanSupplier done) {
		idle();
		for (int waited = 0; !done.getAsBoolean(); waited += 20) {
			if (waited > 60000) {
				throw new AssertionError("the screen's work did not finish");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
