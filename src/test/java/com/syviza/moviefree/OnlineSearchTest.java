/*
 * Tests the three online searches reached from Main's second tab. The Search screen rejects blank
 * text, then starts a result activity whose reply arrives asynchronously, so results polls the
 * main looper until the list has an adapter. Each result row offers collection and wish-list
 * buttons that open an editor filled with the title, cover URL and summary. Each result screen
 * also has its own search box, submitted through the keyboard action, for a follow-up search.
 * Offline runs expect a connection-failure message with the spinner hidden. Screen navigation and
 * row building come from CollectionTest's next and row helpers.
 */
package com.syviza.moviefree;

import static com.syviza.moviefree.CollectionTest.next;
import static com.syviza.moviefree.CollectionTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Search screen's online searches (TMDB movies, TMDB TV, the app server's shop2). */
@RunWith(RobolectricTestRunner.class)
public class OnlineSearchTest {
	/**
	 * Expected thumbnail and cover_url values are this prefix followed by the poster path.
	 */
	private static final String TMDB = "http://image.tmdb.org/t/p/w185";

	/** "star" lists two movies; a row fills ItemEdit and WishEdit; cleared box, then no match. */
	@Test
	public void movieSearch() {
		// The query has spaces on both sides, yet it still returns the two expected hits.
		SearchOnlineActivity a = search(R.id.txtSearchOnline, R.id.btnSearchOnline, " star ", SearchOnlineActivity.class);
		ListView lv = results(a);
		assertEquals(2, lv.getCount());
		assertTrue(text(a), text(a).contains("Star Wars\nRelease Date: May 25, 1977\nA farm boy is pulled into a rebellion"
				+ " against a galactic empire.\nAdd to Collection\nAdd to Wish List\nStar Trek\nRelease Date: May 06, 2009\n"));
		// The fromEditScreen view is gone in rows from a search started on the Search screen.
		assertEquals(View.GONE, row(lv, 0).findViewById(R.id.fromEditScreen).getVisibility());
		assertThumb(row(lv, 1), TMDB + "/star-trek.jpg");
		String blurb = "The young crew of the Enterprise faces a Romulan from the future.";
		assertForm(click(a, lv, 1, R.id.addCollection, ItemEdit.class), "Star Trek", TMDB + "/star-trek.jpg", blurb);
		assertForm(click(a, lv, 1, R.id.addWishlist, WishEdit.class), "Star Trek", TMDB + "/star-trek.jpg", blurb);

		EditText box = a.findViewById(R.id.search);
		// An ACTION_UP at the box's right edge, 5 pixels down, lands on the clear control and
		// empties the box.
		box.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, box.getRight(), 5, 0)); // clear button
		assertEquals("", box.getText().toString());
		// An empty box on this screen shows a toast. The Search screen uses a dialog instead.
		a.findViewById(R.id.btnSearch).performClick();
		assertEquals("Please enter a movie title to search for", ShadowToast.getTextOfLatestToast());
		noMatch(a, "Jaws 9", "No movies found matching: Jaws 9\n\nTry a different search");
	}

	/** "a" lists two TV shows (no date); a row fills ItemEdit and WishEdit; then no match. */
	@Test
	public void tvSearch() {
		// TV rows have no release-date line, so the title is followed directly by the summary.
		SearchTVActivity a = search(R.id.txtSearchTV, R.id.btnSearchTV, "a", SearchTVActivity.class);
		ListView lv = results(a);
		assertEquals(2, lv.getCount());
		assertTrue(text(a), text(a).contains("Breaking Bad\nA chemistry teacher with a terminal diagnosis turns to making"
				+ " drugs.\nAdd to Collection\nAdd to Wish List\nStar Trek\nThe crew of the starship"));
		assertThumb(row(lv, 0), TMDB + "/breaking-bad.jpg");
		String blurb = "The crew of the starship Enterprise explores the galaxy on a five-year mission.";
		assertForm(click(a, lv, 1, R.id.addCollection, ItemEdit.class), "Star Trek", TMDB + "/star-trek-tos.jpg", blurb);
		assertForm(click(a, lv, 1, R.id.addWishlist, WishEdit.class), "Star Trek", TMDB + "/star-trek-tos.jpg", blurb);
		noMatch(a, "Seinfeld", "No TV Shows found matching: Seinfeld\n\nTry a different search");
	}

	/** "star" lists two catalogue movies with barcodes; a row saved from ItemEdit and WishEdit keeps it. */
	@Test
	public void altSearch() {
		SearchOnlineAltActivity a = search(R.id.txtSearchOnline2, R.id.btnSearchOnline2, "star", SearchOnlineAltActivity.class);
		ListView lv = results(a);
		assertEquals(2, lv.getCount());
		assertTrue(text(a), text(a).contains("Star Trek\nBarcode: 097363412742\nA young crew takes the Enterprise out to"
				+ " stop a Romulan bent on revenge.\nAdd to Collection\nAdd to Wish List\nStar Wars: A New Hope\n"
				+ "Barcode: 024543617907\n"));
		String cover = "http://covers.example/movie/thumbs/024543617907.jpg";
		assertThumb(row(lv, 1), cover);
		String blurb = "A farm boy joins a smuggler and a princess to destroy the Empire's battle station.";

		ItemEdit e = click(a, lv, 1, R.id.addCollection, ItemEdit.class);
		assertForm(e, "Star Wars: A New Hope", cover, blurb);
		// The save is checked in the database as well as on screen: the barcode lookup must return
		// the row, and column 1 holds its name.
		e.findViewById(R.id.confirm).performClick();
		assertEquals("Your movie has been saved", ((TextView) e.findViewById(R.id.status)).getText().toString());
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		Cursor c = db.getItemsBarcode("024543617907");
		assertTrue(c.moveToFirst());
		assertEquals("Star Wars: A New Hope", c.getString(1));
		c.close();
		db.close();

		WishEdit w = click(a, lv, 1, R.id.addWishlist, WishEdit.class);
		assertForm(w, "Star Wars: A New Hope", cover, blurb);
		// The wish-list save is checked in WishDb, which has only this row, so the first row from
		// getItemsAsc must carry both the name and the barcode.
		w.findViewById(R.id.confirm).performClick();
		WishDb wish = new WishDb(RuntimeEnvironment.getApplication()).open();
		c = wish.getItemsAsc();
		assertTrue(c.moveToFirst());
		assertEquals("Star Wars: A New Hope", c.getString(c.getColumnIndexOrThrow("name")));
		assertEquals("024543617907", c.getString(c.getColumnIndexOrThrow("barcode")));
		c.close();
		wish.close();
		noMatch(a, "Citizen Kane", "No movies found matching: Citizen Kane\n\nTry a different search");
	}

	/** With no network, each online search stops its spinner and says it could not connect. */
	@Test
	public void offlineSearchesSaySo() {
		int[][] boxes = { { R.id.txtSearchOnline, R.id.btnSearchOnline }, { R.id.txtSearchTV, R.id.btnSearchTV },
				{ R.id.txtSearchOnline2, R.id.btnSearchOnline2 } };
		Class<?>[] screens = { SearchOnlineActivity.class, SearchTVActivity.class, SearchOnlineAltActivity.class };
		for (int i = 0; i < 3; i++) {
			// The lambda needs an effectively final copy of the loop index.
			int n = i;
			BackupTest.offline(() -> {
				Activity a = search(boxes[n][0], boxes[n][1], "star", screens[n].asSubclass(Activity.class));
				TextView status = a.findViewById(R.id.status);
				// The failure is reported asynchronously, so the check waits until the status has
				// some text.
				BackupTest.await(() -> status.getText().length() > 0);
				assertEquals("Unable to connect to the server\n\nPlease try again later", status.getText().toString());
				assertEquals(View.GONE, a.findViewById(R.id.progressBar1).getVisibility());
			});
		}
	}

	/** The Search screen asks for text before any online search opens. */
	@Test
	public void emptyBoxes() {
		int[][] boxes = { { R.id.txtSearchOnline, R.id.btnSearchOnline }, { R.id.txtSearchTV, R.id.btnSearchTV },
				{ R.id.txtSearchOnline2, R.id.btnSearchOnline2 } };
		Search s = searchScreen();
		for (int[] b : boxes) {
			((EditText) s.findViewById(b[0])).setText("  ");
			s.findViewById(b[1]).performClick();
			AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(d);
			assertEquals("Please enter something", shadowOf(d).getMessage().toString());
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			// Resetting clears the latest dialog, so the next box cannot pass by reading this one.
			// No activity may be started.
			ShadowAlertDialog.reset();
			assertEquals(null, shadowOf(s).getNextStartedActivity());
		}
	}

	private static Search searchScreen() {
		Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// tab2 on Main opens the Search screen.
		main.findViewById(R.id.tab2).performClick();
		return next(main, Search.class);
	}

	private static <T extends Activity> T search(int box, int button, String query, Class<T> cls) {
		Search s = searchScreen();
		((EditText) s.findViewById(box)).setText(query);
		s.findViewById(button).performClick();
		return next(s, cls);
	}

	/** Waits (bounded) for the Volley reply to fill the list. */
	private static ListView results(Activity a) {
		ListView lv = a.findViewById(R.id.listv);
		// This waits at most 400 passes of 25 ms, about 10 seconds. Each pass idles the main
		// looper so the reply's callback can run there. An interrupt becomes a test failure.
		for (int i = 0; i < 400 && lv.getAdapter() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		assertNotNull("no search results arrived", lv.getAdapter());
		// The spinner must be hidden once results are shown.
		assertEquals(View.GONE, a.findViewById(R.id.progressBar1).getVisibility());
		return lv;
	}

	/** A new search typed in the screen's own box, sent by the keyboard's action, that finds nothing. */
	private static void noMatch(Activity a, String query, String message) {
		EditText box = a.findViewById(R.id.search);
		box.setText(query);
		// Masking the IME options gives the box's configured action, so this fires the same action
		// as the keyboard key. An empty adapter still counts as a reply for results.
		box.onEditorAction(box.getImeOptions() & EditorInfo.IME_MASK_ACTION);
		assertEquals(0, results(a).getCount());
		TextView status = a.findViewById(R.id.status);
		assertEquals(View.VISIBLE, status.getVisibility());
		assertEquals(message, status.getText().toString());
	}

	private static <T extends Activity> T click(Activity a, ListView lv, int position, int button, Class<T> cls) {
		row(lv, position).findViewById(button).performClick();
		return next(a, cls);
	}

	private static void assertForm(Activity e, String name, String cover, String summary) {
		assertEquals(name, ((TextView) e.findViewById(R.id.name)).getText().toString());
		assertEquals(cover, ((TextView) e.findViewById(R.id.cover_url)).getText().toString());
		assertEquals(summary, ((TextView) e.findViewById(R.id.summary)).getText().toString());
		// The thumbnail is part of the editor's own layout, so it is found from the window's decor
		// view.
		assertThumb(e.getWindow().getDecorView(), cover);
	}

	private static void assertThumb(View v, String url) {
		SimpleDraweeView thumb = v.findViewById(R.id.thumbnail);
		// The controller's string form contains the image URL it loads, and that string also
		// serves as the failure message.
		assertTrue(String.valueOf(thumb.getController()), String.valueOf(thumb.getController()).contains(url));
	}

	private static String text(Activity a) {
		return StartApp.screenText(a);
	}
}
