/*
 * Walks the first-start dialogs of a new menu in the order the code shows them: age, GDPR, two
 * onboarding pages, then the pro dialog. It checks the stored age group, the consent flags and the
 * onboarding flag at each step, then reduces the shown dialogs to their class order.
 */
package com.mobile.bizo.videolibrary;

import static com.mobile.bizo.videolibrary.ProTest.app;
import static com.mobile.bizo.videolibrary.ProTest.find;
import static com.mobile.bizo.videolibrary.ProTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.mobile.bizo.common.CommonDialogActivity;
import com.mobile.bizo.common.OnboardingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** First start: age, GDPR (declined), UMP consent, onboarding and the pro dialog after it, in the code's order. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class ConsentTest {

	@Test
	public void firstStartAsksAgeThenGdprThenOnboarding() {
		VideoEditor menu = Robolectric.buildActivity(RunConfigApp.Menu.class).setup().get();
		idle();
		AlertDialog age = ShadowAlertDialog.getLatestAlertDialog();
		// Confirming with no age selected shows a toast and leaves the dialog open.
		age.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(app().getString(R.string.userage_none_selected), ShadowToast.getTextOfLatestToast());
		assertTrue(age.isShowing());
		ListView ages = find(age.getWindow().getDecorView(), ListView.class);
		// Row 1 maps to the 16 to 17 age group.
		ages.performItemClick(null, 1, 1);
		age.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(CommonDialogActivity.AgeGroup._16_17, CommonDialogActivity.getUserAge(app()));

		AlertDialog gdpr = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app().getString(R.string.gdpr_disagree), gdpr.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		// Declining still moves on. Afterwards GDPR counts as accepted, but personalised ads do
		// not.
		gdpr.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// The app's two onboarding pages, then the pro dialog.
		OnboardingDialog onboarding = (OnboardingDialog) ShadowDialog.getLatestDialog();
		assertEquals(2, ((RecyclerView) onboarding.findViewById(R.id.onboarding_recycler)).getAdapter().getItemCount());
		onboarding.findViewById(R.id.onboarding_next).performClick();
		idle();
		// After the first page the onboarding is not yet marked as shown; the second next marks it
		// and leads to the pro dialog.
		assertFalse(CommonDialogActivity.isOnboardingShown(app()));
		onboarding.findViewById(R.id.onboarding_next).performClick();
		ProTest.waitFor(() -> menu.proDialog != null && menu.proDialog.isShowing());
		assertTrue(CommonDialogActivity.isGdprAccepted(app()));
		assertFalse(CommonDialogActivity.isPersonalizedAdsAccepted(app()));
		assertTrue(CommonDialogActivity.isOnboardingShown(app()));
		assertFalse(menu.isConsentFailed());

		// Collapses runs of the same dialog class, so for example age and GDPR, both AlertDialogs,
		// then onboarding, then pro, reduce to three entries.
		List<Class<?>> order = new ArrayList<>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (order.isEmpty() || order.get(order.size() - 1) != dialog.getClass()) {
				order.add(dialog.getClass());
			}
		}
		assertEquals(List.of(AlertDialog.class, OnboardingDialog.class, ProDialog.class), order);
		assertTrue(menu.proDialog.isLocked());
	}
}
