/*
 * Robolectric tests drive the Backup and Restore screens through Main's Tools tab against the
 * backup server. They cover a full round trip of movie and wish-list rows, the input checks,
 * listing and deleting backups, and how failures are shown. Static helpers open the screens and
 * poll the main looper until background results appear. Other helpers read each store's rows as
 * text and route every connection to a refused local proxy. Databases and saved name and email
 * carry over between steps within a test, so the order of steps matters.
 */
package com.syviza.moviefree;

import static com.syviza.moviefree.CollectionTest.next;
import static com.syviza.moviefree.CollectionTest.text;
import static com.syviza.moviefree.CollectionTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Backup to the app's server and Restore from it, both from Main -> Tools. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	/** Two movies and two wish-list movies go up; the stores are emptied; Restore brings them all back. */
	@Test
	public void backupThenRestoreBringsEverythingBack() {
		// The first movie has accented and typographic characters, a loan, a location and a watch
		// count. The second uses -1 for watched and running time and empty text, so both full and
		// default values must survive the round trip.
		DbAdapter db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		db.createNote("Amélie", "p-1", 4, 4.5f, "Director's cut", 2, "3344", "Bob", 122, 2, "2", 3, "Shelf",
				"http://covers.example/amelie.jpg", "A shy waitress’s plan — in Montmartre.");
		db.createNote("Zulu ~ 1964", "p-2", 1, 3f, "", -1, "", "", -1, 0, "", 0, "", "", "");
		db.close();
		WishDb wish = new WishDb(RuntimeEnvironment.getApplication()).open();
		wish.createNote("Romeo + Juliet", "w-1", 5, 3.5f, "Baz’s one", "5566", "http://covers.example/romeo.jpg", "Verona Beach.");
		wish.createNote("Brazil", "w-2", 4, 0f, "", "", "", "");
		wish.close();
		// Both stores are snapshotted before the backup so the restored rows can be compared
		// column by column, leaving out _id.
		List<String> movies = rows(false), wishes = rows(true);

		Backup b = tools(R.id.btn_export, Backup.class);
		type(b, R.id.export_name, "Ann Lee");
		type(b, R.id.export_email, "ann+movies@example.com");
		b.findViewById(R.id.export_send).performClick();
		// The status text fills only when the background send returns, so the test waits for it.
		await(() -> text(b, R.id.status).length() > 0);
		assertEquals("2 movies successfully exported\n2 wish list movies exported", text(b, R.id.status));
		assertEquals("Back to Tools", text(b, R.id.export_send));

		db = new DbAdapter(RuntimeEnvironment.getApplication()).open();
		// Row ids 1 and 2 are the ones autoincrement gave the two inserts above in each store;
		// deleting them empties both.
		for (int i = 1; i <= 2; i++) db.deleteNote(i);
		db.close();
		wish = new WishDb(RuntimeEnvironment.getApplication()).open();
		for (int i = 1; i <= 2; i++) wish.deleteNote(i);
		wish.close();
		assertEquals(0, rows(false).size() + rows(true).size());

		Restore r = find(); // name and email come from the backup
		String shown = StartApp.screenText(r);
		assertTrue(shown, shown.contains("2 movies and 2 wishlist movies backed up on "));
		// The restore button is on a row view built by the helper row; the result arrives as a
		// toast, and then Restore starts Main.
		row(r, 0).findViewById(R.id.restore).performClick();
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Imported 2 movies\n2 wish list movies\n", ShadowToast.getTextOfLatestToast());
		Main m = next(r, Main.class);
		shown = StartApp.screenText(m);
		// The summary line is built from the stored positions: category 4, format 2, running time
		// 122, the loan, the location and watched 2.
		assertTrue(shown, shown.contains("2 movies\nAmélie\nComedy. Blu-ray. 122 minutes. Loaned to Bob. Location: Shelf."
				+ " Watched 2 times. \nDirector's cut\nZulu ^ 1964\n"));
		m.findViewById(R.id.tab4).performClick();
		shown = StartApp.screenText(next(m, Wishlist.class));
		assertTrue(shown, shown.contains("2 movies\nRomeo + Juliet\n"));
		assertTrue(shown, shown.contains("\nBrazil\n"));
		movies.set(1, movies.get(1).replace("Zulu ~", "Zulu ^")); // Backup sends '~' in a title as '^'
		// Apart from that title, every column but _id must match the snapshot, dates included,
		// because restore writes the backup's dates rather than now.
		assertEquals(movies, rows(false));
		assertEquals(wishes, rows(true));
	}

	/** Empty name or email stop both screens; an unknown user has no backups; a backup is deleted only after OK. */
	@Test
	public void checksNoBackupsAndDeleteAfterConfirm() {
		Backup b = tools(R.id.btn_export, Backup.class);
		// With both fields empty the name is checked first, then the email; each failure is an
		// alert dialog, and nothing is sent.
		b.findViewById(R.id.export_send).performClick();
		assertEquals("Please enter a Name", message());
		type(b, R.id.export_name, "Bea");
		b.findViewById(R.id.export_send).performClick();
		assertEquals("Please enter an Email Address or something unique", message());
		assertEquals("Backup", text(b, R.id.export_send)); // nothing sent
		Restore r = tools(R.id.btn_import, Restore.class);
		assertEquals("", text(r, R.id.import_name)); // only an export that passed saves them
		r.findViewById(R.id.import_send).performClick();
		assertEquals("Please enter a Name", message());
		type(r, R.id.import_name, "Bea");
		r.findViewById(R.id.import_send).performClick();
		assertEquals("Please enter the email address you specified when exporting", message());
		type(r, R.id.import_email, "bea@example.com");
		r.findViewById(R.id.import_send).performClick();
		await(() -> text(r, R.id.note).length() > 0);
		// When no backups exist, the note repeats the name and email that were searched.
		assertEquals("No backups found with name=Bea and email=bea@example.com", text(r, R.id.note));

		// No name or email is typed here, yet the export passes its checks, so the fields come
		// prefilled from what Restore just used; this makes two empty backups under that name.
		for (int i = 0; i < 2; i++) {
			Backup b2 = tools(R.id.btn_export, Backup.class);
			b2.findViewById(R.id.export_send).performClick();
			await(() -> text(b2, R.id.status).length() > 0);
			assertEquals("0 movies successfully exported\n0 wish list movies exported", text(b2, R.id.status));
		}
		Restore r2 = find();
		ListView lv = r2.findViewById(R.id.listv);
		assertEquals(2, lv.getCount());
		row(r2, 1).findViewById(R.id.delete).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Are you sure you want to delete this backup?", shadowOf(d).getMessage().toString());
		// Cancel in the confirm dialog leaves both backups; a fresh find asks the server again to
		// prove nothing was deleted.
		d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(2, find().<ListView>findViewById(R.id.listv).getCount());
		row(r2, 1).findViewById(R.id.delete).performClick();
		// After OK the wait needs both the note and an adapter, because the list reloads after the
		// delete; the count is then checked on this screen and on a fresh find.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> text(r2, R.id.note).length() > 0 && lv.getAdapter() != null);
		assertEquals("Backup has been deleted", text(r2, R.id.note));
		assertEquals(1, lv.getCount());
		assertEquals(1, find().<ListView>findViewById(R.id.listv).getCount());
	}

	/** A refused backup, and Restore with no network, say they failed; Restore asks over https. */
	@Test
	public void failuresAreToldNotHidden() {
		Backup b = tools(R.id.btn_export, Backup.class);
		type(b, R.id.export_name, " "); // passes the screen's check, not the server's
		type(b, R.id.export_email, "cy@example.com");
		b.findViewById(R.id.export_send).performClick();
		await(() -> text(b, R.id.status).length() > 0);
		// The refusal shows the server's HTTP status line after the prefix.
		assertEquals("Unable to export:\nHTTP/1.1 400 Bad Request", text(b, R.id.status));

		// This backup succeeds, so find has a row to restore.
		Backup b2 = tools(R.id.btn_export, Backup.class);
		type(b2, R.id.export_name, "Cy");
		b2.findViewById(R.id.export_send).performClick();
		await(() -> text(b2, R.id.status).length() > 0);
		Restore r = find();
		// Restore runs with every connection refused; the first address recorded shows which URL
		// and scheme the request used.
		List<URI> asked = offline(() -> {
			row(r, 0).findViewById(R.id.restore).performClick();
			await(() -> ShadowToast.getTextOfLatestToast() != null);
		});
		assertEquals("Unable to import.\nPlease email info@moviecollection.example for assistance.",
				ShadowToast.getTextOfLatestToast());
		// On failure the screen stays where it is: nothing is started and the progress bar is
		// hidden again.
		assertNull(shadowOf(r).getNextStartedActivity()); // not sent to Main
		assertEquals(View.GONE, r.findViewById(R.id.progressBar1).getVisibility());
		assertTrue(asked.toString(), asked.get(0).toString().startsWith("https://moviecollection.example/movie/a102/restore?"));

		// Find Backups with no network reports the failure in the note, not in a toast.
		offline(() -> {
			r.findViewById(R.id.import_send).performClick();
			await(() -> text(r, R.id.note).length() > 0);
		});
		assertEquals("Unable to connect to the server\n\nPlease try again later", text(r, R.id.note));
		assertEquals(View.GONE, r.findViewById(R.id.progressBar1).getVisibility());
	}

	/** Runs the steps with no network (every connection refused); returns the addresses asked for. */
	static List<URI> offline(Runnable steps) {
		// Replaces the process-wide proxy selector, so every URL opened through it is recorded and
		// sent to port 1 on loopback. The list is copy-on-write because the app's background
		// threads add to it while the test thread reads. The old selector comes back in finally,
		// even when an assertion inside steps fails.
		ProxySelector was = ProxySelector.getDefault();
		List<URI> asked = new CopyOnWriteArrayList<URI>();
		ProxySelector.setDefault(new ProxySelector() {
			public List<Proxy> select(URI uri) {
				asked.add(uri);
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
			}
			public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
		});
		try {
			steps.run();
		} finally {
			ProxySelector.setDefault(was);
		}
		return asked;
	}

	/** Main -> Tools tab -> the button -> its screen. */
	static <T extends Activity> T tools(int button, Class<T> cls) {
		// A new Main is built for each call, then the Tools tab opens the Dashboard, whose button
		// starts the screen asked for.
		Main m = Robolectric.buildActivity(Main.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		m.findViewById(R.id.tab3).performClick();
		Dashboard d = next(m, Dashboard.class);
		d.findViewById(button).performClick();
		return next(d, cls);
	}

	/** Restore with the saved name and email: Find Backups, until the list or the note shows. */
	static Restore find() {
		Restore r = tools(R.id.btn_import, Restore.class);
		// Find Backups is pressed without typing, relying on the name and email saved by an
		// earlier screen.
		r.findViewById(R.id.import_send).performClick();
		ListView lv = r.findViewById(R.id.listv);
		// The wait ends on whichever comes first: a list adapter when backups exist, or a note
		// when there are none or an error occurred.
		await(() -> lv.getAdapter() != null || text(r, R.id.note).length() > 0);
		return r;
	}

	static android.view.View row(Restore r, int position) {
		ListView lv = r.findViewById(R.id.listv);
		// The row view is built straight from the adapter, so it exists whether or not the list
		// has been laid out.
		return lv.getAdapter().getView(position, null, lv);
	}

	static void await(BooleanSupplier done) {
		// Polls at most 200 times; each round runs 50 ms of main-looper time and sleeps 50 ms of
		// real time for background threads, about 10 s in all, before the assertion fails with
		// timed out.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
			try { Thread.sleep(50); } catch (InterruptedException e) { throw new AssertionError(e); }
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	/**
	 * Gives the message of the most recent alert dialog as plain text.
	 */
	static String message() { return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString(); }

	/** Every stored row (wish list or movies) by name, each column but _id, as text. */
	static List<String> rows(boolean wishList) {
		WishDb w = new WishDb(RuntimeEnvironment.getApplication());
		DbAdapter d = new DbAdapter(RuntimeEnvironment.getApplication());
		// Only the store asked for is opened, and only that one is closed below, because the
		// unopened adapter has no helper to close.
		Cursor c = wishList ? w.open().getItemsAsc() : d.open().getItemsAsc();
		List<String> rows = new ArrayList<String>();
		while (c.moveToNext()) {
			StringBuilder s = new StringBuilder();
			// Starting at column 1 skips _id, whose values change across delete and restore. For
			// the wish list every table column is read, because its getItemsAsc asks for all
			// columns, and rows come ordered by name.
			for (int i = 1; i < c.getColumnCount(); i++) s.append(c.getString(i)).append('|');
			rows.add(s.toString());
		}
		c.close();
		if (wishList) w.close(); else d.close();
		return rows;
	}
}
