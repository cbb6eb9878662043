/*
 * Stand-in for the game's servers (version list and resource packs, push messages, pay orders,
 * apk download): one small HTTP server on 127.0.0.1:8090 serving one folder.
 *   GET  /version/<channel>/<version>  the packs <folder>/<channel>/<n>.zip with n above version,
 *                                      oldest first: [{"version", "filesCount", "versionCheckURL"}]
 *   GET  /<path>                       the file <folder>/<path>
 *   POST /service/pay/wdj              {"serverid", "channel", "amount", "openid"} ->
 *                                      {"ret", "cpOrderId", "msg"}, a new order id each time
 * Run: java gameserver.GameServer <folder>
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {
	public static final int PORT = 8090;
	private static final String[] ORDER_KEYS = {"serverid", "channel", "amount", "openid"};

	private final File folder;
	private final HttpServer server;
	private final AtomicLong lastOrder = new AtomicLong();

	public GameServer(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		System.out.println("GameServer " + exchange.getRequestMethod() + " " + path);
		try {
			if (path.startsWith("/version/")) {
				String[] parts = path.split("/");
				reply(exchange, 200, versionList(parts[2], Integer.parseInt(parts[3])).toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/service/pay/wdj")) {
				reply(exchange, 200, payOrder(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).toString().getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(folder, path);
				if (file.isFile() && file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
					reply(exchange, 200, Files.readAllBytes(file.toPath()));
				} else {
					reply(exchange, 404, new byte[0]);
				}
			}
		} catch (RuntimeException e) {
			reply(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONArray versionList(String channel, int askedVersion) {
		TreeMap<Integer, File> packs = new TreeMap<>();
		File[] files = new File(folder, channel).listFiles();
		for (File file : files == null ? new File[0] : files) {
			String name = file.getName();
			if (name.matches("\\d+\\.zip")) {
				int version = Integer.parseInt(name.substring(0, name.length() - 4));
				if (version > askedVersion) {
					packs.put(version, file);
				}
			}
		}
		JSONArray list = new JSONArray();
		try {
			for (Integer version : packs.keySet()) {
				JSONObject pack = new JSONObject();
				pack.put("version", version);
				pack.put("filesCount", entryCount(packs.get(version)));
				pack.put("versionCheckURL", "http://127.0.0.1:" + PORT + "/" + channel + "/" + version + ".zip");
				list.put(pack);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return list;
	}

	private static int entryCount(File zip) {
		try (ZipFile zipFile = new ZipFile(zip)) {
			return zipFile.size();
		} catch (IOException e) {
			return 0;
		}
	}

	private JSONObject payOrder(String body) {
		JSONObject answer = new JSONObject();
		try {
			JSONObject order = new JSONObject(body);
			for (String key : ORDER_KEYS) {
				if (order.optString(key).isEmpty()) {
					answer.put("ret", "1");
					answer.put("msg", "missing " + key);
					return answer;
				}
			}
			answer.put("ret", "0");
			answer.put("cpOrderId", order.getString("channel") + System.currentTimeMillis() + "-" + lastOrder.incrementAndGet());
			answer.put("msg", "ok");
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return answer;
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		new GameServer(new File(args.length > 0 ? args[0] : "."));
		System.out.println("GameServer on 127.0.0.1:" + PORT);
	}
}
