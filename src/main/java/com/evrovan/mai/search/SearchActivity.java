/*
 * Runs the search entry screen: a keyword box, chips for recent keywords held by
 * LocalKeywordProvider, and chips for hot words fetched through ApiClient. The Enter key, the
 * search button and chip taps all post a what==3 message to messageHandler, which reaches
 * doSearch. doSearch stores the keyword, opens SearchResultActivity with it 200 ms later and
 * closes this screen. The static currentKeyword follows the box text across lifecycle calls and
 * edits. onCreate must look up the views (initViews, initSearchInput) before the intent handling,
 * onResume and the text listeners use them, and the loading view stays up until the hot-word
 * request answers.
 */
package com.evrovan.mai.search;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evrovan.mai.AppContextHolder;
import com.evrovan.mai.BaseActivity;
import com.evrovan.mai.R;
import com.evrovan.mai.TwoButtonDialog;
import com.evrovan.mai.network.ApiClient;
import com.evrovan.mai.model.HotSearchResponse;
import com.evrovan.mai.util.AppUtil;
import com.evrovan.mai.util.PrefsUtil;
import com.evrovan.mai.view.LoadingView;
import com.evrovan.mai.view.SelectorImageButton;
import com.evrovan.mai.view.SelectorTextView;
import com.evrovan.mai.view.StaggeredGridLayout;
import com.evrovan.pingbacktool.Pingback;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 搜索页面
 */
public class SearchActivity extends BaseActivity implements TwoButtonDialog.DialogClickListener {

    /**
     * loadSearchHistory and loadHotWords fill both grids with a row limit, and clear them first
     * each time.
     */
    private StaggeredGridLayout historyView, hotKeysView;
    private SelectorTextView rightView;
    private String searchHint;
    private View hotwordLayout, keywordLayout;
    /**
     * Public and static, so it outlives any one instance. It is set to the box text on start,
     * restart, new intent and every edit, and set to null by the clean button.
     */
    public static String currentKeyword = null; // 记录当前搜索框中的关键字
    private ImageView cleanButton;
    private SelectorImageButton leftButton;
    private LoadingView loadingView;
    private View hotKeyWall;
    private InputMethodManager inputMethodManager;
    private EditText keywordInput;
    /**
     * A new dialog is built on each tap of the clear-history button; onLeftClick and onRightClick
     * dismiss it.
     */
    private TwoButtonDialog confirmDialog;
    private ImageView cleanHistoryButton;
    /**
     * Passed on as the "from" extra to SearchResultActivity.
     */
    private String referer;

