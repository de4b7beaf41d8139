/*
 * Stand-in for Amazon Glacier, which can't be had here: a small local server that does the real
 * work of the three multipart upload requests GlacierBackup sends (initiate, upload part,
 * complete). It is written from those calls alone, JDK only, and checks no signatures.
 * A vault is a folder DATA_DIR/VAULT that the user makes; a completed archive is stored as
 * DATA_DIR/VAULT/ARCHIVE_ID.
 *
 * Start: java stubs/GlacierStandIn.java PORT DATA_DIR
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class GlacierStandIn {

	private static class Upload {
		String vault;
		long partSize;
		File data;
		/**
		 * First byte of each received part to its last byte.
		 */
		TreeMap<Long, Long> ranges = new TreeMap<Long, Long>();
		String archiveId;
		String archiveHash;
	}

	private final File dataDir;
	private final Map<String, Upload> uploads = new HashMap<String, Upload>();

	private GlacierStandIn(File dataDir) {
		this.dataDir = dataDir;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Glacier stand-in listening on port " + server.getAddress().getPort());
	}

	static HttpServer start(int port, File dataDir) throws IOException {
		GlacierStandIn standIn = new GlacierStandIn(dataDir);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try {
				standIn.handle(exchange);
			} catch (Exception e) {
				error(exchange, 500, "ServiceUnavailableException", e.toString());
			}
		});
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws Exception {
		// /-/vaults/VAULT/multipart-uploads[/UPLOAD_ID]
		String[] path = exchange.getRequestURI().getPath().split("/");
		String method = exchange.getRequestMethod();
		if (path.length < 5 || !path[2].equals("vaults") || !path[4].equals("multipart-uploads")
				|| !new File(dataDir, path[3]).isDirectory()) {
			notFound(exchange, "Vault not found for " + exchange.getRequestURI().getPath());
			return;
		}
		String vault = path[3];
		if (path.length == 5 && method.equals("POST")) {
			initiate(exchange, vault);
			return;
		}
		Upload upload = path.length == 6 ? uploads.get(path[5]) : null;
		if (upload == null || !upload.vault.equals(vault)) {
			notFound(exchange, "Multipart upload not found: " + exchange.getRequestURI().getPath());
		} else if (method.equals("PUT")) {
			uploadPart(exchange, upload);
		} else if (method.equals("POST")) {
			complete(exchange, upload);
		} else {
			notFound(exchange, "Unknown request " + method + " " + exchange.getRequestURI().getPath());
		}
	}

	private void initiate(HttpExchange exchange, String vault) throws IOException {
		exchange.getRequestBody().readAllBytes();
		Upload upload = new Upload();
		upload.vault = vault;
		upload.partSize = Long.parseLong(exchange.getRequestHeaders().getFirst("x-amz-part-size"));
		String uploadId = UUID.randomUUID().toString().replace("-", "");
		upload.data = new File(new File(dataDir, vault), uploadId + ".parts");
		uploads.put(uploadId, upload);
		exchange.getResponseHeaders().add("x-amz-multipart-upload-id", uploadId);
		exchange.getResponseHeaders().add("Location", "/-/vaults/" + vault + "/multipart-uploads/" + uploadId);
		reply(exchange, 201, null);
	}

	private void uploadPart(HttpExchange exchange, Upload upload) throws Exception {
		byte[] body = exchange.getRequestBody().readAllBytes();
		// Content-Range: bytes A-B/*
		String range = exchange.getRequestHeaders().getFirst("Content-Range");
		String[] bounds = range.substring("bytes ".length(), range.indexOf('/')).split("-");
		long first = Long.parseLong(bounds[0]);
		long last = Long.parseLong(bounds[1]);
		String hash = HexFormat.of().formatHex(treeHash(new ByteArrayInputStream(body)));
		String problem = null;
		if (last - first + 1 != body.length)
			problem = "Content-Range " + range + " does not match the body length " + body.length;
		else if (first % upload.partSize != 0 || body.length > upload.partSize)
			problem = "Content-Range " + range + " is not a part of size " + upload.partSize;
		else if (!hash.equalsIgnoreCase(exchange.getRequestHeaders().getFirst("x-amz-sha256-tree-hash")))
			problem = "Tree hash of the part is " + hash + ", not the one given";
		if (problem != null) {
			invalid(exchange, problem);
			return;
		}
		try (RandomAccessFile file = new RandomAccessFile(upload.data, "rw")) {
			file.seek(first);
			file.write(body);
		}
		upload.ranges.put(first, last);
		exchange.getResponseHeaders().add("x-amz-sha256-tree-hash", hash);
		reply(exchange, 204, null);
	}

	private void complete(HttpExchange exchange, Upload upload) throws Exception {
		exchange.getRequestBody().readAllBytes();
		if (upload.archiveId == null) {
			long size = Long.parseLong(exchange.getRequestHeaders().getFirst("x-amz-archive-size"));
			long next = 0;
			for (Map.Entry<Long, Long> part : upload.ranges.entrySet()) {
				if (part.getKey() != next) {
					next = -1;
					break;
				}
				next = part.getValue() + 1;
			}
			if (next != size) {
				invalid(exchange, "Uploaded parts do not cover bytes 0 to " + (size - 1));
				return;
			}
			try (RandomAccessFile file = new RandomAccessFile(upload.data, "rw")) {
				file.setLength(size);
			}
			String hash;
			try (InputStream in = new FileInputStream(upload.data)) {
				hash = HexFormat.of().formatHex(treeHash(in));
			}
			if (!hash.equalsIgnoreCase(exchange.getRequestHeaders().getFirst("x-amz-sha256-tree-hash"))) {
				invalid(exchange, "Tree hash of the archive is " + hash + ", not the one given");
				return;
			}
			String archiveId = UUID.randomUUID().toString().replace("-", "");
			if (!upload.data.renameTo(new File(new File(dataDir, upload.vault), archiveId)))
				throw new IOException("Could not store archive " + archiveId);
			upload.archiveId = archiveId;
			upload.archiveHash = hash;
		}
		exchange.getResponseHeaders().add("x-amz-archive-id", upload.archiveId);
		exchange.getResponseHeaders().add("x-amz-sha256-tree-hash", upload.archiveHash);
		exchange.getResponseHeaders().add("Location", "/-/vaults/" + upload.vault + "/archives/" + upload.archiveId);
		reply(exchange, 201, null);
	}

	/**
	 * SHA-256 tree hash: hashes of 1 MiB pieces, combined in pairs level by level, an odd one
	 * carried up, until one is left.
	 */
	static byte[] treeHash(InputStream in) throws Exception {
		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		List<byte[]> level = new ArrayList<byte[]>();
		byte[] piece;
		do {
			piece = in.readNBytes(1024 * 1024);
			if (piece.length > 0 || level.isEmpty())
				level.add(digest.digest(piece));
		} while (piece.length > 0);
		while (level.size() > 1) {
			List<byte[]> up = new ArrayList<byte[]>();
			for (int i = 0; i < level.size(); i += 2) {
				if (i + 1 == level.size()) {
					up.add(level.get(i));
				} else {
					digest.update(level.get(i));
					up.add(digest.digest(level.get(i + 1)));
				}
			}
			level = up;
		}
		return level.get(0);
	}

	private static void notFound(HttpExchange exchange, String message) throws IOException {
		error(exchange, 404, "ResourceNotFoundException", message);
	}

	private static void invalid(HttpExchange exchange, String message) throws IOException {
		error(exchange, 400, "InvalidParameterValueException", message);
	}

	private static void error(HttpExchange exchange, int status, String code, String message) throws IOException {
		reply(exchange, status, "{\"code\":\"" + code + "\",\"message\":\"" + message + "\",\"type\":\""
				+ (status < 500 ? "Client" : "Server") + "\"}");
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		if (json == null) {
			exchange.sendResponseHeaders(status, -1);
		} else {
			byte[] body = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
		}
		exchange.close();
	}
}
