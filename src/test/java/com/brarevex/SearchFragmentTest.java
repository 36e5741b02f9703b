/*
 * Drives the search tab end to end against the local HTTP server that Phone.start points the proxy
 * at. It covers blank input, a paged search, offline requests, an empty result and the clear
 * button. Results arrive from background requests, so checks poll with Phone.waitFor while the
 * looper is pumped.
 */
package com.brarevex;

import static org.junit.Assert.*;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.yyxu.download.services.SongItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchFragmentTest {
	@Test
	public void searchesPageByPage() throws Exception {
		Phone.start();
		View search = ((Fragment) Phone.main().getFragment(0)).getView();
		EditText edit = (EditText) search.findViewById(R.id.edt_search);
		View btnSearch = search.findViewById(R.id.btn_search);
		View btnClear = search.findViewById(R.id.btn_clear);
		ListView list = (ListView) search.findViewById(R.id.listview);
		View empty = search.findViewById(android.R.id.empty);

		// Whitespace-only text leaves the search button disabled. The keyboard's search action
		// still runs and shows the invalid-keyword message.
		edit.setText("  ");
		assertFalse(btnSearch.isEnabled());
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Phone.step();
		assertTrue(Phone.screen().contains("You provide an invalid keyword"));

		// the first page (3 songs) leaves its last row on the screen, so the second one follows; a
		// replaced search shows nothing
		edit.setText("summer");
		btnSearch.performClick();
		edit.setText(" LOVE ");
		btnSearch.performClick();
		// Only the second search should count. Trimmed and lowercased, "love" matches songs 1, 2,
		// 4, 6 and 8; with three per page that is 3 rows plus 2 rows, five in all.
		assertTrue(Phone.waitFor(5000, () -> list.getCount() == 5));
		assertEquals("Summer Love", ((SongItem) list.getItemAtPosition(0))._name);
		assertEquals("Endless Love", ((SongItem) list.getItemAtPosition(4))._name);
		assertEquals("LOVE", edit.getText().toString());
		// Half a second with no change shows that no extra page or stale "summer" result arrives.
		assertFalse(Phone.waitFor(500, () -> list.getCount() != 5));
		assertEquals(View.GONE, empty.getVisibility());

		// offline, the dialog of a song's link or of a search closes
		System.setProperty("http.proxyPort", "1");
		list.performItemClick(null, 0, 0);
		assertTrue(Phone.waitFor(5000, () -> !Phone.screen().contains("[dialog]")));
		btnSearch.performClick();
		assertTrue(Phone.waitFor(5000, () -> !Phone.screen().contains("[dialog]")));
		// Restores the proxy port and clears the recorded lists.
		Phone.start();

		edit.setText("nothing like this");
		edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// No song contains this phrase, so the page is empty and the list's empty view shows.
		assertTrue(Phone.waitFor(5000, () -> empty.getVisibility() == View.VISIBLE && list.getCount() == 0));

		btnClear.performClick();
		assertEquals("", edit.getText().toString());
		assertFalse(btnClear.isEnabled() || btnSearch.isEnabled());
	}
}
