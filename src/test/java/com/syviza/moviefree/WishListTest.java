package com.syviza.moviefree;

import static com.syviza.moviefree.CollectionTest.next;
import static com.syviza.moviefree.CollectionTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The wish list (Wishlist, reached from Main's tab4) and its editor WishEdit, local parts. */
@RunWith(RobolectricTestRunner.class)
public class WishListTest {
	private static final String COVER = "http://covers.example/alien.jpg";

	/** List, add two through the form (Save, Add Another, Done), stored cover/summary shown, edit. */
	@Test
	public void addListAndEdit() {
		Wishlist list = wishlist();
		assertTrue(text(list).contains("Keep track of your wish list"));
		list.findViewById(R.id.fab).performClick();
		Intent toEdit = shadowOf(list).peekNextStartedActivity();
		WishEdit edit = next(list, WishEdit.class);
		assertEquals("Done", text(edit, R.id.share));
		assertFalse(edit.findViewById(R.id.delete).isEnabled());
		fill(edit, "Alien", 10, 4f, "Director's cut", COVER, "In space no one can hear you scream.");
		edit.findViewById(R.id.confirm).performClick();
		assertEquals("Added to Wish List", text(edit, R.id.status));
		assertEquals("Add Another", text(edit, R.id.delete));
		edit.findViewById(R.id.delete).performClick();
		WishEdit edit2 = next(edit, WishEdit.class);
		fill(edit2, "Brazil", 4, 3.5f, "", "", "");
		edit2.findViewById(R.id.confirm2).performClick();
		shadowOf(list).receiveResult(toEdit, Activity.RESULT_CANCELED, null); // back key: the list reloads
		String shown = text(list);
		assertTrue(shown, shown.contains("2 movies\nBrazil\nComedy\nAlien\nHorror \nDirector's cut\n"));
		ListView lv = list.findViewById(R.id.listv);
		assertEquals(3, lv.getCount());
		assertEquals(View.VISIBLE, row(lv, 1).findViewById(R.id.list_ratingbar).getVisibility());
		edit2.findViewById(R.id.share).performClick(); // Done
		list = next(edit2, Wishlist.class);
		assertEquals(shown, text(list));
		lv = list.findViewById(R.id.listv);
		assertTrue(((RatingBar) row(lv, 2).findViewById(R.id.list_ratingbar)).getRating() == 4f);
		SimpleDraweeView icon = row(lv, 2).findViewById(R.id.icon);
		assertTrue(String.valueOf(icon.getController()), String.valueOf(icon.getController()).contains(COVER));

		edit = open(list, 2);
		assertEquals("Edit Wish List Movie", text(edit, R.id.header));
		assertEquals("Alien", text(edit, R.id.name));
		assertEquals("Director's cut", text(edit, R.id.note));
		assertEquals(COVER, text(edit, R.id.cover_url));
		assertEquals("In space no one can hear you scream.", text(edit, R.id.summary));
		assertEquals(10, ((Spinner) edit.findViewById(R.id.category)).getSelectedItemPosition());
		assertTrue(((RatingBar) edit.findViewById(R.id.wine_ratingbar)).getRating() == 4f);
		((EditText) edit.findViewById(R.id.name)).setText("Aliens");
		edit.findViewById(R.id.confirm).performClick();
		assertTrue(edit.isFinishing());
		shown = text(next(edit, Wishlist.class));
		assertTrue(shown, shown.contains("2 movies\nBrazil\nComedy\nAliens\nHorror "));
	}

	/** Delete and "bought" each ask first: Cancel keeps the movie; OK deletes it, or moves it into the collection. */
	@Test
	public void deleteAndBoughtAfterConfirm() {
		Wishlist list = wishlist();
		add(list, "Alien", COVER, "Space horror.");
		add(list, "Brazil", "", "");
		add(list, "Casablanca", "", "");
		list = wishlist();
		assertTrue(text(list).contains("3 movies\nCasablanca\nBrazil\nAlien\n"));

		WishEdit edit = open(list, 2);
		assertEquals("Bought", text(edit, R.id.share));
		edit.findViewById(R.id.delete).performClick();
		dialog("Confirm Delete", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(text(wishlist()).contains("3 movies\n"));
		edit.findViewById(R.id.delete).performClick();
		dialog("Confirm Delete", DialogInterface.BUTTON_POSITIVE);
		String shown = text(next(edit, Wishlist.class));
		assertTrue(shown, shown.contains("2 movies\nCasablanca\nAlien\n") && !shown.contains("Brazil"));

		edit = open(wishlist(), 2);
		edit.findViewById(R.id.share).performClick();
		dialog("Confirm Bought", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(text(wishlist()).contains("2 movies\n"));
		edit.findViewById(R.id.share).performClick();
		dialog("Confirm Bought", DialogInterface.BUTTON_POSITIVE);
		Intent toMain = shadowOf(edit).getNextStartedActivity();
		assertEquals(Main.class.getName(), toMain.getComponent().getClassName());
		Main main = Robolectric.buildActivity(Main.class, toMain).setup().get();
		shown = text(main);
		assertTrue(shown, shown.contains("1 movie\nAlien\n"));
		shown = text(wishlist());
		assertTrue(shown, shown.contains("1 movie\nCasablanca\n") && !shown.contains("Alien"));
		DbAdapter db = new DbAdapter(main).open();
		android.database.Cursor c = db.getItemsAsc();
		assertTrue(c.moveToFirst());
		assertEquals(COVER, c.getString(16));
		assertEquals("Space horror.", c.getString(17));
		c.close();
		db.close();
	}

	private static Wishlist wishlist() {
		Main main = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		main.findViewById(R.id.tab4).performClick();
		return next(main, Wishlist.class);
	}

	private static void add(Wishlist list, String name, String cover, String summary) {
		list.findViewById(R.id.fab).performClick();
		WishEdit edit = next(list, WishEdit.class);
		fill(edit, name, 0, 0f, "", cover, summary);
		edit.findViewById(R.id.confirm).performClick();
	}

	private static WishEdit open(Wishlist list, int position) {
		ListView lv = list.findViewById(R.id.listv);
		lv.performItemClick(row(lv, position), position, lv.getItemIdAtPosition(position));
		return next(list, WishEdit.class);
	}

	private static void fill(WishEdit e, String name, int cat, float rating, String note, String cover, String summary) {
		((EditText) e.findViewById(R.id.name)).setText(name);
		((Spinner) e.findViewById(R.id.category)).setSelection(cat);
		((RatingBar) e.findViewById(R.id.wine_ratingbar)).setRating(rating);
		((EditText) e.findViewById(R.id.note)).setText(note);
		((EditText) e.findViewById(R.id.cover_url)).setText(cover);
		((EditText) e.findViewById(R.id.summary)).setText(summary);
	}

	private static void dialog(String title, int button) {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		assertEquals(title, shadowOf(d).getTitle().toString());
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Activity a) {
		return StartApp.screenText(a);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
