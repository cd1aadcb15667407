/*
 * Writes four big-endian words to a temporary file and reads them signed, then rereads two of them
 * unsigned after seeking back.
 */
package uk.me.jstott.io;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BinaryFileTest {

	@Test
	void readsBigEndianWordsSignedAndUnsigned(@TempDir Path dir) throws Exception {
		Path file = Files.write(dir.resolve("words"), new byte[] { 0x00, (byte) 0xC9,
				(byte) 0x80, 0x00, (byte) 0xFF, (byte) 0xFE, 0x12, 0x34 });
		try (RandomAccessFile raf = new RandomAccessFile(file.toFile(), "r")) {
			BinaryFile bf = new BinaryFile(raf);
			bf.setEndian((short) 1);
			bf.setSigned(true);
			assertEquals(201, bf.readWord());
			assertEquals(-32768, bf.readWord());
			assertEquals(-2, bf.readWord());
			bf.setSigned(false);
			assertEquals(0x1234, bf.readWord());
			// Seeking to byte 2 rereads the second and third words, so 0x8000 and 0xFFFE come back
			// as 32768 and 65534 instead of -32768 and -2.
			raf.seek(2);
			assertEquals(32768, bf.readWord());
			assertEquals(65534, bf.readWord());
		}
	}
}
