// Stand-in for the app's update server, which can't be had here; JDK only.
// Start: java stubs/UpdateServer.java PORT VERSION APK [MESSAGE]
// A request for the APK's file name gets that file's bytes, read at each request (404 once it is gone);
// any other request, such as Updater's form POST, gets {"version", "message", "url"} naming that APK.
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path apk = Paths.get(args[2]);
		String apkName = apk.getFileName().toString();
		String message = args.length > 3 ? args[3] : "";
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> {
			int status = 200;
			byte[] body = new byte[0];
			if (!exchange.getRequestURI().getPath().equals("/" + apkName)) {
				String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/" + apkName;
				body = ("{\"version\": " + quote(args[1]) + ", \"message\": " + quote(message)
						+ ", \"url\": " + quote(url) + "}").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			} else if (Files.exists(apk)) {
				body = Files.readAllBytes(apk);
			} else {
				status = 404;
			}
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Update server listening on port " + port);
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
