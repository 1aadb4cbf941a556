/*
 * Starts from Main and follows each started intent into the next screen, reaching search, the
 * Dashboard buttons and their screens. It checks the text StartApp.screenText collects from views
 * and list rows. Before every test, movies fills both databases with fixed rows, and alien keeps
 * the first row's id for checks of the "_id" extra on tap. press clicks a view and builds the
 * activity it started. ok taps a dialog's positive button and idles the main looper so the handler
 * has run. Expected counts, averages and orders all follow from the seeded rows.
 */
package com.syviza.moviefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.github.angads25.filepicker.view.FilePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

/**
 * Local search, Tools (Dashboard) and the screens it opens, each reached
 * from Main as a user reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	/**
	 * Row id returned by createNote for Alien. Tap tests expect it as the "_id" extra of the
	 * ItemView intent.
	 */
	private long alien;

	/** Four movies (two titles twice over, ignoring case) and two wish-list movies. */
	@Before
	public void movies() {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		// name, puid, category, rating, note, watched, barcode, loaned, minutes, format, region, rated, location, cover, summary
		alien = db.createNote("Alien", "p1", 14, 4.5f, "Classic", 3, "012345678905", "Sam", 117, 2, "", 4, "Shelf A",
				"http://covers.example/alien.jpg", "In space no one can hear you scream.");
		// The expected stats show how the codes map: format 1 is DVD, 2 is Blu-ray and 5 is
		// Digital. Rated 4 is R, 1 is G and 0 is Unspecified. Category 14 is Science Fiction and 3
		// is Animation. The two Toy Story rows differ only in case, which is what the duplicates
		// filter must catch.
		db.createNote("Aliens", "p2", 14, 4f, "", 1, "111", "", -1, 1, "", 4, "Shelf B", "", "");
		db.createNote("Toy Story", "p3", 3, 3f, "", -1, "", "", 81, 1, "", 1, "Shelf A", "", "");
		db.createNote("toy story", "p4", 3, 2.5f, "", -1, "", "", -1, 5, "", 0, "", "", "");
		db.close();
		WishDb wish = new WishDb(RuntimeEnvironment.getApplication()).open();
		wish.createNote("Heat", "w1", 5, 0f, "", "", "", "");
		wish.createNote("Up", "w2", 3, 0f, "", "", "", "");
		wish.close();
	}

	private static Activity start(Intent in) {
		assertNotNull("no screen was started", in);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(in.getComponent().getClassName());
			return Robolectric.buildActivity(cls, in).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Clicks the view and starts the screen it started. */
	private static Activity press(Activity a, int id) {
		a.findViewById(id).performClick();
		// When the click started nothing, getNextStartedActivity returns null and start reports
		// "no screen was started".
		return start(shadowOf(a).getNextStartedActivity());
	}

	/** Main -> Tools tab -> Dashboard. */
	private static Activity tools() {
		Activity main = Robolectric.buildActivity(Main.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The Tools tab is tab3. Any other screen there fails the instanceof check.
		Activity dash = press(main, R.id.tab3);
		assertTrue(dash instanceof Dashboard);
		return dash;
	}

	private static String text(Activity a) {
		return StartApp.screenText(a);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps OK on the shown dialog (its handler runs on the main looper). */
	private static void ok() {
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The positive button's handler may post work, so the looper is idled before the test
		// reads toasts or views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	@Test
	public void dashboardButtonsOpenTheirScreens() {
		Activity dash = tools();
		// ids and screens are parallel arrays: the button at index i must open the class at the
		// same index. A new button needs an entry in both.
		int[] ids = {R.id.btn_stats, R.id.btn_bulkscan, R.id.btn_filter, R.id.btn_random, R.id.btn_export,
				R.id.btn_import, R.id.btn_csvexport, R.id.btn_csvimport, R.id.btn_delete, R.id.btn_settings,
				R.id.btn_about, R.id.btn_why};
		Class<?>[] screens = {Stats.class, Bulk.class, Filter.class, PickRandom.class, Backup.class, Restore.class,
				CsvExport.class, CsvImport.class, Delete.class, Settings.class, About.class, Why.class};
		for (int i = 0; i < ids.length; i++)
			assertEquals(screens[i], press(dash, ids[i]).getClass());
		// dash is reused because each press takes only the intent its own click started.
		assertTrue(text(press(dash, R.id.btn_about)).contains("Movie Collection Free version"));
		assertFalse(text(press(dash, R.id.btn_why)).isEmpty());
		// Rate This App opens the app's store page
		dash.findViewById(R.id.btn_rate).performClick();
		Intent rate = shadowOf(dash).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.syviza.moviefree", rate.getDataString());

		// Categories is a paid feature: the upgrade dialog, no screen
		dash.findViewById(R.id.btn_categories).performClick();
		assertEquals("Not Available in Free Version", shadowOf(dialog()).getTitle().toString());
		assertTrue(message().contains("not available in the free version"));
		// Null means the paid-feature dialog replaced the screen start rather than coming along
		// with it.
		assertNull(shadowOf(dash).getNextStartedActivity());
	}

	@Test
	public void searchByTextAndByScannedBarcode() {
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		Activity search = press(main, R.id.tab2);
		EditText box = search.findViewById(R.id.txtSearch);

		// empty (blank) box: a dialog, no search
		box.setText("   ");
		search.findViewById(R.id.btnSearch).performClick();
		assertEquals("Please enter something", message());
		assertNull(shadowOf(search).getNextStartedActivity());

		box.setText("alien");
		Activity found = press(search, R.id.btnSearch);
		String shown = text(found);
		assertTrue(shown, shown.contains("Alien\n") && shown.contains("Aliens\n") && !shown.contains("Toy Story"));
		// Alien's row puts category, minutes, borrower, location and watch count on one line, then
		// the note on the next.
		assertTrue(shown, shown.contains("Science Fiction 117 minutes. Loaned to Sam. Location: Shelf A. Watched 3 times. \nClassic"));
		// a tap opens the movie (rows are sorted by title: Alien first)
		ListView list = found.findViewById(R.id.listv);
		// Position 0 is Alien because rows are sorted by title, so the "_id" extra must equal
		// alien.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent view = shadowOf(found).getNextStartedActivity();
		assertEquals(ItemView.class.getName(), view.getComponent().getClassName());
		assertEquals(alien, view.getLongExtra("_id", 0));

		box.setText("zzz");
		assertTrue(text(press(search, R.id.btnSearch)).contains("No matches found."));

		// the scan button hands off to the ZXing scanner app; its result is searched by barcode
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		// Registering an activity for the ZXing SCAN action lets Robolectric's package manager
		// resolve the scan intent.
		shadowOf(search.getPackageManager()).addActivityIfNotPresent(scanner);
		IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(search.getPackageManager()).addIntentFilterForActivity(scanner, scan);
		search.findViewById(R.id.barcode).performClick();
		Intent scanIntent = shadowOf(search).getNextStartedActivityForResult().intent;
		assertEquals("com.google.zxing.client.android.SCAN", scanIntent.getAction());
		// receiveResult delivers the scan back to the search screen. "111" is only Aliens's
		// barcode, so the results must hold Aliens and not Alien.
		shadowOf(search).receiveResult(scanIntent, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "111").putExtra("SCAN_RESULT_FORMAT", "UPC_A"));
		shown = text(start(shadowOf(search).getNextStartedActivity()));
		assertTrue(shown, shown.contains("Aliens\n") && !shown.contains("Alien\n"));
	}

	@Test
	public void statsShowTheCollection() {
		// The label contains non-breaking spaces and runs of spaces. Both are reduced to single
		// spaces before comparing.
		String stats = ((TextView) press(tools(), R.id.btn_stats).findViewById(R.id.lblStats)).getText().toString()
				.replace('\u00a0', ' ').replaceAll(" +", " ");
		// The averages come from the seed: (4.5 + 4 + 3 + 2.5) / 4 = 3.50 overall, (4.5 + 4) / 2 =
		// 4.25 for Science Fiction, and (3 + 2.5) / 2 = 2.75 for Animation. Only Alien has a
		// borrower, hence 1 movie loaned out.
		String[] lines = {"4 movies in your collection", "2 movies in your wish list", "Average rating: 3.50 stars",
				"1 movie loaned out", "Alien loaned to Sam", "Most Watched", "Alien: watched 3 times",
				"Aliens: watched 1 time", "Movies by Category", "Science Fiction: 2 movies", "Animation: 2 movies",
				"Average Rating by Category", "Science Fiction: 4.25 stars", "Animation: 2.75 stars",
				"Movies by Format", "DVD: 2 movies", "Blu-ray: 1 movie", "Digital: 1 movie", "Movies by Location",
				"Shelf A: 2 movies", "Shelf B: 1 movie", "Movies by Rating", "R: 2 movies", "G: 1 movie",
				"Unspecified: 1 movie"};
		for (String line : lines)
			assertTrue(line + " in:\n" + stats, stats.contains(line));
		assertFalse(stats, stats.contains("Error"));
	}

	@Test
	public void csvExportIsAPaidFeature() {
		Activity export = press(tools(), R.id.btn_csvexport);
		for (int id : new int[] {R.id.btn_save, R.id.btn_email, R.id.btn_attach}) {
			// Resetting makes dialog() return the dialog from this click, not the one left by the
			// previous button.
			ShadowAlertDialog.reset();
			export.findViewById(id).performClick();
			assertEquals("Not Available in Free Version", shadowOf(dialog()).getTitle().toString());
			assertTrue(message().startsWith("CSV Export is not available in the free version"));
			assertNull(shadowOf(export).getNextStartedActivity());
		}
	}

	@Test
	public void csvImportAddsTheRowsOfThePickedFile() throws Exception {
		// the picker browses /mnt (the app's root), so the user's file is put there
		File csv = new File("/mnt/moviefree-toolstest-" + System.nanoTime() + ".csv");
		// The header is followed by two rows. The first title is quoted because it contains a
		// comma. The second row stops after nine fields, so the import must accept missing
		// trailing columns.
		try (FileWriter w = new FileWriter(csv)) {
			w.write("movie,category,rating,note,watched,barcode,loaned,minutes,format,region,rated,location,cover,summary\n");
			w.write("\"Alien, The Director's Cut\",science fiction,4.5,Great,2,999,Ann,116,Blu-ray,,4,Den,,\n");
			w.write("Heat,Crime,4,,,,,170,DVD\n");
		}
		// finally deletes the file even when an assertion fails, so a leftover file cannot show up
		// in a later picker listing.
		try {
			Activity imp = press(tools(), R.id.btn_csvimport);
			imp.findViewById(R.id.import_button).performClick();
			// the picker asks for storage access first; the user grants it
			assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(imp).getLastRequestedPermission().requestedPermissions[0]);
			shadowOf(imp.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
			// The grant is delivered by calling the callback directly with the picker's request
			// code, which makes the picker open its file list.
			imp.onRequestPermissionsResult(FilePickerDialog.EXTERNAL_READ_PERMISSION_GRANT, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
					new int[] {PackageManager.PERMISSION_GRANTED});

			Dialog picker = ShadowDialog.getLatestDialog();
			assertTrue(picker.isShowing());
			ListView files = picker.findViewById(com.github.angads25.filepicker.R.id.fileList);
			int row = -1;
			View item = null;
			// The loop stops at the matching row and leaves item as that row's view, which
			// performItemClick needs.
			for (int i = 0; i < files.getAdapter().getCount() && row < 0; i++) {
				item = files.getAdapter().getView(i, null, files);
				if (((TextView) item.findViewById(com.github.angads25.filepicker.R.id.fname)).getText().toString().equals(csv.getName()))
					row = i;
			}
			assertTrue("file not listed", row >= 0);
			files.performItemClick(item, row, row);
			picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
			assertEquals("Imported 2 movies\n", ShadowToast.getTextOfLatestToast());
		} finally {
			csv.delete();
		}

		String shown = text(Robolectric.buildActivity(Main.class).setup().get());
		// The 4 seeded movies plus the 2 imported rows give 6.
		assertTrue(shown, shown.contains("6 movies"));
		assertTrue(shown, shown.contains("Alien, The Director's Cut\n") && shown.contains("Science Fiction. Blu-ray. 116 minutes. Loaned to Ann. Location: Den. Watched 2 times. \nGreat"));
		assertTrue(shown, shown.contains("Heat\n") && shown.contains("Crime. DVD. 170 minutes."));
	}

	@Test
	public void bulkDeleteCheckedMoviesAfterConfirm() {
		Activity del = press(tools(), R.id.btn_delete);
		LinearLayout boxes = del.findViewById(R.id.view_empty), wishes = del.findViewById(R.id.view_wish);
		assertEquals("4 movies in My Movies", ((TextView) del.findViewById(R.id.status)).getText().toString());
		// Delete shows one checkbox per movie, in title order.
		assertEquals(4, boxes.getChildCount());

		// nothing checked: a prompt, no confirm
		del.findViewById(R.id.btn_delete2).performClick();
		assertEquals("Please check a movie to delete", ShadowToast.getTextOfLatestToast());
		// No alert has been shown in this test, so null confirms that no confirmation dialog was
		// raised.
		assertNull(dialog());

		del.findViewById(R.id.btn_checkall2).performClick();
		for (int i = 0; i < 4; i++)
			assertTrue(((CheckBox) boxes.getChildAt(i)).isChecked());
		del.findViewById(R.id.btn_uncheckall2).performClick();
		for (int i = 0; i < 4; i++)
			assertFalse(((CheckBox) boxes.getChildAt(i)).isChecked());

		// rows by title: Alien, Aliens, Toy Story, toy story
		boxes.getChildAt(0).performClick();
		boxes.getChildAt(3).performClick();
		del.findViewById(R.id.btn_delete2).performClick();
		// The confirmation lists the checked titles in row order, together with their count.
		assertTrue(message(), message().endsWith("My Movies?\n(2 checked)\n\nAlien\ntoy story"));
		ok();
		assertEquals("2 movies deleted from My Movies", ShadowToast.getTextOfLatestToast());
		assertEquals("2 movies in My Movies", ((TextView) del.findViewById(R.id.status)).getText().toString());
		// The list is rebuilt after deletion, so the two remaining movies move up to rows 0 and 1.
		assertEquals("Aliens", ((CheckBox) boxes.getChildAt(0)).getText().toString());
		assertEquals("Toy Story", ((CheckBox) boxes.getChildAt(1)).getText().toString());

		// wish list half
		del.findViewById(R.id.btn_checkall_wish).performClick();
		del.findViewById(R.id.btn_uncheckall_wish).performClick();
		assertFalse(((CheckBox) wishes.getChildAt(0)).isChecked());
		// The wish list is checked, unchecked and checked again, so both toggles are tested before
		// deletion.
		del.findViewById(R.id.btn_checkall_wish).performClick();
		del.findViewById(R.id.btn_delete_wish).performClick();
		assertTrue(message().endsWith("Wish List?\n(2 checked)\n\nHeat\nUp"));
		ok();
		assertEquals("2 movies deleted from Wish List", ShadowToast.getTextOfLatestToast());
		assertEquals("0 movies in Wish List", ((TextView) del.findViewById(R.id.status_wish)).getText().toString());
		assertEquals(0, wishes.getChildCount());
		// Main now shows only the 2 movies left after the deletion.
		assertTrue(text(Robolectric.buildActivity(Main.class).setup().get()).contains("2 movies"));
	}

	/** The Filter screen's result list: header and titles. */
	private static String filtered(Activity filter, int button) {
		// Each button starts a new result screen, and its header states the filter and the match
		// count.
		return text(press(filter, button));
	}

	@Test
	public void filterByCategoryFormatLoanedLocationAndDuplicates() {
		Activity filter = press(tools(), R.id.btn_filter);
		Spinner category = filter.findViewById(R.id.category), format = filter.findViewById(R.id.format);

		// Spinner position 14 is Science Fiction, the same code as the seed's category 14. Format
		// position 2 is Blu-ray, which leaves only Alien.
		category.setSelection(14);
		String shown = filtered(filter, R.id.btnSearch);
		assertTrue(shown, shown.contains("Category=Science Fiction: 2 movies\nAlien\n") && shown.contains("Aliens\n"));
		assertTrue(shown, shown.contains("Science Fiction Blu-ray Loaned to Sam. Location: Shelf A. Watched 3 times. Classic"));
		format.setSelection(2);
		shown = filtered(filter, R.id.btnSearch);
		assertTrue(shown, shown.contains("Category=Science Fiction Format=Blu-ray: 1 movie\nAlien\n"));
		// Position 0 sets no category, so the header starts with a space before Format=DVD.
		category.setSelection(0);
		format.setSelection(1);
		shown = filtered(filter, R.id.btnSearch);
		assertTrue(shown, shown.contains(" Format=DVD: 2 movies\nAliens\n") && shown.contains("Toy Story\n"));
		category.setSelection(10);
		assertTrue(filtered(filter, R.id.btnSearch).contains("No movies found matching this category/format"));

		assertTrue(filtered(filter, R.id.btnLoaned).contains("Loaned: 1 movie\nAlien\n"));
		Spinner location = filter.findViewById(R.id.location);
		// Two entries for seed locations Shelf A, Shelf A, Shelf B and blank means repeats are
		// merged and the blank one is left out. Position 1 is Shelf B.
		assertEquals(2, location.getCount());
		location.setSelection(1);
		shown = filtered(filter, R.id.btnLocation);
		assertTrue(shown, shown.contains("Location=Shelf B: 1 movie\nAliens\n"));
		shown = filtered(filter, R.id.btnDuplicates);
		assertTrue(shown, shown.contains("Show Duplicates: 2 movies\nToy Story\n") && shown.contains("toy story\n"));

		// a tap on a movie (the header is position 0) opens it
		filter.findViewById(R.id.btnLoaned).performClick();
		Activity post = start(shadowOf(filter).getNextStartedActivity());
		ListView list = post.findViewById(R.id.listv);
		// Position 1 is the first movie, because the header row sits at position 0.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 0);
		Intent view = shadowOf(post).getNextStartedActivity();
		assertEquals(ItemView.class.getName(), view.getComponent().getClassName());
		assertEquals(alien, view.getLongExtra("_id", 0));
	}

	@Test
	public void pickRandomShowsAMovieAndOpensIt() {
		Activity pick = press(tools(), R.id.btn_random);
		for (int id : new int[] {R.id.MarqueeText, R.id.MarqueeText2, R.id.MarqueeText3}) {
			String marquee = ((TextView) pick.findViewById(id)).getText().toString();
			// Each marquee lists every title followed by three spaces and a bar.
			for (String title : new String[] {"Alien   |", "Aliens   |", "Toy Story   |", "toy story   |"})
				assertTrue(marquee, marquee.contains(title));
		}
		TextView title = pick.findViewById(R.id.title), blurb = pick.findViewById(R.id.blurb);
		SimpleDraweeView cover = pick.findViewById(R.id.thumbnail);
		boolean seen = false, seenOther = false;
		// The loop stops early once Alien has been picked and a Toy Story row has come up after
		// it. 300 picks keep a run of unlucky random choices from hanging the test.
		for (int i = 0; i < 300 && !(seen && seenOther); i++) {
			pick.findViewById(R.id.pick).performClick();
			String picked = title.getText().toString();
			assertTrue(picked, picked.matches("Alien|Aliens|Toy Story|toy story"));
			// a pick shows its own summary and cover or none: the Toy Story rows have neither
			assertFalse(picked, !picked.equals("Alien") && blurb.isShown());
			if (picked.matches("(?i)toy story")) {
				assertEquals(R.drawable.blank, shadowOf(cover.getDrawable()).getCreatedFromResId());
				// seenOther becomes true only once seen is already true. This shows the cover
				// falls back to the blank drawable after Alien's cover was displayed.
				seenOther |= seen;
			}
			// The detail checks run on the first Alien pick only. Later Alien picks just check the
			// title and the blurb.
			if (picked.equals("Alien") && !seen) {
				seen = true;
				assertEquals("In space no one can hear you scream.", blurb.getText().toString());
				assertEquals(View.VISIBLE, cover.getVisibility());
				assertTrue(String.valueOf(cover.getController()),
						String.valueOf(cover.getController()).contains("http://covers.example/alien.jpg"));
				// a tap on the title, cover or blurb opens the picked movie
				for (View v : new View[] {title, cover, blurb}) {
					v.performClick();
					Intent in = shadowOf(pick).getNextStartedActivity();
					assertEquals(ItemView.class.getName(), in.getComponent().getClassName());
					assertEquals(alien, in.getLongExtra("_id", 0));
				}
			}
		}
		assertTrue("Alien was never picked", seen);
		assertTrue("no Toy Story after Alien", seenOther);
	}
}
