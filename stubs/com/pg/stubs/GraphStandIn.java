/*
 * Stand-in for Microsoft Graph: a JDK HttpServer on localhost that serves the five GETs of the
 * delta passes from a data folder laid out as {data}/{userName}/drive/** and
 * {data}/{userName}/mail/{Folder}/*.eml. An id is the base64url of the path below the user's
 * folder. A delta link carries the time of its listing, and following it lists only the files
 * changed since then.
 */
package com.pg.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bson.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GraphStandIn {

	private static final Pattern DRIVE_DELTA = Pattern.compile(".*/users/([^/]+)/drive/root/delta");

	private static final Pattern MAIL_FOLDERS = Pattern.compile(".*/users/([^/]+)/mailFolders");

	private static final Pattern MESSAGES_DELTA = Pattern.compile(".*/users/([^/]+)/mailFolders/([^/]+)/messages/delta");

	private static final Pattern CONTENT = Pattern
			.compile(".*/users/([^/]+)/(?:drive/items/([^/]+)/content|messages/([^/]+)/\\$value)");

	/** Port 0 takes a free port; getAddress() tells it. */
	public static HttpServer start(int port, Path data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		// No Authorization header or HTTP method is checked here, whereas Graph refuses a request
		// without a valid token with 401.
		server.createContext("/", exchange -> {
			try {
				answer(exchange, data);
			} catch (RuntimeException e) {
				send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
			}
		});
		server.start();
		return server;
	}

	private static void answer(HttpExchange exchange, Path data) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		long since = query != null && query.startsWith("since=") ? Long.parseLong(query.substring(6)) : 0;
		String deltaLink = "http://" + exchange.getRequestHeaders().getFirst("Host") + path + "?since="
				+ System.currentTimeMillis();
		Matcher matcher;
		if ((matcher = DRIVE_DELTA.matcher(path)).matches()) {
			Path user = data.resolve(matcher.group(1));
			List<Document> items = new ArrayList<>();
			// Only regular files are listed, and a deleted file is never reported; Graph's drive
			// delta also returns folder items and deleted items.
			for (Path file : filesChangedSince(user.resolve("drive"), since)) {
				String parent = user.resolve("drive").relativize(file.getParent()).toString();
				items.add(new Document("id", id(user, file)).append("name", file.getFileName().toString())
						.append("file", new Document()).append("parentReference",
								new Document("path", "/drive/root:" + (parent.isEmpty() ? "" : "/" + parent))));
			}
			// Each reply is a single page with the delta link, whereas Graph may split a listing
			// over pages joined by @odata.nextLink.
			sendJson(exchange, new Document("value", items).append("@odata.deltaLink", deltaLink));
		} else if ((matcher = MAIL_FOLDERS.matcher(path)).matches()) {
			Path user = data.resolve(matcher.group(1));
			List<Document> folders = new ArrayList<>();
			try (Stream<Path> list = Files.list(user.resolve("mail"))) {
				list.filter(Files::isDirectory).sorted().forEach(folder -> folders.add(
						new Document("id", id(user, folder)).append("displayName", folder.getFileName().toString())));
			}
			sendJson(exchange, new Document("value", folders));
		} else if ((matcher = MESSAGES_DELTA.matcher(path)).matches()) {
			Path user = data.resolve(matcher.group(1));
			List<Document> messages = new ArrayList<>();
			for (Path file : filesChangedSince(user.resolve(decode(matcher.group(2))), since)) {
				messages.add(new Document("id", id(user, file)));
			}
			sendJson(exchange, new Document("value", messages).append("@odata.deltaLink", deltaLink));
		} else if ((matcher = CONTENT.matcher(path)).matches()) {
			Path file = data.resolve(matcher.group(1))
					.resolve(decode(matcher.group(2) != null ? matcher.group(2) : matcher.group(3)));
			if (Files.isRegularFile(file)) {
				// Bytes come back with 200, whereas Graph answers a drive item content request
				// with a 302 redirect to a download URL.
				send(exchange, 200, Files.readAllBytes(file));
			} else {
				send(exchange, 404, new byte[0]);
			}
		} else {
			send(exchange, 404, new byte[0]);
		}
	}

	private static List<Path> filesChangedSince(Path folder, long since) throws IOException {
		if (!Files.isDirectory(folder)) {
			return List.of();
		}
		try (Stream<Path> walk = Files.walk(folder)) {
			return walk.filter(Files::isRegularFile).filter(file -> file.toFile().lastModified() > since).sorted()
					.toList();
		}
	}

	private static String id(Path user, Path file) {
		return Base64.getUrlEncoder().withoutPadding()
				.encodeToString(user.relativize(file).toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String decode(String id) {
		return new String(Base64.getUrlDecoder().decode(id), StandardCharsets.UTF_8);
	}

	private static void sendJson(HttpExchange exchange, Document body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		send(exchange, 200, body.toJson().getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
