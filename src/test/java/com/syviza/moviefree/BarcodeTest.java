/*
 * Robolectric tests for barcodes. A scanner result or a typed code fills ItemEdit and WishEdit
 * from the lookup server, and unknown codes are sent back to it. Bulk adds or skips each scan, a
 * cover picked in online search returns to the edit form, and ItemView fetches missing covers and
 * blurbs by barcode. Helpers fake the scanner by registering its activity and feeding back a
 * result, and wait in bounded loops for background lookups to post to the main looper. Codes added
 * to the server outlive a test, so unknown() makes a new one each time.
 */
package com.syviza.moviefree;

import static com.syviza.moviefree.CollectionTest.add;
import static com.syviza.moviefree.CollectionTest.click;
import static com.syviza.moviefree.CollectionTest.dialog;
import static com.syviza.moviefree.CollectionTest.main;
import static com.syviza.moviefree.CollectionTest.next;
import static com.syviza.moviefree.CollectionTest.open;
import static com.syviza.moviefree.CollectionTest.text;
import static com.syviza.moviefree.CollectionTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * Barcodes scanned (the ZXing scanner app's result intent) or typed, looked up on the stand-in
 * server, bulk scans, covers picked from the online search, and blurbs and covers fetched by
 * barcode on the view and wish-list screens.
 */
@RunWith(RobolectricTestRunner.class)
public class BarcodeTest {
	/**
	 * These two barcodes are known to the lookup server, and the blurb constants are the texts it
	 * returns for them.
	 */
	static final String JAWS = "025192073386", MATRIX = "883929106939";
	static final String JAWS_BLURB = "A police chief, a marine biologist and a fisherman hunt a great white shark off Amity Island.";
	static final String MATRIX_BLURB = "A hacker learns that the world he lives in is a simulation and joins the fight against its makers.";
	static final String SCAN = "com.google.zxing.client.android.SCAN";

	/** A barcode the server does not know yet (its added barcodes outlive a test). */
	static String unknown() { return "9" + System.nanoTime() % 100000000000L; }

	/** Presses the scan button, then hands back the scanner app's result for code as Android does. */
	static void scan(Activity a, int button, String code) {
		// Registering the scanner activity and a SCAN filter with the default category means an
		// app handling SCAN is found when the button is pressed, so the scan intent is started.
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter(SCAN);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(scanner, filter);
		click(a, button);
		Intent started = scanned(a);
		// The result carries the code in SCAN_RESULT plus a format, and receiveResult delivers it
		// to the screen with the request code of the started intent.
		shadowOf(a).receiveResult(started, Activity.RESULT_OK,
				new Intent(SCAN).putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "UPC_A"));
	}

	static Intent scanned(Activity a) {
		// This checks that the last activity started for a result was a scan under the
		// integrator's request code, and returns its intent so a result can be matched to it.
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(SCAN, started.intent.getAction());
		assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
		return started.intent;
	}

	/** Waits (bounded) for the background lookups until the view shows want. */
	static void shows(Activity a, int id, String want) {
		// At most 250 pauses of 20 ms or more, about 5 s, after which the assertion reports the
		// last text seen.
		for (int i = 0; i < 250 && !text(a, id).equals(want); i++)
			pause();
		assertEquals(want, text(a, id));
	}

	/** Runs what the app's threads have posted to the main looper, then waits 20 ms of real time. */
	static void pause() {
		// idle runs only tasks already posted; the real sleep gives background threads time to
		// post more before the next check.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Lets the background threads finish and their results post (for checks that nothing comes). */
	static void settle() {
		// 25 pauses, roughly half a second, for checks that a value stays unchanged or that
		// nothing arrives.
		for (int i = 0; i < 25; i++)
			pause();
	}

	static String cover(Activity a) {
		// The tests match the controller's text with contains, expecting it to name the image URI;
		// with no controller this gives the string null.
		return String.valueOf(((SimpleDraweeView) a.findViewById(R.id.thumbnail)).getController());
	}

	static ItemEdit newMovie() {
		// The add button on the collection list opens an empty ItemEdit.
		Main m = main();
		click(m, R.id.fab);
		return next(m, ItemEdit.class);
	}

	/** Types a barcode as a user does: keypad button, the code, then focus moves to the name. */
	static void typeBarcode(ItemEdit e, String code) {
		// The keypad button must both show the barcode row and focus its field before the code is
		// typed.
		click(e, R.id.keypad);
		assertEquals(View.VISIBLE, e.findViewById(R.id.layout_barcode).getVisibility());
		assertTrue(e.findViewById(R.id.txt_barcode).hasFocus());
		type(e, R.id.txt_barcode, code);
		// requestFocus must succeed so the barcode field loses focus, as it does when a user moves
		// on; the tests then wait for the lookup result.
		assertTrue(e.findViewById(R.id.name).requestFocus());
	}

	/** Cover-URL button -> SearchOnlineActivity in "edit" mode; picks row pick of the rows found for search. */
	static void pickCover(Activity edit, String search, String typed, int rows, int pick) {
		// The form starts the search for a result, in edit mode, with its current name as the
		// search text; the test builds that screen from the same intent.
		click(edit, R.id.btnCoverUrl);
		IntentForResult started = shadowOf(edit).getNextStartedActivityForResult();
		assertEquals(SearchOnlineActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("edit", started.intent.getStringExtra("mode"));
		assertEquals(search, started.intent.getStringExtra("search"));
		SearchOnlineActivity s = open(SearchOnlineActivity.class, started.intent);
		// When typed is given, a new search is run on the search screen itself, as when the form's
		// name was empty.
		if (typed != null) {
			type(s, R.id.search, typed);
			click(s, R.id.btnSearch);
		}
		ListView lv = s.findViewById(R.id.listv);
		// Waits until at least rows results are listed, then requires exactly that count.
		for (int i = 0; i < 250 && (lv.getAdapter() == null || lv.getAdapter().getCount() < rows); i++)
			pause();
		assertEquals(rows, lv.getAdapter().getCount());
		View row = lv.getAdapter().getView(pick, null, lv);
		// In edit mode a row hides the add-to-collection button; its pick button must finish the
		// search screen with a result.
		assertEquals(View.GONE, row.findViewById(R.id.addCollection).getVisibility());
		assertTrue(row.findViewById(R.id.fromEditScreen).performClick());
		assertTrue(s.isFinishing());
		// That result and its code go back to the form, as Android would deliver them.
		shadowOf(edit).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
	}

	static int countBarcode(String code) {
		// Counts stored movies with this barcode, so a test can check that a code was saved once
		// and no duplicate slipped in.
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.getCountBarcode(code);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		db.close();
		return n;
	}

	@Test
	public void scanFillsNameCoverBlurbAndWarnsOfDuplicate() {
		ItemEdit e = newMovie();
		// Name and barcode fill from the lookup, while blurb and cover arrive separately, so each
		// is awaited on its own.
		scan(e, R.id.barcode, JAWS);
		shows(e, R.id.msg_barcode, "Movie found");
		assertEquals("Jaws", text(e, R.id.name));
		assertEquals(JAWS, text(e, R.id.txt_barcode));
		shows(e, R.id.blurb, JAWS_BLURB);
		assertTrue(cover(e), cover(e).contains("http://covers.example/movie/thumbs/" + JAWS + ".jpg"));
		// Status stays empty before saving, because this barcode is new to the collection.
		assertEquals("", text(e, R.id.status));
		click(e, R.id.confirm);
		assertEquals("Your movie has been saved", text(e, R.id.status));

		click(e, R.id.delete); // Add Another
		e = next(e, ItemEdit.class);
		// The duplicate warning appears with no wait, straight after the scan, before the lookup
		// reply is awaited.
		scan(e, R.id.barcode, JAWS);
		assertEquals("This movie is already in your collection\nSaving will add a duplicate", text(e, R.id.status));
		shows(e, R.id.msg_barcode, "Movie found");
		scan(e, R.id.barcode, MATRIX); // another movie instead: its name and blurb replace the first's
		shows(e, R.id.name, "The Matrix");
		shows(e, R.id.blurb, MATRIX_BLURB);
		click(e, R.id.confirm);
		String s = StartApp.screenText(main());
		assertTrue(s, s.contains("2 movies\n") && s.contains("\nJaws\n") && s.contains("\nThe Matrix\n"));
		// Each barcode is stored once, so the second movie kept only the replacing scan's code.
		assertEquals(1, countBarcode(JAWS));
		assertEquals(1, countBarcode(MATRIX));
	}

	@Test
	public void typedUnknownBarcodeIsAddedToTheServer() {
		// A new code, so an earlier run cannot have taught the server this barcode.
		String code = unknown();
		ItemEdit e = newMovie();
		typeBarcode(e, code);
		shows(e, R.id.msg_barcode, "Barcode not found");
		assertEquals(View.VISIBLE, e.findViewById(R.id.barcode_add).getVisibility());
		click(e, R.id.barcode_add); // no name typed yet
		assertEquals("Please enter a movie name", shadowOf(dialog()).getMessage().toString());
		type(e, R.id.name, "Home Movie & Friends");
		click(e, R.id.barcode_add);
		// Once the name has been sent with the code, the add button is hidden again.
		shows(e, R.id.msg_barcode, "Barcode added");
		assertEquals(View.GONE, e.findViewById(R.id.barcode_add).getVisibility());

		e = newMovie(); // a later lookup finds the name sent
		typeBarcode(e, code);
		shows(e, R.id.msg_barcode, "Movie found");
		assertEquals("Home Movie & Friends", text(e, R.id.name));
		click(e, R.id.confirm);
		// The second movie is the only one saved under this code.
		assertEquals(1, countBarcode(code));
	}

	@Test
	public void coverFromOnlineSearchComesBackIntoTheForm() {
		ItemEdit e = newMovie();
		pickCover(e, "", "matrix", 2, 1); // empty name: searched on the search screen, name filled
		assertEquals("The Matrix Reloaded", text(e, R.id.name));
		// The picked row fills the cover URL and summary, and the thumbnail loads that same URL.
		assertEquals("http://image.tmdb.org/t/p/w185/matrix-reloaded.jpg", text(e, R.id.cover_url));
		assertEquals("Neo and the rebels race to defend Zion as the machines dig toward it.", text(e, R.id.summary));
		assertTrue(cover(e), cover(e).contains("http://image.tmdb.org/t/p/w185/matrix-reloaded.jpg"));

		type(e, R.id.name, "jaws");
		pickCover(e, "jaws", null, 1, 0); // typed name searched at once and kept; cover and summary replaced
		assertEquals("jaws", text(e, R.id.name));
		assertEquals("http://image.tmdb.org/t/p/w185/jaws.jpg", text(e, R.id.cover_url));
		assertEquals("A great white shark terrorises a seaside town, and three men go out to stop it.", text(e, R.id.summary));
		click(e, R.id.confirm);
		// The saved cover and summary reappear on the movie's view screen.
		ItemView v = CollectionTest.view(main(), 1);
		assertEquals("A great white shark terrorises a seaside town, and three men go out to stop it.", text(v, R.id.blurb));
		assertTrue(cover(v), cover(v).contains("http://image.tmdb.org/t/p/w185/jaws.jpg"));
	}

	@Test
	public void bulkScanAddsSkipsAndNamesUnknown() {
		Main m = main();
		click(m, R.id.tab3);
		Dashboard d = next(m, Dashboard.class);
		click(d, R.id.btn_bulkscan);
		Bulk b = next(d, Bulk.class);
		// The add button stays hidden until a scan finds nothing.
		assertEquals(View.INVISIBLE, b.findViewById(R.id.btn_add).getVisibility());
		scan(b, R.id.btn_scan, JAWS);
		// Every scan is logged and counted in the header; a found movie is added straight away.
		shows(b, R.id.header, "Movies added: 1  Movies skipped: 0");
		assertTrue(text(b, R.id.txt_log).contains("Scanned bar code: " + JAWS + "\nMovie found: Jaws\nSuccessfully added\n"));
		assertEquals("Scan Another", text(b, R.id.btn_scan));
		scan(b, R.id.btn_scan, JAWS); // already in the collection: skipped
		shows(b, R.id.header, "Movies added: 1  Movies skipped: 1");
		assertTrue(text(b, R.id.txt_log).contains("NOT ADDED. This movie has already been added to your collection."));

		String code = unknown();
		scan(b, R.id.btn_scan, code);
		// An unknown code turns the scan button into Skip & Scan New and shows the add button for
		// a typed name.
		shows(b, R.id.btn_scan, "Skip & Scan New");
		assertTrue(text(b, R.id.txt_log).endsWith("Scanned bar code: " + code + "\nMovie not found"));
		assertEquals(View.VISIBLE, b.findViewById(R.id.btn_add).getVisibility());
		type(b, R.id.txt_name, "Holiday Video");
		click(b, R.id.btn_add);
		// Adding by hand updates the header with no wait and hides the add button again.
		assertEquals("Movies added: 2  Movies skipped: 1", text(b, R.id.header));
		assertEquals(View.INVISIBLE, b.findViewById(R.id.btn_add).getVisibility());

		scan(b, R.id.btn_scan, unknown()); // unknown again: skip it and scan the next
		shows(b, R.id.btn_scan, "Skip & Scan New");
		// Pressing Skip & Scan New counts a skip and starts the next scan at once, which scanned
		// confirms.
		click(b, R.id.btn_scan);
		scanned(b);
		assertEquals("Movies added: 2  Movies skipped: 2", text(b, R.id.header));
		String s = StartApp.screenText(main());
		assertTrue(s, s.contains("2 movies\n") && s.contains("\nJaws\n") && s.contains("\nHoliday Video\n"));
		// The hand-added movie kept the unknown code it was scanned with.
		assertEquals(1, countBarcode(code));
	}

	@Test
	public void viewFetchesCoverAndBlurbByBarcodeUnlessHidden() {
		// The three movies cover each case: nothing stored, a cover only, and a summary only; the
		// third shares the JAWS code.
		add("Jaws", 4f, JAWS);
		add("The Matrix", 0, 3f, "", -1, MATRIX, "", -1, 0, "", 0, "", "http://covers.example/m.jpg", "");
		add("Zulu", 0, 2f, "", -1, JAWS, "", -1, 0, "", 0, "", "", "Kept summary");
		ItemView v = CollectionTest.view(main(), 1); // no cover or summary stored: both by barcode
		shows(v, R.id.blurb, JAWS_BLURB);
		// Settling after the blurb arrives shows that no later reply overwrites it.
		settle();
		assertEquals(JAWS_BLURB, text(v, R.id.blurb));
		assertTrue(cover(v), cover(v).contains("http://images.example/movie/thumbs/" + JAWS + ".jpg"));
		assertEquals(View.GONE, v.findViewById(R.id.tmdb).getVisibility());
		v = CollectionTest.view(main(), 2); // stored cover, no summary: blurb by barcode
		shows(v, R.id.blurb, MATRIX_BLURB);
		assertTrue(cover(v), cover(v).contains("http://covers.example/m.jpg"));
		v = CollectionTest.view(main(), 3); // stored summary, no cover: summary kept, cover by barcode
		settle();
		assertEquals("Kept summary", text(v, R.id.blurb));
		assertTrue(cover(v), cover(v).contains("http://images.example/movie/thumbs/" + JAWS + ".jpg"));

		CollectionTest.settings(5, 0, true); // hide: nothing fetched
		v = CollectionTest.view(main(), 1);
		settle();
		assertEquals("", text(v, R.id.blurb));
		// With no controller set, no image was requested at all.
		assertNull(((SimpleDraweeView) v.findViewById(R.id.thumbnail)).getController());
	}

	@Test
	public void wishEditLooksUpBarcodeCoverAndBlurb() {
		Main m = main();
		click(m, R.id.tab4);
		Wishlist w = next(m, Wishlist.class);
		click(w, R.id.fab);
		WishEdit e = next(w, WishEdit.class);
		// WishEdit uses the same scanner flow and fills the name, blurb and cover by barcode.
		scan(e, R.id.barcode, JAWS);
		shows(e, R.id.msg_barcode, "Movie found");
		assertEquals("Jaws", text(e, R.id.name));
		shows(e, R.id.blurb, JAWS_BLURB);
		assertTrue(cover(e), cover(e).contains("http://image-server.example/movie/thumbs/" + JAWS + ".jpg"));
		// An unknown code also clears the blurb left from the previous scan.
		scan(e, R.id.barcode, unknown());
		shows(e, R.id.msg_barcode, "Movie not found");
		shows(e, R.id.blurb, "");
		scan(e, R.id.barcode, MATRIX);
		shows(e, R.id.name, "The Matrix");
		shows(e, R.id.blurb, MATRIX_BLURB);

		// With a name already set, the search runs on it and the name is kept; the picked row's
		// cover replaces the scanned one.
		pickCover(e, "The Matrix", null, 2, 0);
		assertEquals("The Matrix", text(e, R.id.name));
		assertEquals("http://image.tmdb.org/t/p/w185/matrix.jpg", text(e, R.id.cover_url));
		assertTrue(cover(e), cover(e).contains("http://image.tmdb.org/t/p/w185/matrix.jpg"));
		click(e, R.id.confirm);
		assertEquals("Added to Wish List", text(e, R.id.status));

		click(e, R.id.share); // Done
		w = next(e, Wishlist.class);
		ListView lv = w.findViewById(R.id.listv);
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, lv.getItemIdAtPosition(1));
		e = next(w, WishEdit.class); // reopened: stored cover and summary, blurb by the stored barcode
		assertEquals("http://image.tmdb.org/t/p/w185/matrix.jpg", text(e, R.id.cover_url));
		// The stored summary is the search row's, while the blurb is looked up again by the stored
		// barcode.
		assertEquals("A computer hacker learns the truth about his reality and his part in the war against its controllers.",
				text(e, R.id.summary));
		shows(e, R.id.blurb, MATRIX_BLURB);
	}
}
