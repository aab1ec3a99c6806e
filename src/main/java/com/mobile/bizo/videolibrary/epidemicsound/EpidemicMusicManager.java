/*
 * Front end for the music service: it holds login state, caches browse results, and routes browse,
 * search, details and licence requests through a retry wrapper. Each public request wraps its
 * callback with wrapCallback, so answers arrive on the main thread. It then calls a WithRetry
 * method that refreshes stale credentials first, or after a server failure invalidates them and
 * tries again. Requests carry the OAuth access token while the user is logged in, and an anonymous
 * per-install user token otherwise. Login and logout go through AppAuth with state kept in
 * SharedPreferences, while downloads start in downloadTrack and finish in the DownloadCallback
 * family.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.mobile.bizo.common.Logger;
import com.mobile.bizo.videolibrary.VideoLibraryApp;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.EndSessionRequest;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;

public class EpidemicMusicManager {
	/**
	 * Callbacks for a single track download. onDownloaded is also called directly on the caller's
	 * thread when the file already exists or the track is a NoMusicTrack.
	 */
	public interface DownloadListener {
		public void onProgress(EpidemicTrack track, long downloadedBytes, long totalBytes);
		public boolean shouldAcceptDownload(EpidemicTrack track);
		public void onDownloaded(EpidemicTrack track, File outputFile);
		public void onDownloadError(EpidemicTrack track, Exception e);
	}
	
	/**
	 * Login and logout outcomes. onLogout is reported as accepted once local state is reset,
	 * without waiting for the server.
	 */
	public interface AccountListener {
		public void onLogin(boolean accepted, Exception ex);
		public void onLogout(boolean accepted, Exception ex);
	}
	
	private static final String MUSIC_DIR_NAME = "epidemic_music";
	
	/**
	 * Sent as the OAuth client id; taken from the app's campaign id in the constructor.
	 */
	protected String clientId;
	protected Context context;
	protected DownloadListener downloadListener;
	protected AccountListener accountListener;
	protected Handler mainHandler;
	/**
	 * Set by DownloadCallback after each download attempt, successful or not.
	 */
	protected EpidemicTrack currentTrack;
	/**
	 * Non-null from downloadTrack until DownloadCallback finishes the transfer.
	 */
	protected EpidemicTrack downloadingTrack;
	
	/**
	 * Server token from fetchAuthToken, used here only to obtain fallbackCredentials and to judge
	 * staleness.
	 */
	protected EpidemicAuthToken lastCredentials;
	/**
	 * Per-install user token sent with requests while the user is not logged in.
	 */
	protected EpidemicAuthToken fallbackCredentials;
	/**
	 * AppAuth login state, saved as JSON under KEY_AUTH_STATE_JSON after logins, refreshes and
	 * logout.
	 */
	protected AuthState authState;
	protected AuthorizationService authService;
	
	/**
	 * Keyed by collection id in insertion order and filled by both getAllCollections and single
	 * playlist requests; nothing here removes entries.
	 */
	protected LinkedHashMap<String, EpidemicCollection> cachedPlaylists;
	/**
	 * Holds EpidemicMood entries keyed by mood id, merged from each getAllMoods result.
	 */
	protected LinkedHashMap<String, EpidemicMood> cachedTracks;
	private static final String PREFS_NAME = "EpidemicMusicPreferences";
	private static final String KEY_AUTH_STATE_JSON = "authStateJson";
	private static final String KEY_USER_ID = "userId";
	private static final String KEY_EVENT_LOGIN_SENT = "eventLoginSent";
	private static final String KEY_EVENT_PREMIUM_SENT = "eventPremiumSent";
	
	/**
	 * authState is read back from preferences here, so an earlier login survives restarts. The
	 * application context must be a VideoLibraryApp for the clientId cast.
	 */
	public EpidemicMusicManager(Context context) {
		this.context = context;
		mainHandler = new Handler(context.getMainLooper());
		cachedPlaylists = new LinkedHashMap<>();
		cachedTracks = new LinkedHashMap<>();
		authService = new AuthorizationService(context);
		authState = loadAuthState();
		clientId = ((VideoLibraryApp) context.getApplicationContext()).getCampaignId();
	}

	/**
	 * Two-step anonymous credential fetch. The server token is stored as lastCredentials and
	 * traded for a token tied to getOrCreateUserId, and the wrapped callback sees success only
	 * when both steps succeed.
	 */
	protected static class AuthTokenCallback implements EpidemicServerManager.Callback<EpidemicAuthToken> {

		protected EpidemicMusicManager manager;
		protected EpidemicServerManager.Callback<Void> callback;

		public AuthTokenCallback(EpidemicMusicManager manager, EpidemicServerManager.Callback<Void> callback) {
			this.manager = manager;
			this.callback = callback;
		}

		@Override
		public void onSuccess(EpidemicAuthToken token) {
			manager.lastCredentials = token;
			// The server token is exchanged for this user's token, which requests are sent with.
			manager.getServer().fetchTokenForUser(manager.getOrCreateUserId(), token, new EpidemicServerManager.Callback<EpidemicAuthToken>() {
				@Override
				public void onSuccess(EpidemicAuthToken userToken) {
					manager.fallbackCredentials = userToken;
					callback.onSuccess(null);
				}

				@Override
				public void onFailure(Exception exception) {
					// A failure in the second step takes the same path as the first and clears
					// fallbackCredentials; lastCredentials stays set.
					AuthTokenCallback.this.onFailure(exception);
				}
			});
		}

		@Override
		public void onFailure(Exception exception) {
			// Clearing this makes isAuthStateStale true for the next request.
			manager.fallbackCredentials = null;
			callback.onFailure(exception);
		}
	}

	/**
	 * When logged in, builds a token from AppAuth's current access token and expiry. Otherwise
	 * returns the anonymous user token, which is null until one has been fetched.
	 */
	protected EpidemicAuthToken getAccessCredentials() {
		if (isAuthorized()) {
			return new EpidemicAuthToken(authState.getAccessToken(), authState.getAccessTokenExpirationTime());
		}
		return fallbackCredentials;
	}
	
	/**
	 * Returns true when the playlist came from cache, yet even then the callback runs later
	 * because wrapCallback posts it. The cache counts as complete when it holds as many tracks as
	 * the collection offers or as were asked for, whichever is fewer. With 30 available and 50
	 * requested, 30 cached tracks is a hit.
	 */
	public boolean getPlaylist(String collectionId, int tracksCount, EpidemicServerManager.Callback<EpidemicCollection> callback) {
		callback = wrapCallback(callback);
		EpidemicCollection cachedPlaylist = cachedPlaylists.get(collectionId);
		if(cachedPlaylist != null && cachedPlaylist.tracks.size() >= Math.min(cachedPlaylist.availableTracks, tracksCount)) {
			callback.onSuccess(cachedPlaylist);
			return true;
		} else {
			requestPlaylistWithRetry(collectionId, tracksCount, callback, true);
			return false;
		}
	}
	
	/**
	 * Retry shape shared with the sibling WithRetry methods. A stale state is refreshed and the
	 * request re-run once with retry false. A server failure with retry true invalidates
	 * credentials and re-runs with retry true, which then finds the state stale and refreshes. So
	 * one failing request goes fail, invalidate, refresh, retry, and a second failure is reported.
	 */
	protected void requestPlaylistWithRetry(final String collectionId, final int tracksCount, final EpidemicServerManager.Callback<EpidemicCollection> callback, final boolean retry) {
		if(isAuthStateStale()) {
			if(retry) {
				// Refresh state and retry if needed
				refreshAuthState(new EpidemicServerManager.Callback<Void>() {

					@Override
					public void onSuccess(Void result) {
						requestPlaylistWithRetry(collectionId, tracksCount, callback, false);
					}

					@Override
					public void onFailure(Exception exception) {
						callback.onFailure(exception);
					}
					
				});
			}
		} else {
			getServer().getCollection(collectionId, 0, tracksCount, getAccessCredentials(), new EpidemicServerManager.Callback<EpidemicCollection>() {

				@Override
				public void onSuccess(EpidemicCollection result) {
					// Stored under the id from the response, so a later getPlaylist for this
					// collection hits the cache only when that id equals the collectionId it is
					// asked for.
					cachedPlaylists.put(result.id, result);
					
					callback.onSuccess(result);
				}

				@Override
				public void onFailure(Exception exception) {
					// Invalidate credentials and try again
					if(retry) {
						invalidateAuthState();
						requestPlaylistWithRetry(collectionId, tracksCount, callback, true);
					} else {
						callback.onFailure(exception);
					}
				}
			});
		}
	}
	
	/**
	 * Always returns false because searches are not cached.
	 */
	public boolean searchTracks(String searchString, EpidemicServerManager.Callback<TracksResult> callback) {
		callback = wrapCallback(callback);
		searchTracksWithRetry(searchString, callback, true);
		return false;
	}
	
	protected void searchTracksWithRetry(final String searchString, final EpidemicServerManager.Callback<TracksResult> callback, final boolean retry) {
		if(isAuthStateStale()) {
			if(retry) {
				// Refresh state and retry if needed
				refreshAuthState(new EpidemicServerManager.Callback<Void>() {

					@Override
					public void onSuccess(Void result) {
						searchTracksWithRetry(searchString, callback, false);
					}

					@Override
					public void onFailure(Exception exception) {
						callback.onFailure(exception);
					}
					
				});
			}
		} else {
			// Fetches only the first 50 matches from offset 0.
			getServer().searchTracks(searchString, 0, 50, getAccessCredentials(), new EpidemicServerManager.Callback<TracksResult>() {

				@Override
				public void onSuccess(TracksResult result) {
					callback.onSuccess(result);
				}

				@Override
				public void onFailure(Exception exception) {
					// Invalidate credentials and try again
					if(retry) {
						invalidateAuthState();
						searchTracksWithRetry(searchString, callback, true);
					} else {
						callback.onFailure(exception);
					}
				}

			});
		}		
	}
	
	/**
	 * The callback may be null, as DownloadCallback passes it; wrapCallback then posts nothing.
	 */
	public void requestTrackLicenses(final String[] trackIds, EpidemicServerManager.Callback<Void> callback) {
		callback = wrapCallback(callback);
		requestTrackLicensesWithRetry(trackIds, callback, true);
	}
	
	protected void requestTrackLicensesWithRetry(final String[] trackIds, final EpidemicServerManager.Callback<Void> callback, final boolean retry) {
		if(isAuthStateStale()) {
			if(retry) {
				// Refresh state and retry if needed
				refreshAuthState(new EpidemicServerManager.Callback<Void>() {

					@Override
					public void onSuccess(Void result) {
						requestTrackLicensesWithRetry(trackIds, callback, false);
					}

					@Override
					public void onFailure(Exception exception) {
						callback.onFailure(exception);
					}
				});
			}
		} else {
			getServer().reportUsage(trackIds, getAccessCredentials(), new EpidemicServerManager.Callback<Void>() {

				@Override
				public void onSuccess(Void result) {
					callback.onSuccess(result);
				}

				@Override
				public void onFailure(Exception exception) {
					// Invalidate credentials and try again
					if(retry) {
						invalidateAuthState();
						requestTrackLicensesWithRetry(trackIds, callback, true);
					} else {
						callback.onFailure(exception);
					}
				}

			});
		}
	}
	
	/**
	 * For a NoMusicTrack, targetFile is null and isDownloadNeeded is false, so the listener gets
	 * onDownloaded(track, null) at once. A track whose file already exists with nonzero length is
	 * reported the same way, synchronously. Otherwise the details are fetched with a DownloadTask
	 * as the callback.
	 */
	public void downloadTrack(EpidemicTrack track) {
		// At first check if download is needed at all
		File targetFile = getDownloadFile(track);
		if(isDownloadNeeded(track)) {
			// Remember the track being downloaded
			downloadingTrack = track;
			// Fetch download details
			getTrackDetails(track.id, new DownloadTask(this, targetFile, track));
		} else {
			// If there's no download requirement just notify listener
			if(downloadListener != null) {
                downloadListener.onDownloaded(track, targetFile);
            }
		}
	}
	
	/**
	 * checkPremiumPurchase also uses this call and counts a success as access to the track.
	 */
	public void getTrackDetails(String trackId, EpidemicServerManager.Callback<TrackDownload> callback) {
		callback = wrapCallback(callback);
		getTrackDetailsWithRetry(trackId, callback, true);
	}
	
	/**
	 * Differs from the sibling retry methods only in its failure branch, so not-found and
	 * forbidden answers do not discard a working token.
	 */
	protected void getTrackDetailsWithRetry(final String trackId, final EpidemicServerManager.Callback<TrackDownload> callback, final boolean retry) {
		if(isAuthStateStale()) {
			if(retry) {
				// Refresh state and retry if needed
				refreshAuthState(new EpidemicServerManager.Callback<Void>() {

					@Override
					public void onSuccess(Void result) {
						getTrackDetailsWithRetry(trackId, callback, false);
					}

					@Override
					public void onFailure(Exception exception) {
						callback.onFailure(exception);
					}
					
				});
			}
		} else {
			getServer().getTrackDownload(trackId, getAccessCredentials(), new EpidemicServerManager.Callback<TrackDownload>() {

				@Override
				public void onSuccess(TrackDownload result) {
					callback.onSuccess(result);
				}

				@Override
				public void onFailure(Exception exception) {
					// Invalidate credentials and try again, unless the error is permanent
					if(retry && !isPermanentServerError(exception)) {
						invalidateAuthState();
						getTrackDetailsWithRetry(trackId, callback, true);
					} else {
						callback.onFailure(exception);
					}
				}

			});
		}
	}
	
	/**
	 * Fetches streaming info through getTrackStream under the same retry rules as the playlist
	 * request.
	 */
	public void getTrackInfo(String trackId, EpidemicServerManager.Callback<TrackPreview> callback) {
		callback = wrapCallback(callback);
		getTrackInfoWithRetry(trackId, callback, true);
	}
	
	protected void getTrackInfoWithRetry(final String trackId, final EpidemicServerManager.Callback<TrackPreview> callback, final boolean retry) {
		if(isAuthStateStale()) {
			if(retry) {
				// Refresh state and retry if needed
				refreshAuthState(new EpidemicServerManager.Callback<Void>() {

					@Override
					public void onSuccess(Void result) {
						getTrackInfoWithRetry(trackId, callback, false);
					}

					@Override
					public void onFailure(Exception exception) {
						callback.onFailure(exception);
					}
					
				});
			}
		} else {
			getServer().getTrackStream(trackId, getAccessCredentials(), new EpidemicServerManager.Callback<TrackPreview>() {

				@Override
				public void onSuccess(TrackPreview result) {
					callback.onSuccess(result);
				}

				@Override
				public void onFailure(Exception exception) {
					// Invalidate credentials and try again
					if(retry) {
						invalidateAuthState();
						getTrackInfoWithRetry(trackId, callback, true);
					} else {
						callback.onFailure(exception);
					}
				}

			});
		}
	}

	/**
	 * Endpoints for the service's OpenID Connect login with no registration endpoint; logout also
	 * uses the end-session endpoint as its revoke target.
	 */
	protected AuthorizationServiceConfiguration createAuthRequest() {
		Uri authorizationEndpoint = Uri.parse("https://login.epidemicsound.com/auth/realms/accounts/protocol/openid-connect/auth");
		Uri tokenEndpoint = Uri.parse("https://login.epidemicsound.com/auth/realms/accounts/protocol/openid-connect/token");
		Uri logoutEndpoint = Uri.parse("https://login.epidemicsound.com/auth/realms/accounts/protocol/openid-connect/logout");

		AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
				authorizationEndpoint,
				tokenEndpoint,
				null,
				logoutEndpoint);

		return config;
	}

	public Intent createAuthIntent() {
		Uri redirectUri = Uri.parse(context.getPackageName() + "://callback");

		String state = oauth.AuthStateGenerator.generateState();
		String responseType = ResponseTypeValues.CODE;

		AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(createAuthRequest(), clientId, responseType, redirectUri)
				.setState(state);

		return authService.getAuthorizationRequestIntent(builder.build());
	}

	/**
	 * Reuses AppAuth's end-session flow to open the configured pricing URL in place of a logout
	 * endpoint. The client id and the current access and refresh tokens go along as extra
	 * parameters, and the other endpoints are copied from createAuthRequest.
	 */
	public Intent createTokenIntent() {
		Map<String, String> additionalParameters = new HashMap<>();
		additionalParameters.put("client_id", clientId);
		additionalParameters.put("access_token", authState.getAccessToken());
		additionalParameters.put("refresh_token", authState.getRefreshToken());

		String epidemicPricingUrl = ((VideoLibraryApp) context.getApplicationContext()).getEpidemicPricingUrl();
		Uri pricingEndpoint = Uri.parse(epidemicPricingUrl);

		AuthorizationServiceConfiguration originalConfig = createAuthRequest();

		AuthorizationServiceConfiguration config = new AuthorizationServiceConfiguration(
				originalConfig.authorizationEndpoint,
				originalConfig.tokenEndpoint,
				originalConfig.registrationEndpoint,
				pricingEndpoint);

		EndSessionRequest.Builder builder = new EndSessionRequest.Builder(config);
		EndSessionRequest endSessionRequest = builder
				.setAdditionalParameters(additionalParameters)
				.build();

		return authService.getEndSessionRequestIntent(endSessionRequest);
	}

	/**
	 * A null intent counts as the user cancelling. Otherwise the authorization result is applied
	 * to authState and saved before any error check, and a successful code is exchanged for
	 * tokens. After the exchange the listener hears whether a token came back. The login analytics
	 * event is sent only while its preference flag is unset, and the premium check runs.
	 */
	public void handleAuthResponse(Intent authIntent) {
		AuthorizationResponse response = null;
		AuthorizationException ex = null;
		if(authIntent != null) {
			response = AuthorizationResponse.fromIntent(authIntent);
			ex = AuthorizationException.fromIntent(authIntent);
			authState.update(response, ex);
			saveAuthState(authState);
		} else {
			ex = AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW;
		}

		if (ex != null) {
			if(accountListener != null) {
				accountListener.onLogin(false, ex);
			}

			Logger.debug("EpidemicMusicManager", "Login failed", ex);
			return;
		}

		authService.performTokenRequest(response.createTokenExchangeRequest(), new AuthorizationService.TokenResponseCallback() {
			@Override
			public void onTokenRequestCompleted(TokenResponse tokenResponse, AuthorizationException ex) {
				authState.update(tokenResponse, ex);
				saveAuthState(authState);

				if(accountListener != null) {
					accountListener.onLogin(tokenResponse != null, ex);
				}

				if(!isLoginEventSent()) {
					trackEvent("login_done");
					setLoginEventSent(true);
				}

				checkPremiumPurchase();
			}
		});
	}

	/**
	 * Only runs the premium check; the intent is not read.
	 */
	public void onAuthIntent(Intent authIntent) {
		checkPremiumPurchase();
	}

	/**
	 * Makes the next isAuthStateStale return true. Logged-in state is flagged for refresh without
	 * being saved, and anonymous tokens are dropped.
	 */
	protected void invalidateAuthState() {
		if(isAuthorized()) {
			authState.setNeedsTokenRefresh(true);
		} else {
			lastCredentials = null;
			fallbackCredentials = null;
		}
	}
	
	protected boolean isLoginEventSent() {
		SharedPreferences prefs = getPreferences();
		return prefs.getBoolean(KEY_EVENT_LOGIN_SENT, false);
	}
	
	protected boolean isPremiumEventSent() {
		SharedPreferences prefs = getPreferences();
		return prefs.getBoolean(KEY_EVENT_PREMIUM_SENT, false);
	}

	/**
	 * Logged in, the state is stale only when AppAuth was flagged for refresh. Anonymous, it is
	 * stale when either token is missing or expired.
	 */
	protected boolean isAuthStateStale() {
		if(isAuthorized()) {
			return authState.getNeedsTokenRefresh();
		} else if(lastCredentials == null || lastCredentials.isExpired() || fallbackCredentials == null || fallbackCredentials.isExpired()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Logged in, AppAuth refreshes tokens if needed and the state is saved whatever the outcome.
	 * Anonymous, a new server token and user token are fetched through AuthTokenCallback.
	 */
	protected void refreshAuthState(final EpidemicServerManager.Callback<Void> callback) {
		if(isAuthorized()) {
			authState.performActionWithFreshTokens(authService, new AuthState.AuthStateAction() {
				@Override
				public void execute(String accessToken, String idToken, AuthorizationException ex) {
					saveAuthState(authState);

					if(ex != null) {
						callback.onFailure(ex);
					} else {
						callback.onSuccess(null);
					}
				}
			});
		} else {
			getServer().fetchAuthToken(new AuthTokenCallback(this, callback));
		}
	}
	
	/**
	 * Not-found and forbidden responses are final, and getTrackDetailsWithRetry reports them
	 * without retrying.
	 */
	public boolean isPermanentServerError(Exception e) {
		if(e instanceof EpidemicServerManager.ServerFileNotFoundException) {
			return true;
		}
		if(e instanceof EpidemicServerManager.ServerForbiddenException) {
			return true;
		}

		return false;
	}
	
	public boolean isDownloadNeeded(EpidemicTrack track) {
		if(track instanceof EpidemicTrack.NoMusicTrack) {
			return false;
		}
		
		return isTrackFileMissing(track.id);
	}
	
	/**
	 * A zero-length file counts as missing, so an empty leftover triggers a new download.
	 */
	public boolean isTrackFileMissing(String trackId) {
		File file = getTrackFile(trackId);
		return !file.exists() || file.length() <= 0;
	}

	/**
	 * An empty or unparseable stored value yields a fresh, unauthorized AuthState, and parse
	 * errors are only logged.
	 */
	protected AuthState loadAuthState() {
		String stateJson = getPreferences().getString(KEY_AUTH_STATE_JSON, "");
		if(!TextUtils.isEmpty(stateJson)) {
			try {
				return AuthState.jsonDeserialize(stateJson);
			} catch (JSONException e) {
				if(!TextUtils.isEmpty(stateJson)) {
					Logger.debug("EpidemicMusicManager", "Error while loading authState", e);
				}
			}
		}

		return new AuthState();
	}

	/**
	 * commit() writes synchronously, so the state is on disk before the caller continues.
	 */
	protected void saveAuthState(AuthState authState) {
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putString(KEY_AUTH_STATE_JSON, authState.jsonSerializeString()).commit();
	}

	public boolean isAuthorized() {
		return authState.isAuthorized();
	}

	/**
	 * The revoke call ignores both outcomes, and local state is reset right away, so logout
	 * completes even when the server is unreachable. No revoke is sent when no refresh token is
	 * stored.
	 */
	public void logout() {
		// Try to call logout endpoint
		String refreshToken = authState.getRefreshToken();
		if(!TextUtils.isEmpty(refreshToken)) {
			getServer().revokeToken(createAuthRequest().endSessionEndpoint.toString(), clientId, refreshToken, new EpidemicServerManager.Callback<Void>() {
				@Override
				public void onSuccess(Void result) {
				}

				@Override
				public void onFailure(Exception exception) {
				}
			});
		}

		// Reset manager state
		authState = new AuthState();
		saveAuthState(authState);

		if(accountListener != null) {
			accountListener.onLogout(true, null);
		}
	}

	public AccountListener getAccountListener() {
		return accountListener;
	}
	
	/**
	 * Null for a NoMusicTrack; other tracks map to their id-named mp3 in the music directory.
	 */
	public File getDownloadFile(EpidemicTrack track) {
		if(track instanceof EpidemicTrack.NoMusicTrack) {
			return null;
		}
		
		return getTrackFile(track.id);
	}
	
	public File getTrackFile(String trackId) {
		return new File(getMusicDir(), trackId + ".mp3");
	}
	
	/**
	 * Creates the directory under the app's files dir on each call, so callers can write into it
	 * directly.
	 */
	public File getMusicDir() {
		File result = new File(context.getFilesDir(), MUSIC_DIR_NAME);
		result.mkdirs();
		return result;
	}
	
	public EpidemicTrack getCurrentTrack() {
		return currentTrack;
	}
	
	public EpidemicTrack getDownloadingTrack() {
		return downloadingTrack;
	}
	
	public DownloadListener getDownloadListener() {
		return downloadListener;
	}
	
	/**
	 * The cache is used whenever it holds at least moodsCount entries and returns all of them, so
	 * 10 cached with 8 asked gives 10.
	 */
	public void getTracks(int moodsCount, EpidemicServerManager.Callback<List<EpidemicMood>> callback) {
		callback = wrapCallback(callback);
		if(cachedTracks.size() >= moodsCount) {
			callback.onSuccess(new ArrayList<>(cachedTracks.values()));
		} else {
			requestTracksWithRetry(moodsCount, callback, true);
		}
	}
	
	protected void requestTracksWithRetry(final int moodsCount, final EpidemicServerManager.Callback<List<EpidemicMood>> callback, final boolean retry) {
		if(isAuthStateStale()) {
			if(retry) {
				// Refresh state and retry if needed
				refreshAuthState(new EpidemicServerManager.Callback<Void>() {

					@Override
					public void onSuccess(Void result) {
						requestTracksWithRetry(moodsCount, callback, false);
					}

					@Override
					public void onFailure(Exception exception) {
						callback.onFailure(exception);
					}
					
				});
			}
		} else {
			getServer().getAllMoods(moodsCount, getAccessCredentials(), new EpidemicServerManager.Callback<List<EpidemicMood>>() {

				@Override
				public void onSuccess(List<EpidemicMood> result) {
					// New results are merged over the cache in a fresh map that is then swapped
					// in. Existing ids keep their position but take the new value, and new ids go
					// to the end.
					LinkedHashMap<String, EpidemicMood> combined = new LinkedHashMap<>();
					combined.putAll(cachedTracks);
					for(EpidemicMood mood : result) {
						combined.put(mood.id, mood);
					}
					cachedTracks = combined;
					callback.onSuccess(new ArrayList<>(cachedTracks.values()));
				}

				@Override
				public void onFailure(Exception exception) {
					// Invalidate credentials and try again
					if(retry) {
						invalidateAuthState();
						requestTracksWithRetry(moodsCount, callback, true);
					} else {
						callback.onFailure(exception);	
					}
				}

			});
		}
	}
	
	/**
	 * Same count-based cache rule as getTracks, applied to cachedPlaylists, which single
	 * getPlaylist results also fill.
	 */
	public void getPlaylists(int playlistsCount, EpidemicServerManager.Callback<List<EpidemicCollection>> callback) {
		callback = wrapCallback(callback);
		if(cachedPlaylists.size() >= playlistsCount) {
			callback.onSuccess(new ArrayList<>(cachedPlaylists.values()));
		} else {
			requestPlaylistsWithRetry(playlistsCount, callback, true);
		}
	}
	
	protected void requestPlaylistsWithRetry(final int playlistsCount, final EpidemicServerManager.Callback<List<EpidemicCollection>> callback, final boolean retry) {
		if(isAuthStateStale()) {
			if(retry) {
				// Refresh state and retry if needed
				refreshAuthState(new EpidemicServerManager.Callback<Void>() {

					@Override
					public void onSuccess(Void result) {
						requestPlaylistsWithRetry(playlistsCount, callback, false);
					}

					@Override
					public void onFailure(Exception exception) {
						callback.onFailure(exception);
					}
					
				});
			}
		} else {
			getServer().getAllCollections(playlistsCount, getAccessCredentials(), new EpidemicServerManager.Callback<List<EpidemicCollection>>() {

				@Override
				public void onSuccess(List<EpidemicCollection> result) {
					LinkedHashMap<String, EpidemicCollection> combined = new LinkedHashMap<>();
					combined.putAll(cachedPlaylists);
					for(EpidemicCollection collection : result) {
						combined.put(collection.id, collection);
					}
					cachedPlaylists = combined;
					callback.onSuccess(new ArrayList<>(cachedPlaylists.values()));
				}

				@Override
				public void onFailure(Exception exception) {
					// Invalidate credentials and try again
					if(retry) {
						invalidateAuthState();
						requestPlaylistsWithRetry(playlistsCount, callback, true);
					} else {
						callback.onFailure(exception);
					}
				}

			});
		}
	}
	
	/**
	 * Casts the context given to the constructor, not its application context, so the manager must
	 * be built with the VideoLibraryApp itself.
	 */
	protected EpidemicServerManager getServer() {
		return ((VideoLibraryApp)context).getEpidemicServer();
	}
	
	protected String getStoredUserId() {
		SharedPreferences prefs = getPreferences();
		return prefs.getString(KEY_USER_ID, null);
	}

	protected SharedPreferences getPreferences() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}
	
	/**
	 * Generated once and persisted, so each anonymous user token for this install uses the same
	 * id; an empty stored value is replaced as well.
	 */
	protected String getOrCreateUserId() {
		String userId = getStoredUserId();
		
		if(TextUtils.isEmpty(userId)) {
			userId = UUID.randomUUID().toString();
			saveUserId(userId);
		}
		
		return userId;
	}
	
	protected void setLoginEventSent(boolean flag) {
		SharedPreferences prefs = getPreferences();
		prefs.edit().putBoolean(KEY_EVENT_LOGIN_SENT, flag).commit();
	}
	
	protected void setPremiumEventSent(boolean flag) {
		SharedPreferences prefs = getPreferences();
		prefs.edit().putBoolean(KEY_EVENT_PREMIUM_SENT, flag).commit();
	}
	
	public void setDownloadListener(DownloadListener downloadListener) {
		this.downloadListener = downloadListener;
	}
	
	public void setAccountListener(AccountListener accountListener) {
		this.accountListener = accountListener;
	}

	/**
	 * Names are prefixed, e.g. track_downloaded is logged as epidemic_track_downloaded.
	 */
	protected void trackEvent(String event) {
		VideoLibraryApp app = (VideoLibraryApp) context.getApplicationContext();
		app.logAnalyticsEvent("epidemic_" + event);
	}
	
	protected void saveUserId(String userId) {
		SharedPreferences prefs = getPreferences();
		prefs.edit().putString(KEY_USER_ID, userId).commit();
	}
	
	/**
	 * Infers a premium purchase by requesting download details for three fixed tracks and counting
	 * each success as access. Once all three answers are in, access to at least half (granted >=
	 * 1.5, so two or three) logs premium_bought. It also sets the flag that makes later calls
	 * return at the top.
	 */
	public void checkPremiumPurchase() {
		if(isPremiumEventSent()) return;
		
		final String[] PREMIUM_TRACK_IDS = new String[] {"EJMT9PK1C2", "Mn5g36eKsF", "iJ5bovhfot"};
		
		final AtomicInteger checkedCount = new AtomicInteger(0);
		final AtomicInteger accessGrantedCount = new AtomicInteger(0);
		for(int i = 0;i < PREMIUM_TRACK_IDS.length;i++) {
			getTrackDetails(PREMIUM_TRACK_IDS[i], new EpidemicServerManager.Callback<TrackDownload>() {
				protected void recordResult(boolean accessGranted) {
					// The callbacks arrive through the main handler one after another, so only the
					// third sees checked == 3, and it sees the final granted count.
					int granted = accessGranted ? accessGrantedCount.incrementAndGet() : accessGrantedCount.get();
					int checked = checkedCount.incrementAndGet();
					if(checked == PREMIUM_TRACK_IDS.length && granted >= checked / 2.0f) {
						trackEvent("premium_bought");
						setPremiumEventSent(true);
					}
				}

				@Override
				public void onSuccess(TrackDownload result) {
					recordResult(true);
				}

				@Override
				public void onFailure(Exception exception) {
					recordResult(false);
				}
			});
		}
	}
	
	/**
	 * Adapts a callback so results and errors are posted to the main looper; a null callback makes
	 * both no-ops. Because of the post, even cached answers arrive after the calling method has
	 * returned.
	 */
	protected <T> EpidemicServerManager.Callback<T> wrapCallback(final EpidemicServerManager.Callback<T> callback) {
		return new EpidemicServerManager.Callback<T>() {
			@Override
			public void onSuccess(final T result) {
				if(callback != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onSuccess(result);
						}
					});
				}
			}

			@Override
			public void onFailure(final Exception exception) {
				if(callback != null) {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							callback.onFailure(exception);
						}
					});
				}
			}
		};
	}
}
