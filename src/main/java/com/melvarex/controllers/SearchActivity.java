/*
 * Runs the keyword search screen: keywords entered in the toolbar search view or removed from the
 * content search view trigger a request to the search web service. The JSON reply is parsed into a
 * sorted list of search results whose content ids feed a cover grid, and tapping a cover opens a
 * fragment listing the matching pages. The raw reply, the keywords and the AND/OR mode are saved
 * across recreation, and on restore the saved reply is replayed through the same callback instead
 * of calling the service again. EventBus data and download events keep the grid's covers current
 * while the activity lives.
 */
package com.melvarex.controllers;

import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.melvarex.events.DataLoadedEvent;
import com.melvarex.events.IssueDownloadEvent;
import com.melvarex.model.AppParameters;
import com.melvarex.model.SearchResult;
import com.melvarex.pourlascience.R;
import com.melvarex.utils.Utils;
import com.melvarex.utils.WebserviceProxy;
import com.melvarex.views.search.ContentSearchView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends AppCompatActivity
{

	/**
	 * Bundle key for the raw JSON of the last reply, saved so a recreated activity can redraw
	 * results without a new request.
	 */
	private static final String SEARCH_RESULT = "search_result";

	private ContentsListController contentsListController;

	private ContentSearchView contentSearchView;

	private ContentsListController.ContentsListControllerDelegate contentsListControllerDelegate = new ContentsListController.ContentsListControllerDelegate()
	{
		@Override
		public boolean handleIssueClickedAtIndex(int index)
		{
			// An index past the result list is treated as handled and opens nothing.
			if (index >= searchResultList.size())
			{
				return true;
			}
			SearchResult searchResult = searchResultList.get(index);
			// Sorts the page list of this result in place before its pages are passed to the
			// details fragment.
			Collections.sort(searchResult.getResultPageList());

			FragmentManager fragmentManager = getSupportFragmentManager();
			SearchDetailsFragment.newInstance(searchResult.getContentId(), searchResult.getPageList()).show(fragmentManager, "terms_fragment");
			return true;
		}
	};

	private SearchView searchView;

	/**
	 * Submitting adds the trimmed query as a keyword and searches with all keywords; returning
	 * false lets the SearchView also perform its default action.
	 */
	private SearchView.OnQueryTextListener onQueryTextListener = new SearchView.OnQueryTextListener()
	{
		@Override
		public boolean onQueryTextSubmit(String query)
		{
			contentSearchView.addKeyword(query.trim());
			launchSearchRequest();
			searchView.clearFocus();
			return false;
		}

		@Override
		public boolean onQueryTextChange(String newText)
		{
			return false;
		}
	};

	/**
	 * Created in onCreate before restoreStateAfterRotation, which may replay a saved reply that
	 * fills this list.
	 */
	private List<SearchResult> searchResultList;

	private WebserviceProxy.WebserviceProxyCallback webserviceProxyCallback = new WebserviceProxy.WebserviceProxyCallback()
	{

		@Override
		public void onJSONObjectReturned(int requestId,
		                                 boolean isCached,
		                                 JSONObject object)
		{
			// Kept verbatim so onSaveInstanceState can store the reply that is on screen.
			searchResultJson = object.toString();
			parseJsonResponse(object);
			contentSearchView.setProgressVisibility(false);
			if (searchResultList.isEmpty())
			{
				showNoResultView();
			}
			else
			{
				displaySearchResult();
			}
		}

		private void displaySearchResult()
		{
			contentsListController.resetContentGrid();
			// Sorted in place so that grid position i and searchResultList.get(i) refer to the
			// same result, which handleIssueClickedAtIndex relies on.
			Collections.sort(searchResultList);
			List<String> contentIds = new ArrayList<>();
			for (SearchResult searchResult : searchResultList)
			{
				contentIds.add(searchResult.getContentId());
			}
			contentSearchView.setContentsGridViewVisible(true);
			contentSearchView.setSearchMessageVisibility(false);
			contentsListController.setContentIdsList(contentIds);
			contentsListController.fillCoverAdaptersWithData();
			// When none of the returned ids resolved to a loaded issue, the controller is asked to
			// fetch more content.
			if (contentsListController.getIssueList().isEmpty())
			{
				contentsListController.loadMoreContentIfAvailable();
			}
		}

		private void showNoResultView()
		{
			contentSearchView.setContentsGridViewVisible(false);
			contentSearchView.setSearchMessageVisibility(true);
			contentSearchView.setSearchMessage(getString(R.string.no_result_found));
		}

		private void parseJsonResponse(JSONObject object)
		{
			// Clears earlier results so each reply replaces the list rather than adding to it.
			if (!searchResultList.isEmpty())
			{
				searchResultList.clear();
			}
			// A malformed entry stops parsing, leaving the results read before it in the list; a
			// missing contents array leaves the list empty, which shows the no-result message.
			try
			{
				JSONArray contentsArray = object.getJSONArray("contents");
				for (int i = 0; i < contentsArray.length(); i++)
				{
					JSONObject pageJsonData = contentsArray.getJSONObject(i);
					SearchResult searchResult = new SearchResult();
					searchResult.fillObjectFromJSON(pageJsonData);
					searchResultList.add(searchResult);
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}

		@Override
		public void onServiceError(int requestId,
		                           JSONObject object)
		{
			// A service error only hides the progress indicator and leaves earlier results on
			// screen.
			contentSearchView.setProgressVisibility(false);
		}

		@Override
		public void onNetworkError(int requestId,
		                           int networkStatusCode)
		{
			contentSearchView.setProgressVisibility(false);
			Toast.makeText(SearchActivity.this, getString(R.string.error_no_network), Toast.LENGTH_LONG).show();
		}
	};

	private String searchResultJson;

	private View.OnClickListener onBackButtonClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			onBackPressed();
		}
	};

	private ContentSearchView.ContentSearchViewCallback contentSearchViewCallback = new ContentSearchView.ContentSearchViewCallback()
	{
		@Override
		public void onKeywordRemoved(String keyword)
		{
			contentSearchView.removeKeyword(keyword);
			// With the last keyword gone, no request is sent and the initial prompt is shown
			// again.
			if (contentSearchView.getKeywordsList().isEmpty())
			{
				contentSearchView.setContentsGridViewVisible(false);
				contentSearchView.setSearchMessageVisibility(true);
				contentSearchView.setSearchMessage(getString(R.string.search_message));
			}
			else
			{
				launchSearchRequest();
			}
		}

		@Override
		public void onSearchOptionChanged()
		{
			launchSearchRequest();
		}
	};

	private void launchSearchRequest()
	{
		// No request is sent without keywords, so the progress indicator never appears for an
		// empty search.
		if (contentSearchView.getKeywordsList().isEmpty())
		{
			return;
		}
		Map<String, String> parameters = new HashMap<>();
		parameters.put("keywords", new JSONArray(contentSearchView.getKeywordsList()).toString());
		// Option index 0 asks for results matching any keyword; every other index asks for all
		// keywords.
		parameters.put("searchMode", (contentSearchView.getSelectedSearchOptionIndex() == 0) ? "OR" : "AND");
		new WebserviceProxy.WebserviceProxyBuilder(getApplicationContext(), AppParameters.CONTENT_SEARCH_ENGINE_URL).withParameters(parameters).responseCallback(webserviceProxyCallback).build()
				.callWebservice();
		contentSearchView.setProgressVisibility(true);
	}

	private void restoreStateAfterRotation(Bundle savedInstanceState)
	{
		// A null bundle means a fresh start, so there is nothing to restore.
		if (savedInstanceState == null)
		{
			return;
		}

		// The mode is restored before keywords because a replayed reply does not depend on it but
		// a later search does.
		contentSearchView.setSelectedSearchOptionIndex(savedInstanceState.getInt("searchMode"));
		List<String> keywordsList = savedInstanceState.getStringArrayList("keywords");
		if (keywordsList == null)
		{
			// With no saved keyword list, the saved reply is ignored as well.
			return;
		}
		for (String keyword : keywordsList)
		{
			contentSearchView.addKeyword(keyword);
		}

		searchResultJson = savedInstanceState.getString(SEARCH_RESULT);
		if (!Utils.isEmptyString(searchResultJson))
		{
			try
			{
				JSONObject object = new JSONObject(searchResultJson);
				// Replays the saved reply through the normal callback with request id 0,
				// rebuilding the result list and grid without a network call.
				webserviceProxyCallback.onJSONObjectReturned(0, false, object);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the subscriber methods below fire only
		// while the activity exists.
		EventBus.getDefault().register(this);
		overridePendingTransition(0, 0);
		setContentView(R.layout.search_layout);
		// setStatusBarColor exists only from API level 21, hence the version check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			getWindow().setStatusBarColor(Utils.darkenColor(ContextCompat.getColor(this, R.color.colorPrimaryDark)));
		}
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		toolbar.setNavigationOnClickListener(onBackButtonClickListener);

		contentSearchView = findViewById(R.id.content_search_view);
		contentSearchView.setContentSearchViewCallback(contentSearchViewCallback);
		contentsListController = new ContentsListController(contentSearchView.getContentsGridView());
		contentsListController.setContentsListControllerDelegate(contentsListControllerDelegate);
		searchResultList = new ArrayList<>();

		restoreStateAfterRotation(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.toolbar_search_menu, menu);
		MenuItem searchMenuItem = menu.findItem(R.id.action_search_input);
		searchView = (SearchView) searchMenuItem.getActionView();
		searchView.setQueryHint(getString(R.string.search_keys));
		searchView.setIconifiedByDefault(false);
		searchView.setOnQueryTextListener(onQueryTextListener);
		return super.onCreateOptionsMenu(menu);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onDataLoaded(DataLoadedEvent event)
	{
		contentsListController.fillCoverAdaptersWithData();
	}

	@Override
	public void onDestroy()
	{
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onIssueDownloadEventReceived(IssueDownloadEvent event)
	{
		contentsListController.refreshCoversListWithEvent(event);
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The cast requires the keyword list to be an ArrayList at run time.
		outState.putStringArrayList("keywords", (ArrayList<String>) contentSearchView.getKeywordsList());
		outState.putInt("searchMode", contentSearchView.getSelectedSearchOptionIndex());
		outState.putString(SEARCH_RESULT, searchResultJson);
	}
}
