/*
 * Stand-in for the mobile gateway server, which is outside this project. A small HTTP server on a
 * loopback port chosen at start; it forwards S01/S02 requests to their targets, fetches S03
 * downloads into a temp folder and serves them from /tempFile/, and has the /echo web service.
 */
package com.lannevik.gateway;

import com.lannevik.RequestSender;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class GatewayServer {
	private final HttpServer server;
	private final Path tempDir;

	public GatewayServer() throws IOException {
		tempDir = Files.createTempDirectory("gateway");
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/" + RequestSender.servicePath, this::service);
		server.createContext("/tempFile/", this::tempFile);
		server.createContext("/echo", GatewayServer::echo);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** "host:port", as the security client's server column holds it. */
	public String address() {
		return server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void service(HttpExchange exchange) throws IOException {
		String code = exchange.getRequestURI().getQuery().replace("code=", "");
		try {
			JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String data;
			if (code.equals("S03")) {
				data = load(body);
			} else {
				try {
					data = forward(code, body);
				} catch (IOException e) {
					reply(exchange, 200, envelope("REQ01", "目标服务请求失败"));
					return;
				}
			}
			reply(exchange, 200, envelope("REQ00", data));
		} catch (Exception e) {
			reply(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String forward(String code, JSONObject body) throws Exception {
		String url = body.getString("url");
		String params = body.optString("params");
		String charset = "UTF-8";
		Map<String, String> headers = new LinkedHashMap<>();
		byte[] post = params.getBytes(StandardCharsets.UTF_8);
		if (code.equals("S02")) {
			headers.put("Content-Type", "application/json; charset=utf-8");
		} else if (body.getInt("type") == 2) {
			headers.put("Content-Type", "text/xml; charset=utf-8");
			headers.put("SOAPAction", body.optString("action"));
		} else if (body.getInt("type") == 3) {
			headers.put("Content-Type", "application/soap+xml; charset=utf-8");
		} else {
			JSONObject http = new JSONObject(params);
			charset = http.optString("charset", charset);
			post = http.has("post") ? http.getString("post").getBytes(charset) : null;
			if (http.has("get")) {
				url += "?" + http.getString("get");
			}
			for (Iterator<String> keys = http.keys(); keys.hasNext();) {
				String key = keys.next();
				if (!key.equals("charset") && !key.equals("post") && !key.equals("get")) {
					headers.put(key, http.getString(key));
				}
			}
		}
		if (body.has("person")) {
			headers.put("person", body.get("person").toString());
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		headers.forEach(connection::setRequestProperty);
		if (post != null) {
			connection.setDoOutput(true);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(post);
			}
		}
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), charset);
		}
	}

	private String load(JSONObject body) throws Exception {
		JSONObject result = new JSONObject();
		Path file = Files.createTempFile(tempDir, "load", ".bin");
		try (InputStream in = new URL(body.getString("urlLoad")).openStream()) {
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			return result.put("code", "LOAD02").put("data", "目标下载文件请求失败").toString();
		}
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file))));
		if (md5.equals(body.optString("md5"))) {
			return result.put("code", "LOAD01").put("data", "文件没有更新").toString();
		}
		return result.put("code", "LOAD00").put("data", file.getFileName().toString())
				.put("length", String.valueOf(Files.size(file))).toString();
	}

	private void tempFile(HttpExchange exchange) throws IOException {
		Path file = tempDir.resolve(exchange.getRequestURI().getPath().substring("/tempFile/".length()));
		if (!Files.isRegularFile(file)) {
			reply(exchange, 404, new byte[0]);
			return;
		}
		byte[] bytes = Files.readAllBytes(file);
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range == null) {
			reply(exchange, 200, bytes);
			return;
		}
		String[] bounds = range.replace("bytes=", "").split("-", -1);
		int from = Integer.parseInt(bounds[0]);
		int to = bounds[1].isEmpty() ? bytes.length - 1 : Math.min(Integer.parseInt(bounds[1]), bytes.length - 1);
		exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + bytes.length);
		reply(exchange, 206, Arrays.copyOfRange(bytes, from, to + 1));
	}

	/** The web service called through the gateway: answers its request line, headers and body. */
	private static void echo(HttpExchange exchange) throws IOException {
		StringBuilder text = new StringBuilder(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + exchange.getProtocol() + "\n");
		for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
			text.append(header.getKey()).append(": ").append(String.join(",", header.getValue())).append("\n");
		}
		text.append("\n");
		byte[] head = text.toString().getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = exchange.getRequestBody().readAllBytes();
		byte[] all = Arrays.copyOf(head, head.length + body.length);
		System.arraycopy(body, 0, all, head.length, body.length);
		reply(exchange, 200, all);
	}

	private static byte[] envelope(String code, String data) throws Exception {
		return new JSONObject().put("code", code).put("data", data).toString().getBytes(StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
