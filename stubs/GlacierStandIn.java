/*
 * Stand-in for Amazon Glacier, which can't be had here: a small local server that does the real
 * work of the three multipart upload requests GlacierBackup sends (initiate, upload part,
 * complete). It is written from those calls alone, hashes with the SDK's TreeHashGenerator,
 * and checks no signatures.
 * A vault is a folder DATA_DIR/VAULT that the user makes; a completed archive is stored as
 * DATA_DIR/VAULT/ARCHIVE_ID.
 *
 * Start: java -cp target/glacier-backup-1.0.jar stubs/GlacierStandIn.java PORT DATA_DIR
 */
import com.amazonaws.services.glacier.TreeHashGenerator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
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

	private void handle(HttpExchange exchange) throws IOException {
		// /-/vaults/VAULT/multipart-uploads[/UPLOAD_ID]
		String[] path = exchange.getRequestURI().getPath().split("/");
		String method = exchange.getRequestMethod();
		// Any value in the account position of the path is accepted here, whereas Glacier accepts
		// only "-" or the account ID of the signing credentials.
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
		// The part size is taken as sent. Glacier rejects a part size that is not one megabyte
		// times a power of two.
		upload.partSize = Long.parseLong(exchange.getRequestHeaders().getFirst("x-amz-part-size"));
		String uploadId = UUID.randomUUID().toString().replace("-", "");
		upload.data = new File(new File(dataDir, vault), uploadId + ".parts");
		uploads.put(uploadId, upload);
		exchange.getResponseHeaders().add("x-amz-multipart-upload-id", uploadId);
		exchange.getResponseHeaders().add("Location", "/-/vaults/" + vault + "/multipart-uploads/" + uploadId);
		reply(exchange, 201, null);
	}

	private void uploadPart(HttpExchange exchange, Upload upload) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		// Content-Range: bytes A-B/*
		String range = exchange.getRequestHeaders().getFirst("Content-Range");
		String[] bounds = range.substring("bytes ".length(), range.indexOf('/')).split("-");
		long first = Long.parseLong(bounds[0]);
		long last = Long.parseLong(bounds[1]);
		String hash = TreeHashGenerator.calculateTreeHash(new ByteArrayInputStream(body));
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

	private void complete(HttpExchange exchange, Upload upload) throws IOException {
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
			String hash = TreeHashGenerator.calculateTreeHash(upload.data);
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
