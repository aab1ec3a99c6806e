/*
 * Robolectric tests for two screens, run under RunConfigApp. The first builds WebPageActivity for
 * a page on the test server and checks four things: the page is loaded, a link stays inside the
 * WebView, back walks the pushed history with one goBack call, and the home item finishes the
 * activity. The second builds YoutubePlayerActivity for a video id and replays the network
 * callback the platform would send. It then plays the IFrame page's bridge calls and checks the
 * JavaScript URLs the player loads: loadVideo at 0.0 after ready, and playVideo after the video
 * ends.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** The web page and YouTube player screens. */
@RunWith(RobolectricTestRunner.class)
@Config(application = RunConfigApp.class)
public class WebYoutubeTest {
	/**
	 * Depth-first search that checks the view itself first, then its children in order, and
	 * returns the first WebView found, or null when the tree holds none.
	 */
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		// The instanceof test in the loop condition stops the cast from running on a leaf view.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = findWebView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	@Test
	public void webPageLoadsItsUrlAndGoesBackThroughHistory() {
		String page = "https://" + RunConfigApp.server.httpsHost() + "/web/a.html";
		String link = "https://" + RunConfigApp.server.httpsHost() + "/web/b.html";
		WebPageActivity a = Robolectric.buildActivity(WebPageActivity.class,
				WebPageActivity.createIntent(RuntimeEnvironment.getApplication(), page, "Privacy")).setup().get();
		ShadowWebView web = shadowOf(a.webView);
		assertEquals(page, web.getLastLoadedUrl());

		// A link stays in the page's WebView.
		assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(a.webView, link));
		// The pages visited (Robolectric's WebView keeps no history of its own).
		web.pushEntryToHistory(page);
		web.pushEntryToHistory(link);
		// With two entries the WebView can step back, so back navigates to the first page instead
		// of finishing the screen.
		a.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(page, a.webView.getUrl());
		assertFalse(a.isFinishing());
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	@Test
	public void youtubePlayerLoadsTheGivenVideoAndRestartsIt() {
		YoutubePlayerActivity a = Robolectric.buildActivity(YoutubePlayerActivity.class,
				YoutubePlayerActivity.createIntent(RuntimeEnvironment.getApplication(), "vid42")).setup().get();
		// The platform reports the default network at once; Robolectric does not.
		ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
		for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
			callback.onAvailable(cm.getActiveNetwork());
		}
		// Drains the main looper before the player's WebView is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowWebView web = shadowOf(findWebView(a.playerView));
		// The IFrame page's calls into the player's bridge.
		YouTubePlayerBridge bridge = (YouTubePlayerBridge) web.getJavascriptInterface("YouTubePlayerBridge");
		bridge.sendYouTubeIFrameAPIReady();
		bridge.sendReady();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:loadVideo('vid42',0.0)", web.getLastLoadedUrl());
		// ENDED must lead to a fresh playVideo call, which restarts the same video.
		bridge.sendStateChange("ENDED");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("javascript:playVideo()", web.getLastLoadedUrl());
	}
}
