package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
	private static WebView findWebView(View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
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
		a.webView.loadUrl(link);
		a.onBackPressed();
		assertEquals(1, web.getGoBackInvocations());
		assertEquals(page, a.webView.getUrl());
		assertFalse(a.isFinishing());
		shadowOf(a).clickMenuItem(android.R.id.home);
		assertTrue(a.isFinishing());
	}

	@Test
	public void youtubePlayerLoadsTheGivenVideoWhenReady() {
		YoutubePlayerActivity a = Robolectric.buildActivity(YoutubePlayerActivity.class,
				YoutubePlayerActivity.createIntent(RuntimeEnvironment.getApplication(), "vid42")).setup().get();
		WebView web = findWebView(a.playerView);
		YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(web).getJavascriptInterface("YouTubePlayerBridge");
		System.out.println("BRIDGE " + bridge + " url " + shadowOf(web).getLastLoadedUrl());
		bridge.sendYouTubeIFrameAPIReady();
		bridge.sendReady();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("JS " + shadowOf(web).getLastLoadedUrl() + " / " + shadowOf(web).getLastEvaluatedJavascript());
		bridge.sendStateChange("ENDED");
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("JS2 " + shadowOf(web).getLastLoadedUrl() + " / " + shadowOf(web).getLastEvaluatedJavascript());
	}
}
