// Stand-in for the users' content server (UsersContentDownloadingService, base VideoLibraryApp.getServerUrl()):
// addLike.php and increase.php count likes and reports per film, showFilmsWithData.php lists the films changed
// since the date given. Each request's h must be the app's hash of "<HASH_SALT_PREFIX>" + value + "<HASH_SALT_SUFFIX>".
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class UsersContentEndpoint {
	public static final String PATH = "/usersContent";
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/** One film as the server holds it; changed is when it last changed (DATE format). */
	public static class Film {
		public final String id;
		public String channel;
		public String title;
		public String thumb;
		public String published;
		public int likes;
		public int featured;
		public int blocked;
		public int deleted;
		public int paid;
		public int trick;
		public volatile String changed = now();

		public Film(String id, String channel, String title, String thumb, String published) {
			this.id = id;
			this.channel = channel;
			this.title = title;
			this.thumb = thumb;
			this.published = published;
		}
	}

	public final List<Film> films = new CopyOnWriteArrayList<>();
	/** Likes and reports received, per film id. */
	public final Map<String, Integer> likes = new ConcurrentHashMap<>();
	public final Map<String, Integer> reports = new ConcurrentHashMap<>();
	private final StubServer server;
	private final Function<String, String> hash;

	private UsersContentEndpoint(StubServer server, Function<String, String> hash) {
		this.server = server;
		this.hash = hash;
	}

	/** hash: the app's own HashUtils hash. */
	public static UsersContentEndpoint install(StubServer server, Function<String, String> hash) {
		UsersContentEndpoint endpoint = new UsersContentEndpoint(server, hash);
		server.handle(PATH + "/addLike.php", exchange -> endpoint.count(exchange, endpoint.likes));
		server.handle(PATH + "/increase.php", exchange -> endpoint.count(exchange, endpoint.reports));
		server.handle(PATH + "/showFilmsWithData.php", endpoint::showFilms);
		return endpoint;
	}

	/** For the configuration's getServerUrl(). */
	public String serverUrl() {
		return "https://" + server.httpsHost() + PATH;
	}

	public static String now() {
		return LocalDateTime.now().format(DATE);
	}

	private boolean signed(Map<String, String> query, String value) {
		return value != null && hash.apply("<HASH_SALT_PREFIX>" + value + "<HASH_SALT_SUFFIX>").equals(query.get("h"));
	}

	private void count(HttpExchange exchange, Map<String, Integer> counts) throws IOException {
		Map<String, String> query = StubServer.query(exchange);
		String id = query.get("id_string");
		Film film = find(id);
		if (!signed(query, id) || film == null) {
			StubServer.send(exchange, 200, "error");
			return;
		}
		counts.merge(id, 1, Integer::sum);
		if (counts == likes) {
			film.changed = now();
		}
		StubServer.send(exchange, 200, "ok");
	}

	private Film find(String id) {
		for (Film film : films) {
			if (film.id.equals(id)) {
				return film;
			}
		}
		return null;
	}

	private void showFilms(HttpExchange exchange) throws IOException {
		Map<String, String> query = StubServer.query(exchange);
		String date = query.get("date");
		if (!signed(query, date)) {
			StubServer.send(exchange, 200, "error");
			return;
		}
		String now = now();
		StringBuilder json = new StringBuilder("{\"currentDatetime\":" + StubServer.quote(now) + ",\"films\":[");
		for (Film f : films) {
			// Same format on both sides, so the text order is the time order.
			if (f.changed.compareTo(date) >= 0) {
				json.append(json.charAt(json.length() - 1) == '[' ? "" : ",")
						.append("{\"id_string\":").append(StubServer.quote(f.id))
						.append(",\"id_kanalu\":").append(StubServer.quote(f.channel))
						.append(",\"tytul\":").append(StubServer.quote(f.title))
						.append(",\"thumb_link\":").append(StubServer.quote(f.thumb))
						.append(",\"like_ilosc\":").append(f.likes + likes.getOrDefault(f.id, 0))
						.append(",\"wyroznienie\":").append(f.featured)
						.append(",\"data_publikacji\":").append(StubServer.quote(f.published))
						.append(",\"blokada\":").append(f.blocked)
						.append(",\"deleted\":").append(f.deleted)
						.append(",\"paid\":").append(f.paid)
						.append(",\"trick\":").append(f.trick).append('}');
			}
		}
		StubServer.send(exchange, 200, json.append("]}").toString());
	}
}
