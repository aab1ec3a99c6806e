package com.mobile.bizo.videolibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.ConfigManager;
import com.mobile.bizo.common.HashUtils;
import com.mobile.bizo.common.OnboardingDialog;
import com.mobile.bizo.key.KeyTask;
import com.mobile.bizo.mail.NewsletterSubscriptionDialog;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import stubserver.KeyEndpoint;
import stubserver.MusicCatalogueEndpoint;
import stubserver.NewsletterEndpoint;
import stubserver.StubServer;
import stubserver.UsersContentEndpoint;

/**
 * The run's configuration of the app, as an app built on the library gives it: every switch the library leaves
 * to its app turned on, the ids and keys those need, the stand-in server's URLs, and the app's own editor screen
 * and menu (below). Before the app starts, the stand-in server is started and the code's server settings point at it.
 */
public class RunConfigApp extends VideoLibraryApp {
	/** The run's purchase key pair: the app's public key is getSecondaryProductId(); purchases are signed with the private one. */
	public static final KeyPair PURCHASE_KEYS = keyPair();

	/** The app's editor screen: options before saving (HD), the free version's watermark, the music library's catalogue part. */
	public static class Chooser extends FrameChooser {
		@Override
		protected boolean isHdAdsEnabled() {
			return true;
		}

		@Override
		protected boolean hasWatermarkAds() {
			return true;
		}

		@Override
		protected Dialog onCreateDialog(int id, Bundle args) {
			Dialog dialog = super.onCreateDialog(id, args);
			if (dialog instanceof EpidemicMusicDialog) {
				((EpidemicMusicDialog) dialog).initialShow = false;
			}
			return dialog;
		}
	}

	/** The app's menu: the mute option and two onboarding pages. */
	public static class Menu extends VideoEditor {
		@Override
		protected void setupOptions() {
			super.setupOptions();
			setupMuteButton();
		}

		@Override
		public OnboardingDialog createOnboardingFlow() {
			return new OnboardingDialog(this, new OnboardingDialog.OnboardingPage[] {
					new OnboardingDialog.OnboardingPage(R.drawable.main_background, R.raw.main_examples, R.string.main_start0, R.string.main_start1),
					new OnboardingDialog.OnboardingPage(R.drawable.icon, 0, R.string.main_pro, R.string.upgrade_dialog_message_buy)});
		}
	}

	public static StubServer server;
	public static KeyEndpoint keys;
	public static NewsletterEndpoint newsletter;
	public static UsersContentEndpoint usersContent;
	public static MusicCatalogueEndpoint music;
	private ConfigManager examples;

	@Override
	public void onCreate() {
		startServer(new File("target/stub-server"));
		getApplicationInfo().nativeLibraryDir = new File("stubs/lib").getAbsolutePath();
		// The sibling apps run this library too: their share services are this ShareVideoService.
		for (DualPromoManager.PromoApp sibling : DualPromoManager.PromoApp.values()) {
			Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
					new ComponentName(sibling.packageName, ShareVideoService.class.getName()),
					Robolectric.setupService(ShareVideoService.class).onBind(new Intent()));
		}
		FirebaseApp.initializeApp(this); // FirebaseInitProvider's part: Robolectric runs no provider at start.
		super.onCreate();
	}

	static synchronized void startServer(File root) {
		if (server != null) {
			return;
		}
		try {
			server = new StubServer(root);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		keys = KeyEndpoint.install(server);
		newsletter = NewsletterEndpoint.install(server);
		usersContent = UsersContentEndpoint.install(server, HashUtils::hash);
		music = MusicCatalogueEndpoint.install(server, HashUtils::hash);
		AppLibraryApp.serverHost = server.httpsHost();
		KeyTask.keyServerHost = server.httpsHost();
		NewsletterSubscriptionDialog.newsletterHost = server.httpsHost();
	}

	@Override
	public Intent getFrameChooserIntent() {
		return new Intent(this, Chooser.class);
	}

	@Override
	public Class<? extends Activity> getEditorActivity() {
		return Menu.class;
	}

	@Override
	public boolean isRemoteConfigEnabled() {
		return true;
	}

	@Override
	protected Map<String, Object> getRemoteConfigDefaults() {
		Map<String, Object> defaults = super.getRemoteConfigDefaults();
		defaults.put(ONBOARDING_ENABLED, Boolean.TRUE);
		return defaults;
	}

	@Override
	protected boolean shouldPreloadContent() {
		return true;
	}

	@Override
	public boolean isDebugBuild() {
		return true;
	}

	@Override
	public String getSecondaryProductId() {
		return Base64.getEncoder().encodeToString(PURCHASE_KEYS.getPublic().getEncoded());
	}

	@Override
	public String getProductId() {
		return "pro";
	}

	@Override
	public String getMenuTitle() {
		return "pro_sku";
	}

	@Override
	public String getProV3LicenseKey() {
		return "v3";
	}

	@Override
	public String getSocialAppId() {
		return "videoapp";
	}

	@Override
	public boolean isNewUserPromoEnabled() {
		return true;
	}

	@Override
	public boolean isUsersContentEnabled() {
		return true;
	}

	@Override
	public List<RetentionNotificationsManager.ReminderRule> getRetentionRules() {
		return Arrays.asList(RetentionNotificationsManager.ReminderRule.create("later", R.string.retention_notification_channel, 2f),
				RetentionNotificationsManager.ReminderRule.create("first", R.string.fcm_fallback_notification_channel_label, 0f));
	}

	@Override
	public String[] getTrailerPaths() {
		return new String[] {contentUrl("trailers.json")};
	}

	@Override
	public synchronized ConfigManager getExamplesPrefs() {
		if (examples == null) {
			examples = new ConfigManager(this, new String[] {contentUrl("examples.json")}, false, "examplesPrefs");
		}
		return examples;
	}

	/** A file of the stand-in server's content folder. */
	public static String contentUrl(String name) {
		return "https://" + server.httpsHost() + "/content-sync/" + name;
	}

	@Override
	public String getTermsUrl() {
		return "launch-interstitial";
	}

	@Override
	public boolean isGdprEnabledForTracking() {
		return true;
	}

	@Override
	public String getTrackerUrl() {
		return "floating-banner";
	}

	@Override
	public String getUpdateUrl() {
		return "hd-rewarded";
	}

	@Override
	public String getServerUrl() {
		return usersContent.serverUrl();
	}

	@Override
	public String getEpidemicPartnerId() {
		return music.baseUrl();
	}

	@Override
	public String getEpidemicLicenseKey() {
		return music.authUrl();
	}

	@Override
	public String getCampaignId() {
		return "run-client";
	}

	@Override
	public String getMarketCode() {
		return "menu-banner";
	}

	@Override
	public String getAdUnitId() {
		return "menu-interstitial";
	}

	@Override
	public String getBillingKey() {
		return "examples-rewarded";
	}

	private static KeyPair keyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
