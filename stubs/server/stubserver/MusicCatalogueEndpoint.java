// Stand-in for the music catalogue API (EpidemicServerManager; base URL and token URL come from
// VideoLibraryApp.getEpidemicPartnerId() / getEpidemicLicenseKey()), over plain HTTP: partner and user tokens,
// collections, a collection's tracks, search, moods, stream (an HLS playlist made here over the track's mp3),
// download (the mp3's URL; 404 for a locked track) and usage reports. Media are the files the run writes:
// music/<trackId>.mp3 and an optional cover music/<trackId>.png under the server's folder.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicCatalogueEndpoint {
	public static final String MEDIA = "music";

	public static class Track {
		public final String id;
		public final String title;
		public final String artist;
		/** Seconds. */
		public final int length;
		/** Locked tracks can be previewed but not downloaded. */
		public final boolean locked;

		public Track(String id, String title, String artist, int length, boolean locked) {
			this.id = id;
			this.title = title;
			this.artist = artist;
			this.length = length;
			this.locked = locked;
		}
	}

	public static class Collection {
		public final String id;
		public final String name;
		public final List<Track> tracks = new CopyOnWriteArrayList<>();

		public Collection(String id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public final List<Collection> collections = new CopyOnWriteArrayList<>();
	/** Mood id to name, in order. */
	public final Map<String, String> moods = new LinkedHashMap<>();
	/** The user ids tokens were asked for, and the track ids reported as used. */
	public final List<String> userIds = new CopyOnWriteArrayList<>();
	public final List<String> usage = new CopyOnWriteArrayList<>();
	private final Set<String> partnerTokens = ConcurrentHashMap.newKeySet();
	private final Set<String> userTokens = ConcurrentHashMap.newKeySet();
	private final StubServer server;
	private final Function<String, String> hash;

	private MusicCatalogueEndpoint(StubServer server, Function<String, String> hash) {
		this.server = server;
		this.hash = hash;
	}

	/** hash: the app's own HashUtils hash. */
	public static MusicCatalogueEndpoint install(StubServer server, Function<String, String> hash) {
		MusicCatalogueEndpoint endpoint = new MusicCatalogueEndpoint(server, hash);
		server.handle("/auth/token", endpoint::partnerToken);
		server.handle("/api/", endpoint::api);
		server.handle("/" + MEDIA + "/hls/", endpoint::playlist);
		return endpoint;
	}

	/** For getEpidemicPartnerId(). */
	public String baseUrl() {
		return "http://" + server.httpHost() + "/api/";
	}

	/** For getEpidemicLicenseKey(). */
	public String authUrl() {
		return "http://" + server.httpHost() + "/auth/token";
	}

	/** Where the run writes a track's mp3. */
	public File mediaFile(String trackId) {
		return new File(server.root, MEDIA + "/" + trackId + ".mp3");
	}

	private String mediaUrl(String name) {
		return "http://" + server.httpHost() + "/" + MEDIA + "/" + name;
	}

	private void partnerToken(HttpExchange exchange) throws IOException {
		Map<String, String> query = StubServer.query(exchange);
		String id = query.get("id");
		if (id == null || !hash.apply("SALT_PREFIX_PLACEHOLDER" + id + "SALT_SUFFIX_PLACEHOLDER").equals(query.get("h"))) {
			message(exchange, 401, "Unauthorized");
			return;
		}
		sendToken(exchange, partnerTokens);
	}

	private void sendToken(HttpExchange exchange, Set<String> tokens) throws IOException {
		String token = UUID.randomUUID().toString();
		// Tokens are never removed, so the expiresIn sent is not enforced here as a real token
		// server would.
		tokens.add(token);
		StubServer.send(exchange, 200, "{\"accessToken\":" + StubServer.quote(token) + ",\"expiresIn\":3600000}");
	}

	private static void message(HttpExchange exchange, int status, String message) throws IOException {
		StubServer.send(exchange, status, "{\"message\":" + StubServer.quote(message) + "}");
	}

	private void api(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring("/api/".length());
		String bearer = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (path.equals("token")) {
			Matcher userId = Pattern.compile("\"userId\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
			if (!partnerTokens.contains(bearer)) {
				message(exchange, 401, "Unauthorized");
			} else if (!userId.find()) {
				message(exchange, 400, "Bad request");
			} else {
				userIds.add(userId.group(1));
				sendToken(exchange, userTokens);
			}
			return;
		}
		if (!userTokens.contains(bearer)) {
			message(exchange, 401, "Unauthorized");
			return;
		}
		Map<String, String> query = StubServer.query(exchange);
		int limit = Integer.parseInt(query.getOrDefault("limit", "20"));
		int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
		String[] parts = path.split("/");
		if (path.equals("usage")) {
			Matcher ids = Pattern.compile("\"trackIds\"\\s*:\\s*\\[([^\\]]*)\\]").matcher(body);
			if (ids.find()) {
				Matcher id = Pattern.compile("\"([^\"]*)\"").matcher(ids.group(1));
				while (id.find()) {
					usage.add(id.group(1));
				}
			}
			message(exchange, 200, "Ok");
		} else if (path.equals("collections")) {
			List<String> page = new ArrayList<>();
			for (Collection c : collections) {
				page.add(collection(c, query.containsKey("excludeField") ? List.of() : c.tracks));
			}
			page(exchange, "collections", page, limit, offset);
		} else if (parts.length == 2 && parts[0].equals("collections")) {
			Collection c = collection(parts[1]);
			if (c == null) {
				message(exchange, 404, "Collection not found");
				return;
			}
			StubServer.send(exchange, 200, collection(c, c.tracks.subList(Math.min(offset, c.tracks.size()),
					Math.min(offset + limit, c.tracks.size()))));
		} else if (path.equals("tracks/search")) {
			String term = query.getOrDefault("term", "").toLowerCase(Locale.ROOT);
			List<String> found = new ArrayList<>();
			for (Track t : tracks()) {
				if ((t.title + "\n" + t.artist).toLowerCase(Locale.ROOT).contains(term)) {
					found.add(track(t));
				}
			}
			page(exchange, "tracks", found, limit, offset);
		} else if (path.equals("moods")) {
			List<String> all = new ArrayList<>();
			for (Map.Entry<String, String> mood : moods.entrySet()) {
				all.add("{\"id\":" + StubServer.quote(mood.getKey()) + ",\"name\":" + StubServer.quote(mood.getValue()) + "}");
			}
			page(exchange, "moods", all, limit, offset);
		} else if (parts.length == 3 && parts[0].equals("tracks") && find(parts[1]) != null
				&& (parts[2].equals("stream") || parts[2].equals("download") && !find(parts[1]).locked)) {
			// A locked track falls through to 404, which the app takes as a permanent error.
			String url = parts[2].equals("stream") ? mediaUrl("hls/" + parts[1] + ".m3u8") : mediaUrl(parts[1] + ".mp3");
			StubServer.send(exchange, 200, "{\"url\":" + StubServer.quote(url) + ",\"expires\":"
					+ StubServer.quote(Instant.now().plusSeconds(3600).toString()) + "}");
		} else {
			message(exchange, 404, "Not found");
		}
	}

	/** One page of items as {key:[...],"links":{"next","prev"}}; a link is "" where there is no page. */
	private void page(HttpExchange exchange, String key, List<String> items, int limit, int offset) throws IOException {
		String url = exchange.getRequestURI().getPath() + "?" + exchange.getRequestURI().getRawQuery();
		String next = offset + limit < items.size() ? url.replaceFirst("offset=\\d+", "offset=" + (offset + limit)) : "";
		String prev = offset > 0 ? url.replaceFirst("offset=\\d+", "offset=" + Math.max(0, offset - limit)) : "";
		StubServer.send(exchange, 200, "{" + StubServer.quote(key) + ":["
				+ String.join(",", items.subList(Math.min(offset, items.size()), Math.min(offset + limit, items.size())))
				+ "],\"links\":{\"next\":" + StubServer.quote(next) + ",\"prev\":" + StubServer.quote(prev) + "}}");
	}

	private String collection(Collection c, List<Track> tracks) {
		List<String> items = new ArrayList<>();
		for (Track t : tracks) {
			items.add(track(t));
		}
		return "{\"id\":" + StubServer.quote(c.id) + ",\"name\":" + StubServer.quote(c.name) + ",\"tracks\":["
				+ String.join(",", items) + "],\"availableTracks\":" + c.tracks.size() + "}";
	}

	private String track(Track t) {
		String cover = StubServer.quote(mediaUrl(t.id + ".png"));
		return "{\"id\":" + StubServer.quote(t.id) + ",\"title\":" + StubServer.quote(t.title) + ",\"mainArtists\":["
				+ StubServer.quote(t.artist) + "],\"length\":" + t.length + ",\"tierOption\":"
				+ StubServer.quote(t.locked ? "PREMIUM" : "FREE") + ",\"isPreviewOnly\":" + t.locked + ",\"images\":{\"default\":"
				+ cover + ",\"XS\":" + cover + ",\"S\":" + cover + ",\"M\":" + cover + ",\"L\":" + cover + "}}";
	}

	private Collection collection(String id) {
		for (Collection c : collections) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	/** Every track once, in collection order. */
	private Set<Track> tracks() {
		Set<Track> all = new LinkedHashSet<>();
		for (Collection c : collections) {
			all.addAll(c.tracks);
		}
		return all;
	}

	private Track find(String id) {
		for (Track t : tracks()) {
			if (t.id.equals(id)) {
				return t;
			}
		}
		return null;
	}

	/** A one-segment VOD playlist over the track's mp3 (packed audio). */
	private void playlist(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(("/" + MEDIA + "/hls/").length());
		Track t = find(name.replace(".m3u8", ""));
		if (t == null || !mediaFile(t.id).isFile()) {
			StubServer.send(exchange, 404, "");
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
		StubServer.send(exchange, 200, "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-TARGETDURATION:"
				+ Math.max(1, t.length) + "\n#EXTINF:" + t.length + ".0,\n" + mediaUrl(t.id + ".mp3") + "\n#EXT-X-ENDLIST\n");
	}
}
