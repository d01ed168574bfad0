// Stand-in for the game's servers (activation check, event collection, pay finish; not rebuilt):
// one HTTP server on 127.0.0.1 port 80 that keeps and prints each request it gets and answers
// 200 with {"code":1}. stubs/hosts points the servers' host names at it.
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class GameServer {

	/** One request as the server got it. */
	public static final class Request {
		public final String method;
		public final String uri;
		public final String body;

		Request(String method, String uri, String body) {
			this.method = method;
			this.uri = uri;
			this.body = body;
		}

		@Override
		public String toString() {
			return method + " " + uri + " " + body;
		}
	}

	private static GameServer instance;

	private final BlockingQueue<Request> requests = new LinkedBlockingQueue<Request>();

	/** Starts the server on the first call and gives the running one after that. */
	public static synchronized GameServer start() throws IOException {
		if (instance == null) {
			instance = new GameServer();
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			server.createContext("/", instance::handle);
			server.start();
		}
		return instance;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), body);
		System.out.println("[game server] " + request);
		requests.add(request);
		byte[] answer = "{\"code\":1}".getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	/** The next request got, waiting up to the given time; null when none came. */
	public Request take(long millis) throws InterruptedException {
		return requests.poll(millis, TimeUnit.MILLISECONDS);
	}

	/** Forgets the requests got so far. */
	public void clear() {
		requests.clear();
	}
}
