// Stand-in for the game's update server, which is not part of this project: it answers the
// update check and serves one package file, for running and testing the app on this machine.
// java stubs/UpdateServer.java PORT AID VER VERN UTYPE UINTERVAL UDESC PACKAGE_FILE
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;

public class UpdateServer {

	private final int port, aid, ver, utype, uinterval;
	private final String vern, udesc;
	private final File pkg;
	private final HttpServer server;
	/** The parameters of the last update check. */
	public Map<String, String> lastCheck;
	/** Whether downloads honour Range requests; a server that doesn't answers with the whole package. */
	public boolean ranges = true;

	public UpdateServer(int port, int aid, int ver, String vern, int utype,
			int uinterval, String udesc, File pkg) throws IOException {
		this.port = port;
		this.aid = aid;
		this.ver = ver;
		this.vern = vern;
		this.utype = utype;
		this.uinterval = uinterval;
		this.udesc = udesc;
		this.pkg = pkg;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/check", this::check);
		server.createContext("/download/", this::download);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void check(HttpExchange ex) throws IOException {
		Map<String, String> params = new HashMap<>();
		for (String pair : new String(ex.getRequestBody().readAllBytes(), UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			params.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : null);
		}
		lastCheck = params;
		String body;
		if (!String.valueOf(aid).equals(params.get("aid"))) {
			body = "{\"rcode\":1003}";
		} else if (Integer.parseInt(params.get("ver")) >= ver) {
			body = "{\"rcode\":1002}";
		} else {
			byte[] data = Files.readAllBytes(pkg.toPath());
			body = String.format("{\"rcode\":1001,\"rmsg\":{\"ver\":%d,\"vern\":\"%s\",\"udesc\":\"%s\","
					+ "\"downurl\":\"http://127.0.0.1:%d/download/%s\",\"size\":%d,\"utype\":%d,\"md5\":\"%s\",\"uinterval\":%d}}",
					ver, vern, udesc.replace("\\", "\\\\").replace("\"", "\\\""), port, pkg.getName(),
					data.length, utype, md5(data), uinterval);
		}
		System.out.println("check " + params + " -> " + body);
		send(ex, 200, body.getBytes(UTF_8));
	}

	private synchronized void download(HttpExchange ex) throws IOException {
		if (!pkg.exists()) {
			send(ex, 404, new byte[0]);
			return;
		}
		byte[] data = Files.readAllBytes(pkg.toPath());
		String range = ex.getRequestHeaders().getFirst("Range");
		int from = range == null || !ranges ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		if (from > 0) {
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		send(ex, from > 0 ? 206 : 200, Arrays.copyOfRange(data, from, data.length));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private static String md5(byte[] data) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void main(String[] a) throws IOException {
		new UpdateServer(Integer.parseInt(a[0]), Integer.parseInt(a[1]), Integer.parseInt(a[2]), a[3],
				Integer.parseInt(a[4]), Integer.parseInt(a[5]), a[6], new File(a[7]));
		System.out.println("update server on http://127.0.0.1:" + a[0] + "/check");
	}
}
