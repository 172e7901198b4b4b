/*
 * Stand-in for the privacy gateway that the mail job pings before it backs a user up: a JDK
 * HttpsServer on localhost with a self-signed key that the JDK's keytool makes at start. It
 * answers 200 on the ping path (any path ending in /ping/) and 404 elsewhere.
 */
package com.pg.stubs;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class GatewayStandIn {

	private static final char[] PASSWORD = "stand-in".toCharArray();

	/** Port 0 takes a free port; getAddress() tells it. */
	public static HttpsServer start(int port) throws Exception {
		Path keyFile = Files.createTempDirectory("gateway").resolve("key.p12");
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
				"-keystore", keyFile.toString(), "-storepass", new String(PASSWORD)).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool could not make the gateway's key");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyFile)) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, PASSWORD);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("/ping/") ? 200 : 404, -1);
			exchange.close();
		});
		server.start();
		return server;
	}
}
