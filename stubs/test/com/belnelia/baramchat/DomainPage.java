// Stand-in for the domain page server: a plain HTTP server on this machine that answers the request
// for /domain.txt with the address it is given. The app's domain URL is fixed, so the app reaches it
// through the JVM settings http.proxyHost and http.proxyPort.
package com.belnelia.baramchat;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DomainPage {
	public static HttpServer start(int port, String address) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/domain.txt", exchange -> {
			byte[] body = address.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
