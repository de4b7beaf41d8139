import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class GlacierBackupTest {

	/**
	 * The expected usage text, compared with the output after trimming, so the trailing line
	 * separator does not matter.
	 */
	static final String USAGE = "GlacierBackup archive --path=\"PATH\" --vault=\"VaultName\" --endpoint=\"https://glacier.us-east-1.amazonaws.com/\" --archive=\"archiveName\" --awsCredentials=\"<CREDENTIALS_FILE>\"";

	@TempDir
	Path tmp;

	/**
	 * Swaps System.out for an auto-flushing buffer, so everything main prints is captured; the
	 * finally block puts the real stream back even if main throws, so later tests still print
	 * normally.
	 */
	static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			GlacierBackup.main(args);
		} finally {
			System.setOut(out);
		}
		return captured.toString();
	}

	String credentials() throws Exception {
		return Files.writeString(tmp.resolve("aws.properties"), "accessKey=AK\nsecretKey=SK\n").toString();
	}

	/**
	 * Runs the archive job against the Glacier stand-in, started on a free port over store.
	 */
	String archiveVia(Path store, Path dir, String vault) throws Exception {
		// Port 0 lets the system pick a free port, and the endpoint URL is built from the port
		// actually bound. The finally block stops the server even when the run throws.
		HttpServer server = GlacierStandIn.start(0, store.toFile());
		try {
			return run("archive", "--path=" + dir, "--vault=" + vault,
					"--endpoint=http://127.0.0.1:" + server.getAddress().getPort() + "/", "--archive=a",
					"--awsCredentials=" + credentials());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void wrongArgumentCountPrintsUsageAndOtherCommandsNothing() {
		assertEquals(USAGE, run().trim());
		assertEquals(USAGE, run("archive", "--vault=v").trim());
		// An unknown first word prints nothing at all, not even a line separator, which is why
		// this output is compared untrimmed.
		assertEquals("", run("restore", "--vault=v"));
	}

	@Test
	void missingOrEmptyOptionPrintsItsMessageAndAttemptsNothing() {
		// The argument count is right, but --other takes the place of --vault, so the vault is
		// missing; the second run gives "--vault=" with no value, and both must print the same
		// message.
		String missing = run("archive", "--path=/tmp", "--endpoint=http://127.0.0.1:1/", "--archive=a",
				"--awsCredentials=x", "--other=y");
		String empty = run("archive", "--vault=", "--path=/tmp", "--endpoint=http://127.0.0.1:1/", "--archive=a",
				"--awsCredentials=x");
		for (String out : new String[] { missing, empty }) {
			// The misspelling must match the program's output exactly.
			assertEquals("Please provide '--vault=<VAULTNAME> arugment." + System.lineSeparator() + USAGE, out.trim());
		}
	}

	@Test
	void badPathOrCredentialsFileIsReportedBeforeUpload() throws Exception {
		String file = credentials();
		// The credentials file itself is passed as --path, so the directory check fails; endsWith
		// requires the message to be the last line printed.
		assertTrue(run("archive", "--vault=v", "--path=" + file, "--endpoint=http://127.0.0.1:1/", "--archive=a",
				"--awsCredentials=" + file).endsWith(
						"Could not upload to Glacier: Path given was not a directory." + System.lineSeparator()));
		// The path is now a real directory, but the credentials name a file that was never
		// written.
		assertTrue(run("archive", "--vault=v", "--path=" + tmp, "--endpoint=http://127.0.0.1:1/", "--archive=a",
				"--awsCredentials=" + tmp.resolve("none")).endsWith(
						"Could not upload to Glacier: Aws credentials file does not exisist." + System.lineSeparator()));
	}

	@Test
	void archiveUploadsTheZippedDirectoryInTwoParts() throws Exception {
		Path data = Files.createDirectories(tmp.resolve("src/data/sub"));
		Files.writeString(data.resolve("b.txt"), "bee");
		Files.writeString(data.getParent().resolve("a.txt"), "hello");
		// The random bytes use a fixed seed, so every run writes the same 129 MiB file; random
		// data barely compresses, so the zip stays larger than that.
		byte[] big = new byte[129 * 1024 * 1024];
		new Random(7).nextBytes(big);
		Files.write(data.getParent().resolve("big.bin"), big);
		Path store = Files.createDirectories(tmp.resolve("glacier/vault"));
		String out = archiveVia(store.getParent(), data.getParent(), "vault");
		assertTrue(out.contains("Part uploaded #1 "), out);
		Matcher printed = Pattern.compile("Glacier archive id: (\\S+) size: (\\d+)").matcher(out);
		assertTrue(printed.find(), out);
		File archive = store.resolve(printed.group(1)).toFile();
		assertEquals(Long.parseLong(printed.group(2)), archive.length());

		TreeMap<String, byte[]> entries = new TreeMap<String, byte[]>();
		try (ZipFile zip = new ZipFile(archive)) {
			for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();) {
				ZipEntry entry = e.nextElement();
				try (InputStream in = zip.getInputStream(entry)) {
					entries.put(entry.getName(), in.readAllBytes());
				}
			}
		}
		// The TreeMap sorts the names, so zip entry order does not matter; names start at the
		// archived folder's own name, data, and no directory entries may appear.
		assertEquals("[data/a.txt, data/big.bin, data/sub/b.txt]", entries.keySet().toString());
		assertEquals("hello", new String(entries.get("data/a.txt")));
		assertEquals("bee", new String(entries.get("data/sub/b.txt")));
		assertArrayEquals(big, entries.get("data/big.bin"));
	}

	@Test
	void refusedUploadOrUnreadableFileIsReportedAndStoresNothing() throws Exception {
		Path store = Files.createDirectories(tmp.resolve("glacier/vault"));
		String out = archiveVia(store.getParent(), tmp, "missing");
		assertTrue(out.contains("Could not upload to Glacier: Vault not found"), out);
		Path data = Files.createDirectories(tmp.resolve("data"));
		Files.writeString(data.resolve("a.txt"), "hello");
		// A dangling symbolic link gives the job a file it cannot read, and the printed error must
		// name that link.
		Files.createSymbolicLink(data.resolve("gone"), tmp.resolve("none"));
		out += archiveVia(store.getParent(), data, "vault");
		assertTrue(out.contains("Could not upload to Glacier: " + data.resolve("gone")), out);
		assertFalse(out.contains("Glacier archive id"), out);
		assertEquals(0, store.toFile().list().length);
	}
}
