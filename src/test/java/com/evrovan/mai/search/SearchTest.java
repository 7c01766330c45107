/*
 * Tests SearchActivity, which takes a hint and a keyword from its intent, shows backend hot words
 * and the saved history, and starts SearchResultActivity with the chosen keyword and an action
 * code. LocalKeywordProvider and SelectorTextView are covered too. The provider is a singleton
 * shared by all tests, so setUp clears and saves it, and the order of searches within one test
 * builds up its contents. Each step opens a fresh activity with open() and checks the started
 * intent with assertSearched, since every search finishes the activity.
 */
package com.evrovan.mai.search;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.graphics.ColorUtils;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evrovan.mai.Backend;
import com.evrovan.mai.R;
import com.evrovan.mai.view.SelectorTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * The same instance serves every test. Clearing and saving in setUp keeps an earlier test's
     * saved words out of the next load.
     */
    private final LocalKeywordProvider history = LocalKeywordProvider.getInstance();

    @Before
    public void setUp() throws Exception {
        Backend.start();
        history.clear();
        history.save();
    }

    /** Hint, coloured hot words, search by Enter, button (hint when empty), hot word and history word, history shown newest first. */
    @Test
    public void searchesByEnterButtonHotWordAndHistory() throws Exception {
        SearchActivity search = open("连衣裙");
        EditText input = search.findViewById(R.id.search_keyword_input);
        assertEquals("连衣裙", input.getHint().toString());
        ViewGroup hot = search.findViewById(R.id.linear_hot_keys);
        // Hot words come from the backend, so the test waits until the row holds six views.
        assertTrue(Backend.waitUntil(() -> hot.getChildCount() == 6));
        TextView first = (TextView) hot.getChildAt(0);
        assertEquals("连衣裙", first.getText().toString());
        // The colour is read from the text's first ForegroundColorSpan, so hot words must be
        // Spanned text, and entries can differ in colour.
        assertEquals(0xffff362e, colour(first));
        assertEquals("包邮好物", ((TextView) hot.getChildAt(2)).getText().toString());
        assertEquals(0xffff8800, colour((TextView) hot.getChildAt(2)));

        input.setText("手机壳");
        // Enter searches the typed text with action 1 and adds it to history.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertSearched(search, "手机壳", 1);

        search = open("连衣裙");
        ((EditText) search.findViewById(R.id.search_keyword_input)).setText("  ");
        search.findViewById(R.id.right_view).performClick();
        assertSearched(search, "连衣裙", 1);

        search = open("连衣裙");
        ViewGroup hotKeys = search.findViewById(R.id.linear_hot_keys);
        assertTrue(Backend.waitUntil(() -> hotKeys.getChildCount() == 6));
        // Child 2 shows "包邮好物" yet searches "包邮" with action 3, so the keyword sent can differ
        // from the label shown.
        hotKeys.getChildAt(2).performClick();
        assertSearched(search, "包邮", 3);

        search = open("连衣裙");
        // The three searches above now appear newest first: hot word, hint, typed word.
        assertEquals(Arrays.asList("包邮", "连衣裙", "手机壳"), shown(search));
        ((ViewGroup) search.findViewById(R.id.search_history_view)).getChildAt(2).performClick();
        // A history click searches that word with action 2 and moves it to the front of the stored
        // list.
        assertSearched(search, "手机壳", 2);
        assertEquals(Arrays.asList("手机壳", "包邮", "连衣裙"), history.filterKeywords(null));
    }

    /** The history is cleared only after the confirm dialog; with no keyword and no hint a toast shows and nothing opens. */
    @Test
    public void historyClearNeedsConfirmAndEmptySearchIsRefused() throws Exception {
        history.addKeyword("坚果");
        history.save();
        SearchActivity search = open("连衣裙");
        View historyLayout = search.findViewById(R.id.keyword_layout);
        assertEquals(View.VISIBLE, historyLayout.getVisibility());
        // Clean opens a confirm dialog. Its left button keeps the history; the right button
        // empties it.
        search.findViewById(R.id.btn_clean_his).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_left).performClick();
        assertEquals(Arrays.asList("坚果"), history.filterKeywords(null));
        search.findViewById(R.id.btn_clean_his).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
        assertEquals(View.GONE, historyLayout.getVisibility());
        // A new activity also hides the history layout once the history is empty.
        assertEquals(View.GONE, open("连衣裙").findViewById(R.id.keyword_layout).getVisibility());

        // From a results page with an empty prompt (a search by code): no text and no hint.
        Intent fromResults = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("keyword", "").putExtra("from", 2);
        // From 2 with an empty keyword and no search_hint leaves the input with neither text nor
        // hint.
        search = Robolectric.buildActivity(SearchActivity.class, fromResults).setup().get();
        search.findViewById(R.id.right_view).performClick();
        Backend.settle(300);
        assertEquals("请输入搜索关键词", ShadowToast.getTextOfLatestToast());
        // The refused search starts nothing and saves nothing, so an empty keyword never enters
        // history.
        assertNull(shadowOf(search).getNextStartedActivity());
        assertTrue(history.filterKeywords(null).isEmpty());
    }

    /** Rules: a touch on the back arrow that a parent cancels does not close the search; the search button's colours need no colour attribute. */
    @Test
    public void cancelledTouchIsNoClickAndButtonNeedsNoColourAttribute() {
        SearchActivity search = open("连衣裙");
        View back = search.findViewById(R.id.left_button);
        // Both events share the down time t. The cancel 50 ms later stands for a parent taking the
        // gesture, which must not count as a click.
        long t = SystemClock.uptimeMillis();
        back.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        back.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        assertFalse(search.isFinishing());

        // An empty attribute set gives no colour attribute. The pressed colour must still be the
        // normal colour with alpha 128 of 255.
        SelectorTextView button = new SelectorTextView(search, Robolectric.buildAttributeSet().build());
        int normal = button.getTextColors().getDefaultColor();
        assertEquals(ColorUtils.setAlphaComponent(normal, 128),
                button.getTextColors().getColorForState(new int[]{android.R.attr.state_pressed}, 0));
    }

    /** Rule: history is newest first, a repeat moves to the front, 15 at most are given, it survives save/load, and clear empties it. */
    @Test
    public void historyKeepsOrderWithoutRepeatsUpToFifteen() {
        // Twenty words, a repeat of 词3 and an empty word are added. The repeat moves 词3 to the
        // front, the empty word does not appear there, and 15 are kept: 词3, then 词20 down to 词7.
        for (int i = 1; i <= 20; i++) {
            history.addKeyword("词" + i);
        }
        history.addKeyword("词3");
        history.addKeyword("");
        history.save();
        // Clearing before load shows the words come back from storage, not from memory.
        history.clear();
        history.load();
        List<String> shown = history.filterKeywords(null);
        assertEquals(15, shown.size());
        assertEquals(Arrays.asList("词3", "词20", "词19"), shown.subList(0, 3));
        assertEquals(1, shown.stream().filter("词3"::equals).count());
        // Filtering matches substrings within the 15 kept words: of 词3 and 词20 down to 词7, only 词3
        // and 词13 contain "3".
        assertEquals(Arrays.asList("词3", "词13"), history.filterKeywords("3"));
        history.clear();
        history.save();
        history.load();
        assertTrue(history.filterKeywords(null).isEmpty());
    }

    /** Opens the search as the home search bar does: the rotating hint is both hint and keyword. */
    private static SearchActivity open(String keyword) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)
                .putExtra("search_hint", keyword).putExtra("keyword", keyword).putExtra("from", 1);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    private static void assertSearched(SearchActivity search, String keyword, int action) throws Exception {
        // The settle lets the click's work run first. If nothing was started, next is null and the
        // next line fails with a NullPointerException rather than an assertion.
        Backend.settle(300);
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(SearchResultActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(keyword, next.getStringExtra("keyword"));
        assertEquals(action, next.getIntExtra("search_app_action", 0));
        assertTrue(search.isFinishing());
    }

    private static List<String> shown(SearchActivity search) {
        ViewGroup view = search.findViewById(R.id.search_history_view);
        List<String> words = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            words.add(((TextView) view.getChildAt(i)).getText().toString());
        }
        return words;
    }

    private static int colour(TextView view) {
        Spanned text = (Spanned) view.getText();
        // Only the first span is read; text without any span would throw
        // ArrayIndexOutOfBoundsException.
        return text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor();
    }
}
