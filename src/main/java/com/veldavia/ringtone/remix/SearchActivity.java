/*
 * Search screen. A blank keyword shows a trends list loaded in the background. A non-blank keyword
 * fetches one page of ringtones through SearchTask, merges it with the app's ringtone list and the
 * saved favorites, and shows it in a RecyclerView. pageIndex is shared by search, the tasks and
 * showRingtones: search raises it on the main thread before each task, and showRingtones replaces
 * the list on page 1 and appends after that. Each new search cancels the running SearchTask. Both
 * tasks hold the activity weakly and do nothing once it is gone.
 */
package com.veldavia.ringtone.remix;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.veldavia.ringtone.remix.adapter.ListProclivityAdapter;
import com.veldavia.ringtone.remix.adapter.ListRingtoneAdapter;
import com.veldavia.ringtone.remix.adapter.SearchAutoCompleteAdapter;
import com.veldavia.ringtone.remix.api.RingtoneRepository;
import com.veldavia.ringtone.remix.data.DefaultDataLoader;
import com.veldavia.ringtone.remix.event.EventListener;
import com.veldavia.ringtone.remix.prefs.AppPrefs;
import com.veldavia.ringtone.remix.fragment.ListRingtoneFragment;
import com.veldavia.ringtone.remix.model.ModelChangeTab;
import com.veldavia.ringtone.remix.model.Ringtone;
import com.veldavia.ringtone.remix.ui.SearchAutoCompleteTextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchActivity extends BaseAdActivity implements View.OnClickListener {

	/**
	 * Package-private so the listener classes in this package can read it.
	 */
	SearchAutoCompleteTextView searchInput;
	private ImageButton searchButton;
	private RecyclerView resultList;
	ListRingtoneAdapter ringtoneAdapter;
	private ListProclivityAdapter proclivityAdapter;
	private LoadTrendsTask trendsTask;
	private SearchTask searchTask;
	/**
	 * Page of the current keyword. It is reset to 0 for a new search, and search() increments it
	 * on the main thread before each SearchTask, so the first page fetched is 1.
	 */
	int pageIndex = 0;

	private ListRingtoneAdapter.OnLoadMoreListener loadMoreListener = new LoadMoreListener(this);

	private EventListener<KeyEvent> keyEventListener = new KeyEventListener(this);

	private EventListener<Ringtone> ringtoneUpdateListener = new DownloadUpdateListener(this);

	/**
	 * Default EventBus; onBackPressed posts the tab-change event on it.
	 */
	private de.greenrobot.event.EventBus mEventBus = de.greenrobot.event.EventBus.getDefault();

	/**
	 * The first entry is always the upper-cased title, used as a header, followed by any keywords.
	 * If the resource lookup fails the literal title is used, and if the repository fails only the
	 * header is returned. For example, two keywords give three entries.
	 */
	private synchronized List<String> loadTrends() {
		List<String> trends = new ArrayList<String>();
		try {
			String title = "search trends";
			try {
				title = getString(R.string.search_trends);
			} catch (Exception e) {
				AppUtils.logException(e);
			}
			trends.add(title.toUpperCase());

			List<String> keywords = RingtoneRepository.getKeywords();
			if (keywords != null && !keywords.isEmpty()) {
				trends.addAll(keywords);
			}

		} catch (Exception e) {
			AppUtils.logException(e);
		}
		return trends;
	}

	/**
	 * The first call creates the adapter and attaches the load-more and download-update listeners.
	 * Later calls replace the data when pageIndex is 0 or 1 and append when it is higher, so page
	 * 3 adds to pages 1 and 2.
	 */
	private void showRingtones(List<Ringtone> ringtones) {
		if (ringtoneAdapter == null) {
			ringtoneAdapter = new ListRingtoneAdapter(this, ringtones, resultList);
			ringtoneAdapter.setOnLoadMoreListener(loadMoreListener);
			ringtoneAdapter.addUpdateEventListener(ringtoneUpdateListener);
		} else {
			if (pageIndex <= 1) {
				ringtoneAdapter.setDataChange(ringtones);
			} else {
				ringtoneAdapter.updateData(ringtones);
			}
		}
		// Allows the next load-more request once a page is shown; search turns this off while a
		// page is on its way.
		ringtoneAdapter.setLoadMoreDone(true);
		// first load set adapter
		if (!(resultList.getAdapter() instanceof ListRingtoneAdapter)) {
			resultList.setAdapter(ringtoneAdapter);
		}
	}

	void search(String keyword) {
		// Offline, nothing starts and no loading bar is shown.
		if (!NetworkUtil.isOnline(getApplicationContext(), true)) {
			return;
		}
		showLoading();
		// A page still on its way for an earlier search is dropped, so it cannot replace this one.
		if (searchTask != null) searchTask.cancel(true);
		// Resets paging so the next keyword starts from page 1; the trends list takes over the
		// RecyclerView.
		if (AppUtils.isBlank(keyword)) {
			pageIndex = 0;
			trendsTask = new LoadTrendsTask(this);
			trendsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			setKeyboardVisible(View.GONE);
			// With full data, a new search of the two special keys shows bundled lists at once.
			// The SearchTask below still runs, and a non-empty page-1 result replaces them.
			if (pageIndex == 0 && AppPrefs.getInstance().isFullData()) {
				if (keyword.equals(ListProclivityAdapter.TOPDOWNKEY)) {
					List<Ringtone> topDowns = DefaultDataLoader.getTopDownloads(getApplicationContext());
					this.showRingtones(topDowns);
				} else if (keyword.equals(ListProclivityAdapter.TOPNEWKEY)) {
					List<Ringtone> topNew = DefaultDataLoader.getTopNew(getApplicationContext());
					this.showRingtones(topNew);
				}
			}
			// No next page is asked for while this page is on its way (a short bundled list would).
			if (ringtoneAdapter != null) ringtoneAdapter.setLoadMoreDone(false);
			// Not reset here. onClick resets it to 0 for a new keyword, so a call without a reset
			// fetches the next page: after a click it becomes 1, and the following call makes it
			// 2.
			pageIndex++;
			searchTask = new SearchTask(this);
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, keyword);
		}
	}

	/**
	 * Focus is moved to the input first; View.VISIBLE shows the keyboard and any other value hides
	 * it.
	 */
	final void setKeyboardVisible(int visible) {
		searchInput.requestFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (visible == View.VISIBLE) {
			imm.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
		} else {
			imm.hideSoftInputFromWindow(searchInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	@Override
	protected void setupViews(Bundle savedInstanceState) {
		setContentView(R.layout.activity_search);

		findAdViews();

		searchButton = findViewById(R.id.button_search_top);
		searchButton.setOnClickListener(this);

		searchInput = findViewById(R.id.input_search);
		searchInput.setEventListener(keyEventListener);
		// Suggestions start after two typed characters.
		searchInput.setThreshold(2);
		searchInput.setAdapter(new SearchAutoCompleteAdapter(this));
		searchInput.setLoadingIndicator(findViewById(R.id.pb_loading_indicator));
		searchInput.setOnItemClickListener(new SearchItemClickListener(this));

		resultList = findViewById(R.id.list_search_ringtone);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
		resultList.setLayoutManager(layoutManager);
		resultList.setItemAnimator(new DefaultItemAnimator());

		// A passed keyword fills the box and the autocomplete's last key before searching; a
		// missing or empty one shows trends.
		String value = getIntent().getStringExtra("onSearchKey");
		if (value == null || value.isEmpty()) {
			value = "";
		} else {
			((SearchAutoCompleteAdapter) searchInput.getAdapter()).setLastKeySearch(value);
			searchInput.setText(value);
		}
		search(value.trim());

	}

	public void clickRequestNew(View view) {
		Intent intent = new Intent(getApplicationContext(), RequestNewRingActivity.class);
		startActivity(intent);
	}

	@Override
	public void finish() {
		// The adapters are dropped after the base finish has stopped playback.
		super.finish();
		ringtoneAdapter = null;
		proclivityAdapter = null;
		System.gc();
	}

	@Override
	public void onBackPressed() {
		// With text in the box, back clears it and returns to trends (search of a blank key resets
		// pageIndex), and only an empty box leaves the screen.
		mEventBus.post(new ModelChangeTab("changtab"));
		RingtonePlayer.getInstance().stop();
		if (!searchInput.getText().toString().isEmpty()) {
			searchInput.setText("");
			search("");
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View view) {
		if (view == searchButton) {
			// A click on the search button always starts from page 1.
			pageIndex = 0;
			search(searchInput.getText().toString());
		}
	}

	@Override
	public void onDestroy() {
		// Stops any running task; their results would otherwise be posted to a destroyed screen.
		if (trendsTask != null) {
			trendsTask.cancel(true);
		}
		if (searchTask != null) {
			searchTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		RingtonePlayer.getInstance().pause();
	}

	/**
	 * Runs loadTrends off the main thread. The trends adapter is built once, from the first
	 * result, and is reused on later runs.
	 */
	static class LoadTrendsTask extends AsyncTask<Void, Void, List<String>> {
		private WeakReference<SearchActivity> activityRef;

		public LoadTrendsTask(SearchActivity context) {
			this.activityRef = new WeakReference<SearchActivity>(context);

		}

		@Override
		protected List<String> doInBackground(Void... params) {
			SearchActivity context = activityRef.get();

			if (context == null) {
				return Collections.emptyList();
			}

			return context.loadTrends();
		}

		@Override
		protected void onPostExecute(List<String> trends) {
			SearchActivity context = activityRef.get();

			if (context == null) {
				return;
			}

			context.hideLoading();
			if (context.proclivityAdapter == null) {
				context.proclivityAdapter = new ListProclivityAdapter(trends);
				// Trend clicks are handled with both this task and the activity.
				context.proclivityAdapter.setClickItemListProclivity(new ProclivityItemClickListener(this, context));
			}
			context.resultList.setAdapter(context.proclivityAdapter);
		}
	}

	/**
	 * Fetches the page numbered by pageIndex, which search set before starting this task, and
	 * posts the merged list back.
	 */
	private static class SearchTask extends AsyncTask<String, Void, List<Ringtone>> {
		private WeakReference<SearchActivity> activityRef;

		public SearchTask(SearchActivity context) {
			this.activityRef = new WeakReference<SearchActivity>(context);
		}

		@Override
		protected List<Ringtone> doInBackground(String... params) {
			SearchActivity context = activityRef.get();

			if (context == null) {
				return Collections.emptyList();
			}

			String keyword = params[0];

			// search() has counted this page on the main thread. The first run after a reset
			// fetches page 1.
			List<Ringtone> searchResults = new ArrayList<Ringtone>();
			try {
				List<Ringtone> ringtones;
				// The two special keys have a single page: from page 2 on they yield an empty
				// list, which shows the no-record toast.
				if (keyword.equals(ListProclivityAdapter.TOPDOWNKEY)) {
					ringtones = new ArrayList<Ringtone>();
					if (context.pageIndex == 1) {
						ringtones = RingtoneRepository.getRingtones();
					}
				} else if (keyword.equals(ListProclivityAdapter.TOPNEWKEY)) {
					ringtones = new ArrayList<Ringtone>();
					if (context.pageIndex == 1) {
						ringtones = RingtoneRepository.getPopularRingtones();
					}
				} else {
					ringtones = RingtoneRepository.searchRingtones(keyword, context.pageIndex);
				}
				// Items already in the app's ringtone list, matched by equals, are replaced by
				// that stored instance. Whether stored or new, an item whose id is among the saved
				// favorites is marked favorite.
				List<String> favoriteIds = AppUtils.splitToList(ListRingtoneFragment.getDataIdFavorite(context));
				List<Ringtone> items = AppUtils.getRingtoneList();
				for (Ringtone ringtone : ringtones) {
					int index = items.indexOf(ringtone);
					// found data
					if (index >= 0) {
						ringtone = items.get(index);
						if (favoriteIds.contains(ringtone.id())) {
							ringtone.favorite(true);
						}
					} else if (favoriteIds.contains(ringtone.id())) {
						ringtone.favorite(true);
					}
					searchResults.add(ringtone);
				}
			} catch (Exception e) {
				// On failure, whatever was merged before the error is still returned.
				AppUtils.logException(e);
			}

			return searchResults;

		}

		@Override
		protected void onPostExecute(List<Ringtone> ringtones) {
			SearchActivity context = activityRef.get();

			if (context == null || context.getApplicationContext() == null) {
				return;
			}
			context.hideLoading();

			// An empty page leaves the current list as it is and only shows a toast.
			if (ringtones == null || ringtones.size() == 0) {
				Toast.makeText(context, R.string.no_record, Toast.LENGTH_SHORT).show();
			} else {
				context.showRingtones(ringtones);
			}
		}
	}
}
