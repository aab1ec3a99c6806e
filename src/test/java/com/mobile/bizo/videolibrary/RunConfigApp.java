package com.mobile.bizo.videolibrary;

import android.content.ComponentName;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.mobile.bizo.common.AppLibraryApp;
import com.mobile.bizo.common.HashUtils;
import com.mobile.bizo.key.KeyTask;
import com.mobile.bizo.mail.NewsletterSubscriptionDialog;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.File;

import stubserver.KeyEndpoint;
import stubserver.MusicCatalogueEndpoint;
import stubserver.NewsletterEndpoint;
import stubserver.StubServer;
import stubserver.UsersContentEndpoint;

/**
 * The run's configuration of the app: the stand-in server's URLs and the ids a real app supplies.
 * Before the app starts, the stand-in server is started and the code's server settings point at it.
 */
public class RunConfigApp extends VideoLibraryApp {
	public static StubServer server;
	public static KeyEndpoint keys;
	public static NewsletterEndpoint newsletter;
	public static UsersContentEndpoint usersContent;
	public static MusicCatalogueEndpoint music;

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
		return null;
	}

	@Override
	public String getAdUnitId() {
		return null;
	}

	@Override
	public String getBillingKey() {
		return null;
	}
}
