/*
 * Drives the menu's rate, About and newsletter flows through the ProTest helpers and checks the
 * intents each one starts, the dialogs it shows and the toasts it posts. Robolectric records
 * started activities instead of launching them, so each test reads getNextStartedActivity and
 * builds the next screen itself. handle() registers a handler for an implicit intent first,
 * because the code under test only starts such an intent when something can resolve it.
 */
package com.mobile.bizo.videolibrary;

import static com.mobile.bizo.videolibrary.ProTest.app;
import static com.mobile.bizo.videolibrary.ProTest.find;
import static com.mobile.bizo.videolibrary.ProTest.idle;
import static com.mobile.bizo.videolibrary.ProTest.start;
import static com.mobile.bizo.videolibrary.ProTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.bizo.common.CommonDialogActivity;
import com.mobile.bizo.mail.NewsletterSubscriptionDialog;
import com.mobile.bizo.rating.RatingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Rate, About (contact, privacy, age, personalised ads, sibling apps) and the newsletter, from the menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class AboutRateTest {

	@Test
	public void rateOpensTheMarketForAHighRatingAndThanksForALowOne() {
		// Targets the app's own package page. Registering a handler first lets the high rating
		// start it.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app().getPackageName()));
		handle(market);
		VideoEditor menu = start().get();
		// Five stars start the market intent; two stars start nothing and show the low-rating
		// toast instead.
		rate(menu, 5);
		assertEquals(market.getData(), shadowOf(menu).getNextStartedActivity().getData());
		rate(menu, 2);
		assertNull(shadowOf(menu).getNextStartedActivity());
		assertEquals(app().getString(R.string.rate_low), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutScreenContactPrivacyAgeAdsSwitchAndSiblingApps() {
		VideoEditor menu = start().get();
		menu.aboutButton.performClick();
		Intent aboutIntent = shadowOf(menu).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), aboutIntent.getComponent().getClassName());
		// Built from the recorded intent. Opened from the About button, the screen keeps its apps
		// list hidden.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, aboutIntent).setup().get();
		assertEquals(View.GONE, about.appsLayout.getVisibility());

		about.contactButton.performClick();
		// The contact button starts a chooser, and the actual send intent is carried in its
		// EXTRA_INTENT.
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"contact@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		Intent privacy = new Intent(Intent.ACTION_VIEW, Uri.parse(((VideoLibraryApp) app()).getPrivacyPolicyUrl()));
		handle(privacy);
		about.privacyButton.performClick();
		assertEquals(privacy.getData(), shadowOf(about).getNextStartedActivity().getData());

		about.ageButton.performClick();
		idle();
		ListView ages = find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), ListView.class);
		// The first row of the age list is the 18-or-more choice, and it is checked.
		CheckedTextView first = (CheckedTextView) ages.getAdapter().getView(0, null, ages);
		assertEquals(app().getString(R.string.userage_18_more), first.getText().toString());
		assertTrue(first.isChecked());

		assertTrue(about.personalizedAdsCheckBox.isShown());
		// Reads the stored consent first, so the click must invert it whichever value the test
		// started with.
		boolean personalised = CommonDialogActivity.isPersonalizedAdsAccepted(app());
		about.personalizedAdsCheckBox.performClick();
		assertEquals(!personalised, CommonDialogActivity.isPersonalizedAdsAccepted(app()));

		// Opened from the more-apps entry, the same activity shows its apps list: six rows, the
		// first with the about_reverse text.
		menu.findViewById(R.id.main_moreAppsRoot).performClick();
		AboutActivity apps = Robolectric.buildActivity(AboutActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		assertEquals(View.VISIBLE, apps.appsLayout.getVisibility());
		assertEquals(app().getString(R.string.about_reverse), ((TextView) apps.appsLayout.getChildAt(0).findViewById(R.id.about_app_text)).getText().toString());
		assertEquals(6, apps.appsLayout.getChildCount());
	}

	@Test
	public void newsletterSendsAValidAddressOnly() {
		VideoEditor menu = start().get();
		menu.showDefaultDialog();
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText address = find(dialog.getWindow().getDecorView(), EditText.class);
		// An empty address, one without "@", and one with a space each get the invalid-address
		// toast, and the dialog stays open.
		for (String bad : new String[] {"", "user at example.org", "us er@example.org"}) {
			address.setText(bad);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertEquals(NewsletterSubscriptionDialog.DEFAULT_INVALID_EMAIL_TEXT, ShadowToast.getTextOfLatestToast());
			assertTrue(dialog.isShowing());
		}
		// Index of the next address the newsletter endpoint will record.
		int sent = RunConfigApp.newsletter.emails.size();
		// The surrounding spaces must be trimmed: the address is recorded without them.
		address.setText(" user@example.org ");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(dialog.isShowing());
		// Sending completes asynchronously, so the test polls for the success toast instead of
		// idling once.
		waitFor(() -> NewsletterSubscriptionDialog.DEFAULT_SUCCESS_TEXT.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("user@example.org", RunConfigApp.newsletter.emails.get(sent));
		assertTrue(menu.isDialogHidden());
	}

	/**
	 * Opens the rating dialog, sets the given number of stars and confirms with the positive
	 * button.
	 */
	private static void rate(VideoEditor menu, int stars) {
		menu.rateButton.performClick();
		idle();
		RatingDialog dialog = (RatingDialog) ShadowDialog.getLatestDialog();
		dialog.getRatingBar().setRating(stars);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Installs an app that opens the intent's scheme (by intent filter: addResolveInfoForIntent needs guava's jre flavour). */
	static void handle(Intent intent) {
		// Any component name will do; it only has to exist in the package manager and carry the
		// filter.
		ComponentName handler = new ComponentName("handler.app", "handler.app.Main");
		IntentFilter filter = new IntentFilter(intent.getAction());
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(intent.getData().getScheme());
		// The activity is added before the filter, because the filter is attached to an activity
		// the package manager already knows.
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(handler);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(handler, filter);
	}
}
