package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Robolectric's Activity shadow creates managed dialogs with onCreateDialog(int) only, where Android calls
 * onCreateDialog(int, Bundle), which is what the app overrides: this shadow runs Android's own code for them.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Override
	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return Shadow.directlyOn(activity, Activity.class, "showDialog", ClassParameter.from(int.class, id),
				ClassParameter.from(Bundle.class, args));
	}

	@Override
	@Implementation
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Override
	@Implementation
	protected void dismissDialog(int id) {
		Shadow.directlyOn(activity, Activity.class, "dismissDialog", ClassParameter.from(int.class, id));
	}

	@Override
	@Implementation
	protected void removeDialog(int id) {
		Shadow.directlyOn(activity, Activity.class, "removeDialog", ClassParameter.from(int.class, id));
	}
}
