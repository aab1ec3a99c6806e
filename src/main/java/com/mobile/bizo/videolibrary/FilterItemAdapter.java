/*
 * An ArrayAdapter that renders video filters as rows holding an icon and a checkable name, with a
 * separate name view for locked items. isItemUnlocked decides which name view each row shows, and
 * selectedPosition decides which row is checked. Rows are recycled through a FilterItemHolder
 * stored in each view's tag, so each row is inflated and looked up only once.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;

import com.mobile.bizo.common.ViewUtils;

import java.util.List;

public class FilterItemAdapter extends ArrayAdapter<VideoUtils.VideoFilter> {
	private LayoutInflater inflater;
	/**
	 * -1 matches no adapter position, so no row is checked until setSelectedPosition is called.
	 */
	private int selectedPosition = -1;
	private float iconAlpha = 0.5f;
	private int layoutResId;

	/**
	 * In the full version every filter is unlocked; otherwise a filter is locked exactly when it
	 * appears in the app's extra purchase products.
	 */
	public static boolean isItemUnlocked(Context context, VideoUtils.VideoFilter item) {
		if (UsageManager.isFullVersion(context)) {
			return true;
		}

		VideoLibraryApp app = (VideoLibraryApp)context.getApplicationContext();
		return !app.getExtraPurchaseProducts().contains(item);
	}

	public FilterItemAdapter(Context context, List<VideoUtils.VideoFilter> objects) {
		this(context, R.layout.filters_item, objects);
	}
	
	private FilterItemAdapter(Context context, int layoutResId, List<VideoUtils.VideoFilter> objects) {
		// The platform spinner layout passed to super is not used by getView below, which inflates
		// layoutResId instead.
		super(context, android.R.layout.simple_spinner_item, objects);
		inflater = LayoutInflater.from(context);
		this.layoutResId = layoutResId;
	}

	/**
	 * notifyDataSetChanged makes the list rebind its rows, so the check mark moves to the new
	 * position.
	 */
	public void setSelectedPosition(int selectedPosition) {
		this.selectedPosition = selectedPosition;
		notifyDataSetChanged();
	}

	public void setIconAlpha(float iconAlpha) {
		this.iconAlpha = iconAlpha;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VideoUtils.VideoFilter item = getItem(position);
		boolean unlocked = isItemUnlocked(getContext(), item);

		ImageView icon;
		CheckedTextView unlockedName;
		CheckedTextView lockedName;

		// A fresh view is inflated and its child lookups are cached in the tag; a recycled view
		// reuses that holder, so every view passed in here must come from this adapter.
		if (convertView == null) {
			convertView = inflater.inflate(layoutResId, parent, false);

			icon = (ImageView)convertView.findViewById(R.id.filter_item_icon);

			unlockedName = (CheckedTextView)convertView.findViewById(R.id.filter_item_unlocked_name);
			lockedName = (CheckedTextView)convertView.findViewById(R.id.filter_item_locked_name);

			convertView.setTag(new FilterItemHolder(icon, unlockedName, lockedName));
		} else {
			FilterItemHolder holder = (FilterItemHolder)convertView.getTag();

			icon = holder.icon;

			unlockedName = holder.unlockedName;
			lockedName = holder.lockedName;
		}

		// Both name views are updated on every bind because a recycled row may have shown the
		// other lock state before.
		CheckedTextView name = unlocked ? unlockedName : lockedName;

		
		icon.setImageResource(item.getFilterRes());
		unlockedName.setVisibility(unlocked? View.VISIBLE : View.GONE);
		lockedName.setVisibility(!unlocked? View.VISIBLE : View.GONE);
		
		name.setText(item.getLabelRes());
		name.setChecked(position == selectedPosition);

		// Row height is forced to 60dp; params are only adjusted when the view already has them,
		// for example those set by inflating against the parent.
		ViewGroup.LayoutParams convertViewParams = convertView.getLayoutParams();
		if(convertViewParams != null) {
			convertViewParams.height = (int)ViewUtils.dpToPx(getContext(), 60f);
			convertView.setLayoutParams(convertViewParams);
		}

		return convertView;
	}

	private static class FilterItemHolder {
		public final ImageView icon;
		public final CheckedTextView unlockedName;
		public final CheckedTextView lockedName;

		public FilterItemHolder(ImageView icon, CheckedTextView unlockedName, CheckedTextView lockedName) {
			this.icon = icon;
			this.unlockedName = unlockedName;
			this.lockedName = lockedName;
		}
	}
}
