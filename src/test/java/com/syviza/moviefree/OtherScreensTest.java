/*
 * Builds activities under Robolectric from explicit intents. It then checks the URLs their
 * WebViews load, the screens their "pBridge" objects start, and what the export and import round
 * trip stores. The helpers keep no state of their own. open builds and sets up a screen, url reads
 * the last URL its WebView loaded, and bridge calls a bridge method by reflection. await idles the
 * main looper while it polls for work finished outside the test thread. Replies to network calls
 * come from StubServer, which TestApp starts in onCreate.
 */
package com.syviza.moviefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.syviza.moviefree.stub.StubServer;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Screens from other versions that nothing in this version opens, each started as
 * Android starts it, and crash reports (ACRA) reaching the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	/**
	 * setClass fills in the component, so the intent is explicit and any extras the caller added
	 * are kept. setup() takes the activity through create, start and resume, so its views exist
	 * before a test reads them.
	 */
	private static <T extends Activity> T open(Class<T> cls, Intent in) {
		return Robolectric.buildActivity(cls, in.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
	}

	/**
	 * An empty intent carries no extras. So External opened this way has no "url", and its last
	 * loaded URL is then null.
	 */
	private static <T extends Activity> T open(Class<T> cls) {
		return open(cls, new Intent());
	}

	private static WebView web(Activity a) {
		return a.findViewById(R.id.webview);
	}

	/**
	 * This is null when the WebView has loaded no URL, which the External case without an extra
	 * relies on.
	 */
	private static String url(Activity a) {
		return shadowOf(web(a)).getLastLoadedUrl();
	}

	/** Calls a method of the page's pBridge as the page's JavaScript would. */
	private static void bridge(WebView w, String method, String... args) throws Exception {
		Object b = shadowOf(w).getJavascriptInterface("pBridge");
		// Every argument is typed as String, so getMethod needs a public method with that many
		// String parameters. For example, bridge(w, "two", a, b) looks up two(String, String). A
		// wrong name or count throws and fails the test.
		Class<?>[] types = new Class<?>[args.length];
		Arrays.fill(types, String.class);
		b.getClass().getMethod(method, types).invoke(b, (Object[]) args);
	}

	/** Idles the main looper until done (at most 15 s). */
	private static void await(Callable<Boolean> done) throws Exception {
		// done is checked before each pass, so a condition that already holds costs no idling.
		// Each pass asserts the deadline, runs queued main-looper work, then sleeps 50 ms. That
		// gives at most about 300 polls in the 15 s.
		for (long end = System.currentTimeMillis() + 15000; !done.call(); Thread.sleep(50)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void screensAreDeclaredAndWhatsNewShowsItsNotes() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Only WhatsNew's content is checked further here. The other eight classes are checked
		// just for their manifest entries.
		for (Class<?> c : new Class<?>[] {WhatsNew.class, Deals.class, Suggested.class, OnlineSearch.class,
				External.class, ExportServer.class, ImportServer.class, ImportWeb.class, ImpulseAd.class})
			app.getPackageManager().getActivityInfo(new ComponentName(app, c), 0); // throws when not declared

		WhatsNew a = open(WhatsNew.class);
		assertTrue(text(a, R.id.txt_new).startsWith("LATEST UPDATE\n - Added Blu-ray/Digital"));
		assertTrue(text(a, R.id.txt_old).startsWith("PREVIOUS UPDATES\n - Added Import CSV"));
		a.findViewById(R.id.btn_rate).performClick();
		// getNextStartedActivity removes the intent it returns, so a later call in the same test
		// sees only newer starts.
		Intent rate = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.syviza.moviefree", rate.getDataString());
	}

	@Test
	public void webPagesLoadTheirUrls() {
		assertEquals("https://ads.example/a10/movie?a=1", url(open(Deals.class)));
		assertEquals("https://movieserver.example/movie/a102/suggested?t=0", url(open(Suggested.class)));
		// The value after key= is not fixed by the test, so only the prefix and the tail are
		// compared. The space in the "search" extra shows up as + in the query.
		String shop = url(open(OnlineSearch.class,
				new Intent().putExtra("search", "Finding Nemo").putExtra("barcode", "786936215595")));
		assertTrue(shop, shop.startsWith("https://movieserver.example/movie/a102/shop?key=")
				&& shop.endsWith("&search=Finding+Nemo&code=786936215595"));
		assertEquals("https://movies.example/about", url(open(External.class,
				new Intent().putExtra("url", "https://movies.example/about"))));
		assertNull(url(open(External.class)));
	}

	@Test
	public void pageBridgesAddToCollectionAndWishList() throws Exception {
		// Both pages expose the same bridge: "two" starts ItemEdit and "three" starts WishEdit.
		// The title comes in form-encoded ("Finding+Nemo"), and the name fields must show it
		// decoded.
		for (Activity page : new Activity[] {open(Suggested.class), open(OnlineSearch.class)}) {
			bridge(web(page), "two", "Finding+Nemo", "786936215595");
			Intent add = shadowOf(page).getNextStartedActivity();
			// The started intent itself is fed to ItemEdit, so this checks what the editor reads
			// from those extras.
			ItemEdit edit = Robolectric.buildActivity(ItemEdit.class, add).setup().get();
			assertEquals("Finding Nemo", text(edit, R.id.name));
			assertEquals("786936215595", text(edit, R.id.txt_barcode));

			bridge(web(page), "three", "Finding+Nemo", "786936215595");
			Intent wish = shadowOf(page).getNextStartedActivity();
			assertEquals(WishEdit.class.getName(), wish.getComponent().getClassName());
			assertEquals("786936215595", wish.getStringExtra("upc"));
			assertEquals("Finding Nemo", text(Robolectric.buildActivity(WishEdit.class, wish).setup().get(), R.id.name));
		}
	}

	@Test
	public void adIsFetchedShownAndClosed() throws Exception {
		Deals deals = open(Deals.class);
		// On Deals, closeAd does not finish the activity. It replaces the page with an empty body
		// through loadDataWithBaseURL.
		bridge(web(deals), "closeAd");
		assertTrue(shadowOf(web(deals)).getLastLoadDataWithBaseURL().data.contains("<body></body>"));

		// ImpulseNet fetches the ad page and opens ImpulseAd with it
		Application app = RuntimeEnvironment.getApplication();
		new ImpulseNet(app).execute();
		// peekNextStartedActivity leaves the intent queued, so the next line can still take it
		// once the wait ends.
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent in = shadowOf(app).getNextStartedActivity();
		assertTrue(in.getStringExtra("html").contains("Advertisement"));
		ImpulseAd ad = Robolectric.buildActivity(ImpulseAd.class, in).setup().get();
		// The ad WebView is found by position, as the first child of the content frame's first
		// child.
		ViewGroup root = (ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
		WebView adView = (WebView) root.getChildAt(0);
		assertEquals(in.getStringExtra("html"), shadowOf(adView).getLastLoadDataWithBaseURL().data);
		bridge(adView, "closeAd");
		// Here closeAd finishes the activity, unlike on Deals.
		assertTrue(ad.isFinishing());
	}

	@Test
	public void exportServerPostsTheBackupAndImportWebImportsIt() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Two movies and one wish-list movie are saved before ExportServer opens. These are the 2
		// and 1 that the success status reports.
		DbAdapter db = new DbAdapter(app).open();
		db.createNote("Jaws", "p1", 14, 4.5f, "", 2, "025192073386", "", 124, 2, "", 3, "Shelf A", "", "");
		db.createNote("The Matrix", "p2", 1, 5f, "", 1, "883929106939", "", 136, 1, "", 4, "", "", "");
		db.close();
		WishDb wish = new WishDb(app).open();
		wish.createNote("Heat", "w1", 5, 0f, "", "", "", "");
		wish.close();

		ExportServer a = open(ExportServer.class);
		a.findViewById(R.id.export_send).performClick();
		assertEquals("Please enter a Name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A second screen is used so that a keeps its empty fields from the first click and can be
		// filled in later.
		ExportServer refused = open(ExportServer.class); // the server takes no blank name
		// A single space gets past the empty-name dialog, so the request reaches the server. The
		// status then shows the server's 400 status line.
		type(refused, R.id.export_name, " ");
		type(refused, R.id.export_email, "otto@example.com");
		refused.findViewById(R.id.export_send).performClick();
		await(() -> text(refused, R.id.status).length() > 0);
		assertEquals("Unable to export:\nHTTP/1.1 400 Bad Request", text(refused, R.id.status));

		type(a, R.id.export_name, "Otto Other");
		type(a, R.id.export_email, "otto@example.com");
		a.findViewById(R.id.export_send).performClick();
		await(() -> text(a, R.id.status).length() > 0);
		assertEquals("2 movies successfully exported\n1 wish list movies exported", text(a, R.id.status));
		// the server keeps it for that user
		String list;
		// The backup is read back by nickname and email, URL-encoded (space as +, @ as %40). Its
		// JSON carries the counts and the id that the import bridge needs.
		try (InputStream in = new URL("http://moviecollection.example/movie/a102/restore?nickname=Otto+Other"
				+ "&email=otto%40example.com").openStream()) {
			list = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		assertTrue(list, list.contains("\"count\":2,\"wishcount\":1"));
		// Emptying both databases means the movies checked at the end can only come from the
		// import.
		app.deleteDatabase("movies");
		app.deleteDatabase("wishdata");

		ImportServer s = open(ImportServer.class);
		type(s, R.id.import_name, "Otto Other");
		type(s, R.id.import_email, "");
		s.findViewById(R.id.import_send).performClick();
		assertEquals("Please enter the email address you specified when exporting",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A blank email stops at the dialog, so no import page is started.
		assertNull(shadowOf(s).getNextStartedActivity());

		type(s, R.id.import_email, "otto@example.com");
		s.findViewById(R.id.import_send).performClick();
		ImportWeb page = Robolectric.buildActivity(ImportWeb.class, shadowOf(s).getNextStartedActivity()).setup().get();
		String u = url(page);
		assertTrue(u, u.startsWith("https://movies.example/movie/a102/import?key=")
				&& u.endsWith("&nickname=Otto+Other&email=otto%40example.com"));

		// the page's Import button hands the backup's id and nickname
		bridge(web(page), "three", list.replaceAll("(?s).*\"id\":(\\d+).*", "$1"), "Otto Other");
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Imported 2 movies\n1 wish list movie\n", ShadowToast.getTextOfLatestToast());
		assertEquals(Main.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		// The header is followed directly by Jaws, so both imported rows are back and Jaws is
		// listed first.
		assertTrue(StartApp.screenText(main).contains("2 movies\nJaws\n"));
		assertTrue(StartApp.screenText(Robolectric.buildActivity(Wishlist.class).setup().get()).contains("Heat"));
	}

	/** No network for ExportServer's execute(request); ACRA's sender calls execute(request, context). */
	@Implements(AbstractHttpClient.class)
	public static class ShadowNoNetwork {
		@Implementation
		protected HttpResponse execute(HttpUriRequest request) throws IOException {
			// Only the one-argument execute is replaced, and instrumentedPackages lets Robolectric
			// apply the shadow to that package. Export then fails with the request URI in the
			// message.
			throw new IOException("Network is unreachable: " + request.getURI());
		}
	}

	@Test
	@Config(shadows = ShadowNoNetwork.class, instrumentedPackages = "org.apache.http.impl.client")
	public void exportFailureIsReportedThroughAcra() throws Exception {
		ExportServer a = open(ExportServer.class);
		type(a, R.id.export_name, "Otto Other");
		type(a, R.id.export_email, "otto@example.com");
		a.findViewById(R.id.export_send).performClick();
		await(() -> text(a, R.id.status).length() > 0);
		// The same text is expected at the end of the status and inside a crash report's stack
		// trace, which ties the report to this failure.
		String sent = "Network is unreachable: https://movie-backup.example/movie/a102/export.php";
		assertEquals("Unable to export:\njava.io.IOException: " + sent, text(a, R.id.status));
		// ACRA posts the report to Main.ACRA_URL from its own thread
		await(() -> {
			// A report without a STACK_TRACE field counts as "". The wait ends at the first report
			// that mentions the failure.
			for (java.util.Map<String, String> r : StubServer.crashReports())
				if (r.getOrDefault("STACK_TRACE", "").contains(sent))
					return true;
			return false;
		});
	}

	@Test
	public void textDialogHandsTheTypedReasonToItsListener() {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> got = new ArrayList<String>();
		TextDialog d = new TextDialog(host, "Jaws", got::add);
		d.show();
		// Cancel closes the dialog without calling the listener, so got stays empty.
		d.findViewById(R.id.cancel).performClick();
		assertFalse(d.isShowing());
		assertTrue(got.isEmpty());

		// A new dialog is built so the OK path starts with an empty reason field.
		d = new TextDialog(host, "Jaws", got::add);
		d.show();
		assertEquals("Report Bad Movie Data", shadowOf(d).getTitle().toString());
		((EditText) d.findViewById(R.id.reason)).setText("Wrong cover");
		// OK passes the typed text to the listener exactly once and closes the dialog.
		d.findViewById(R.id.ok).performClick();
		assertEquals(Arrays.asList("Wrong cover"), got);
		assertFalse(d.isShowing());
	}
}
