package info.obneto.a2beasy.transport;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

/** What the feeds' DAOs and parsers throw for replies that fail. */
public final class FailedReplies {

	private FailedReplies() {
	}

	/** What a DAO's private fetch throws for a reply with no body (204) from a server on this machine. */
	public static Throwable ofNoBody(Class<?> dao, String fetch) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			Method method = dao.getDeclaredMethod(fetch, String.class);
			method.setAccessible(true);
			method.invoke(null, "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/");
			return null;
		} catch (InvocationTargetException e) {
			return e.getCause();
		} finally {
			server.stop(0);
		}
	}

	/** What a parse throws, or null when it returns or is still running after ten seconds. */
	public static Throwable ofParsing(Callable<?> parse) {
		Throwable[] thrown = { null };
		Thread parsing = new Thread(() -> {
			try {
				parse.call();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		parsing.setDaemon(true);
		parsing.start();
		try {
			parsing.join(10000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return parsing.isAlive() ? null : thrown[0];
	}
}
