// Stand-in for the newsletter server (NewsletterSubscriptionDialog:
// https://{newsletterHost}/emails/index.php?n=&k=<address>&h=&j=): records the address; the app reads no answer.
package stubserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class NewsletterEndpoint {
	/** Every address subscribed, in order. */
	public final List<String> emails = new CopyOnWriteArrayList<>();

	public static NewsletterEndpoint install(StubServer server) {
		NewsletterEndpoint endpoint = new NewsletterEndpoint();
		server.handle("/emails/index.php", exchange -> {
			endpoint.emails.add(String.valueOf(StubServer.query(exchange).get("k")));
			StubServer.send(exchange, 200, "ok");
		});
		return endpoint;
	}
}
