package com.jaltevo.scamera.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the gallery server of the app's maker, which is gone. A small HTTPS server on this
 * machine (port 443; runs map the code's host to 127.0.0.1 with a hosts file) that keeps uploaded
 * panoramas in a folder as id.jpg with their captions in id.txt, and serves what the app asks for:
 * pano_list.php (rows [id, caption], newest first, from pos, at most rows), thumb_pano.php (the
 * named gallery image scaled to height h), gallery/id.jpg (the full image) and
 * admin/uploader_new.php (stores a multipart upload, answers {"id": n, "error_msg": ""}). The app's
 * URLs name the resource inside the query, after "id=com.jaltevo.camera/".
 */
public final class GalleryServer {

	static final String PREFIX = "id=com.jaltevo.camera/";

	private final File folder;
	private HttpsServer server;

	public GalleryServer(File folder) {
		this.folder = folder;
		folder.mkdirs();
	}

	/**
	 * Serves with the key of the keystore named by the system property gallery.keystore
	 * (password changeit), the one that runs also trust.
	 */
	public GalleryServer start() throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("gallery.keystore"))) {
			keyStore.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		String resource = query == null || !query.startsWith(PREFIX) ? "" : query.substring(PREFIX.length());
		int mark = resource.indexOf('?');
		Map<String, String> params = parameters(mark < 0 ? "" : resource.substring(mark + 1));
		String name = mark < 0 ? resource : resource.substring(0, mark);
		try {
			if (name.equals("pano_list.php")) {
				// If pos or rows is missing, parseInt throws, and the catch below turns that into
				// a 500 reply.
				reply(exchange, 200, "application/json", list(Integer.parseInt(params.get("pos")),
						Integer.parseInt(params.get("rows"))).getBytes(StandardCharsets.UTF_8));
			} else if (name.equals("thumb_pano.php")) {
				reply(exchange, 200, "image/jpeg", thumbnail(new File(folder, params.get("url").replace("gallery/", "")),
						Integer.parseInt(params.get("h"))));
			} else if (name.startsWith("gallery/") && new File(folder, name.substring(8)).isFile()) {
				reply(exchange, 200, "image/jpeg", Files.readAllBytes(new File(folder, name.substring(8)).toPath()));
			} else if (name.equals("admin/uploader_new.php")) {
				reply(exchange, 200, "application/json", upload(exchange).getBytes(StandardCharsets.UTF_8));
			} else {
				reply(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static Map<String, String> parameters(String text) {
		Map<String, String> result = new HashMap<String, String>();
		for (String pair : text.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0)
				result.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
		}
		return result;
	}

	/** Ids of the stored panoramas, newest (highest) first. */
	private int[] ids() {
		String[] names = folder.list((dir, n) -> n.endsWith(".jpg"));
		return java.util.Arrays.stream(names == null ? new String[0] : names)
				.mapToInt(n -> Integer.parseInt(n.substring(0, n.length() - 4)))
				.boxed().sorted(java.util.Collections.reverseOrder()).mapToInt(Integer::intValue).toArray();
	}

	String list(int pos, int rows) throws IOException {
		StringBuilder json = new StringBuilder("[");
		int[] ids = ids();
		for (int i = pos; i < Math.min(ids.length, pos + rows); i++) {
			String caption = new String(Files.readAllBytes(new File(folder, ids[i] + ".txt").toPath()), StandardCharsets.UTF_8);
			json.append(json.length() > 1 ? "," : "").append("[\"").append(ids[i]).append("\",\"")
					.append(caption.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"]");
		}
		return json.append("]").toString();
	}

	private static byte[] thumbnail(File image, int height) throws IOException {
		BufferedImage full = ImageIO.read(image);
		int width = Math.max(1, full.getWidth() * height / full.getHeight());
		BufferedImage thumb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		thumb.createGraphics().drawImage(full, 0, 0, width, height, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(thumb, "jpg", out);
		return out.toByteArray();
	}

	/**
	 * Reads the multipart form: the uploadedfile part becomes the next id's image, caption its
	 * caption.
	 */
	private synchronized String upload(HttpExchange exchange) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		// ISO-8859-1 keeps one char per byte, so string offsets are byte offsets.
		String text = new String(body, StandardCharsets.ISO_8859_1);
		byte[] image = null;
		String caption = "";
		for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
			int headerEnd = part.indexOf("\r\n\r\n");
			if (headerEnd < 0)
				continue;
			String headers = part.substring(0, headerEnd);
			// The last two characters, the CRLF before the next boundary, are cut off. The
			// Math.max keeps an empty part from giving a negative length.
			String content = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
			if (headers.contains("name=\"uploadedfile\""))
				image = content.getBytes(StandardCharsets.ISO_8859_1);
			else if (headers.contains("name=\"caption\""))
				caption = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		}
		if (image == null || image.length == 0)
			return "{\"id\": -1, \"error_msg\": \"no file\"}";
		int[] ids = ids();
		// Ids start at 1, and each new one is the highest stored id plus 1: with 3.jpg and 7.jpg
		// stored, the upload becomes 8.
		int id = ids.length == 0 ? 1 : ids[0] + 1;
		Files.write(new File(folder, id + ".txt").toPath(), caption.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(folder, id + ".jpg").toPath(), image);
		return "{\"id\": " + id + ", \"error_msg\": \"\"}";
	}

	private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