    /**
     * Message codes: 1 shows the soft keyboard, 2 hides it, 3 searches msg.obj with the action
     * type from the message data, 4 searches the current box text with msg.obj as app id, and 5
     * ends the loading state and reloads hot words.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    inputMethodManager.showSoftInput(keywordInput, InputMethodManager.SHOW_IMPLICIT);
                    break;
                case 2:
                    hideKeyboard();
                    break;
                case 3:
                    String keyword = (String) msg.obj;
                    Bundle data = msg.getData();
                    // getInt gives 0 when the key is absent, for example from a chip whose action
                    // type is neither 2 nor 3. doSearch then adds no action extra.
                    int actionType = data.getInt("search_app_action");
                    searchWithAction(keyword, actionType);
                    break;
                case 4:
                    String appId = (String) msg.obj;
                    searchWithAppId(keywordInput.getText().toString(), appId);
                    break;
                case 5:
                    setLoadingState(false);
                    loadHotWords();
                    break;
            }
        }
    };

    /* (non-Javadoc)
     * @see com.evrovan.mai.BaseActivity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        disableHeader();
        setContentView(R.layout.layout_activity_search);
        loadingView = (LoadingView) findViewById(R.id.loading_hotword_view);
        hotKeyWall = findViewById(R.id.rl_hot_key_wall);
        final Intent intent = getIntent();
        searchHint = intent.getStringExtra("search_hint");
        referer = intent.getStringExtra("referer");
        // Shows the white loading view and hides the hot-word wall until the hot-word request
        // started in initViews answers.
        setLoadingState(true);
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Loaded before initViews, because its loadSearchHistory reads the provider's keywords.
        LocalKeywordProvider.getInstance().load();
        PrefsUtil.setOnlyHomeRec(this, 1);
        // These must run before the intent handling below, which writes to keywordInput.
        initViews();
        initSearchInput();
        setupLeftButton();
        int from = 1;
        String keyword = "";
        if (getIntent() != null) {
            // "from" defaults to 1, which the pingback below reports as the main page; any other
            // value is reported as SearchResultActivity.
            from = getIntent().getIntExtra("from", 1);
            keyword = getIntent().getStringExtra("keyword");
            if (keyword != null) {
                // Replaces the hint set in initSearchInput, so an empty or blank search falls back
                // to this keyword through getEffectiveKeyword.
                keywordInput.setHint(keyword);
            }
            // Moves the cursor to the end of whatever text the box holds.
            CharSequence text = keywordInput.getText();
            if (text instanceof Spannable) {
                Spannable spanText = (Spannable) text;
                Selection.setSelection(spanText, text.length());

            }
        }
        HashMap<String, String> mapViewClick = new HashMap<String, String>();
        // keyword is the raw intent extra here, so the value can be null.
        mapViewClick.put("keyword", keyword);
        String pingbackFrom = from == 1 ? "main" : SearchResultActivity.class.getSimpleName();
        mapViewClick.put("page", pingbackFrom);
        Pingback.sendEvent("search_view_click", mapViewClick);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onStart()
     */
    @Override
    protected void onStart() {
        super.onStart();
        currentKeyword = keywordInput.getText().toString();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onRestart()
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        currentKeyword = keywordInput.getText().toString();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        currentKeyword = keywordInput.getText().toString();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // hide clean button.
        if (TextUtils.isEmpty(keywordInput.getText().toString())) {
            cleanButton.setVisibility(View.GONE);
        } else {
            cleanButton.setVisibility(View.VISIBLE);
        }
        // Asks for the keyboard 300 ms later; initSearchInput posts a similar request when the
        // screen is created.
        messageHandler.sendEmptyMessageDelayed(1, 300);
        // Rebuilt on every resume so the chips match the provider's current list, including
        // keywords added or cleared since.
        loadSearchHistory();
        // The hot-word section stays hidden until its words have arrived.
        hotwordLayout.setVisibility(hotKeysView.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected String getPageName() {
        return null;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#finish()
     */
    @Override
    public void finish() {
        super.finish();
        // Zero resources turn off the exit animation.
        overridePendingTransition(0, 0);
        releaseResources();
    }

    private void releaseResources() {

    }

    /**
     * true shows the white loading view in place of the hot-word wall; false swaps them back.
     */
    private void setLoadingState(boolean load) {
        if (load) {
            loadingView.setVisibility(View.VISIBLE);
            loadingView.setBackgroundColor(Color.WHITE);
            hotKeyWall.setVisibility(View.GONE);
        } else {
            loadingView.setVisibility(View.GONE);
            hotKeyWall.setVisibility(View.VISIBLE);
        }
    }

    private void initSearchInput() {
        cleanButton = (ImageView) findViewById(R.id.search_keyword_clean);
        cleanButton.setVisibility(View.GONE);
        keywordInput = (EditText) findViewById(R.id.search_keyword_input);

        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清除
                keywordInput.setText(null);
                // setText(null) above has already fired afterTextChanged, which set currentKeyword
                // to an empty string; this line leaves it null.
                currentKeyword = null;
            }
        });
        keywordInput.requestFocus();
        keywordInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(keywordInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 300);
        // 设置Hint
        String hint = searchHint;
        // With no "search_hint" extra, the app name becomes the hint, so getEffectiveKeyword has a
        // fallback.
        if (TextUtils.isEmpty(searchHint)) {
            hint = getString(R.string.app_name);
        }
        keywordInput.setHint(hint);
        keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only an Enter key press (IME_NULL) searches, and only on its down event.
                // Returning true consumes it, while the up event and other editor actions return
                // false as unhandled.
                if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
                    String keyword = getEffectiveKeyword();
                    Message msgSearch = messageHandler.obtainMessage(3, keyword);
                    Bundle data = new Bundle();
                    // Action type 1 marks a search started from the box or the search button,
                    // against 2 for history chips and 3 for hot-word chips.
                    data.putInt("search_app_action", 1);
                    msgSearch.setData(data);
                    msgSearch.sendToTarget();
                    return true;
                }
                return false;
            }
        });
        keywordInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Kept in step with every edit; the clean button shows only while the box holds
                // text.
                currentKeyword = s.toString();
                if (TextUtils.isEmpty(keywordInput.getText().toString())) {
                    cleanButton.setVisibility(View.GONE);
                } else {
                    cleanButton.setVisibility(View.VISIBLE);
                }
            }
        });

        leftButton = (SelectorImageButton) findViewById(R.id.left_button);
        rightView = (SelectorTextView) findViewById(R.id.right_view);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                HashMap<String, String> mapViewClick = new HashMap<String, String>();
                mapViewClick.put("page", SearchActivity.class.getSimpleName());
                Pingback.sendEvent("back_arrow_click", mapViewClick);
            }
        });

        rightView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the hint when the box is empty or holds only spaces, so pressing search
                // with nothing typed searches the hint.
                final String keyword = getEffectiveKeyword();
                Message msgSearch = messageHandler.obtainMessage(3, keyword);
                Bundle data = new Bundle();
                data.putInt("search_app_action", 1);
                msgSearch.setData(data);
                msgSearch.sendToTarget();
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("keyword", keyword);
                Pingback.sendEvent("search_btn_click", map);
            }
        });
    }

    /**
     * Returns the box text unchanged unless it is empty or made only of space characters, in which
     * case the hint is returned. Example: for "   " the index reaches 3, equal to the length, so
     * the hint is used. For " ab" the index stops at 1, so " ab" is returned with its leading
     * space. Only ' ' counts, so text made only of tabs is kept.
     */
    private String getEffectiveKeyword() {
        String k = keywordInput.getText().toString();
        if (TextUtils.isEmpty(k)) {
            k = keywordInput.getHint().toString();
        } else {
            int index = 0;
            while (index < k.length() && ' ' == k.charAt(index)) {
                index++;
            }
            if (index == k.length()) {
                k = keywordInput.getHint().toString();
            }
        }
        return k;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves the provider's keywords once more as the screen is destroyed.
        LocalKeywordProvider.getInstance().save();
    }

    /**
     * Searches with an app id and action type 0, so no action extra is sent.
     */
    public void searchWithAppId(String keyword, String appid) {
        doSearch(keyword, appid, 0);
    }

    /**
     * Message 3 lands here; the empty app id means no "appid" extra is sent.
     */
    public void searchWithAction(String keyword, int actionType) {
        doSearch(keyword, "", actionType);
    }

    /**
     * 搜索关键字
     *
     * @param keyword The keyword.
     */
    private void doSearch(final String keyword, final String appId, final int actionType) {
        // An empty keyword stops here with a toast and puts focus back on the box; nothing is
        // stored and no screen opens.
        if (TextUtils.isEmpty(keyword)) {
            AppUtil.showToast(getApplicationContext(), R.string.search_nokeyword_toast, Toast.LENGTH_SHORT);
            keywordInput.requestFocus();
            return;
        }
        // Stored and saved before leaving, so the history shows the keyword on the next visit.
        LocalKeywordProvider.getInstance().addKeyword(keyword);
        LocalKeywordProvider.getInstance().save();
        hideKeyboard();
        // The result screen opens 200 ms after the keyboard hide request, and this screen then
        // finishes. The target class is looked up by name; if the lookup fails, the screen just
        // closes.
        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent intent = new Intent(getApplicationContext(), Class.forName("com.evrovan.mai.search.SearchResultActivity"));
                    // Zero means no action extra. The box and the button send 1, history chips 2
                    // and hot-word chips 3.
                    if (actionType != 0) {
                        intent.putExtra("search_app_action", actionType);
                    }
                    intent.putExtra("keyword", keyword);
                    intent.putExtra("from", referer);
                    if (!TextUtils.isEmpty(appId)) {
                        intent.putExtra("appid", appId);
                    }
                    startActivity(intent);
                    finish();
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    finish();
                }

            }
        }, 200);
    }

    /**
     * 设置二级页关键词页初始化
     */
    private void setupLeftButton() {
        final Intent intent = getIntent();
        // from defaults to 1 when there is no intent or no extra.
        int from = intent != null ? intent.getIntExtra("from", 1) : 1;
        if (from != 2) {
            ImageButton leftButton = (ImageButton) findViewById(R.id.left_button);
        }
    }

    /**
     * 搜索热门关键字框
     */
    private void initViews() {
        // Looks up the history and hot-word containers, then fills both; loadHotWords answers
        // asynchronously.
        hotwordLayout = findViewById(R.id.hotword_layout);
        keywordLayout = findViewById(R.id.keyword_layout);
        hotKeysView = (StaggeredGridLayout) findViewById(R.id.linear_hot_keys);
        cleanHistoryButton = (ImageView) findViewById(R.id.btn_clean_his);
        cleanHistoryButton.setOnClickListener(new ClearHistoryClickListener());
        historyView = (StaggeredGridLayout) findViewById(R.id.search_history_view);
        loadSearchHistory();
        loadHotWords();
    }

    /**
     * 加载热门关键词
     */
    private void loadHotWords() {
        try {
            // Cleared and hidden first so a reload never shows old chips; only a usable reply
            // shows the section again.
            hotwordLayout.setVisibility(View.GONE);
            hotKeysView.removeAllViews();
            ApiClient.getApiService().getSearchWords().enqueue(new Callback<HotSearchResponse>() {
                @Override
                public void onResponse(Call<HotSearchResponse> call, Response<HotSearchResponse> response) {
                    // Both a reply and a failure end the loading state. A reply without a body or
                    // a hotSearch list leaves the section hidden.
                    setLoadingState(false);
                    if (response == null || response.body() == null || response.body().hotSearch == null) {
                        return;
                    }
                    hotwordLayout.setVisibility(View.VISIBLE);
                    List<HotSearchResponse.HotWord> hotwords = response.body().hotSearch;
                    int size = hotwords.size();
                    // Rows are measured by hand: the usable width is the screen width minus 60 dp,
                    // and each chip costs its shortened text width plus 26 dp. Example: a 1080 px
                    // screen at density 3 gives 900 px. Chips with 200 px of text cost 278 px
                    // each, so three fit (834) and the fourth (1112) starts a second row at 278.
                    float allWidth = getResources().getDisplayMetrics().widthPixels
                            - AppUtil.dpToPx(AppContextHolder.getAppContext(), 60);
                    float curWidth = 0;
                    int count = 0;
                    for (int i = 0; i < size; i++) {
                        TextView hotKey = (TextView) View.inflate(AppContextHolder.getAppContext(), R.layout.layout_hotword_key_tv, null).findViewById(R.id.hot_word_tv);
                        String word = hotwords.get(i).title;
                        // The label shows title in the server's textColor, both HTML-encoded
                        // before Html.fromHtml, while a tap searches the separate word field.
                        hotKey.setText(Html.fromHtml("<font color='" + TextUtils.htmlEncode(hotwords.get(i).textColor) + "'>" + TextUtils.htmlEncode(abbreviate(word)) + "</font>"));
                        hotKey.setOnClickListener(new KeywordClickListener(hotwords.get(i).word, 3));
                        curWidth += hotKey.getPaint().measureText(abbreviate(word)) + AppUtil.dpToPx(AppContextHolder.getAppContext(), 26);
                        // An overflow adds one to the row count and starts the new row with this
                        // chip's width alone.
                        if (curWidth > allWidth) {
                            ++count;
                            curWidth = hotKey.getPaint().measureText(abbreviate(word)) + AppUtil.dpToPx(AppContextHolder.getAppContext(), 26);
                        }
                        // Stops before adding the first chip that would open a seventh row, so at
                        // most six rows are shown.
                        if (count > 5)
                            break;
                        hotKeysView.addView(hotKey);
                    }
                }

                @Override
                public void onFailure(Call<HotSearchResponse> call, Throwable t) {
                    setLoadingState(false);
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * 加载搜索历史记录
     */
    private void loadSearchHistory() {
        try {
            historyView.removeAllViews();
            // An empty or null list hides the whole history section.
            List<String> filter = LocalKeywordProvider.getInstance().filterKeywords(null);
            if (filter == null || filter.isEmpty()) {
                keywordLayout.setVisibility(View.GONE);
                return;
            }
            keywordLayout.setVisibility(View.VISIBLE);
            int size = filter.size();
            float allWidth = getResources().getDisplayMetrics().widthPixels - AppUtil.dpToPx(this, 60);
            float curWidth = 0;
            int count = 0;
            for (int i = 0; i < size; i++) {
                TextView hotKey = (TextView) View.inflate(this, R.layout.layout_hotword_key_tv, null).findViewById(R.id.hot_word_tv);
                String word = filter.get(i);
                hotKey.setText(abbreviate(word));
                // History chips search the stored keyword itself, with action type 2.
                hotKey.setOnClickListener(new KeywordClickListener(word, 2));
                curWidth += hotKey.getPaint().measureText(abbreviate(word)) + AppUtil.dpToPx(this, 26);
                if (curWidth > allWidth) {
                    ++count;
                    curWidth = hotKey.getPaint().measureText(abbreviate(word)) + AppUtil.dpToPx(this, 26);
                }

                // Uses the same row measure as the hot words, but caps the history at three rows
                // (count > 2).
                if (count > 2) {
                    break;
                }
                historyView.addView(hotKey);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Keywords of up to 20 characters are kept. Longer ones become their first 19 characters plus
     * "...", so a 25-character keyword shows as 22 characters. The same shortened text is measured
     * for the row layout.
     */
    private String abbreviate(String keyword) {
        return keyword.length() > 20 ? keyword.substring(0, 19) + "..." : keyword;
    }

    /**
     * 隐藏输入键盘
     */
    private void hideKeyboard() {
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(keywordInput.getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The cancel button of the clear-history dialog only closes the dialog and logs the cancel.
     */
    @Override
    public void onLeftClick() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        Pingback.sendEvent("delete_his_cancel");
    }

    /**
     * The confirm button empties the provider, saves it and hides the history section; the chips
     * in historyView stay until loadSearchHistory rebuilds them.
     */
    @Override
    public void onRightClick() {
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        LocalKeywordProvider.getInstance().clear();
        LocalKeywordProvider.getInstance().save();
        keywordLayout.setVisibility(View.GONE);
        Pingback.sendEvent("delete_his_ok");
    }

    /**
     * ClearHistoryClickListener实现类
     */
    public class ClearHistoryClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // This activity is both the dialog's context and its listener, so the dialog's buttons
            // call back into onLeftClick and onRightClick.
            confirmDialog = new TwoButtonDialog(SearchActivity.this, SearchActivity.this);
            confirmDialog.setContent(getString(R.string.search_removeall_note),
                    getString(R.string.cancel), getString(R.string.ok));
            confirmDialog.show();
            Pingback.sendEvent("delete_his_click");
        }
    }

    /**
     * KeywordClickListener实现类
     */
    public class KeywordClickListener implements View.OnClickListener {
        private String keyword;
        private int actionType;
        /**
         * Starts at 0, so the first tap always passes the one-second check.
         */
        private long lastClickTime = 0;

        public KeywordClickListener(String keyword, int actionType) {
            this.keyword = keyword;
            this.actionType = actionType;
        }

        @Override
        public void onClick(View v) {
            long currentTime = Calendar.getInstance().getTimeInMillis();
            // Each chip's listener ignores taps within 1000 ms of its own last accepted tap; other
            // chips keep their own timers.
            if ((currentTime - lastClickTime) > 1000) {
                lastClickTime = currentTime;
                if (messageHandler != null) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("keyword", keyword);
                    Message msgSearch = messageHandler.obtainMessage(3, keyword);
                    Bundle data = new Bundle();
                    // Action types other than 2 or 3 leave the data empty and send no pingback,
                    // and handleMessage reads the missing value as 0.
                    if (actionType == 2) {
                        data.putInt("search_app_action", 2);
                        Pingback.sendEvent("search_his_click", map);
                    } else if (actionType == 3) {
                        data.putInt("search_app_action", 3);
                        Pingback.sendEvent("search_hot_click", map);
                    }
                    msgSearch.setData(data);
                    messageHandler.sendMessage(msgSearch);
                }
            }
        }
    }
}
