/*
 * Builds the search screen: three tabs switch a ViewFlipper between a search-filter list (child
 * 0), a favorites list (child 1) and a SearchViewLinearLayout2 (child 2), under a navigation bar.
 * Tapping a filter or favorite sets the shared manager's lock label. It then starts a study search
 * on a worker thread, whose result is posted through a Handler to the
 * WorklistTabbarActivityListener as an error dialog or a reloaded study list. lastSelectTabIndex
 * remembers the chosen tab, so setMyFolder and setBGInit can return to it after My Folder mode
 * hides the tabs.
 */
package com.telrevia.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.telrevia.R;
import com.telrevia.WorklistTabbarActivityListener;
import com.telrevia.adapter.SearchFavoriteAdpter;
import com.telrevia.adapter.SearchFavoriteAdpterListener;
import com.telrevia.adapter.SearchfilterAdpter;
import com.telrevia.adapter.SearchfilterAdpterListener;
import com.telrevia.core.CorePACSManager;
import com.telrevia.data.FavoriteInfo;
import com.telrevia.data.SearchFilterInfo;
import com.telrevia.network.PACSClientMyFolderDownloadManager;
import com.telrevia.network.PACSClientSearchStudy;
import com.telrevia.network.PACSClientServerStoredInfo;
import com.telrevia.utils.Util;

import java.util.ArrayList;

