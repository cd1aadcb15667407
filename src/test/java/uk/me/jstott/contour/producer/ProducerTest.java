package uk.me.jstott.contour.producer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import uk.me.jstott.contour.server.ContourServer;
import uk.me.jstott.contour.shared.Protocol;
import uk.me.jstott.contour.shared.Settings;
import uk.me.jstott.contour.shared.WorkRange;
import uk.me.jstott.contour.shared.WorkUnit;

/**
 * The producer's jobs, against the MariaDB set up from sql/ and the stand-in server in stubs/.
 */
@Timeout(300)
class ProducerTest {

	/**
	 * Shifting right by z - 10 maps a tile to its zoom-10 ancestor, e.g. (1021, 685, 11) gives
	 * (510, 342). Parameters: column, first row, last row.
	 */
	private static final String TILES = " FROM `contour`.`processed` WHERE `z` >= 10"
			+ " AND `x` >> (`z` - 10) = ? AND `y` >> (`z` - 10) BETWEEN ? AND ?";

	@TempDir
	Path dir;

	@Test
	void loadsHeightsMakesWorkUnitsAndResumes() throws Exception {
		// Tile (510, 342, 10) runs from 51.179N down to 50.958N: its heights lie in N51W001 from
		// row 986 (the row below its northern edge) and in N50W001. Tile (510, 341, 10) above it
		// has none. The range's E000 files do not exist.
		hgt("N51W001.hgt", 986, 1199, 201);
		hgt("N50W001.hgt", 0, 99, 101);
		// One column, rows 341 and 342, zooms 10 and 11.
		WorkRange range = new WorkRange(510, 510, 341, 342, 10, 11);
		try (ServerSocket server = new ServerSocket(0)) {
			Settings.readSettingsFile(settings("SERVER_PORT", "" + server.getLocalPort(),
					"SRTM_DATA_PATH", this.dir + "/"));
			try (Connection db = database()) {
				// Rows left from earlier runs would mark tiles done, and the producer would skip
				// them.
				rows(db, "DELETE" + TILES, 510, 341, 342);
				// a height left from an earlier range, which PRODUCER_TABLE_TRUNCATE empties
				rows(db, "INSERT INTO `srtm`.`dtm-5E` VALUES (1, 1, 1, false, 1, 1, 1)");

				List<WorkUnit> units = run(server, range);

				// 314 latitudes are rows 986-1199 (214) plus rows 0-99 (100). 600 longitudes are
				// columns 300 to 899.
				assertEquals("0 314 600", rows(db, "SELECT (SELECT COUNT(*) FROM `srtm`.`dtm-5E`),"
						+ " COUNT(DISTINCT `latd`, `latm`, `lats`), COUNT(DISTINCT `lngm`, `lngs`)"
						+ " FROM `srtm`.`dtm-0W` WHERE `z` IN (101, 201)"));
				// One unit for tile 342 and one for each of its four zoom-11 children, none for
				// 341.
				assertEquals("510,342,10 133x212 1020,684,11 67x106 1020,685,11 67x106 "
						+ "1021,684,11 67x106 1021,685,11 67x106 ", describe(units));
				short[][] heights = units.get(0).getHeights();
				assertEquals(-1, heights[0][0]);
				assertEquals(200, heights[1][211]);
				assertEquals(100, heights[132][0]);
				// x, y, z, done, donechildren, void: the void tile's children are not made
				assertEquals("510 341 10 1 1 1 510 342 10 1 1 0 1020 684 11 1 0 0 1020 685 11 1 0 0 "
						+ "1021 684 11 1 0 0 1021 685 11 1 0 0", rows(db, "SELECT `x`, `y`, `z`,"
								+ " `done`, `donechildren`, `void`" + TILES + " ORDER BY `z`, `x`, `y`",
								510, 341, 342));

				// A second run over the same range sends nothing, because every tile is now marked
				// done.
				assertEquals("", describe(run(server, range)));
			}
		}
	}

	@Test
	void exitsWhenTheServerDropsTheConnection() throws Exception {
		hgt("N51W001.hgt", 986, 1199, 201);
		try (ServerSocket server = new ServerSocket(0)) {
			String settings = settings("SERVER_PORT", "" + server.getLocalPort(),
					"SRTM_DATA_PATH", this.dir + "/");
			Settings.readSettingsFile(settings);
			try (Connection db = database()) {
				rows(db, "DELETE" + TILES, 510, 342, 342);
				Process producer = start(settings);
				try (Socket socket = server.accept()) {
					ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
					oos.flush();
					// The output header is flushed first, because this constructor blocks until
					// the producer's header arrives.
					ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
					// The producer's status 5 greeting. It is not checked here.
					ois.readObject();
					Protocol prot = new Protocol(8);
					prot.setWorkRange(new WorkRange(510, 510, 342, 342, 10, 11));
					oos.writeObject(prot);
					// the first unit, (510, 342, 10), then the server is gone
					ois.readObject();
				}
				exit1(producer);
				// its children were not all sent, so a restart goes down to them again
				assertEquals("0", rows(db, "SELECT `donechildren`" + TILES + " AND `z` = 10",
						510, 342, 342));
			}
		}
	}

