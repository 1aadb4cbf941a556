/*
 * Drives the movie-collection screens under Robolectric. Test rows are written straight into the
 * database through DbAdapter. Each screen is then built from an intent, and its text, widgets and
 * started intents are checked. Every move to another screen is verified by reading the next intent
 * started from the current activity's shadow and building a fresh instance of the target class
 * from it. Clicks idle the main looper so that posted work finishes before any assertion. Values
 * saved on the Settings screen carry over to later screens, changing list order, the default
 * format and whether covers load.
 */
package com.syviza.moviefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** My Movies list, add, view, edit/watched/delete, and Settings, started from Main. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

	/**
	 * setup() runs the activity through create, start, resume and visible with the given intent,
	 * so views and adapters are bound before the caller reads them.
	 */
	static <T extends Activity> T open(Class<T> cls, Intent i) { return Robolectric.buildActivity(cls, i).setup().get(); }
	static Main main() { return open(Main.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)); }

	/**
	 * Each call consumes one entry from the shadow's queue of started intents, so one navigation
	 * can be checked only once. The class name must match exactly; a subclass fails.
	 */
	static Intent started(Activity from, Class<?> cls) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), i);
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return i;
	}

	/** Opens the screen the activity started last, which must be cls. */
	static <T extends Activity> T next(Activity from, Class<T> cls) { return open(cls, started(from, cls)); }
	/**
	 * performClick returns true only when a click listener is attached, so a button with no
	 * listener fails here. Idling the main looper then runs anything the listener posted.
	 */
	static void click(Activity a, int id) {
		assertTrue(a.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity a, int id, String s) { ((TextView) a.findViewById(id)).setText(s); }
	static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
	/**
	 * Passing no recycled view makes the adapter bind a brand-new row, so the row shows only what
	 * the adapter sets.
	 */
	static View row(ListView lv, int position) { return lv.getAdapter().getView(position, null, lv); }

	/**
	 * The item click passes a null view and id 0, so Main's listener can act on the position
	 * alone. Position 0 is the count header, or the intro text when the list is empty.
	 */
	static void tapRow(Main m, int position) { ((ListView) m.findViewById(R.id.listv)).performItemClick(null, position, 0); }
	static ItemView view(Main m, int position) {
		tapRow(m, position);
		return next(m, ItemView.class);
	}

	/**
	 * Returns the _id extra of the ItemView that the arrow starts, or -1 if the extra is missing.
	 */
	static long arrow(ItemView v, int id) {
		click(v, id);
		return started(v, ItemView.class).getLongExtra("_id", -1);
	}

	static int selected(Activity a, int id) { return ((Spinner) a.findViewById(id)).getSelectedItemPosition(); }
	static void select(Activity a, int id, int position) { ((Spinner) a.findViewById(id)).setSelection(position); }

	/**
	 * Bypasses the UI by opening a DbAdapter for each call, creating one row and closing it again.
	 * The second argument is always "p-" followed by the name.
	 */
	static long add(String name, int category, float rating, String note, int watched, String barcode, String loaned,
			int minutes, int format, String region, int rated, String location, String cover, String summary) {
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		long id = db.createNote(name, "p-" + name, category, rating, note, watched, barcode, loaned, minutes, format,
				region, rated, location, cover, summary);
		db.close();
		return id;
	}

	/**
	 * Short form for plain rows: category 0, watched -1 and minutes -1, which the list leaves out,
	 * format 0 and empty text fields. A watched value of -1 becomes "Watched 1 time." after one
	 * mark.
	 */
	static long add(String name, float rating, String barcode) { return add(name, 0, rating, "", -1, barcode, "", -1, 0, "", 0, "", "", ""); }
	/**
	 * Robolectric keeps track of the most recently created AlertDialog. This helper also requires
	 * that dialog to still be showing.
	 */
	static AlertDialog dialog() {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d != null && d.isShowing());
		return d;
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Through Main's menu: Settings, set the three values, Save; returns the Main that Save starts. */
	static Main settings(int sort, int format, boolean hide) {
		Main m = main();
		// Menu item id 1 is the Settings entry.
		shadowOf(m).clickMenuItem(1);
		Settings s = next(m, Settings.class);
		select(s, R.id.chcSort, sort);
		select(s, R.id.format, format);
		((CheckBox) s.findViewById(R.id.chk_hide)).setChecked(hide);
		click(s, R.id.save_settings);
		// Save starts a new Main, and the returned Main is built from that intent, so it reads the
		// freshly saved values.
		return next(s, Main.class);
	}

	@Test
	public void listCountsSortsDetailsAndOpensScreens() {
		// On an empty database the list shows only the intro text. The regex checks that no "N
		// movie" or "N movies" count line appears.
		Main m = main();
		String s = StartApp.screenText(m);
		assertTrue(s, s.contains("Tap the Plus button to add your first movie."));
		assertFalse(s, s.matches("(?s).*\\d+ movies?\n.*"));
		tapRow(m, 1);                       // the intro row opens the editor
		started(m, ItemEdit.class);
		click(m, R.id.fab);
		started(m, ItemEdit.class);
		click(m, R.id.header);
		started(m, ItemEdit.class);

		// Category 1 is shown as "Action" and format 1 as "DVD". Unset or empty fields, such as
		// region and cover, are left out of the detail line. The note is cut to its first 45
		// characters and ".." is added.
		long zulu = add("Zulu", 1, 4, "A very long note that runs on well past forty-six characters", 2, "", "Bob", 120,
				1, "", 0, "Shelf", "", "");
		add("alien", 3, "");
		add("Matrix", 0, 0, "", 1, "", "", -1, 0, "", 0, "", "", "");
		m = main();
		s = StartApp.screenText(m);
		// The default order is by name ignoring case, which is why "alien" comes before "Matrix".
		assertTrue(s, s.contains("3 movies\nalien\nMatrix\nWatched 1 time.\nZulu\n"
				+ "Action. DVD. 120 minutes. Loaned to Bob. Location: Shelf. Watched 2 times. \n"
				+ "A very long note that runs on well past forty..\n"));
		ListView list = (ListView) m.findViewById(R.id.listv);
		// Position 3 is Zulu because position 0 holds the count header.
		View row = list.getAdapter().getView(3, null, (ViewGroup) list);
		assertEquals(4f, ((RatingBar) row.findViewById(R.id.list_ratingbar)).getRating(), 0);

		tapRow(m, 0);                       // count header -> Stats
		next(m, Stats.class);
		tapRow(m, 3);
		assertEquals(zulu, started(m, ItemView.class).getLongExtra("_id", -1));
	}

	@Test
	public void addMovieSavesAndOffersAddAnother() {
		// A new movie has nothing to delete or mark as watched, so Delete is disabled and the
		// Watched button is invisible.
		Main m = main();
		click(m, R.id.fab);
		Intent edit = started(m, ItemEdit.class);
		ItemEdit e = open(ItemEdit.class, edit);
		assertFalse(e.findViewById(R.id.delete).isEnabled());
		assertEquals(View.INVISIBLE, e.findViewById(R.id.btnWatched).getVisibility());
		type(e, R.id.name, "Zulu ");
		type(e, R.id.note, "Great");
		type(e, R.id.watched, "2");
		type(e, R.id.loaned, "Bob");
		type(e, R.id.location, "Shelf");
		type(e, R.id.region, "1");
		type(e, R.id.running_time, "120");
		select(e, R.id.category, 1);
		select(e, R.id.format, 2);
		select(e, R.id.rated, 2);
		((RatingBar) e.findViewById(R.id.ratingbar)).setRating(4.5f);
		click(e, R.id.confirm);
		assertEquals("Your movie has been saved", text(e, R.id.status));
		// After a save, the Delete button is relabelled "Add Another" and starts a fresh, empty
		// editor.
		Button another = (Button) e.findViewById(R.id.delete);
		assertEquals("Add Another", another.getText().toString());
		click(e, R.id.delete);
		ItemEdit e2 = next(e, ItemEdit.class);
		assertEquals("", text(e2, R.id.name));
		type(e2, R.id.name, "alien");
		// The second editor is saved through confirm2, and its message appears in status2.
		click(e2, R.id.confirm2);
		assertEquals("Your movie has been saved", text(e2, R.id.status2));

		// No new Main is built here. The existing list must reload when it receives RESULT_OK for
		// the edit it started.
		shadowOf(m).receiveResult(edit, Activity.RESULT_OK, null);   // back on the list that showed the intro
		String s = StartApp.screenText(m);
		// The name "Zulu " was typed with a trailing space and is shown trimmed. Format position 2
		// shows as "Blu-ray".
		assertTrue(s, s.contains("2 movies\nalien\nZulu\n"
				+ "Action. Blu-ray. 120 minutes. Loaned to Bob. Location: Shelf. Watched 2 times. \nGreat\n"));
		ListView list = (ListView) m.findViewById(R.id.listv);
		View row = list.getAdapter().getView(2, null, (ViewGroup) list);
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_ratingbar).getVisibility());
		ItemView v = view(m, 2);
		assertEquals("Zulu", text(v, R.id.view_title));
		// Rated position 2 shows as "PG".
		assertTrue(text(v, R.id.view_main), text(v, R.id.view_main).contains("\nRated PG\n"));
		assertTrue(text(v, R.id.view_main).contains("\nRegion: 1\n"));
		assertEquals(4.5f, ((RatingBar) v.findViewById(R.id.view_ratingbar)).getRating(), 0);
	}

	@Test
	public void viewShowsMovieWatchesEditsAndWrapsInSortOrder() {
		long alpha = add("Alpha", 1, "");
		// Category 7 is shown as "Drama", format 2 as "Blu-ray" and rated 3 as "PG-13". Bravo sits
		// at list position 2, just after Alpha.
		long bravo = add("Bravo", 7, 3.5f, "Note here", 1, "123456", "Bob", 95, 2, "2", 3, "Shelf",
				"http://covers.example/bravo.jpg", "Stored summary");
		long charlie = add("Charlie", 2, "");
		ItemView v = view(main(), 2);
		assertEquals("Bravo", text(v, R.id.view_title));
		assertEquals("\nCategory: Drama\nBlu-ray\nRated PG-13\nWatched 1 time\nLoaned to: Bob"
				+ "\nRunning Time: 95 minutes\nRegion: 2\nLocation: Shelf\n\nNote here", text(v, R.id.view_main));
		assertEquals(3.5f, ((RatingBar) v.findViewById(R.id.view_ratingbar)).getRating(), 0);
		String footer = text(v, R.id.view_footer);
		assertTrue(footer, footer.matches("_+\nCreated on \\w{3} \\d+, \\d{4} \\d+:\\d\\d[AP]M\nLast updated .*"));
		// A stored cover URL makes the tmdb view visible and gives the thumbnail a controller.
		assertEquals(View.VISIBLE, v.findViewById(R.id.tmdb).getVisibility());     // stored cover shown
		assertNotNull(((SimpleDraweeView) v.findViewById(R.id.thumbnail)).getController());
		assertEquals("Stored summary", text(v, R.id.blurb));

		// The arrows follow the list's sort order: right goes to the next movie and left to the
		// previous one, wrapping at both ends.
		assertEquals(charlie, arrow(v, R.id.right_arrow));
		assertEquals(alpha, arrow(v, R.id.left_arrow));
		ItemView first = open(ItemView.class, new Intent().putExtra("_id", alpha));
		assertEquals(charlie, arrow(first, R.id.left_arrow));          // wraps to the last
		ItemView last = open(ItemView.class, new Intent().putExtra("_id", charlie));
		assertEquals(alpha, arrow(last, R.id.right_arrow));            // wraps to the first
		assertEquals(bravo, arrow(last, R.id.left_arrow));

		click(v, R.id.edit);
		assertEquals(bravo, started(v, ItemEdit.class).getLongExtra("_id", -1));
		// Plus adds one to the watched count and closes the screen. The reopened view shows 1
		// raised to 2.
		click(v, R.id.plus);
		assertTrue(v.isFinishing());
		v = view(main(), 2);
		assertTrue(text(v, R.id.view_main), text(v, R.id.view_main).contains("\nWatched 2 times\n"));
	}

	@Test
	public void editMarkWatchedAndDeleteAfterConfirm() {
		add("Alpha", 1, "");
		// Category 4, format 5 and rated 4 come back as the same spinner positions, so stored
		// values are used directly as spinner indexes.
		add("Bravo", 4, 2, "Old note", 3, "", "", 100, 5, "", 4, "", "", "");
		ItemView v = view(main(), 2);
		click(v, R.id.edit);
		ItemEdit e = next(v, ItemEdit.class);
		assertEquals("Edit Movie", text(e, R.id.header));
		assertEquals("Bravo", text(e, R.id.name));
		assertEquals("Old note", text(e, R.id.note));
		assertEquals("3", text(e, R.id.watched));
		assertEquals("100", text(e, R.id.running_time));
		assertEquals(4, selected(e, R.id.category));
		assertEquals(5, selected(e, R.id.format));
		assertEquals(4, selected(e, R.id.rated));
		assertEquals(2f, ((RatingBar) e.findViewById(R.id.ratingbar)).getRating(), 0);
		assertEquals(View.VISIBLE, e.findViewById(R.id.btnWatched).getVisibility());
		type(e, R.id.name, "Bravo II");
		click(e, R.id.confirm);
		// Saving an existing movie finishes the editor with RESULT_OK and also starts Main.
		assertTrue(e.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(e).getResultCode());
		String s = StartApp.screenText(next(e, Main.class));
		assertTrue(s, s.contains("2 movies\nAlpha\nBravo II\nComedy. Digital. 100 minutes. Watched 3 times. \nOld note\n"));

		for (String times : new String[] { "Watched 1 time.", "Watched 2 times." }) {   // from unset, then +1
			// Alpha at position 1 is marked watched twice, from -1 to 1 and then from 1 to 2. Each
			// pass finishes the editor, and a new Main shows the count.
			v = view(main(), 1);
			click(v, R.id.edit);
			e = next(v, ItemEdit.class);
			click(e, R.id.btnWatched);
			assertTrue(e.isFinishing());
			s = StartApp.screenText(main());
			assertTrue(s, s.contains("\nAlpha\n" + times + "\n"));
		}

		v = view(main(), 2);
		click(v, R.id.edit);
		e = next(v, ItemEdit.class);
		click(e, R.id.delete);
		AlertDialog d = dialog();
		assertEquals("Are you sure you want to delete this movie?", shadowOf(d).getMessage().toString());
		// Choosing No leaves both movies in place, so a newly built Main still counts two.
		press(d, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(StartApp.screenText(main()).contains("2 movies\n"));
		click(e, R.id.delete);
		// Choosing Yes deletes the movie and starts Main, which now shows the singular "1 movie".
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		s = StartApp.screenText(next(e, Main.class));
		assertTrue(s, s.contains("1 movie\nAlpha\n"));
		assertFalse(s, s.contains("Bravo"));
	}

	@Test
	public void settingsSortFormatHideAndThemes() {
		long alpha = add("Alpha", 1, "");
		long bravo = add("Bravo", 5, "777");
		add("Charlie", 0, 3, "", -1, "888", "", -1, 0, "", 0, "", "http://covers.example/c.jpg", "Kept summary");

		Main m = main();
		shadowOf(m).clickMenuItem(1);
		Settings s = next(m, Settings.class);
		// With nothing saved yet, the sort spinner starts at position 5 and the hide box is
		// unchecked.
		assertEquals(5, selected(s, R.id.chcSort));
		assertFalse(((CheckBox) s.findViewById(R.id.chk_hide)).isChecked());
		// Theme 0 changes the background at once and shows no dialog. Theme 3 only shows a dialog
		// saying it is not available.
		click(s, R.id.btnTheme0);
		assertEquals(R.drawable.back_gradient_blue,
				shadowOf(s.findViewById(R.id.baselayout).getBackground()).getCreatedFromResId());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		click(s, R.id.btnTheme3);
		AlertDialog d = dialog();
		assertEquals("Not Available in Free Version", shadowOf(d).getTitle().toString());
		press(d, DialogInterface.BUTTON_POSITIVE);
		assertFalse(d.isShowing());

		// Sorting by rating gives Bravo 5, Charlie 3, Alpha 1. Format 2 becomes the default for
		// new movies, and covers are hidden.
		m = settings(2, 2, true);             // Highest Rated, Blu-ray, hide
		String text = StartApp.screenText(m);
		assertTrue(text, text.contains("3 movies\nBravo\nCharlie\nAlpha\n"));
		ItemView v = view(m, 2);
		// From Charlie, the arrows now follow the rating order: right leads to Alpha and left
		// leads to Bravo.
		assertEquals(alpha, arrow(v, R.id.right_arrow));
		assertEquals(bravo, arrow(v, R.id.left_arrow));
		// Charlie's stored cover is still shown even with the hide setting on.
		assertEquals(View.VISIBLE, v.findViewById(R.id.tmdb).getVisibility());   // stored cover still shown
		assertEquals("Kept summary", text(v, R.id.blurb));
		click(m, R.id.fab);
		assertEquals(2, selected(next(m, ItemEdit.class), R.id.format));
		shadowOf(m).clickMenuItem(1);
		s = next(m, Settings.class);
		assertEquals(2, selected(s, R.id.chcSort));
		assertEquals(2, selected(s, R.id.format));
		assertTrue(((CheckBox) s.findViewById(R.id.chk_hide)).isChecked());

		// Bravo has a barcode but no stored cover. With hide on, neither its view nor its editor
		// sets a thumbnail controller; with hide off, both do. The tmdb view stays gone either
		// way.
		for (boolean hide : new boolean[] { true, false }) {
			settings(2, 0, hide);
			ItemView iv = open(ItemView.class, new Intent().putExtra("_id", bravo));
			ItemEdit ie = open(ItemEdit.class, new Intent().putExtra("_id", bravo));
			assertEquals(hide, ((SimpleDraweeView) iv.findViewById(R.id.thumbnail)).getController() == null);
			assertEquals(hide, ((SimpleDraweeView) ie.findViewById(R.id.thumbnail)).getController() == null);
			assertEquals(View.GONE, iv.findViewById(R.id.tmdb).getVisibility());
		}
	}
}
