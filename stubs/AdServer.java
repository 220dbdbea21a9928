// Stand-in for the ad server: serves the files under stubs/ and keeps and prints the reports
// posted to /reports. Alone: java stubs/AdServer.java
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer {

	//each report body posted, a JSON array
	public static final List<String> reports = new CopyOnWriteArrayList<String>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				File file = new File("stubs", path);
				byte[] out = new byte[0];
				int code = 200;
				if(path.equals("/reports")){
					String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
					System.out.println("report: " + body);
					reports.add(body);
				} else if(file.isFile())
					out = Files.readAllBytes(file.toPath());
				else
					code = 404;
				exchange.sendResponseHeaders(code, out.length==0 ? -1 : out.length);
				exchange.getResponseBody().write(out);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(8089);
	}
}
