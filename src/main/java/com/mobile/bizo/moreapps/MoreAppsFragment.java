/*
 * Fragment version of the more-apps screen: it inflates the same layout, loads banners through
 * MoreAppsActivity.getApps with the built-in list as fallback, and sizes rows the same way. Its
 * title can be set at any time with setTitle and is applied once the view exists.
 */
package com.mobile.bizo.moreapps;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.mobile.bizo.common.AdButtonLinks;
import com.mobile.bizo.widget.TextFitTextView;

import java.util.List;
import java.util.Locale;

import com.mobile.bizo.videolibrary.R;

public class MoreAppsFragment extends Fragment {

  private static final int PORTRAIT_WEIGHT = 80;
  private static final int LANDSCAPE_WEIGHT = 50;

  protected String title = null;
  
  protected LinearLayout layout = null;
  protected LinearLayout bannersLayout = null;
  protected TextFitTextView titleView = null;

  /**
   * Resolves through the hosting activity's package manager, so it needs the fragment to be
   * attached.
   */
  private void openUrl(String url) {
    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    List<ResolveInfo> acts = getActivity().getPackageManager().queryIntentActivities(i, 0);
    if (acts.size() > 0) {
      startActivity(i);
    }
  }

  /**
   * Does nothing until onCreateView has set titleView and the fragment is attached, which
   * getString needs; a null title shows the upper-cased menu_more string.
   */
  private synchronized void updateTitle() {
    if (titleView != null && isAdded()) {
      String titleToSet = title;
      if (titleToSet == null) {
        titleToSet = getString(R.string.menu_more).toUpperCase(Locale.getDefault());
      }
      titleView.setText(titleToSet);
    }
  }

  public void setTitle(String title) {
    this.title = title;
    // Before onCreateView this only stores the title, and onCreateView applies it through
    // updateTitle.
    updateTitle();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View root = inflater.inflate(R.layout.more_apps, container, false);

    titleView = (TextFitTextView) root.findViewById(R.id.more_apps_title);
    updateTitle();
    bannersLayout = (LinearLayout) root.findViewById(R.id.more_apps_bannersLayout);

    // Calls the static helpers directly, so overrides of getAppList or getFallbackApps in a
    // MoreAppsActivity subclass have no effect here.
    List<? extends AdButtonLinks> apps = MoreAppsActivity.getApps(getActivity());
    if (apps == null || apps.isEmpty()) {
      apps = MoreAppsActivity.defaultApps(getActivity());
    }

    int orientation = getResources().getConfiguration().orientation;
    int weight = orientation == Configuration.ORIENTATION_LANDSCAPE ? LANDSCAPE_WEIGHT : PORTRAIT_WEIGHT;
    
    for (final AdButtonLinks app : apps) {
      final LinearLayout wrapper = new LinearLayout(getActivity());
      bannersLayout.addView(wrapper, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      wrapper.setOrientation(LinearLayout.HORIZONTAL);
      wrapper.setGravity(Gravity.CENTER);
      wrapper.setWeightSum(100);
      AspectRatioImageView banner = new AspectRatioImageView(getActivity());
      // Same orientation weights as MoreAppsActivity: 80 of 100 in portrait, 50 of 100 in
      // landscape.
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, weight);
      wrapper.addView(banner, lp);
      banner.setImageDrawable(app.getDrawable(getActivity().getApplicationContext()));
      banner.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          openUrl(app.getLink());
        }
      });
    }

    return root;
  }
}
