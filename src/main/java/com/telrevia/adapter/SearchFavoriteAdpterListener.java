/*
 * Callback a favorites row uses to request the second-level pop-up for its entry.
 */
package com.telrevia.adapter;

import android.view.View;

import com.telrevia.data.FavoriteInfo;

public interface SearchFavoriteAdpterListener {
	public void showSearchFavoritesLevel2PopUp(View view, FavoriteInfo item);
}
