/*
 * Stand-in for the travel router (no package serves it): its UDP beacon, its version page
 * /sys_ver.asp (port 80) and its DLNA web pages and media files (ports 8200 and 50000), served
 * from a folder of files. Loopback only: it listens on 127.0.0.1 and sends its beacon to
 * 127.0.0.1:12600, never to a broadcast address.
 *
 * Run (JDK 17, no dependencies): java stubs/router/RouterStandIn.java SETTINGS_FILE
 * SETTINGS_FILE is a java.util.Properties file, read again for every request and every beacon:
 *   mode=01  mac=aa:bb:cc:dd:ee:ff  ip=127.0.0.1   beacon fields 1-3
 *   version=1        body of /sys_ver.asp ("1" SMB router, "2" FTP router)
 *   beaconVersion=   4th beacon field (default: version); empty sends "mode&mac&ip"
 *   beacon=on        "off" stops the beacon
 *   media=/abs/dir   the media folder; files go into categories by extension
 * Port 8200: /Music<N> /Video<N> /Photo<N> /Text<N> (60 a page, N from 0), /MediaItems/<name>
 * and /Thumbnails/<name>. Port 50000: /web/{music,video,photo,text}/ushare.html (unpaged).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class RouterStandIn {
	static final int PAGE = 60;
	static final InetAddress LO = InetAddress.getLoopbackAddress();
	static final Pattern PAGED = Pattern.compile("/(Music|Video|Photo|Text)(\\d+)");
	static final Pattern UNPAGED = Pattern.compile("/web/(music|video|photo|text)/ushare\\.html");
	static final String TYPES = " mp3=audio/mpeg wav=audio/wav ogg=audio/ogg m4a=audio/mp4 flac=audio/flac"
			+ " mp4=video/mp4 avi=video/x-msvideo 3gp=video/3gpp mkv=video/x-matroska jpg=image/jpeg"
			+ " jpeg=image/jpeg png=image/png gif=image/gif bmp=image/bmp txt=text/plain pdf=application/pdf"
			+ " doc=application/msword ";
	static Path settingsFile;

	public static void main(String[] args) throws Exception {
		settingsFile = Paths.get(args[0]);
		serve(80, "/sys_ver.asp", ex -> send(ex, "text/plain", settings().getProperty("version", "1").getBytes(StandardCharsets.UTF_8)));
		serve(8200, "/", RouterStandIn::dlna);
		serve(50000, "/web/", RouterStandIn::ushare);
		try (DatagramSocket udp = new DatagramSocket(new InetSocketAddress(LO, 0))) {
			while (true) {
				Properties p = settings();
				if (!"off".equals(p.getProperty("beacon", "on"))) {
					String bv = p.getProperty("beaconVersion", p.getProperty("version", "1"));
					String text = p.getProperty("mode", "01") + "&" + p.getProperty("mac", "aa:bb:cc:dd:ee:ff") + "&"
							+ p.getProperty("ip", "127.0.0.1") + (bv.isEmpty() ? "" : "&" + bv);
					byte[] b = text.getBytes(StandardCharsets.UTF_8);
					udp.send(new DatagramPacket(b, b.length, LO, 12600));
				}
				Thread.sleep(1000);
			}
		}
	}

	interface Handler { void handle(HttpExchange ex) throws IOException; }

	static void serve(int port, String path, Handler h) throws IOException {
		HttpServer s = HttpServer.create(new InetSocketAddress(LO, port), 0);
		s.createContext(path, ex -> {
			try { h.handle(ex); } catch (IOException | RuntimeException e) { e.printStackTrace(); } finally { ex.close(); }
		});
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
	}

	static Properties settings() {
		Properties p = new Properties();
		try (Reader r = Files.newBufferedReader(settingsFile)) { p.load(r); } catch (IOException e) { e.printStackTrace(); }
		return p;
	}

	static String category(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		if (ext.matches("mp3|wav|ogg|m4a|flac")) return "music";
		if (ext.matches("mp4|avi|3gp|mkv")) return "video";
		if (ext.matches("jpg|jpeg|png|gif|bmp")) return "photo";
		return "text";
	}

	/** The media folder's files of one category, sorted by name. */
	static List<String> files(String category) throws IOException {
		try (Stream<Path> s = Files.list(Paths.get(settings().getProperty("media", "media")))) {
			return s.filter(Files::isRegularFile).map(f -> f.getFileName().toString())
					.filter(n -> category.equals(category(n))).sorted().collect(Collectors.toList());
		}
	}

	static String page(List<String> names, String prefix) {
		StringBuilder sb = new StringBuilder("<html><body>\n");
		for (String n : names)
			sb.append("<a href=\"").append(prefix).append(URLEncoder.encode(n, StandardCharsets.UTF_8).replace("+", "%20"))
					.append("\">").append(n).append("</a>\n");
		return sb.append("</body></html>\n").toString();
	}

	static void dlna(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Matcher m = PAGED.matcher(path);
		if (m.matches()) {
			String cat = m.group(1).toLowerCase();
			List<String> all = files(cat);
			int from = (int) Math.min(all.size(), Long.parseLong(m.group(2)) * PAGE);
			List<String> names = all.subList(from, Math.min(all.size(), from + PAGE));
			send(ex, "text/html; charset=utf-8", page(names, cat.equals("photo") ? "/Thumbnails/" : "/MediaItems/").getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/MediaItems/") || path.startsWith("/Thumbnails/")) {
			Path dir = Paths.get(settings().getProperty("media", "media")).toAbsolutePath().normalize();
			Path f = dir.resolve(path.substring(path.indexOf('/', 1) + 1)).normalize();
			if (!dir.equals(f.getParent()) || !Files.isRegularFile(f)) {
				notFound(ex);
				return;
			}
			String n = f.getFileName().toString();
			int i = TYPES.indexOf(" " + n.substring(n.lastIndexOf('.') + 1).toLowerCase() + "=");
			String type = i < 0 ? "application/octet-stream" : TYPES.substring(TYPES.indexOf('=', i) + 1, TYPES.indexOf(' ', i + 1));
			ex.getResponseHeaders().set("Content-Type", type);
			if (ex.getRequestMethod().equals("HEAD")) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(f)));
				ex.sendResponseHeaders(200, -1);
				return;
			}
			ex.sendResponseHeaders(200, Files.size(f));
			try (OutputStream os = ex.getResponseBody()) { Files.copy(f, os); }
		} else {
			notFound(ex);
		}
	}

	static void ushare(HttpExchange ex) throws IOException {
		Matcher m = UNPAGED.matcher(ex.getRequestURI().getPath());
		if (!m.matches()) {
			notFound(ex);
			return;
		}
		String prefix = "http://" + settings().getProperty("ip", "127.0.0.1") + ":8200/MediaItems/";
		send(ex, "text/html; charset=utf-8", page(files(m.group(1)), prefix).getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.sendResponseHeaders(200, -1);
			return;
		}
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream os = ex.getResponseBody()) { os.write(body); }
	}

	static void notFound(HttpExchange ex) throws IOException {
		ex.sendResponseHeaders(404, -1);
	}
}
