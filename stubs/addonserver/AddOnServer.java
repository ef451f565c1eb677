package addonserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Stand-in for the add-on download server, which is outside. It runs on this machine (loopback,
 * a free port) and serves the add-on files that the app asks for by name,
 * "dpa_" + plugin path + "_" + three-digit version code [+ "_raw"] + ".zip", from the add-on zips
 * built from the sample data: the app's assets folder, where each add-on is
 * plugins/&lt;plugin path&gt;/installer.zip. A name is found only when that zip's manifest has the
 * version code the name asks for; anything else gets 404. The app reaches it through its
 * "addOnServerUrl" setting, set to {@link #getUrl()}.
 */
public class AddOnServer {

	private static final Pattern FILE_NAME = Pattern.compile("/dpa_(\\w+?)_(\\d{3,})(_raw)?\\.zip");
	private static final Pattern VERSION_CODE = Pattern.compile("<versionCode>\\s*(\\d+)\\s*</versionCode>");

	private final File assetsDir;
	private final HttpServer server;

	private AddOnServer(File assetsDir) throws IOException {
		this.assetsDir = assetsDir;
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.server.createContext("/", this::handle);
	}

	public static AddOnServer start(File assetsDir) throws IOException {
		final AddOnServer addOnServer = new AddOnServer(assetsDir);
		addOnServer.server.start();
		return addOnServer;
	}

	/** The address the add-on files are under, e.g. "http://localhost:41234/". */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			final File file = "GET".equals(exchange.getRequestMethod())
					? findAddOn(exchange.getRequestURI().getPath()) : null;
			if (file == null) {
				final byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(404, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
				return;
			}
			exchange.getResponseHeaders().set("Content-Type", "application/zip");
			exchange.sendResponseHeaders(200, file.length());
			try (OutputStream out = exchange.getResponseBody()) {
				Files.copy(file.toPath(), out);
			}
		} finally {
			exchange.close();
		}
	}

	/** The zip for a requested name, or null when there is none of that version. */
	private File findAddOn(String path) throws IOException {
		final Matcher name = FILE_NAME.matcher(path);
		if (!name.matches()) {
			return null;
		}
		final File zip = new File(assetsDir, "plugins/" + name.group(1) + "/installer.zip");
		if (!zip.isFile()) {
			return null;
		}
		final Integer versionCode = readVersionCode(zip);
		return versionCode != null && versionCode == Integer.parseInt(name.group(2)) ? zip : null;
	}

	private static Integer readVersionCode(File zip) throws IOException {
		try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
				if ("manifest.xml".equals(entry.getName())) {
					final Matcher code = VERSION_CODE.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
					return code.find() ? Integer.valueOf(code.group(1)) : null;
				}
			}
		}
		return null;
	}
}
