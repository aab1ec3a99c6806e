/*
 * Shows media items in a list by restyling the TextView that ArrayAdapter builds from the row
 * layout, so that layout must inflate to a TextView.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.mobile.bizo.common.ViewUtils;

import java.util.List;

public class MusicEntryAdapter extends ArrayAdapter<MediaItem> {
	private Context context;

	public MusicEntryAdapter(Context context, int resourceId, List<MediaItem> entries) {
		super(context, resourceId, entries);
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView textView = (TextView) super.getView(position, convertView, parent);

		ViewGroup.LayoutParams parms = textView.getLayoutParams();
		if(parms != null) {
			parms.height = (int)ViewUtils.dpToPx(context, 50);
			// With no parent, as when refresh builds a row with null, or with a parent not yet
			// measured, the width is 0 and the row falls back to MATCH_PARENT.
			int parentWidth = (parent != null) ? parent.getWidth() : 0;
			parms.width = parentWidth > 0 ? parentWidth : ViewGroup.LayoutParams.MATCH_PARENT;
			textView.setLayoutParams(parms);
		}

		// setTextSize with one argument uses scaled pixels, so the size follows the user's font
		// scale.
		textView.setTextSize(16);
		textView.setSingleLine(true);
		textView.setEllipsize(TextUtils.TruncateAt.END);

		textView.setBackgroundResource(R.drawable.music_list_item_background);

		return textView;
	}
}
