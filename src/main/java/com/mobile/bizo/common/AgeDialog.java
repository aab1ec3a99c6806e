/*
 * Builds the consent popup in code: a list whose non-selectable header holds the privacy and age
 * text, one single-choice row per AgeGroup, and disagree and agree buttons of equal width. A click
 * needs a chosen group before the Listener, if any, is called, and since the dialog is not
 * cancelable it stays open until the caller closes it.
 */
package com.mobile.bizo.common;

import android.app.Activity;
import android.app.Dialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobile.bizo.common.CommonDialogActivity.AgeGroup;
import com.mobile.bizo.videolibrary.R;

/**
 * The consent popup: the privacy message, a choice of age group, agree and disagree. Either
 * button needs an age group chosen.
 */
public class AgeDialog extends Dialog {

	public interface Listener {
		void onAccept(AgeDialog dialog);

		void onDecline(AgeDialog dialog);
	}

	protected final ListView listView;
	protected Listener listener;

	public AgeDialog(Activity activity) {
		super(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Back presses and outside taps cannot close it, so the user must answer through a button.
		setCancelable(false);

		AppLibraryApp app = (AppLibraryApp) activity.getApplication();
		TextView message = new TextView(activity);
		// Converts 16 dp to pixels; at density 2.0 this is 32 px.
		int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
		message.setPadding(padding, padding, padding, padding);
		message.setText(TextUtils.concat(Html.fromHtml(app.getGdprMessage()), "\n\n",
				Html.fromHtml(activity.getString(R.string.gdpr_personalized_data_base,
						activity.getString(R.string.gdpr_personalized_data_1), activity.getString(R.string.gdpr_personalized_data_2),
						activity.getString(R.string.gdpr_personalized_data_3), app.getAdPartnersPolicyUrl())),
				"\n\n", activity.getString(R.string.userage_message)));
		// Makes the links in the HTML text tappable.
		message.setMovementMethod(LinkMovementMethod.getInstance());

		// Labels follow AgeGroup declaration order, which getSelectedGroup relies on to map a row
		// back to its group.
		AgeGroup[] ages = AgeGroup.values();
		String[] labels = new String[ages.length];
		for (int i = 0; i < ages.length; i++) {
			labels[i] = activity.getString(ages[i].stringResId);
		}
		listView = new ListView(activity);
		// The header is not selectable, so it can never be the checked item, but it shifts every
		// row position by one.
		listView.addHeaderView(message, null, false);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_single_choice, labels));

		LinearLayout buttons = new LinearLayout(activity);
		buttons.addView(createButton(R.string.gdpr_disagree, false), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(createButton(R.string.gdpr_agree, true), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The list takes the remaining height (weight 1), so the buttons stay visible below it.
		layout.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		layout.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(layout);
	}

	protected Button createButton(int textResId, final boolean accept) {
		Button button = new Button(getContext());
		button.setText(textResId);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing chosen, a toast is shown and neither callback runs, even for
				// disagree.
				if (getSelectedGroup() == null) {
					Toast.makeText(getContext(), R.string.userage_none_selected, Toast.LENGTH_SHORT).show();
				} else if (listener != null) {
					if (accept) {
						listener.onAccept(AgeDialog.this);
					} else {
						listener.onDecline(AgeDialog.this);
					}
				}
			}
		});
		return button;
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * @return null while no group is chosen.
	 */
	public AgeGroup getSelectedGroup() {
		// Subtracting the header aligns rows with AgeGroup indexes: with one header, checking the
		// first group gives 1 - 1 = 0. With nothing checked, getCheckedItemPosition returns
		// INVALID_POSITION (-1), so the result is negative and null is returned.
		int position = listView.getCheckedItemPosition() - listView.getHeaderViewsCount();
		return position >= 0 ? AgeGroup.values()[position] : null;
	}
}
