/*
 * Talks to the music service's HTTP API: each public method queues a task on one single-thread
 * executor, so requests run one at a time in submission order and callbacks fire on that worker
 * thread, not the caller's. A task builds a URL from baseUrl, calls get or post with the token's
 * bearer value, and hands the body to a JSON parser. When parsing yields null, toServerException
 * turns the status code and body into a typed exception that is passed to onFailure.
 * fetchAuthToken obtains a token from authUrl without a bearer header, and that token is what the
 * other calls expect. getAllCollections and getAllMoods page through listing endpoints in batches
 * of at most 20.
 */
package com.mobile.bizo.videolibrary.epidemicsound;

import android.net.Uri;
import android.text.TextUtils;

import com.mobile.bizo.common.FileDownloader;
import com.mobile.bizo.common.HashUtils;
import com.mobile.bizo.common.Logger;
import com.mobile.bizo.common.ViewUtils;
import com.mobile.bizo.videolibrary.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class EpidemicServerManager {
    private static final String STATUS_KEY = "Status";
    private static final String STATUS_OK = "OK";
    private String baseUrl;
    private String authUrl;
    private ExecutorService executor;

    public EpidemicServerManager(String baseUrl, String authUrl) {
        this.baseUrl = baseUrl;
        this.authUrl = authUrl;
        this.executor = Executors.newSingleThreadExecutor();
    }


    // fetch the download info for a track
    public void getTrackDownload(final String trackId, final EpidemicAuthToken auth,
                                 final Callback<TrackDownload> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // auth must be non-null; a null token throws here, and the exception reaches
                    // onFailure rather than the caller.
                    String accessToken = auth.accessToken;

                    // Paths are appended directly, so baseUrl must end with a slash; trackId 42
                    // gives baseUrl + "tracks/42/download".
                    String fetchUrl = String.format(baseUrl + "tracks/%s/download", trackId);
                    HttpResponse response = get(fetchUrl, accessToken);
                    String raw = response.body;
                    TrackDownload result = TrackDownload.PARSER.parseObjectString(raw);

                    // A null parse result is treated as a server error, with the status code and
                    // body deciding the exception type.
                    if (result == null) {
                        throw toServerException(response);
                    }
                    // onSuccess runs inside the try, so an exception thrown by the callback itself
                    // is caught below and delivered to onFailure as well.
                    if (callback != null) callback.onSuccess(result);
                } catch (Exception e) {
                    if (callback != null) callback.onFailure(e);
                }
            }
        });
    }

    public void getTrackStream(final String trackId, final EpidemicAuthToken auth,
                               final Callback<TrackPreview> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String accessToken = auth.accessToken;

                    // Same flow as getTrackDownload, but hits the stream endpoint and parses a
                    // TrackPreview.
                    String fetchUrl = String.format(baseUrl + "tracks/%s/stream", trackId);
                    HttpResponse response = get(fetchUrl, accessToken);
                    String raw = response.body;
                    TrackPreview result = TrackPreview.PARSER.parseObjectString(raw);

                    if (result == null) {
                        throw toServerException(response);
                    }
                    if (callback != null) callback.onSuccess(result);
                } catch (Exception e) {
                    if (callback != null) callback.onFailure(e);
                }
            }
        });
    }

    // get one page of tracks for the selected collection id
    public void getCollection(final String collectionId, final int offset, final int reqCount,
                              final EpidemicAuthToken auth, final Callback<EpidemicCollection> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String accessToken = auth.accessToken;

                    // reqCount is the page size, so offset 40 with reqCount 20 asks for items 40
                    // to 59.
                    String collectionUrl = String.format(Locale.US, baseUrl + "collections/%s?limit=%d&offset=%d", collectionId, reqCount, offset);
                    HttpResponse response = get(collectionUrl, accessToken);
                    String raw = response.body;
                    // The parsed page holds only the requested slice of tracks, while
                    // availableTracks gives the total across all pages.
                    EpidemicCollection result = EpidemicCollection.PARSER.parseObjectString(raw);
                    if (result == null) {
                        throw toServerException(response);
                    }
                    if (callback != null) callback.onSuccess(result);
                } catch (Exception e) {
                    if (callback != null) callback.onFailure(e);
                }
            }
        });

    }

    // search one page of tracks matching the given term
    public void searchTracks(final String what, final int offset, final int reqCount,
                             final EpidemicAuthToken auth, final Callback<TracksResult> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String accessToken = auth.accessToken;
                    // URLEncoder produces form encoding, where a space becomes '+'; swapping it
                    // for %20 gives path-style encoding. A literal '+' in the term is already %2B,
                    // so only spaces change, e.g. "rock band" becomes "rock%20band".
                    String encoded = URLEncoder.encode(what, "utf-8").replace("+", "%20");
                    // Locale.US keeps the %d digits ASCII whatever the device locale.
                    String searchUrl = String.format(Locale.US, baseUrl + "tracks/search?limit=%d&offset=%d&term=%s", reqCount, offset, encoded);
                    HttpResponse response = get(searchUrl, accessToken);
                    String raw = response.body;
                    TracksResult result = TracksResult.PARSER.parseObjectString(raw);
                    if (result == null) {
                        throw toServerException(response);
                    }
                    if (callback != null) callback.onSuccess(result);
                } catch (Exception e) {
                    if (callback != null) callback.onFailure(e);
                }
            }
        });
    }

    public void revokeToken(final String url, final String clientId, final String refreshToken, final Callback<Void> callback) {
        // Revokes a refresh token at the given URL rather than one under baseUrl, posting a form
        // without a bearer header.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // LinkedHashMap keeps insertion order, so the body is always
                    // "client_id=...&refresh_token=...".
                    Map<String, Object> params = new LinkedHashMap<String, Object>();
                    params.put("client_id", clientId);
                    params.put("refresh_token", refreshToken);
                    HttpResponse response = postForm(url, null, params);
                    // Only 204 No Content counts as success; any other status, even 200, becomes
                    // an exception built from the body.
                    if (response.statusCode != HttpURLConnection.HTTP_NO_CONTENT) { throw toServerException(response); }
                    if (callback != null) { callback.onSuccess(null); }
                } catch (Exception e) {
                    if (callback != null) { callback.onFailure(e); }
                }
            }
        });
    }

    protected HttpResponse postForm(String url, String bearerToken, Map<String, Object> params) throws IOException {
        // Joins entries as key=value pairs separated by '&', encoding both sides as UTF-8;
        // {"client_id": "a b"} gives "client_id=a+b". Values go through String.valueOf, so a null
        // value is sent as the text "null".
        StringBuilder content = new StringBuilder();
        for(Map.Entry<String, Object> entry : params.entrySet()) {
            if(content.length() != 0) { content.append('&'); }

            content.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            content.append('=');
            content.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
        }
        // Converted to bytes first because post takes Content-Length from the byte count.
        byte[] contentBytes = content.toString().getBytes("UTF-8");

        return post(url, bearerToken, contentBytes, "application/x-www-form-urlencoded");
    }

    /**
     * Pairs the body text with the status code; the body is never null, since readResponse falls
     * back to the status code as text.
     */
    protected static class HttpResponse {
        public final String body;
        public final int statusCode;
        public HttpResponse(String body, int code) {
            this.body = body;
            this.statusCode = code;
        }
    }

    // block of HTTP method helpers
    protected HttpResponse get(String urlString, String bearerToken) throws IOException {
        // Sends a GET with Accept set to JSON and, when a token is given, an Authorization bearer
        // header; connect and read timeouts are 5 seconds each.
        URL url = new URL(urlString);
        HttpURLConnection conn = ((HttpURLConnection) url.openConnection());
        conn.setRequestProperty("Accept", "application/json");
        if (!TextUtils.isEmpty(bearerToken)) {
            conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
        }
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.connect();

        // The body is read first; getResponseCode afterwards returns the status already received
        // on the same connection.
        String result = readResponse(conn);
        int statusCode = conn.getResponseCode();

        return new HttpResponse(result, statusCode);
    }

    protected HttpResponse postJson(String urlString, String bearerToken, JSONObject json) throws IOException {
        // Serializes the object to UTF-8 JSON text and delegates to post with the JSON content
        // type.
        byte[] jsonBytes = json.toString().getBytes("UTF-8");
        return post(urlString, bearerToken, jsonBytes, "application/json");
    }

    protected HttpResponse post(String urlString, String bearerToken, byte[] body, String contentType) throws IOException {
        URL url = new URL(urlString);
        HttpURLConnection conn = ((HttpURLConnection) url.openConnection());
        // Same bearer handling and timeouts as get, but sends the bytes as a POST; Content-Length
        // comes from the array, so callers pass bytes already encoded.
        conn.setRequestProperty("Content-Type", contentType);
        conn.setRequestProperty("Content-Length", String.valueOf(body.length));

        if (!TextUtils.isEmpty(bearerToken)) {
            conn.setRequestProperty("Authorization", "Bearer " + bearerToken);
        }
        // Output must be enabled before getOutputStream can be used below.
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.connect();

        OutputStream oos = null;
        try {
            oos = conn.getOutputStream();
            oos.write(body);
        } finally {
            try {
                oos.close();
            } catch (Exception e) {}
        }

        String result = readResponse(conn);
        int statusCode = conn.getResponseCode();

        return new HttpResponse(result, statusCode);
    }

    // maps an error response to an exception type matching its HTTP status code
    protected ServerException toServerException(HttpResponse response) {
        // This default stands when the body is not JSON, for instance a bare status code written
        // by readResponse.
        String message = "Unknown error";
        try {
            JSONObject errResponse = new JSONObject(response.body);
            // With a null fallback, a JSON body lacking "message" leaves the message null.
            message = errResponse.optString(ServerException.messageKey, null);

            int statusCode = response.statusCode;
            if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                return new ServerCredentialsException(message);
            } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                return new ServerFileNotFoundException(message);
            } else if (statusCode == HttpURLConnection.HTTP_UNAVAILABLE) {
                return new ServerUnavailableException(message);
            } else if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                return new ServerBadRequestException(message);
            } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
                return new ServerForbiddenException(message);
            } else if (statusCode == 429) {
                return new ServerRateLimitException(message);
            }
        } catch (JSONException e) {
        }

        // Reached for unparseable bodies and for statuses outside the six mapped ones, such as
        // 500, which all become a plain ServerException.
        return new ServerException(message);
    }

    // generic methods to all HTTP calls
    protected String readResponse(HttpURLConnection conn) throws IOException {
        InputStream is = null;
        BufferedReader responseBuffer = null;
        StringBuffer response = new StringBuffer();

        // HttpURLConnection throws FileNotFoundException from getInputStream for error responses
        // such as 404, so the error stream supplies the body instead.
        try {
            is = conn.getInputStream();
        } catch(FileNotFoundException e) {
            is = conn.getErrorStream();
        }
        if (is == null) {
            is = conn.getErrorStream();
        }

        if (is != null) {
            try {
                responseBuffer = new BufferedReader(new InputStreamReader(is));

                // Lines are joined with "\n" between them but no trailing newline, so a body
                // "a\nb\n" reads back as "a\nb".
                boolean appendNewLine = false;
                String line = null;
                while ((line = responseBuffer.readLine()) != null) {
                    if (appendNewLine) {
                        response.append("\n");
                    } else {
                        appendNewLine = true;
                    }
                    response.append(line);
                }
            } finally {
                try {
                    responseBuffer.close();
                } catch (Exception e) {}
            }
        } else {
            // With no stream at all, the body becomes the status code as text, e.g. "503"; that is
            // not a JSON object, so toServerException then returns a plain ServerException with
            // "Unknown error".
            response.append(conn.getResponseCode());
        }

        return response.toString();
    }

    protected void downloadFile(String fetchUrl, String token, File outputFile)
            throws EpidemicServerManager.ServerFileNotFoundException, IOException {
        // Downloads to a file with an optional bearer token and the same 5-second timeouts;
        // saveStream does the copying.
        URL url = new URL(fetchUrl);

        HttpURLConnection conn = ((HttpURLConnection) url.openConnection());
        if (!TextUtils.isEmpty(token)) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.connect();
        saveStream(conn, outputFile);
    }

    protected void saveStream(HttpURLConnection conn, File outputFile)
            throws ServerFileNotFoundException, IOException {
        InputStream is = null;
        OutputStream os = null;

        try {
            is = conn.getInputStream();
            if (is == null) {
                throw new ServerFileNotFoundException("Stream empty");
            }
            is = new BufferedInputStream(is); // wrap stream with buffered stream
            os = new FileOutputStream(outputFile);

            // Copies in 10 KB chunks, writing only count bytes of each read, so the last partial
            // chunk adds no stale data.
            byte data[] = new byte[1024 * 10]; // 10kb buffer
            int count;
            while ((count = is.read(data)) != -1) {
                os.write(data, 0, count);
            }
            os.flush();
            // Closing here surfaces close errors as IOExceptions; the finally block closes both
            // streams again and ignores any error.
            os.close();
            is.close();
        } finally {
            try {
                is.close();
            } catch (Throwable e) {
            }

            try {
                os.close();
            } catch (Throwable e) {
            }
        }
    }

    /**
     * callback.onSuccess fires only after download returns without throwing, on the executor
     * thread. The progress and completion listeners are passed straight through.
     */
    public void downloadTrackFile(final TrackDownload download, final File outputFile,
                                  final Callback<Void> callback, final FileDownloader.ProgressListener progressListener,
                                  final FileDownloader.CompletionListener completionListener) {
        // Runs on the same worker thread, so the download waits behind any queued API requests and
        // delays the ones queued after it; only download.url is taken from the TrackDownload.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    FileDownloader.downloadToFile(null, Uri.parse(download.url), outputFile, progressListener, completionListener);

                    if (callback != null) callback.onSuccess(null);
                } catch (Exception e) {
                    if (callback != null) callback.onFailure(e);
                }
            }
        });
    }

    // list collections for pagination purposes
    protected EpidemicCollectionsResult listCollections(int offset, int reqCount, boolean excludeTracks, EpidemicAuthToken auth) throws ServerException, IOException {
        // Runs synchronously on the calling thread and throws instead of using a callback;
        // getAllCollections calls it from the worker.
        String accessToken = auth.accessToken;

        // Example: offset 20, reqCount 20 and excludeTracks true give
        // "collections?limit=20&offset=20&excludeField=tracks" after baseUrl.
        String excludeString = excludeTracks ? "&excludeField=tracks" : "";
        String collectionsUrl = String.format(Locale.US, baseUrl + "collections?limit=%d&offset=%d" + excludeString, reqCount, offset);
        HttpResponse response = get(collectionsUrl, accessToken);
        String raw = response.body;
        EpidemicCollectionsResult result = EpidemicCollectionsResult.PARSER.parseObjectString(raw);
        if (result == null) {
            throw toServerException(response);
        }
        return result;
    }

    public void getAllCollections(int count, final EpidemicAuthToken auth,
                                  final Callback<List<EpidemicCollection>> callback) {
        // Caps each request at 20 collections; the loop splits count into pages of that size.
        final int maxCollectionsBatch = 20; // max count per request

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // LinkedHashSet drops collections equal by id while keeping server order, so
                // overlapping pages add no duplicates.
                Set<EpidemicCollection> result = new LinkedHashSet<>();
                Exception lastException = null;
                int offset = 0;

                // For count 45 the loop asks for offset 0 with 20, then 20 with 20, then 40 with
                // 5. offset grows by the number actually returned, so a short first page of 15
                // makes the next request start at 15; an empty page ends the loop.
                while (offset < count) {
                    int maxCount = Math.min(maxCollectionsBatch, count - offset);
                    try {
                        EpidemicCollectionsResult collResult = listCollections(offset, maxCount, true, auth);
                        if (collResult.collections.isEmpty()) {
                            break;
                        } else {
                            result.addAll(collResult.collections);
                            offset += collResult.collections.size();
                        }
                    } catch (Exception e) {
                        lastException = e; // save last catched exception
                        // Any failure stops paging; collections gathered so far are still
                        // delivered and this exception is then dropped.
                        break;
                    }
                }

                if (callback != null) {
                    // If count is 0 or less, no request is made and onFailure receives a null
                    // exception.
                    if (result.size() > 0) {
                        ArrayList<EpidemicCollection> listResult = new ArrayList<EpidemicCollection>(result);
                        callback.onSuccess(listResult);
                    } else {
                        callback.onFailure(lastException);
                    }
                }
            }
        });
    }

    protected String signId(String id) {
        // Hashes the id wrapped between fixed prefix and suffix strings with HashUtils.hash;
        // fetchAuthToken sends the result as the h parameter next to the id.
        return HashUtils.hash("SALT_PREFIX_PLACEHOLDER" + id + "SALT_SUFFIX_PLACEHOLDER");
    }

    protected EpidemicMoodsResult listMoods(int offset, int reqCount, EpidemicAuthToken auth) throws ServerException, IOException {
        String accessToken = auth.accessToken;

        // Same paging query as listCollections, without the track exclusion flag.
        String moodsUrl = String.format(Locale.US, baseUrl + "moods?limit=%d&offset=%d", reqCount, offset);
        HttpResponse response = get(moodsUrl, accessToken);
        String raw = response.body;
        EpidemicMoodsResult result = EpidemicMoodsResult.PARSER.parseObjectString(raw);
        if (result == null) {
            throw toServerException(response);
        }
        return result;
    }

    public void getAllMoods(int count, final EpidemicAuthToken auth, final Callback<List<EpidemicMood>> callback) {
        final int maxCountBatch = 20; // max count per request

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // Duplicates are dropped according to EpidemicMood's own equality, with first-seen
                // order kept.
                Set<EpidemicMood> result = new LinkedHashSet<>();
                Exception lastException = null;
                int offset = 0;

                // Same batching as getAllCollections: pages of at most 20, advancing by the count
                // returned and stopping on an empty page or the first error.
                while (offset < count) {
                    int maxCount = Math.min(maxCountBatch, count - offset);
                    try {
                        EpidemicMoodsResult moodResult = listMoods(offset, maxCount, auth);
                        if (moodResult.moods.isEmpty()) {
                            break;
                        } else {
                            result.addAll(moodResult.moods);
                            offset += moodResult.moods.size();
                        }
                    } catch (Exception e) {
                        lastException = e; // save last catched exception
                        // Unlike getAllCollections, the failure is also logged before paging
                        // stops.
                        Logger.debug("EpidemicServerManager", "getMoods exception", e);
                        break;
                    }
                }

                if (callback != null) {
                    if (result.size() > 0) {

                        ArrayList<EpidemicMood> listResult = new ArrayList<EpidemicMood>(result);
                        callback.onSuccess(listResult);
                    } else {
                        callback.onFailure(lastException);
                    }
                }
            }
        });
    }

    public void fetchAuthToken(final Callback<EpidemicAuthToken> callback) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // A fresh 16-character nonce per call; the request is
                    // authUrl?id=nonce&h=signId(nonce), sent without a bearer token.
                    String nonce = ViewUtils.randomString(16);

                    String secret = signId(nonce);
                    String fetchUrl = String.format(Locale.US, "%s?id=%s&h=%s", authUrl, nonce, secret);
                    HttpResponse response = get(fetchUrl, null);
                    String raw = response.body;
                    // The response's expiresIn becomes an absolute expiry at parse time, so the
                    // token's lifetime counts from when this line runs.
                    EpidemicAuthToken result = EpidemicAuthToken.PARSER.parseObjectString(raw);
                    if (result == null) {
                        throw toServerException(response);
                    }
                    if (callback != null) callback.onSuccess(result);

                } catch (Exception e) {
                    if (callback != null) callback.onFailure(e);
                }
            }
        });
    }

    public void fetchTokenForUser(final String userId, final EpidemicAuthToken auth,
                                  final Callback<EpidemicAuthToken> callback) {
        // Posts {"userId": userId} to baseUrl + "token", authorized by the existing token, and
        // parses the reply as a new token.
        final String tokenUrl = baseUrl + "token";

        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    Map<String, Object> parameters = new LinkedHashMap<>();
                    parameters.put("userId", userId);
                    JSONObject json = mapToJsonObject(parameters);
                    HttpResponse response = postJson(tokenUrl, auth.accessToken, json);
                    String raw = response.body;
                    EpidemicAuthToken result = EpidemicAuthToken.PARSER.parseObjectString(raw);
                    if (result == null) {
                        throw toServerException(response);
                    }
                    if (callback != null) callback.onSuccess(result);

                } catch (Exception e) {
                    if (callback != null) callback.onFailure(e);
                }
            }
        });
    }

    /**
     * Base of every error built by toServerException; the one-argument constructor uses the same
     * text for the exception message and for getErrorMessage, and getErrorResId gives a generic
     * string resource for display.
     */
    public static class ServerException extends Exception {
        public static final String messageKey = "message";
        private String errorMessage;

        public int getErrorResId() {
            return R.string.epidemic_server_error;
        }
        public String getErrorMessage() {
            return this.errorMessage;
        }

        public ServerException(String message) {
            this(message, message);
        }

        public ServerException(String message, String errorMessage) {
            super(message);
            this.errorMessage = errorMessage;
        }
    }

    // for 503
    public class ServerUnavailableException extends ServerException {
        /**
         * The subclasses are inner, non-static classes, so each instance needs an enclosing
         * manager; toServerException, an instance method, supplies it.
         */
        public ServerUnavailableException(String message) { super(message); }
    }

    // for 401
    public class ServerCredentialsException extends ServerException {
        public ServerCredentialsException(String message) { super(message); }
    }

    // for 403
    public class ServerForbiddenException extends ServerException {
        public ServerForbiddenException(String message) { super(message); }
    }

    // for 404
    public class ServerFileNotFoundException extends ServerException {
        public ServerFileNotFoundException(String message) { super(message); }
    }

    // for 429
    public class ServerRateLimitException extends ServerException {
        public ServerRateLimitException(String message) { super(message); }
    }

    // for 400
    public class ServerBadRequestException extends ServerException {
        public ServerBadRequestException(String message) { super(message); }
    }

    // callback helper
    public interface Callback<T> {
        /**
         * Both methods are called on the executor's worker thread, not on the thread that
         * submitted the request.
         */
        void onSuccess(T result);

        void onFailure(Exception e);
    }

    public void reportUsage(final String trackIds[],
                            final EpidemicAuthToken auth, final Callback<Void> callback) {
        final String usageUrl = baseUrl + "usage";

        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Sends one usage event to baseUrl + "usage" with eventType "EXPORTED",
                    // platform "LOCAL" and the given track ids.
                    Map<String, Object> parameters = new LinkedHashMap<>();
                    parameters.put("eventType", "EXPORTED");
                    parameters.put("platform", "LOCAL");
                    parameters.put("trackIds", trackIds);
                    JSONObject json = mapToJsonObject(parameters);
                    HttpResponse response = postJson(usageUrl, auth.accessToken, json);
                    String raw = response.body;
                    EpidemicResponse result = EpidemicResponse.PARSER.parseObjectString(raw);
                    // Unlike the other calls, a parsed body still fails unless the
                    // EpidemicResponse reports isOk().
                    if (result == null || !result.isOk()) {
                        throw toServerException(response);
                    }
                    if (callback != null) callback.onSuccess(null);

                } catch (Exception e) {
                    if (callback != null) callback.onFailure(e);
                }
            }
        });
    }
    private JSONObject mapToJsonObject(Map<String, Object> map) {
        // Wraps the map in an org.json JSONObject; fetchTokenForUser and reportUsage build their
        // request bodies this way.
        return new JSONObject(map);
    }

    // strips slashes and URL-encodes the name
    private String encodeName(String name) {
        // Slashes are removed before encoding, then spaces become %20 as in searchTracks, so "a/b
        // c" becomes "ab%20c". On UnsupportedEncodingException the slash-free but unencoded name
        // is returned.
        String ret = name.replace("/", "");
        try {
            ret = URLEncoder.encode(ret, "utf-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            Logger.debug("ServerManager", "encodeName exception", e);
        }
        return ret;
    }
}
