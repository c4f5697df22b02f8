// Stand-in for the game's online score server behind http://stats.example/getstat.php: keeps the
// scores in memory on 127.0.0.1. Start: java -cp gazila03-stubs-1.0.0.jar ScoreServer <port>, and
// point the emulator's JVM at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer implements HttpHandler {
	private final Map<Integer, String> names = new HashMap<Integer, String>();
	private final Map<Integer, Integer> best = new HashMap<Integer, Integer>();
	private int nextId = 1;

	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/getstat.php", new ScoreServer());
		server.start();
	}

	/** GET ?id=&name=&score= (name percent-encoded UTF-8); a new id for an id it does not hold. */
	public void handle(HttpExchange ex) throws IOException {
		String reply;
		int code = 200;
		try {
			Map<String, String> q = new HashMap<String, String>();
			for (String p : ex.getRequestURI().getRawQuery().split("&")) {
				int i = p.indexOf('=');
				q.put(p.substring(0, i), URLDecoder.decode(p.substring(i + 1), "UTF-8"));
			}
			int id = Integer.parseInt(q.get("id"));
			int score = Integer.parseInt(q.get("score"));
			String name = q.get("name").replace("~", "");
			synchronized (this) {
				if (!best.containsKey(id))
					id = nextId++;
				names.put(id, name);
				best.put(id, best.containsKey(id) ? Math.max(best.get(id), score) : score);
				List<Integer> ids = new ArrayList<Integer>(best.keySet());
				Collections.sort(ids, new Comparator<Integer>() {
					public int compare(Integer a, Integer b) {
						return best.get(b).compareTo(best.get(a));
					}
				});
				StringBuilder s = new StringBuilder("GAZILA03STAT~").append(id).append('~').append(best.get(id)).append('~');
				for (int i = 0; i < ids.size() && i < 10; i++)
					s.append(names.get(ids.get(i))).append('~').append(best.get(ids.get(i))).append('~');
				reply = s.toString();
			}
		} catch (Exception e) {
			code = 400;
			reply = "bad request";
		}
		byte[] body = reply.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