	@Test
	void exitsWhenADatabaseOrTheServerIsUnreachable() throws Exception {
		// The port of a socket bound and then closed, so nothing listens there unless another
		// process takes it.
		int closed;
		try (ServerSocket server = new ServerSocket(0)) {
			closed = server.getLocalPort();
		}
		// With its database unreachable, the producer must exit before it tries the server.
		String output = exit1(start(settings("PRODUCER_DB_HOST", "localhost:" + closed)));
		assertFalse(output.contains("Connecting to server..."), output);
		output = exit1(start(settings("SERVER_PORT", "" + closed)));
		assertTrue(output.contains("Couldn't get I/O for the connection."), output);
	}

	@Test
	void refusesAnUnexpectedClassFromTheServer() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			Process producer = start(settings("SERVER_PORT", "" + server.getLocalPort()));
			try (Socket socket = server.accept()) {
				new ObjectOutputStream(socket.getOutputStream()).writeObject(new ArrayList<String>());
				String output = exit1(producer);
				assertTrue(output.contains("java.util.ArrayList; Unexpected serialized class"), output);
			}
		}
	}

	/** The stand-in serves the range while the producer runs as main starts it. */
	private static List<WorkUnit> run(ServerSocket server, WorkRange range) throws Exception {
		// serve blocks in accept, so it runs on another thread while the producer connects from
		// this one.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			Future<List<WorkUnit>> units = executor.submit(() -> ContourServer.serve(server, range));
			new Producer(0).join();
			// A failure in serve is rethrown here, wrapped in ExecutionException.
			return units.get();
		} finally {
			executor.shutdown();
		}
	}

	/** The databases, logged in with the account the settings read last name. */
	private static Connection database() throws Exception {
		// No database is named in the URL, so queries name the schema, e.g. `srtm`.`dtm-5E`.
		return DriverManager.getConnection("jdbc:mariadb://" + Settings.SERVER_DB_HOST + "/",
				Settings.SERVER_DB_USERNAME, Settings.SERVER_DB_PASSWORD);
	}

	/** Starts the producer in a process of its own, as a user does. */
	private static Process start(String settings) throws Exception {
		// The same JVM and class path as the test. Its output is merged so exit1 can read it all.
		return new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", System.getProperty("java.class.path"), Producer.class.getName(), settings)
				.redirectErrorStream(true).start();
	}

	private static String exit1(Process producer) throws Exception {
		// All output is read before waitFor, so a full pipe cannot block the process.
		String output = new String(producer.getInputStream().readAllBytes());
		assertEquals(1, producer.waitFor(), output);
		return output;
	}

	/** The example settings file with the given keys changed. */
	private String settings(String... keysAndValues) throws Exception {
		Properties settings = new Properties();
		// The path is resolved against the working directory.
		try (Reader in = Files.newBufferedReader(Path.of("producer.properties"))) {
			settings.load(in);
		}
		for (int i = 0; i < keysAndValues.length; i += 2) {
			settings.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		Path file = this.dir.resolve("producer.properties");
		try (Writer out = Files.newBufferedWriter(file)) {
			// A rewritten copy in the temporary folder, so the example file is never changed.
			settings.store(out, null);
		}
		return file.toString();
	}

	/** A .hgt file, void but for the given rows of columns 300 to 899, all at one height. */
	private void hgt(String name, int row0, int row1, int height) throws Exception {
		// 1201 x 1201 16-bit words, big-endian as ByteBuffer writes them by default: 2,884,802
		// bytes.
		ByteBuffer words = ByteBuffer.allocate(1201 * 1201 * 2);
		for (int row = 0; row < 1201; row++) {
			for (int col = 0; col < 1201; col++) {
				boolean block = row >= row0 && row <= row1 && col >= 300 && col < 900;
				words.putShort((short) (block ? height : -32768));
			}
		}
		Files.write(this.dir.resolve(name), words.array());
	}

	/** Runs the statement; for a query, its values in order, separated by spaces. */
	private static String rows(Connection db, String sql, Object... values) throws Exception {
		try (PreparedStatement statement = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				statement.setObject(i + 1, values[i]);
			}
			// execute gives false for a statement that returns only an update count.
			if (!statement.execute()) {
				return "";
			}
			List<String> text = new ArrayList<String>();
			ResultSet rs = statement.getResultSet();
			while (rs.next()) {
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					text.add(rs.getString(i));
				}
			}
			return String.join(" ", text);
		}
	}

	private static String describe(List<WorkUnit> units) {
		StringBuilder text = new StringBuilder();
		for (WorkUnit wu : units) {
			text.append(wu.getX() + "," + wu.getY() + "," + wu.getZoom() + " "
					+ wu.getHeights().length + "x" + wu.getHeights()[0].length + " ");
		}
		return text.toString();
	}
}
