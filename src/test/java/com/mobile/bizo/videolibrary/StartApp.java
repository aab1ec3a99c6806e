package com.mobile.bizo.videolibrary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.mobile.bizo.common.OnboardingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The program's start (run with `mvn -B test -Dtest=StartApp`; left out of the plain test run): the app as the
 * manifest declares it, under the run's configuration (RunConfigApp: the app's switches, ids and screens, the
 * stand-in server and the encoder scripts), launches the app's menu, answers the first-start dialogs as a user does, prints
 * what the main menu shows and writes a picture of the screen to target/main-menu.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The manifest's launcher intent, opening the menu the app names (its own VideoEditor).
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = ((VideoLibraryApp) app).getEditorActivity();
		Activity menu = Robolectric.buildActivity(launcher, launch.setClass(app, launcher)).setup().get();
		System.out.println("Started " + app.getClass().getSimpleName() + ", launcher " + launcher.getSimpleName());
		answerFirstStartDialogs();

		System.out.println("The main menu shows:");
		print(menu.getWindow().getDecorView(), "  ");
		View screen = menu.getWindow().getDecorView().getRootView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/main-menu.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to " + png.getAbsolutePath());
	}

	/** Picks the first age group, agrees, pages through the onboarding and closes the offer, as a user does, until no dialog is left. */
	static void answerFirstStartDialogs() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog == null || !dialog.isShowing()) {
				return;
			}
			System.out.println("First-start dialog: " + dialog.getClass().getSimpleName());
			ListView list = findList(dialog.getWindow().getDecorView());
			if (list != null) {
				list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
				System.out.println("  picked: " + list.getItemAtPosition(0));
			}
			if (dialog instanceof AlertDialog) {
				((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			} else if (dialog instanceof OnboardingDialog) {
				dialog.findViewById(R.id.onboarding_next).performClick();
			} else if (dialog instanceof ProDialog) {
				dialog.findViewById(R.id.menu_pro_back).performClick();
			} else {
				View agree = findText(dialog.getWindow().getDecorView(), app().getString(R.string.gdpr_agree));
				agree.performClick();
			}
		}
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private static ListView findList(View view) {
		if (view instanceof ListView) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View findText(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		String id = view.getId() != View.NO_ID ? view.getResources().getResourceEntryName(view.getId()) : null;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + "\"" + ((TextView) view).getText() + "\"" + (id != null ? " (" + id + ")" : ""));
		} else if (id != null && view.isClickable()) {
			System.out.println(indent + "[" + id + "]");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
