// Stand-in for the key server (KeyTask: https://{KeyTask.keyServerHost}/keys/index.php?n=&k=&i=&h=): it always
// refuses, whatever the key, with the answer KeyTask reads as "no key".
package stubserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class KeyEndpoint {
	/** Every key asked for, in order. */
	public final List<String> keys = new CopyOnWriteArrayList<>();

	public static KeyEndpoint install(StubServer server) {
		KeyEndpoint endpoint = new KeyEndpoint();
		server.handle("/keys/index.php", exchange -> {
			endpoint.keys.add(String.valueOf(StubServer.query(exchange).get("k")));
			StubServer.send(exchange, 200, "nokey");
		});
		return endpoint;
	}
}
