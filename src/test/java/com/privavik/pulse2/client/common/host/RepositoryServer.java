/*
 * Serves files from a root folder over HTTP on a free loopback port, answering on a pool of eight
 * threads. Each request is logged as Host header plus path. A request is answered 404 when no file
 * exists at that path, or when it is an artifact request and missing is set. Artifact GETs can be
 * held back by delay. Successful responses carry a fixed Last-Modified header; HEAD gets headers
 * only and GET gets the whole file.
 */
package com.privavik.pulse2.client.common.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves a folder over http on 127.0.0.1, recording each request's Host header and path. While
 * missing is set it answers 404 to every artifact request.
 */
public class RepositoryServer implements AutoCloseable {

	private final HttpServer server;
	private final ExecutorService executor = Executors.newFixedThreadPool(8);
	private final File root;
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	public volatile boolean missing;
	/** Milliseconds an artifact GET waits before it is answered. */
	public volatile long delay;

	public RepositoryServer(File root) throws IOException {
		this.root = root;
		// Port 0 picks a free port, read back through uri() and port(); backlog 0 leaves the
		// system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		// The single "/" context receives every path.
		server.createContext("/", this::handle);
		server.setExecutor(executor);
		server.start();
	}

	public URI uri() {
		return URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	public int port() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestHeaders().getFirst("Host") + path);
		File file = new File(root, path);
		// A request counts as metadata when its last path segment starts with one of these names.
		// "/site/content.jar" and "/site/p2.index" are metadata; "/site/plugins/a_1.0.0.jar"
		// counts as an artifact.
		boolean isArtifact = !path.matches(".*/(artifacts|content|compositeArtifacts|compositeContent|p2.index|mirrors)[^/]*");
		// A missing file gets 404 whether or not it is an artifact.
		if (!file.isFile() || (missing && isArtifact)) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		// HEAD requests are never delayed. An interrupt during the wait is ignored and the file is
		// served anyway.
		if (isArtifact && delay > 0 && "GET".equals(exchange.getRequestMethod())) {
			try {
				Thread.sleep(delay);
			} catch (InterruptedException e) {
			}
		}
		byte[] body = Files.readAllBytes(file.toPath());
		// The same Last-Modified value is sent for every file, whatever its time stamp on disk.
		exchange.getResponseHeaders().add("Last-Modified", "Thu, 01 Jan 2026 00:00:00 GMT");
		if ("HEAD".equals(exchange.getRequestMethod())) {
			// Length -1 means no response body.
			exchange.sendResponseHeaders(200, -1);
		} else {
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	@Override
	public void close() {
		// stop(0) does not wait for open exchanges; shutdownNow then interrupts handlers,
		// including any sleeping in the delay.
		server.stop(0);
		executor.shutdownNow();
	}
}
