// Stand-in for the file-hosting sites, which are gone: one HTTP server answers for every site name
// in stubs/hosts, told apart by the Host header, with the free-download steps of shared/hosts.md
// over the files of one folder. Tokens are random, handed out at one step and taken at the next.
// Run alone: java stubs/filehosts/FileHosts.java PORT FOLDER [WAIT]
package filehosts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileHosts implements HttpHandler {
	private static final List<String> FORM_SITES = Arrays.asList("180upload.com", "billionuploads.com", "movreel.com", "sharebees.com", "uploadorb.com", "vidhog.com");
	private static final Map<String, String> MISSING = new HashMap<String, String>();
	static {
		for (String site : FORM_SITES) {
			MISSING.put(site, "<h2>File Not Found</h2>");
		}
		MISSING.put("2shared.com", "The file link that you requested is not valid.");
		MISSING.put("speedy.sh", "File not found");
		MISSING.put("novamov.com", "This file no longer exists on our servers.");
		MISSING.put("putlocker.com", "This file doesn't exist, or has been removed.");
		MISSING.put("sockshare.com", "This file doesn't exist, or has been removed.");
		MISSING.put("rapidshare.com", "ERROR: File not found.");
	}

	private final File folder;
	private final int wait;
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final SecureRandom random = new SecureRandom();

	public FileHosts(File folder, int wait) {
		this.folder = folder;
		this.wait = wait;
	}

	public static HttpServer Start(int port, File folder, int wait) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new FileHosts(folder, wait));
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = Start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? Integer.parseInt(args[2]) : 10);
		System.out.println("Serving " + args[1] + " on port " + server.getAddress().getPort());
	}

	private synchronized String Issue(String name) {
		String token = new BigInteger(64, random).toString(16);
		tokens.put(token, name);
		return token;
	}

	private synchronized boolean Take(String token, String name) {
		return token != null && name != null && name.equals(tokens.get(token)) && tokens.remove(token) != null;
	}

	private boolean Exists(String name) {
		return name != null && !name.isEmpty() && !name.contains("/") && new File(folder, name).isFile();
	}

	private static String Encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
	}

	private static String Hidden(String name, String value) {
		return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value + "\">\n";
	}

	private static Map<String, String> Fields(String data) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : (data == null) ? new String[0] : data.split("&")) {
			String[] parts = pair.split("=", 2);
			fields.put(URLDecoder.decode(parts[0], "UTF-8"), (parts.length > 1) ? URLDecoder.decode(parts[1], "UTF-8") : "");
		}
		return fields;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String host = exchange.getRequestHeaders().getFirst("Host");
			String site = host.replaceFirst(":\\d+$", "").replaceFirst("^www\\.", "").replaceFirst("^.*\\.rapidshare\\.com$", "rapidshare.com");
			String path = exchange.getRequestURI().getPath();
			Map<String, String> fields = Fields(exchange.getRequestURI().getRawQuery());
			fields.putAll(Fields(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
			String[] segments = path.split("/", 4);
			String direct = "http://" + host + "/dl/";
			boolean post = exchange.getRequestMethod().equals("POST");
			if (!MISSING.containsKey(site)) {
				Send(exchange, 404, "text/plain", "Unknown site " + site, null);
			}
			else if (segments.length == 4 && segments[1].equals("dl") && Take(segments[2], segments[3])) {
				SendFile(exchange, segments[3]);
			}
			else if (site.equals("rapidshare.com") && path.equals("/cgi-bin/rsapi.cgi")) {
				String name = fields.get("filename");
				if (fields.containsKey("dlauth")) {
					if (Take(fields.get("dlauth"), name)) {
						SendFile(exchange, name);
					}
					else {
						Send(exchange, 200, "text/plain", "ERROR: Download permission denied.", null);
					}
				}
				else if (Exists(name)) {
					byte[] md5 = MessageDigest.getInstance("MD5").digest(Files.readAllBytes(new File(folder, name).toPath()));
					Send(exchange, 200, "text/plain", "DL:rs1.rapidshare.com," + Issue(name) + "," + wait + "," + String.format("%032x", new BigInteger(1, md5)), null);
				}
				else {
					Send(exchange, 200, "text/plain", MISSING.get(site), null);
				}
			}
			else if (site.equals("2shared.com") && segments.length == 3 && segments[1].equals("file") && Exists(segments[2])) {
				Send(exchange, 200, "text/html", "<html><head><title>" + segments[2] + " - 2shared</title></head><body>\n<a id=\"dlLink\" href=\"" + direct + Issue(segments[2]) + "/" + Encode(segments[2]) + "\">Download</a>\n</body></html>", null);
			}
			else if (site.equals("speedy.sh") && segments.length == 2 && Exists(segments[1])) {
				Send(exchange, 302, "text/plain", "", direct + Issue(segments[1]) + "/" + Encode(segments[1]));
			}
			else if (site.equals("novamov.com") && segments.length == 3 && segments[1].equals("video") && Exists(segments[2])) {
				Send(exchange, 200, "text/html", "<script>\nflashvars.file=\"" + segments[2] + "\";\nflashvars.filekey=\"" + Issue(segments[2]) + "\";\n</script>", null);
			}
			else if (site.equals("novamov.com") && path.equals("/api/player.api.php")) {
				String name = fields.get("file");
				String body = Take(fields.get("key"), name) ? "url=" + direct + Issue(name) + "/" + Encode(name) + "&title=" + Encode(name) + "&site_url=http://" + host + "/video/" + Encode(name) : "error_msg=The key does not match this file.";
				Send(exchange, 200, "text/plain", body, null);
			}
			else if ((site.equals("putlocker.com") || site.equals("sockshare.com")) && segments.length == 3 && segments[1].equals("file") && Exists(segments[2])) {
				if (!post) {
					Send(exchange, 200, "text/html", "<form method=\"post\">\n<input type=\"hidden\" value=\"" + Issue(segments[2]) + "\" name=\"hash\">\n<input name=\"confirm\" type=\"submit\" value=\"Continue as Free User\">\n</form>", null);
				}
				else if (Take(fields.get("hash"), segments[2])) {
					Send(exchange, 200, "text/html", "<script>\nplaylist: '/get_file.php?stream=" + Issue(segments[2]) + "&file=" + Encode(segments[2]) + "',\n</script>", null);
				}
				else {
					Send(exchange, 200, "text/html", MISSING.get(site), null);
				}
			}
			else if ((site.equals("putlocker.com") || site.equals("sockshare.com")) && path.equals("/get_file.php") && Take(fields.get("stream"), fields.get("file"))) {
				String name = fields.get("file");
				Send(exchange, 200, "application/rss+xml", "<rss><channel><item>\n<media:content url=\"" + direct + Issue(name) + "/" + Encode(name) + "\" type=\"" + URLConnection.guessContentTypeFromName(name) + "\" />\n</item></channel></rss>", null);
			}
			else if (FORM_SITES.contains(site) && segments.length == 2 && Exists(segments[1])) {
				String name = segments[1];
				if (!post) {
					Send(exchange, 200, "text/html", "<form method=\"POST\" action=\"\">\n" + Hidden("op", "download1") + Hidden("usr_login", "") + Hidden("id", name) + Hidden("fname", name) + Hidden("referer", "") +
					     "<input type=\"submit\" name=\"method_free\" value=\"Free Download\">\n</form>", null);
				}
				else if ("download1".equals(fields.get("op")) && name.equals(fields.get("id"))) {
					Send(exchange, 200, "text/html", "<span id=\"countdown_str\">Wait <span id=\"cd\">" + wait + "</span> seconds</span>\n<form name=\"F1\" method=\"POST\" action=\"\">\n" + Hidden("op", "download2") + Hidden("id", name) + Hidden("rand", Issue(name)) +
					     Hidden("referer", "") + Hidden("method_free", "Free Download") + Hidden("method_premium", "") + Hidden("down_direct", "1") + "</form>", null);
				}
				else if ("download2".equals(fields.get("op")) && Take(fields.get("rand"), name)) {
					Send(exchange, 302, "text/plain", "", direct + Issue(name) + "/" + Encode(name));
				}
				else {
					Send(exchange, 200, "text/html", MISSING.get(site), null);
				}
			}
			else {
				Send(exchange, 200, "text/html", MISSING.get(site), null);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Send(exchange, 500, "text/plain", e.toString(), null);
		}
	}

	private void SendFile(HttpExchange exchange, String name) throws IOException {
		File file = new File(folder, name);
		String type = URLConnection.guessContentTypeFromName(name);
		exchange.getResponseHeaders().set("Content-Type", (type == null) ? "application/octet-stream" : type);
		exchange.sendResponseHeaders(200, (file.length() == 0) ? -1 : file.length());
		try (OutputStream out = exchange.getResponseBody()) {
			Files.copy(file.toPath(), out);
		}
	}

	private void Send(HttpExchange exchange, int status, String type, String body, String location) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		if (location != null) {
			exchange.getResponseHeaders().set("Location", location);
		}
		exchange.sendResponseHeaders(status, (bytes.length == 0) ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
