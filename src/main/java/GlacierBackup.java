/*
 * Zips a directory tree and streams the zip straight into an Amazon Glacier multipart upload, with
 * no local zip file. main checks five --key=value options and calls sendToGlacier, which wraps
 * GlacierOutputStream in a ZipOutputStream and lets appendDirectoryTo recurse through the
 * directory. The stream fills a PART_SIZE buffer, uploads each full buffer as a part with its
 * SHA-256 tree hash, and on close sends the remaining bytes and completes the upload with the
 * combined hash and total size. The hadError flag, set by either side, stops a failed run from
 * completing the upload.
 */
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.PropertiesCredentials;
import com.amazonaws.services.glacier.AmazonGlacierClient;
import com.amazonaws.services.glacier.TreeHashGenerator;
import com.amazonaws.services.glacier.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.glacier.model.CompleteMultipartUploadResult;
import com.amazonaws.services.glacier.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.glacier.model.InitiateMultipartUploadResult;
import com.amazonaws.services.glacier.model.UploadMultipartPartRequest;
import com.amazonaws.services.glacier.model.UploadMultipartPartResult;
import com.amazonaws.util.BinaryUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GlacierBackup {

	/**
	 * 128 MiB (134217728 bytes), a power-of-two number of megabytes as Glacier requires for part
	 * sizes; every part except the last is exactly this long.
	 */
	static final int PART_SIZE = 128 * 1024 * 1024;

	public static void main(String[] args) {

		if (args.length == 0)
		{
			printUsage();
			return;
		}
		// Any command other than archive ends the program without output.
		if (!args[0].equals("archive"))
			return;
		// Six means the command word plus the five options; args[0] matches none of the prefixes
		// below.
		if (args.length != 6) {
			printUsage();
			return;
		}
			
		String archivePath = "";
		String vaultName = "";
		String endPoint = "";
		String archiveName = "";
		String awsCredentials = "";
		
		for (String arg : args)
		{
			arg.toUpperCase();
			// split with limit 2 keeps any later '=' in the value, so --path=a=b yields "a=b".
			if (arg.startsWith("--vault="))
				vaultName = arg.split("=", 2)[1];
			if (arg.startsWith("--endpoint="))
				endPoint = arg.split("=", 2)[1];
			if (arg.startsWith("--path="))
				archivePath = arg.split("=", 2)[1];
			if (arg.startsWith("--archive="))
				archiveName = arg.split("=", 2)[1];
			if (arg.startsWith("--awsCredentials="))
				awsCredentials = arg.split("=", 2)[1];
		}
		int missing = 0;
		
		if (vaultName.length() == 0) {
			System.out.println("Please provide '--vault=<VAULTNAME> arugment."); missing++;
		}
		
		if (archivePath.length() == 0) {
			System.out.println("Please provide '--path=<PATH> arugment."); missing++;
		}
			
		if (endPoint.length() == 0) {
			System.out.println("Please provide '--endpoint=<ENDPOINT> arugment."); missing++;
		}
		if (archiveName.length() == 0) {
			System.out.println("Please provide '--archive=<ARCHIVENAME> arugment."); missing++;
		}
		if (awsCredentials.length() == 0) {
			System.out.println("Please provide '--awsCredentials=<CREDENTIALS_FILE> arugment."); missing++;
		}
		if (missing > 0)
		{
			printUsage();
			return;
		}
		
		System.out.println("valut: " + vaultName);
		System.out.println("archive: " + archiveName);
		System.out.println("endpoint: " + endPoint);
		System.out.println("path: " + archivePath);		
		try {
			sendToGlacier(archivePath, vaultName, endPoint, archiveName, awsCredentials);
			System.out.println("Finished storing data to Glacier.");
		} catch (Exception e) {
			System.out.println("Could not upload to Glacier: " + e.getMessage());
			return;
		}
		
	}

	public static void printUsage() {
		System.out
				.println("GlacierBackup archive --path=\"PATH\" --vault=\"VaultName\" --endpoint=\"https://glacier.us-east-1.amazonaws.com/\" --archive=\"archiveName\" --awsCredentials=\"<CREDENTIALS_FILE>\"");
	}

	static void sendToGlacier(String archivePath, String vaultName,
			String endPoint, String archiveName, String awsCredentials) throws Exception {

		File dir = new File(archivePath);
		if (!dir.isDirectory())
			throw new Exception("Path given was not a directory.");
		// Entries are rooted at the directory's own name, so /home/u/docs/a.txt is stored as
		// docs/a.txt.
		Path zipPath = Paths.get(dir.getName());
		// Construction already loads credentials and initiates the multipart upload, so a bad
		// credentials file fails before any file is read.
		GlacierOutputStream gos = new GlacierOutputStream(PART_SIZE, vaultName,
				endPoint, archiveName, awsCredentials);
		try {
			final ZipOutputStream zos = new ZipOutputStream(gos);
			try {
				appendDirectoryTo(zos, dir, zipPath);
			} catch (Exception e) {
				// A failed zip must not complete the upload with the data sent so far.
				gos.hadError = true;
				throw e;
			} finally {
				// Closing the zip stream writes its central directory through gos and then closes
				// gos, which completes the upload when no error occurred.
				zos.close();
			}
		} finally {
			gos.close();
		}
		

		System.out.println("Glacier archive id: " + gos.getArchiveId() + " size: " + gos.getArchiveSize());

	}

	/**
	 * Appends a directory and all of it's files (and sub directories) to a zip
	 * stream.
	 * 
	 * @param zios
	 *            zip stream to write the data to
	 * @param dir
	 *            directory of which contents should be zipped and appended to
	 *            the zip stream
	 * @param zipPath
	 *            folder and zip file names in which the files and folders are
	 *            stored
	 * @throws IOException
	 */
	static void appendDirectoryTo(final ZipOutputStream zios, final File dir,
			final Path zipPath) throws IOException {
		// listFiles returns null when the directory can't be read, which would otherwise surface
		// as a NullPointerException.
		final File[] fileEntries = dir.listFiles();
		if (fileEntries == null)
			throw new IOException("Could not read directory: " + dir.getAbsolutePath());
		for (final File fileEntry : fileEntries) {
			Path newZipPath = Paths.get(zipPath.toString(), fileEntry.getName());
			if (fileEntry.isDirectory()) {
				appendDirectoryTo(zios, fileEntry, newZipPath);
			} else {
				System.out.println("Adding file: " + fileEntry.getAbsolutePath());
				final FileInputStream fios = new FileInputStream(fileEntry);
				try {
					ZipEntry zipEntry = new ZipEntry(newZipPath.toString());
					try {
						zios.putNextEntry(zipEntry);
						final byte[] bytes = new byte[4096];
						int bytesRead;
						while ((bytesRead = fios.read(bytes)) != -1) {
							zios.write(bytes, 0, bytesRead);
						}
					} finally {
						// In finally so the entry is ended even if reading the file fails partway.
						zios.closeEntry();
					}
				} finally {
					fios.close();
				}
			}
		}
	}

	private static class GlacierOutputStream extends OutputStream {

		private ByteBuffer byteBuffer;
		/**
		 * Reused one-byte array that lets write(int) go through the block write path.
		 */
		private byte[] bytes = new byte[1];
		/**
		 * Per-part binary tree hashes in upload order; their combined tree hash is the archive
		 * checksum.
		 */
		private List<byte[]> binaryChecksums = new LinkedList<byte[]>();
		/**
		 * Bytes uploaded so far; serves as the start of the next part's range and as the final
		 * archive size.
		 */
		private long bytestoGlacier = 0;
		private int parts = 0;
		private String vaultName;
		private AmazonGlacierClient client;
		private String archiveChecksum;
		private String archiveId;
		private String uploadId;
		private boolean hadError = false;

		public GlacierOutputStream(int partSize, String vaultName,
				String endPoint, String archiveName, String awsCredentials) throws Exception {
			// The same partSize goes to initiateMultipartUpload, so the announced part size
			// matches the buffer size.
			byteBuffer = ByteBuffer.allocate(partSize);
			this.vaultName = vaultName;
			File awsCredentialsFile = new File(awsCredentials);
			if (!awsCredentialsFile.exists())
				throw new Exception("Aws credentials file does not exisist.");
			FileInputStream awsis = new FileInputStream(awsCredentialsFile);
			try {
				AWSCredentials credentials = new PropertiesCredentials(awsis);
				client = new AmazonGlacierClient(credentials);
				client.setEndpoint(endPoint);
				uploadId = initiateMultipartUpload(partSize, archiveName);
			} finally {
				awsis.close();
			}
		}

		@Override
		public void write(int b) throws IOException {
			bytes[0] = (byte) b;
			write(bytes, 0, bytes.length);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {

			int needToCopy = len;
			while (needToCopy > 0) {
				// Copies at most what fits: with 10 bytes free and len 4096, 10 bytes are copied,
				// the part is sent and cleared, and the next pass copies the other 4086.
				int goingToCopy = byteBuffer.remaining();
				if (goingToCopy > needToCopy)
					goingToCopy = needToCopy;
				if (goingToCopy > 0) {
					byteBuffer.put(b, off, goingToCopy);
					needToCopy -= goingToCopy;
					off += goingToCopy;
				}

				// Sends as soon as the buffer is exactly full, so full-size parts never wait for
				// the next write or for close.
				if (!byteBuffer.hasRemaining()) {
					sendBufferToGlacier();
				}
			}
		}

		public String getArchiveId() {
			return archiveId;
		}

		public long getArchiveSize() {
			return bytestoGlacier;
		}

		@Override
		public void close() throws IOException {
			// The zip stream's close() already closes this stream; a second close must not complete again.
			if (hadError || archiveId != null)
				return;
			// Uploads the final, usually shorter, part; an empty buffer is skipped and the
			// checksum from earlier parts is used.
			sendBufferToGlacier();

			CompleteMultipartUploadRequest compRequest = new CompleteMultipartUploadRequest()
					.withVaultName(vaultName)
					.withUploadId(uploadId)
					.withChecksum(archiveChecksum)
					.withArchiveSize(String.valueOf(bytestoGlacier));
			CompleteMultipartUploadResult compResult = client
					.completeMultipartUpload(compRequest);
			archiveId = compResult.getArchiveId();
		}

		private String initiateMultipartUpload(int partSize, String archiveName) {
			InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest()
				.withVaultName(vaultName)
				.withArchiveDescription(archiveName + " " + new Date())
				.withPartSize(String.valueOf(partSize));

			InitiateMultipartUploadResult result = client
				.initiateMultipartUpload(request);
			System.out.println("ArchiveID: " + result.getUploadId());
			return result.getUploadId();
		}

		private void sendBufferToGlacier() throws IOException {
			
			if (hadError)
				throw new IOException("Can't send to Glacier while in error state.");
			
			try {
				if (byteBuffer.position() == 0)
					return;
				byte[] bytesRead = Arrays.copyOf(byteBuffer.array(),byteBuffer.position());
				String contentRange = String.format("bytes %s-%s/*",bytestoGlacier, bytestoGlacier + bytesRead.length - 1);
				String checksum = TreeHashGenerator.calculateTreeHash(new ByteArrayInputStream(
								bytesRead));
				// The hex tree hash is kept in binary form because combining part hashes works on
				// raw digests.
				byte[] binaryChecksum = BinaryUtils.fromHex(checksum);
				binaryChecksums.add(binaryChecksum);

				UploadMultipartPartRequest partRequest = new UploadMultipartPartRequest()
					.withVaultName(vaultName)
					.withBody(new ByteArrayInputStream(bytesRead))
					.withChecksum(checksum)
					.withRange(contentRange)
					.withUploadId(uploadId);

				UploadMultipartPartResult partResult = client
						.uploadMultipartPart(partRequest);
				System.out.println("Part uploaded #" + parts + " , checksum: "
						+ partResult.getChecksum());
				parts++;
				// Offset and part count advance only after the part upload returns, so a failed
				// part leaves them unchanged.
				bytestoGlacier += bytesRead.length;
				// Recomputed after every part so close can use it without another pass over the
				// part hashes.
				archiveChecksum = TreeHashGenerator
						.calculateTreeHash(binaryChecksums);
				// Cleared only on success, which keeps the next range contiguous with what Glacier
				// received.
				byteBuffer.clear();
			} catch (Exception e) {
				// Once set, every later send throws and close returns without completing the
				// upload.
				hadError = true;
				System.out.println("Error uploading to Glacier: " + e.getMessage());
				throw new IOException(e);
			}
		}
	}

}
