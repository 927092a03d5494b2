// Stand-in for the official site (fgalpha.example): serves serverip.txt and update.txt from this
// folder by the path asked for, also when asked as an HTTP proxy with the whole URL in the request.
// Run from the project folder: java stubs/OfficialSite.java PORT [FOLDER]
// and start the game with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class OfficialSite {

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		Path folder = Path.of(args.length > 1 ? args[1] : "stubs");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String name = Path.of(exchange.getRequestURI().getPath()).getFileName() + "";
			Path file = folder.resolve(name);
			boolean found = name.endsWith(".txt") && Files.isRegularFile(file);
			byte[] body = found ? Files.readAllBytes(file) : new byte[0];
			System.out.println(exchange.getRequestURI() + (found ? " -> " + file : " -> 404"));
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("Official site stand-in on 127.0.0.1:" + port + ", serving " + folder.toAbsolutePath());
	}
}
