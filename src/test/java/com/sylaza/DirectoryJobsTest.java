package com.sylaza;

import static com.sylaza.Screens.toastAfter;
import static com.sylaza.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.sylaza.dbstore.DbStoreWrapper;
import com.sylaza.parser.ParseHandler;
import com.sylaza.ui.CustomListScreen;
import com.sylaza.ui.FeaturedListScreen;
import com.sylaza.ui.HomeScreen;
import com.sylaza.ui.NowPlaying;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/** Search, news / sports, genres, countries, featured pages, against the directory stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DirectoryJobsTest {

	@After
	public void tearDown() {
		Screens.exit();
	}

	static Activity discover(HomeScreen pHome) {
		// Grid position 1 is Discover, the second of Listen, Discover, Favourites, Settings.
		shadowOf((GridView) pHome.findViewById(R.id.gridview)).performItemClick(1);
		return Screens.next(pHome);
	}

	@Test
	public void searchListsMatchingStations() {
		Activity search = discover(Screens.launch());
		// An empty field only toasts searchempty, and a word with no match toasts the server's "No
		// stations are Available".
		assertEquals(search.getString(R.string.searchempty), toastAfter(() -> search.findViewById(R.id.Button01).performClick()));
		((EditText) search.findViewById(R.id.EditText01)).setText("nowhere at all");
		assertEquals("No stations are Available", toastAfter(() -> search.findViewById(R.id.Button01).performClick()));
		String texts = Screens.texts(searchFor(search, "rock"));
		// Garage Rock 24 also matches rock but is left out under the default bitrate limit; the
		// settings test shows it once the limit is 256.
		assertTrue(texts, texts.contains("Riff Rock Radio\n128kbps    410 ") && !texts.contains("Garage Rock 24"));
	}

	/** Searches pWord on the Discover screen: the list of results it opens. */
	static Activity searchFor(Activity pSearch, String pWord) {
		((EditText) pSearch.findViewById(R.id.EditText01)).setText(pWord);
		pSearch.findViewById(R.id.Button01).performClick();
		// Waits for the results screen to be started, since the search answers after the click.
		waitFor(() -> shadowOf(pSearch).peekNextStartedActivity() != null);
		return Screens.next(pSearch);
	}

	/** Discover, Browse, grid item pItem (0 news, 1 sports, 2 music, 3 country): the list it opens. */
	static ListView browse(HomeScreen pHome, int pItem) {
		Activity search = discover(pHome);
		// Button02 opens the browse grid.
		search.findViewById(R.id.Button02).performClick();
		Activity browse = Screens.next(search);
		shadowOf((GridView) browse.findViewById(R.id.gridview)).performItemClick(pItem);
		waitFor(() -> shadowOf(browse).peekNextStartedActivity() != null);
		return (ListView) Screens.next(browse).findViewById(R.id.ListView01);
	}

	/** Shows the list's last row, as scrolling to the end does. */
	static void scrollToEnd(ListView pList) {
		// Selecting the last row is what makes the list fetch its next page.
		pList.setSelection(pList.getCount() - 1);
		Screens.idle(0);
	}

	/**
	 * Sends only the key-down of Back to the list's activity.
	 */
	static void back(ListView pList) {
		((Activity) pList.getContext()).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Screens.idle(0);
	}

	static String row(ListView pList, int pPosition, String pKey) {
		// Rows are HashMaps; a missing key throws NullPointerException from toString.
		return ((java.util.HashMap<?, ?>) pList.getItemAtPosition(pPosition)).get(pKey).toString();
	}

	@Test
	public void newsListLoadsNextPageAtItsEndUntilAnEmptyPage() {
		ListView list = browse(Screens.launch(), 0);
		// The first page holds 20 rows; the end loads 3 more, and the empty page after them toasts
		// nomorestations and leaves 23.
		assertEquals(20, list.getCount());
		assertEquals("Danube News Radio", row(list, 0, "stationname"));
		scrollToEnd(list);
		waitFor(() -> list.getCount() == 23);
		assertEquals("Highland Newsdesk", row(list, 22, "stationname"));
		assertEquals(list.getContext().getString(R.string.nomorestations), toastAfter(() -> scrollToEnd(list)));
		assertEquals(23, list.getCount());
	}

	@Test
	public void genreStationsAndBackToTheGenres() {
		ListView list = browse(Screens.launch(), 2);
		scrollToEnd(list);
		waitFor(() -> list.getCount() == 22);
		// The genres grow to 22 after one more page; row 2, Jazz, replaces them with its single
		// station.
		shadowOf(list).performItemClick(2);
		waitFor(() -> list.getCount() == 1);
		assertEquals("Smoky Lounge Jazz", row(list, 0, "stationname"));
		assertEquals("Jazz " + list.getContext().getString(R.string.genrestations), CustomListScreen.getLabel());
		// a station played from the list, Back still returns to the genres
		shadowOf(list).performItemClick(0);
		// Playing a station starts NowPlaying, and Back then brings back all 22 genres scrolled to
		// the Jazz row.
		assertEquals(NowPlaying.class.getName(), shadowOf((Activity) list.getContext()).getNextStartedActivity().getComponent().getClassName());
		back(list);
		assertEquals(22, list.getCount());
		assertEquals("Jazz", row(list, 2, "genrename"));
		assertEquals(2, list.getFirstVisiblePosition());
	}

	@Test
	public void countryStationsWithFastScrollLettersAndBack() {
		ListView list = browse(Screens.launch(), 3);
		SectionIndexer letters = (SectionIndexer) list.getAdapter();
		// The fast-scroll sections are the countries' first letters; section 4 is I, whose first
		// row is India.
		assertEquals("[A, B, C, G, I, J, K, M, N, S, U]", java.util.Arrays.toString(letters.getSections()));
		assertEquals("India", row(list, letters.getPositionForSection(4), "country"));
		shadowOf(list).performItemClick(letters.getPositionForSection(4));
		waitFor(() -> list.getCount() == 3);
		assertEquals("Delhi Samachar", row(list, 0, "stationname"));
		assertEquals(list.getContext().getString(R.string.stationsfrom) + " India", CustomListScreen.getLabel());
		// Back restores the 14 countries with the first visible row at 5 and the browsebycountry
		// label.
		back(list);
		assertEquals(14, list.getCount());
		assertEquals(5, list.getFirstVisiblePosition());
		assertEquals(list.getContext().getString(R.string.browsebycountry), CustomListScreen.getLabel());
	}

	@Test
	public void featuredPagesOpenAndBackPopsThem() {
		Activity search = discover(Screens.launch());
		search.findViewById(R.id.Button03).performClick();
		FeaturedListScreen featured = Screens.next(search);
		ListView list = (ListView) featured.findViewById(R.id.ListView01);
		// Five featured pages; page 1 has three entries and its entry 0 two stations, each opened
		// in the same list.
		waitFor(() -> list.getCount() == 5);
		assertTrue(Screens.texts(featured).contains("Top Stations\nThe most listened stations this week\n"));
		shadowOf(list).performItemClick(1);
		waitFor(() -> list.getCount() == 3);
		shadowOf(list).performItemClick(0);
		waitFor(() -> list.getCount() == 2);
		assertTrue(Screens.texts(featured).contains("Midnight Soul\n128 kbps\nSlow dances\n"));
		// Each Back pops one level: first to Late Night's page, then to the five pages.
		featured.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Screens.idle(0);
		assertEquals("Late Night", row(list, 0, "name"));
		featured.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Screens.idle(0);
		assertEquals(5, list.getCount());
		shadowOf(list).performItemClick(3);
		// The featured row at position 3 is itself a station and starts NowPlaying.
		assertEquals(NowPlaying.class.getName(), shadowOf(featured).getNextStartedActivity().getComponent().getClassName());
		// the menu's Favourites opens the favourites list, as from the other screens
		CustomListScreen.setListType(CustomListScreen.LIST_NAMES.E_SEARCHRESULT);
		// Setting another list type first means only the menu can have made the label favorites.
		shadowOf(featured).clickMenuItem(android.view.Menu.FIRST + 1);
		Screens.next(featured);
		assertEquals(featured.getString(R.string.favorites), CustomListScreen.getLabel());
	}

	@Test
	public void statusRepliesBecomeToastsAndNoRows() throws Exception {
		ParseHandler handler = new ParseHandler();
		XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		// A bare response element is a status reply: it parses to no rows, and the list screen
		// toasts errrequest instead.
		reader.parse(new InputSource(new StringReader("<response>invalid request</response>")));
		HomeScreen home = Screens.launch();
		CustomListScreen.setListType(CustomListScreen.LIST_NAMES.E_SEARCHRESULT);
		CustomListScreen.setItemArray(handler.getParsedData(), false);
		assertEquals(home.getString(R.string.errrequest), toastAfter(() -> Screens.open(CustomListScreen.class)));
		assertEquals(0, CustomListScreen.getItemArray().size());

		// At a limit of 32 every sports station is filtered out, giving nostations and an empty
		// list.
		DbStoreWrapper.storeBitrateLimit(32);
		// A one-slot array carries the list out of the lambda, which can only capture effectively
		// final locals.
		ListView[] sports = new ListView[1];
		assertEquals(home.getString(R.string.nostations), toastAfter(() -> sports[0] = browse(home, 1)));
		assertEquals(0, sports[0].getCount());
	}
}