public class SearchScreenView extends LinearLayout implements View.OnClickListener,
		SearchfilterAdpterListener, SearchFavoriteAdpterListener {

	private Context context;
	private LayoutInflater mInflater;
	private NavigationBarView navi;
	public Button searchfilterbtn;
	private Button searchbtn;
	private ViewFlipper viewSwitcher;
	private ListView searchFilterListView;
	public SearchViewLinearLayout2 searchViewLinearLayout;
	private CorePACSManager manager = CorePACSManager.getInstance();
	private ArrayList<SearchFilterInfo> searchFilterList = null;
	private ArrayList<FavoriteInfo> searchFavoritesList = null;
	private LinearLayout buttonLinearLayout;
	/**
	 * Index of the flipper child for the current tab: 0 filters, 1 favorites, 2 search. init and
	 * onClick keep it in step with the displayed child.
	 */
	private int lastSelectTabIndex = 0;
	private Handler mhandle;
	/**
	 * Result code of the most recent search, set on the worker thread and read in the runnable it
	 * posts; zero means success.
	 */
	private int res;
	private String mErrorType;
	private String mErrorMessage;

	private WorklistTabbarActivityListener listener;

	private Button searchFavoriteBtn;
	private ListView searchFavoriteListView;
	/**
	 * Only set by the three-argument constructor; it is the default navigation title, restored
	 * when the lock label is null or My Folder mode ends.
	 */
	private String serverName;

	public SearchScreenView(Context context) {
		super(context);
		init(context);
	}

	public SearchScreenView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SearchScreenView(Context context,
			WorklistTabbarActivityListener listener, String serverName) {
		super(context);
		this.listener = listener;
		this.serverName = serverName;
		init(context);
	}

	/**
	 * Reads listener and serverName, so the three-argument constructor assigns them first; with
	 * the other constructors both stay null and the title is null.
	 */
	private void init(Context context) {
		mhandle = new Handler();

		this.context = context;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		PACSClientMyFolderDownloadManager.CreateInstance();

		setEnabled(true);

		View v = mInflater.inflate(R.layout.serchscreen, this, false);

		addView(v);

		viewSwitcher = (ViewFlipper) findViewById(R.id.viewSwitcher);

		searchbtn = (Button) findViewById(R.id.search);
		searchfilterbtn = (Button) findViewById(R.id.searchfilter);
		searchFavoriteBtn = (Button) findViewById(R.id.favorite);

		buttonLinearLayout = (LinearLayout) findViewById(R.id.buttonLinearLayout);

		String currLang = context.getApplicationContext().getResources()
				.getConfiguration().locale.getLanguage();
		if (currLang.equals("pl") || currLang.equals("pt")
				|| currLang.equals("es")) {

			searchfilterbtn.post(new Runnable() {

				@Override
				public void run() {
				}
			});

		}

		navi = (NavigationBarView) findViewById(R.id.navi);
		navi.setTitle(serverName);
		navi.setBackButtonHidden(true);

		searchbtn.setOnClickListener(this);
		searchfilterbtn.setOnClickListener(this);
		searchFavoriteBtn.setOnClickListener(this);

		// The lists are inflated without a parent because they are added to the flipper below, in
		// the order that fixes the child indices.
		searchFilterListView = (ListView) mInflater.inflate(R.layout.list,
				null, false);
		searchFilterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					SearchFilterInfo searchFilterInfo = searchFilterList
							.get(position);

					// A locked filter's name becomes the lock label that onClick later shows in
					// yellow in the title; otherwise the default label is restored.
					if (searchFilterInfo.search_filter_lock) {
						manager.selectedSearchFilterLock = searchFilterInfo.name;
					} else {
						manager.selectedSearchFilterLock = manager.deflaultSearchFilterLock;
					}

					setSearchfilter(searchFilterInfo.name);
				} catch (Exception e) {
					e.getStackTrace();
				}
			}
		});

		searchFavoriteListView = (ListView) mInflater.inflate(R.layout.list,
				null, false);
		searchFavoriteListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try {
							int postion = position;
							FavoriteInfo favoriteInfo = searchFavoritesList
									.get(postion);
							favoriteInfo.isSelection = true;

							String name;
							// Favorites under a level-0 group are searched as group and name
							// joined by "!@", e.g. level0 "G" and name "F" give "G!@F"; top-level
							// favorites use the name alone.
							if (favoriteInfo.level0 == null)
								name = favoriteInfo.name;
							else
								name = favoriteInfo.level0 + "!@"
										+ favoriteInfo.name;
							setSearchFavorites(name);

						} catch (Exception e) {
							e.getStackTrace();
						}
					}
				});

		// Added to the flipper last, making it child 2, the index that the search tab and My
		// Folder mode display.
		searchViewLinearLayout = new SearchViewLinearLayout2(context, listener);

		viewSwitcher.addView(searchFilterListView);
		viewSwitcher.addView(searchFavoriteListView);
		viewSwitcher.addView(searchViewLinearLayout);

		CorePACSManager manager = CorePACSManager.getInstance();
		PACSClientServerStoredInfo serverInfo = manager.getServerStoredInfo();
		Drawable separator = getResources().getDrawable(R.drawable.separator);

		// Without stored server info both lists stay null and the adapters get null. The tab setup
		// below is then skipped, leaving lastSelectTabIndex at 0.
		if (serverInfo != null) {
			searchFilterList = CorePACSManager.getInstance()
					.getServerStoredInfo().searchFilterList;
		} else {
			searchFilterList = null;
		}
		SearchfilterAdpter searchFilterAdapter = new SearchfilterAdpter(
				context, searchFilterList, this);
		searchFilterListView.setAdapter(searchFilterAdapter);

		searchFilterListView.setDivider(separator);

		if (serverInfo != null) {
			searchFavoritesList = CorePACSManager.getInstance()
					.getServerStoredInfo().favoriteList;
		} else {
			searchFavoritesList = null;
		}

		SearchFavoriteAdpter searchFavoriteAdapter = new SearchFavoriteAdpter(
				context, searchFavoritesList, this);
		searchFavoriteListView.setAdapter(searchFavoriteAdapter);

		searchFavoriteListView.setDivider(separator);

		// Picks the first tab from the two server flags. Both off shows only the search tab (child
		// 2); filters off shows favorites (child 1) and hides the filter tab. Favorites off shows
		// filters (child 0) and hides favorites; both on shows all three with filters selected.
		if (serverInfo != null) {
			if (serverInfo.useSearchFilter == false
					&& serverInfo.useFavorite == false) {
				viewSwitcher.setDisplayedChild(2);
				lastSelectTabIndex = 2;
				searchbtn.setBackgroundResource(R.drawable.tab_selected);
				searchbtn.setTextColor(Color.parseColor("#ffffff"));

				searchbtn.setVisibility(View.VISIBLE);
				searchfilterbtn.setVisibility(View.GONE);
				searchFavoriteBtn.setVisibility(View.GONE);

			} else if (serverInfo.useSearchFilter == false) {
				viewSwitcher.setDisplayedChild(1);
				lastSelectTabIndex = 1;
				searchFavoriteBtn.setBackgroundResource(R.drawable.tab_selected);
				searchFavoriteBtn.setTextColor(Color.parseColor("#ffffff"));

				searchFavoriteBtn.setVisibility(View.VISIBLE);
				searchbtn.setVisibility(View.VISIBLE);
				searchfilterbtn.setVisibility(View.GONE);

			} else if (serverInfo.useFavorite == false) {
				viewSwitcher.setDisplayedChild(0);
				lastSelectTabIndex = 0;
				searchfilterbtn.setBackgroundResource(R.drawable.tab_selected);
				searchfilterbtn.setTextColor(Color.parseColor("#ffffff"));

				searchfilterbtn.setVisibility(View.VISIBLE);
				searchbtn.setVisibility(View.VISIBLE);
				searchFavoriteBtn.setVisibility(View.GONE);

			} else {

				viewSwitcher.setDisplayedChild(0);
				lastSelectTabIndex = 0;
				searchfilterbtn.setVisibility(View.VISIBLE);
				searchbtn.setVisibility(View.VISIBLE);
				searchFavoriteBtn.setVisibility(View.VISIBLE);

				searchfilterbtn.setBackgroundResource(R.drawable.tab_selected);
				searchfilterbtn.setTextColor(Color.parseColor("#ffffff"));

				searchfilterbtn.setVisibility(View.VISIBLE);
				searchFavoriteBtn.setVisibility(View.VISIBLE);

			}
		}
	}

	/**
	 * Shows dialog 1, runs searchFilterStudy on a new thread, and posts back to the Handler's
	 * thread, where dialog 1 is removed. A nonzero code then shows dialog 2 with the looked-up
	 * classification, description and code, and zero passes the study list to reloadStudyList.
	 */
	void setSearchfilter(final String searchFilterName) {

		if (listener != null)
			listener.showDialog(1);
		new Thread(new Runnable() {
			public void run() {
				try {
					PACSClientSearchStudy study = new PACSClientSearchStudy();

					res = study.searchFilterStudy(searchFilterName);

					Util.HLog("info", "res : " + res);

					// The error strings are filled before the result runnable is posted, so that
					// runnable reads them already set.
					if (res != 0) {
						Bundle data = CorePACSManager.getInstance()
								.getErrorMessage(res);

						mErrorType = data.getString("Classification");
						mErrorMessage = data.getString("Description");
					}
					mhandle.post(new Runnable() {

						public void run() {
							if (listener != null)
								listener.removeDialog(1);
							if (res != 0) {

								if (listener != null)
									listener.showDialog(2, mErrorType,
											mErrorMessage, 0, res);
							} else {

								if (listener != null)
									listener.reloadStudyList(study
											.getStudyList());
							}
						}
					});

				} finally {
					// Runs even if the search throws, so dialog 1 is still dismissed; on success
					// it is removed a second time.
					mhandle.post(new Runnable() {

						public void run() {
							if (listener != null)
								listener.removeDialog(1);
						}
					});
				}
			}
		}).start();

	}

	/**
	 * Same flow as setSearchfilter, but the name goes to searchFavortieStudy; it shares res and
	 * the error fields with that method.
	 */
	void setSearchFavorites(final String searchFavoriteName) {

		if (listener != null)
			listener.showDialog(1);

		new Thread(new Runnable() {
			public void run() {
				try {
					PACSClientSearchStudy study = new PACSClientSearchStudy();

					res = study.searchFavortieStudy(searchFavoriteName);

					if (res != 0) {
						Bundle data = CorePACSManager.getInstance()
								.getErrorMessage(res);

						mErrorType = data.getString("Classification");
						mErrorMessage = data.getString("Description");
					}
					mhandle.post(new Runnable() {

						public void run() {
							if (listener != null)
								listener.removeDialog(1);
							if (res != 0) {

								if (listener != null)
									listener.showDialog(2, mErrorType,
											mErrorMessage, 0, res);
							} else {

								if (listener != null)
									listener.reloadStudyList(study
											.getStudyList());
							}
						}
					});
				} finally {
					mhandle.post(new Runnable() {

						public void run() {
							if (listener != null)
								listener.removeDialog(1);
						}
					});
				}
			}
		}).start();

	}

	/**
	 * Any clicked view other than the search and filter buttons takes the favorites branch. Before
	 * switching, the title shows the lock label in yellow when one is set, or the server name in
	 * white, unless My Folder mode is on.
	 */
	public void onClick(View v) {

		CorePACSManager manager = CorePACSManager.getInstance();

		// 마이폴더가 아닐때
		if (manager.getIsMyFolder() == false) {
			if (manager.selectedSearchFilterLock != null) {
				navi.setTitle(manager.selectedSearchFilterLock);
				navi.setTextColor(Color.parseColor("#ffff00"));
			} else {
				navi.setTitle(serverName);
				navi.setTextColor(Color.parseColor("#ffffff"));
			}

		}

		if (v.getId() == R.id.search) {

			viewSwitcher.setDisplayedChild(2);
			lastSelectTabIndex = 2;
			searchbtn.setBackgroundResource(R.drawable.tab_selected);
			searchbtn.setTextColor(Color.parseColor("#ffffff"));

			searchfilterbtn.setBackgroundResource(R.drawable.tab_unselected);
			searchfilterbtn.setTextColor(Color.parseColor("#ACB6C4"));

			searchFavoriteBtn.setBackgroundResource(R.drawable.tab_unselected);
			searchFavoriteBtn.setTextColor(Color.parseColor("#ACB6C4"));
		} else if (v.getId() == R.id.searchfilter) {

			viewSwitcher.setDisplayedChild(0);
			lastSelectTabIndex = 0;
			searchfilterbtn.setBackgroundResource(R.drawable.tab_selected);
			searchfilterbtn.setTextColor(Color.parseColor("#ffffff"));

			searchbtn.setBackgroundResource(R.drawable.tab_unselected);
			searchbtn.setTextColor(Color.parseColor("#ACB6C4"));

			searchFavoriteBtn.setBackgroundResource(R.drawable.tab_unselected);
			searchFavoriteBtn.setTextColor(Color.parseColor("#ACB6C4"));

		} else {
			viewSwitcher.setDisplayedChild(1);
			lastSelectTabIndex = 1;
			searchfilterbtn.setBackgroundResource(R.drawable.tab_unselected);
			searchfilterbtn.setTextColor(Color.parseColor("#ACB6C4"));

			searchbtn.setBackgroundResource(R.drawable.tab_unselected);
			searchbtn.setTextColor(Color.parseColor("#ACB6C4"));

			searchFavoriteBtn.setBackgroundResource(R.drawable.tab_selected);
			searchFavoriteBtn.setTextColor(Color.parseColor("#ffffff"));

		}
	}

	/**
	 * Entering My Folder hides the tab bar and forces the search child; leaving restores the tab
	 * bar and the remembered tab. SearchViewLinearLayout2 gets Save with the inverse flag before
	 * load, e.g. entering calls Save(false) then load(true).
	 */
	public void setMyFolder(boolean isMyFolder) {

		if (isMyFolder) {
			buttonLinearLayout.setVisibility(View.GONE);
			viewSwitcher.setBackgroundResource(R.drawable.my_search_bg_b);
			viewSwitcher.setDisplayedChild(2);

			navi.setTitle("My Folder");

		} else {
			buttonLinearLayout.setVisibility(View.VISIBLE);
			viewSwitcher.setBackgroundResource(R.drawable.search_bg_b);
			viewSwitcher.setDisplayedChild(lastSelectTabIndex);

			navi.setTitle(serverName);

		}

		searchViewLinearLayout.Save(isMyFolder ? false : true);
		searchViewLinearLayout.load(isMyFolder);
		searchViewLinearLayout.setMyFolder(isMyFolder);

		navi.setMyFolerBg(isMyFolder);

	}

	/**
	 * Restores the non-My-Folder look as setMyFolder(false) does, but without calling Save or load
	 * on the search layout.
	 */
	public void setBGInit() {

		{
			buttonLinearLayout.setVisibility(View.VISIBLE);
			viewSwitcher.setBackgroundResource(R.drawable.search_bg_b);
			viewSwitcher.setDisplayedChild(lastSelectTabIndex);

			navi.setTitle(serverName);
		}

		searchViewLinearLayout.setMyFolder(false);

		navi.setMyFolerBg(false);
	}

	/**
	 * Adapter callback: SearchfilterAdpter got this view as its listener, and the request is
	 * forwarded to the activity listener, skipped when that is null.
	 */
	public void showSearchFilterLevel2PopUp(View view,
			SearchFilterInfo searchFilterInfo) {
		if (listener != null)
			listener.showSearchfilterLevel2(searchFilterInfo);
	}

	/**
	 * Same forwarding for the favorites adapter.
	 */
	@Override
	public void showSearchFavoritesLevel2PopUp(View view, FavoriteInfo info) {

		if (listener != null)
			listener.showSearchfavoriteLevel2(info);
	}

}
