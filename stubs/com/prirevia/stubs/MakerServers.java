// Replacement for the maker's servers (*.photoapp.example), which cannot be had: a small working
// server on 127.0.0.1:80 and :443 (JDK HttpServer/HttpsServer) in the test or start JVM. The
// names reach it through -Djdk.net.hosts.file=stubs/hosts; its certificate is made by keytool at
// build time and trusted through javax.net.ssl.trustStore.
//   register: /login/ gives a new uuid; /facebook/ keeps the user's fields
//   log:      /  keeps the entry
//   share:    /gallery/upload.php keeps the shot and extra data under a new share uuid;
//             /gallery/fetch.php gives the image back, or its extra data with fetch_extra_data=true
//   android:  /  answers 200
// Unknown uuids are refused. What comes over plain http is noted in cleartext.
package com.prirevia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MakerServers implements HttpHandler {

	/** A shared picture: the uploaded bytes and what came with them. */
	public static class Shared {
		public final String fq_uuid;
		public final byte[] shot;
		public final String extra_data;

		Shared(String fq_uuid, byte[] shot, String extra_data) {
			this.fq_uuid = fq_uuid;
			this.shot = shot;
			this.extra_data = extra_data;
		}
	}

	public static final Set<String> registered = ConcurrentHashMap.newKeySet();
	public static final List<Map<String, String>> log_entries = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public static final List<Map<String, String>> facebook_users = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public static final Map<String, Shared> shared = new ConcurrentHashMap<String, Shared>();
	/** The services (host and path) that were asked over plain http. */
	public static final Set<String> cleartext = ConcurrentHashMap.newKeySet();

	/** While set, every request is refused (503), as a server that is down for work. */
	public static volatile boolean refusing = false;

	private static boolean started = false;

	/** Starts the servers once for this JVM. */
	public static synchronized void start() throws Exception {
		if (started)
			return;
		MakerServers handler = new MakerServers();
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", handler);
		http.start();

		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", handler);
		https.start();
		started = true;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String path = exchange.getRequestURI().getPath();
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data"))
			multipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
		else if (body.length > 0)
			params.putAll(form(new String(body, StandardCharsets.UTF_8)));

		String service = host + path;
		if (!(exchange instanceof HttpsExchange))
			cleartext.add(service);
		boolean for_registered = service.equals("register.photoapp.example/facebook/")
				|| service.equals("log.photoapp.example/") || service.equals("share.photoapp.example/gallery/upload.php");
		if (refusing) {
			text(exchange, 503, "down for work");
		} else if (service.equals("register.photoapp.example/login/")) {
			String uuid = UUID.randomUUID().toString();
			registered.add(uuid);
			text(exchange, 200, uuid);
		} else if (for_registered && !registered.contains(params.get("fq_uuid"))) {
			text(exchange, 403, "unknown fq_uuid");
		} else if (service.equals("register.photoapp.example/facebook/")) {
			facebook_users.add(params);
			text(exchange, 200, "ok");
		} else if (service.equals("log.photoapp.example/")) {
			log_entries.add(params);
			text(exchange, 200, "ok");
		} else if (service.equals("share.photoapp.example/gallery/upload.php")) {
			if (!files.containsKey("shot")) {
				text(exchange, 400, "no shot");
				return;
			}
			String share_uuid = UUID.randomUUID().toString();
			shared.put(share_uuid, new Shared(params.get("fq_uuid"), files.get("shot"), params.get("extra_data")));
			text(exchange, 200, share_uuid);
		} else if (service.equals("share.photoapp.example/gallery/fetch.php")) {
			Shared picture = params.get("share_uuid") == null ? null : shared.get(params.get("share_uuid"));
			if (picture == null)
				text(exchange, 404, "unknown share_uuid");
			else if ("true".equals(params.get("fetch_extra_data")))
				text(exchange, 200, picture.extra_data);
			else
				answer(exchange, 200, "image/jpeg", picture.shot);
		} else if (host.equals("android.photoapp.example")) {
			text(exchange, 200, "ok");
		} else {
			text(exchange, 404, "not found");
		}
	}

	private static void text(HttpExchange exchange, int status, String text) throws IOException {
		answer(exchange, status, "text/plain", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private static Map<String, String> form(String encoded) {
		Map<String, String> params = new HashMap<String, String>();
		if (encoded == null || encoded.isEmpty())
			return params;
		for (String pair : encoded.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	/** Splits a multipart/form-data body: file parts into files, the others into params. */
	private static void multipart(byte[] body, String boundary, Map<String, String> params, Map<String, byte[]> files) {
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		// the first boundary has no line break before it
		int start = indexOf(body, Arrays.copyOfRange(delimiter, 2, delimiter.length), 0);
		while (start >= 0) {
			int headers = start + delimiter.length - 2;
			if (headers + 2 > body.length || body[headers] == '-')
				break;
			int header_end = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headers);
			int end = indexOf(body, delimiter, header_end);
			if (header_end < 0 || end < 0)
				break;
			String head = new String(body, headers, header_end - headers, StandardCharsets.ISO_8859_1);
			byte[] content = Arrays.copyOfRange(body, header_end + 4, end);
			int name_at = head.indexOf("name=\"") + 6;
			String name = head.substring(name_at, head.indexOf('"', name_at));
			if (head.contains("filename="))
				files.put(name, content);
			else
				params.put(name, new String(content, StandardCharsets.UTF_8));
			start = end + 2;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
