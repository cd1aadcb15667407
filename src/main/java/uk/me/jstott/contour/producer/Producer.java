package uk.me.jstott.contour.producer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;

import uk.me.jstott.contour.shared.DMS;
import uk.me.jstott.contour.shared.Protocol;
import uk.me.jstott.contour.shared.Settings;
import uk.me.jstott.contour.shared.WorkRange;
import uk.me.jstott.contour.shared.WorkUnit;
import uk.me.jstott.io.BinaryFile;
import uk.me.jstott.sql.SQL;

/**
 * Runs as a thread that takes work ranges from the server, loads SRTM heights into the local
 * database for each range, and sends contour work units back over the same object stream.
 */
public class Producer extends Thread {

	private int id = 0;
	private SQL serverSQL;
	private SQL localSQL;
	private long startTime;
	private long busyTime = 0;
	private int workUnitsDone = 0;

	private boolean tileWasVoid = false;

	public static void main(String[] args) {

		if (args.length == 1) {
			Settings.readSettingsFile(args[0]);
		}

		new Producer(0);
	}

	/**
	 * Starts its own thread once both databases connect. A failed connection exits the process, so
	 * a Producer that exists always has live SQL handles.
	 */
	public Producer(int id) {
		super("ProducerThread");
		this.startTime = System.currentTimeMillis();
		this.id = id;
		this.serverSQL = new SQL(Settings.SERVER_DB_HOST,
				Settings.SERVER_DB_DATABASE, Settings.SERVER_DB_USERNAME,
				Settings.SERVER_DB_PASSWORD);
		this.localSQL = new SQL(Settings.PRODUCER_DB_HOST,
				Settings.PRODUCER_DB_DATABASE, Settings.PRODUCER_DB_USERNAME,
				Settings.PRODUCER_DB_PASSWORD);
		try {
			log("Connecting to server SQL database");
			this.serverSQL.connect();
			log("Connecting to local SQL database");
			this.localSQL.connect();
		} catch (SQLException e) {
			this.log(e);
			// were not going anywhere now
			System.exit(1);
		}
		start();
	}

	@Override
	public void run() {

		Socket socket = null;
		ObjectInputStream ois = null;
		ObjectOutputStream oos = null;

		boolean running = true;

		try {
			log("Connecting to server...");
			socket = new Socket(Settings.SERVER_ADDRESS, Settings.SERVER_PORT);
			log("Got socket");
			log("Getting input stream...");
			// Only classes accepted by isExpectedClass are resolved. Any other class throws
			// InvalidClassException, an IOException, so run() logs it and exits.
			ois = new ObjectInputStream(socket.getInputStream()) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!isExpectedClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"Unexpected serialized class");
					}
					return super.resolveClass(desc);
				}
			};
			log("Getting output stream...");
			oos = new ObjectOutputStream(socket.getOutputStream());
			log("Identifying as a producer...");
			// Status 5 must be the first object written, because it is how the server tells a
			// producer from other clients.
			oos.writeObject(new Protocol(5));
			log("Connected to server");

			while (running) {
				// sit and wait for things to do
				Protocol prot;

				// Any status other than 8 ends the loop and the thread.
				prot = (Protocol) ois.readObject();

				// status 8: a work range was sent
				if (prot.getStatus() == 8) {
					WorkRange workRange = prot.getWorkRange();
					log("Got a work range: x0=" + workRange.x0 + ", x1="
							+ workRange.x1 + ", y0=" + workRange.y0 + ", y1="
							+ workRange.y1 + ", z0=" + workRange.z0 + ", z1="
							+ workRange.z1);

					this.setupDatabase(workRange);

					// work on the tiles and send them to the server
					this.process(workRange, oos);

					// status 6: work range done
					oos.writeObject(new Protocol(6));

				} else {
					running = false;
				}
			}

		} catch (UnknownHostException e) {
			log("Don't know about host.");
			log(e);
			System.exit(1);
		} catch (ClassNotFoundException cfne) {
			log("Class not found");
			log(cfne);
			System.exit(1);
		} catch (IOException e) {
			log("Couldn't get I/O for the connection.");
			log(e);
			System.exit(1);
		}

		log("Finished");
	}

	/*
	 * <strict>What does this do?</strict> This takes the work range given to
	 * the producer and prepares a local SQL database. depending on the
	 * producer's settings (truncate) it will empty the database or simply
	 * populate it with SRTM data.
	 * 
	 * <strong>SRTM DATA</strong> The DEM data comes in 1 degree (1x1) tiles,
	 * they have names such as: S60W135 or N60W121. Besides this label there is
	 * no other geo information recorded with the file. The populateDatabase()
	 * method reads the files and populates the local database, allowing
	 * lookups based on lat and lng.
	 */
	private void setupDatabase(WorkRange workRange) {

		if (Settings.PRODUCER_TABLE_TRUNCATE) {
			/*
			 * If the truncate option was set in the settings file the SRTM
			 * database will be emptied (TRUNCATED) ready to reload data.
			 */
			this.emptyDatabase();
		}

		/*
		 * only load data for this work range, not the whole DB
		 */
		double lng0 = Math.floor(getLng(workRange.x0, workRange.z0));
		// x1 + 1 gives the right-hand edge of the last tile. At zoom 1 with x1=1, getLng(2,1)=180,
		// so the whole tile is covered.
		double lng1 = Math.ceil(getLng(workRange.x1 + 1, workRange.z0));
		// Tile row 0 is at the top, so lat0 here is the northern edge and lat1, from y1 + 1, is
		// the southern edge's file, ceil(south) - 1. populateDatabase reorders them.
		double lat0 = Math.floor(getLat(workRange.y0, workRange.z0));
		double lat1 = Math.ceil(getLat(workRange.y1 + 1, workRange.z0)) - 1;

		/*
		 * If the largest zoom is 0, when 2^0=1 tile comprising the whole world
		 * 
		 * (origin is top left)
		 */
		this.populateDatabase(((int) lng0), ((int) lng1), ((int) lat0),
				((int) lat1));

	}

	/* truncates every dtm table, east and west */
	private void emptyDatabase() {
		// One table per whole degree of longitude, 0 to 180, for each hemisphere, named like
		// dtm-12E and dtm-12W.
		for (int lng = 0; lng <= 180; lng++) {
			this.log("Truncating table " + lng);
			this.localSQL.update("TRUNCATE TABLE `dtm-" + lng + "E`");
			this.localSQL.update("TRUNCATE TABLE `dtm-" + lng + "W`");
		}
	}

	/*
	 * <strong>HGT (DEM) DATABASE</strong> This is responsible for populating
	 * the database with height values that are to be processed. Only non-void
	 * (>= 0) values are added.
	 * 
	 * For each file in the given range, each lat and lon is stepped through
	 * and collected into one insert per longitude table.
	 */
	private void populateDatabase(int x0Arg, int x1Arg, int y0Arg, int y1Arg) {

		// Both axes are sorted because the latitude pair arrives north-first. Without this, the
		// loops would run zero times.
		int x0 = Math.min(x0Arg, x1Arg);
		int x1 = Math.max(x0Arg, x1Arg);
		int y0 = Math.min(y0Arg, y1Arg);
		int y1 = Math.max(y0Arg, y1Arg);

		log("Populating database x0=" + x0 + ", x1=" + x1 + ", y0=" + y0
				+ ", y1=" + y1);

		for (int lat = y0; lat <= y1; lat++) {

			for (int lng = x0; lng <= x1; lng++) {

				// Builds the SRTM name from the south-west corner, e.g. lat=51, lng=-1 gives
				// N51W001.hgt.
				String path = Settings.SRTM_DATA_PATH;
				path += (lat < 0) ? "S" : "N";
				path += String.format("%02d", Math.abs(lat));
				path += (lng < 0) ? "W" : "E";
				path += String.format("%03d", Math.abs(lng));
				path += ".hgt";

				log("Processing SRTM file: " + path);

				RandomAccessFile raf;

				try {
					raf = new RandomAccessFile(path, "r");

					BinaryFile bf = new BinaryFile(raf);
					// Signed words make void samples negative, so the z >= 0 test below drops
					// them.
					bf.setSigned(true);
					bf.setEndian((short) 1);

					// The file's first row is the northern edge, one degree above the corner in
					// the name. dec() then steps south each row.
					DMS latdd = new DMS(lat + 1);

					// One multi-row INSERT is built per longitude degree. Only the first row omits
					// the leading comma.
					HashMap<Integer, StringBuffer> queries = new HashMap<Integer, StringBuffer>();

					// Each file holds 1201x1201 samples. The last row and column repeat the
					// neighbouring file's edge, so they are read to keep the position in step but
					// never inserted.
					for (int y = 0; y < 1201; y++) {

						DMS lngdd = new DMS(lng);

						int z = -512, vs = 0;

						for (int x = 0; x < 1201; x++) {
							z = bf.readWord();
							// if z < 0 then void
							if (y < 1200 && x < 1200 && z >= 0) {

								StringBuffer query = queries.get(lngdd.getD());

								if (query == null) {
									String table = lngdd.getD()
											+ ((lngdd.isNeg()) ? "W" : "E");
									query = new StringBuffer(
											"INSERT INTO `dtm-" + table
													+ "` (`latd`,`latm`,`lats`,`s`,`lngm`,`lngs`,`z`) VALUES ");
									queries.put(lngdd.getD(), query);
								} else {
									query.append(",");
								}

								query.append("(");
								query.append(latdd.getD());
								query.append(",");
								query.append(latdd.getM());
								query.append(",");
								query.append(latdd.getS());
								query.append(",");
								query.append(latdd.isNeg());
								query.append(",");
								query.append(lngdd.getM());
								query.append(",");
								query.append(lngdd.getS());
								query.append(",");
								query.append(z);
								query.append(")");

								vs++;

							}
							lngdd.inc();
						}
						latdd.dec();

					}
					raf.close();

					log("  - Updating DB...");

					for (StringBuffer qs : queries.values()) {
						String qss = qs.toString();
						log("  - " + this.localSQL.update(qss)
								+ " affected rows (" + qss.length() + ")");

					}

				} catch (FileNotFoundException e) {
					// catch this so we can continue with the other files
					log("  Data file does not exist");
				} catch (Exception e) {
					// print all other errors
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * This is responsible for setting up the initial call to the recursive
	 * slave-process() method. Its job is to setup the starting conditions
	 * given a work range.
	 * 
	 * @param workRange the work range given by the server.
	 * @param oos the objectoutputstream to write the data to.
	 */
	private void process(WorkRange workRange, ObjectOutputStream oos) {
		// calculate which tiles are in the given work range at each level
		this.process(workRange.x0, workRange.x1, workRange.y0, workRange.y1,
				workRange.z0, workRange.z1, oos);
	}

	/**
	 * The slave method. This method is used to process the given work range.
	 * It will create a work unit for each tile in the range that has not been
	 * processed on previous runs of the producer and send it off to the main
	 * contouring server. Tiles that were not void are then processed at the
	 * next zoom level.
	 * 
	 * @param x0 first tile column
	 * @param x1 last tile column
	 * @param y0 first tile row
	 * @param y1 last tile row
	 * @param z0 current zoom level
	 * @param z1 deepest zoom level
	 * @param oos the objectoutputstream to write the data to.
	 */
	private void process(int x0, int x1, int y0, int y1, int z0, int z1,
			ObjectOutputStream oos) {

		log("Processing work unit x0=" + x0 + ", x1=" + x1 + ", y0=" + y0
				+ ", y1=" + y1 + ", z0=" + z0 + ", z1=" + z1);

		// for each tile
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {

				long wuStart = System.currentTimeMillis();

				// Reset for every tile, because createWorkUnit only sets this flag when the tile
				// has no data.
				this.tileWasVoid = false;

				WorkUnit wu = this.createWorkUnit(x, y, z0);

				long wuTime = System.currentTimeMillis() - wuStart;

				this.workUnitsDone++;
				this.busyTime += wuTime;

				if (wu != null) {
					try {
						// create a new protocol message (status 7) for this
						// work unit
						Protocol wuProt = new Protocol(7);

						// add it to the protocol type so we can add it to the
						// stream
						wuProt.setWorkUnit(wu);

						// write it to the output stream
						oos.writeObject(wuProt);
						oos.flush();
						// Without reset the stream keeps a reference to every object written.
						// Memory would grow for the whole session, and repeated objects would be
						// sent as back-references.
						oos.reset();

						log("Work unit created in " + wuTime + "ms");

					} catch (IOException ioe) {
						log(ioe);
						System.exit(1);
					}
				} else if (this.tileWasVoid) {
					// A void tile is never descended into, so all its descendants down to z1 are
					// counted as done to keep the progress tally whole.
					this.workUnitsDone += this.countWorkUnits(x * 2, x * 2 + 1,
							y * 2, y * 2 + 1, z0 + 1, z1);
				}

				// Counts can jump by several at once, so this only fires when the total lands
				// exactly on a multiple of 1000.
				if (this.workUnitsDone % 1000 == 0) {
					System.gc();
				}

				// if this tile was void, then dont bother even looking at the
				// next level
				if (!this.tileWasVoid && z0 < z1) {
					// Both checks read the processed table. A tile skipped as already processed
					// returns null without setting tileWasVoid, so its stored void flag decides
					// whether to descend.
					boolean notDoneChildren = this.notDoneChildren(x, y, z0);
					boolean notVoid = this.notVoid(x, y, z0);
					if (notVoid && notDoneChildren) {
						log("Going deeper...");
						// get the children for this tile
						this.process(x * 2, x * 2 + 1, y * 2, y * 2 + 1,
								z0 + 1, z1, oos);
						// mark this tiles children as complete
						this.setDoneChildren(x, y, z0);
					} else {
						log("Not going deeper"
								+ ((notVoid) ? "" : " - void")
								+ ((notDoneChildren) ? "" : " - done children"));
						this.workUnitsDone += this.countWorkUnits(x * 2,
								x * 2 + 1, y * 2, y * 2 + 1, z0 + 1, z1);
					}
				}
			}
		}
	}

	/**
	 * This method is responsible for creating the work unit for the given tile.
	 * It will create an array of the correct size and fill it with all of the
	 * required SRTM data from the local SRTM DB.
	 * 
	 * Once the data has been prepared, it is post processed and then converted
	 * into a work unit.
	 * 
	 * @param tileX
	 * @param tileY
	 * @param zoom
	 */
	private WorkUnit createWorkUnit(int tileX, int tileY, int zoom) {

		WorkUnit ret = null;

		// Done tiles are skipped so that a restarted producer resumes where the server's table
		// says it stopped.
		if (this.alreadyProcessed(tileX, tileY, zoom)) {
			log("Not creating work unit (" + tileX + "," + tileY + "," + zoom
					+ ") - already processed");
			return ret;
		}

		double lng0 = this.getLng(tileX, zoom);
		double lng1 = this.getLng(tileX + 1, zoom);
		// y=0 is the top row, so the next tile gives the bottom latitude
		double lat0 = this.getLat(tileY + 1, zoom);
		double lat1 = this.getLat(tileY, zoom);

		DMS lng0d = new DMS(lng0);
		DMS lng1d = new DMS(lng1);
		DMS lat0d = new DMS(lat0);
		DMS lat1d = new DMS(lat1);

		/*
		 * difference is returned in seconds ie. how many rows in DB, so we /3
		 * for the dataset arrays
		 */
		int dx = lng0d.difference(lng1d) / 3 + 1;
		int dy = lat0d.difference(lat1d) / 3 + 1;

		log("Creating data set for (" + tileX + "," + tileY + "," + zoom
				+ ") [" + lat0 + "," + lng0 + "] [" + lat1 + "," + lng1 + "]");

		/*
		 * only sample every skip-th point so that large tiles (low zooms) end
		 * up with roughly 128 rows; zooms 10 and 11 always use every second
		 * point.
		 */
		int skip = dy / 128;
		if (skip < 1)
			skip = 1;

		if (zoom == 10 || zoom == 11) {
			skip = 2;
		}

		int ddx = dx / skip;
		int ddy = dy / skip;

		if (dx % skip > 0)
			ddx++;
		if (dy % skip > 0)
			ddy++;

		// Indexed [row][column], with row 0 at the northern edge, because each column starts again
		// from lat1.
		short[][] zs = new short[ddy][ddx];

		System.out.println("dx=" + dx + " dy=" + dy + " skip=" + skip + " "
				+ dx / skip + " " + dy / skip);

		for (int i = 0; i < zs.length; i++) {
			Arrays.fill(zs[i], Short.MIN_VALUE);
		}

		// Only values actually found in the database raise maxData. Cells marked -1 for void do
		// not, so a tile with no stored rows stays at MIN_VALUE.
		int maxData = Short.MIN_VALUE;

		// for each column
		for (int x = 0; x < dx; x++) {

			lat1d = new DMS(lat1); // lats start

			// for each row
			for (int y = 0; y < dy; y++) {

				if (x % skip == 0 && y % skip == 0) {
					/*
					 * only check the table if it is between 56S and 60N
					 * otherweise the table wont be there
					 */
					if (lat1d.getD() < 56 && lat1d.isNeg() || lat1d.getD() < 60
							&& !lat1d.isNeg()) {

						try {
							String table = lng0d.getD()
									+ ((lng0d.isNeg()) ? "W" : "E");

							// Exactly 0 degrees would otherwise pick a table by the sign flag. It
							// is forced to the 0E table.
							if (lng0d.getD() == 0 && lng0d.getM() == 0
									&& lng0d.getS() == 0) {
								table = lng0d.getD() + "E";
							}

							StringBuffer queryBuffer = new StringBuffer(
									"SELECT `z` FROM `dtm-" + table
											+ "` WHERE `latd`=");

							queryBuffer.append(lat1d.getD());
							queryBuffer.append(" AND `latm`=");
							queryBuffer.append(lat1d.getM());
							queryBuffer.append(" AND `lats`=");
							queryBuffer.append(lat1d.getS());
							queryBuffer.append(" AND `s`=");
							queryBuffer.append(lat1d.isNeg());
							queryBuffer.append(" AND `lngm`=");
							queryBuffer.append(lng0d.getM());
							queryBuffer.append(" AND `lngs`=");
							queryBuffer.append(lng0d.getS());

							ResultSet rs = this.localSQL.query(queryBuffer.toString());

							if (rs != null) {
								// select first here
								// to make sure that there really is a value
								if (rs.first()) {
									short z = rs.getShort("z");
									z--;
									if (z > maxData) {
										maxData = z;
									}
									zs[y / skip][x / skip] = z;
								} else {
									// set for void
									zs[y / skip][x / skip] = -1;
								}
								rs.getStatement().close();
							} else {
								// set for void
								zs[y / skip][x / skip] = -1;
							}

						} catch (SQLException se) {
							log(se);
							System.exit(1);
						}
					} else {
						// set for void
						zs[y / skip][x / skip] = -1;
					}
				}
				lat1d.dec();
			}
			lng0d.inc();
		}

		// if max value is above void then process it
		if (maxData > Short.MIN_VALUE) {
			zs = this.postProcess(zs);

			this.serverSQL.update("INSERT INTO `processed` (`x`, `y`, `z`, `date`) VALUES (" + tileX + ", " + tileY + ", " + zoom + ", NOW())");

			ret = new WorkUnit(zs, tileX, tileY, zoom, Settings.METRES,
					Settings.FEET);

		} else {
			// Void tiles are recorded as done, with children done, and void. Later runs will
			// neither rebuild them nor descend into them.
			this.serverSQL.update("INSERT INTO `processed` (`x`, `y`, `z`, `date`, `done`, `donechildren`, `void`) VALUES (" + tileX
					+ ", " + tileY + ", " + zoom + ", NOW(), true, true, true)" );

			this.tileWasVoid = true;

			log("Work unit not created (no data)");

		}

		return ret;
	}

	private boolean alreadyProcessed(int x, int y, int z) {
		boolean found = false;
		try {
			ResultSet rs = this.serverSQL
					.query("SELECT * FROM `processed` WHERE `x`=" + x
							+ " AND `y`=" + y + " AND `z`=" + z
							+ " AND `done`=true");
			// On an SQL error found stays false, so the tile is treated as not yet processed.
			found = rs.first(); // if there is a result for this then we have
								// already processed it
			rs.getStatement().close();
		} catch (SQLException e) {
			this.log(e);
		}

		return found;
	}

	private boolean notVoid(int x, int y, int z) {
		boolean found = false;
		try {
			ResultSet rs = this.serverSQL
					.query("SELECT * FROM `processed` WHERE `x`=" + x
							+ " AND `y`=" + y + " AND `z`=" + z
							+ " AND (`void`=false)");
			found = rs.first(); // if there is a result for this then the tile
								// is not void
			rs.getStatement().close();
		} catch (SQLException e) {
			this.log(e);
		}

		return found;
	}

	private boolean notDoneChildren(int x, int y, int z) {
		boolean found = false;
		try {
			ResultSet rs = this.serverSQL
					.query("SELECT * FROM `processed` WHERE `x`=" + x
							+ " AND `y`=" + y + " AND `z`=" + z
							+ " AND `donechildren`=false");
			found = rs.first(); // if there is a result for this then we dont
								// have all the children
			rs.getStatement().close();
		} catch (SQLException e) {
			this.log(e);
		}

		return found;
	}

	private void setDoneChildren(int x, int y, int z) {
		this.serverSQL
				.update("UPDATE `processed` SET `donechildren`=true WHERE `x`="
						+ x + " AND `y`=" + y + " AND `z`=" + z);
	}

	public short[][] postProcess(short[][] zs) {

		// top row
		short max = Short.MIN_VALUE;
		for (short zVal : zs[0]) {
			if (zVal > max) {
				max = zVal;
				break;
			}
		}

		if (max > Short.MIN_VALUE)
			return zs;

		return new short[zs.length - 1][zs[0].length];
	}

	/**
	 * Slippy-map tile x to longitude. At zoom 1, x=0 gives -180 and x=1 gives 0.
	 */
	private double getLng(int tileX, int zoom) {
		double tiles = Math.pow(2, zoom);
		return tileX / tiles * 360 - 180;
	}

	/**
	 * Inverse Web Mercator for the top edge of tile row tileY. At zoom 0, y=0 gives about 85.05
	 * and y=1 about -85.05.
	 */
	private double getLat(int tileY, int zoom) {
		double tiles = Math.pow(2, zoom);
		return Math.toDegrees(Math.atan(Math.sinh(Math.PI - (2 * Math.PI * tileY) / tiles)));
	}

	/**
	 * Accepts any primitive array such as [[S, uk.me.jstott classes and arrays of them, and
	 * classes directly in java.lang. Subpackages such as java.lang.reflect are refused by the
	 * indexOf check.
	 */
	private static boolean isExpectedClass(String name) {
		String n = name;
		while (n.startsWith("[")) {
			n = n.substring(1);
		}
		if (n.length() == 1) {
			// array of a primitive type
			return true;
		}
		if (n.startsWith("L") && n.endsWith(";")) {
			n = n.substring(1, n.length() - 1);
		}
		if (n.startsWith("uk.me.jstott.")) {
			return true;
		}
		return n.startsWith("java.lang.")
				&& n.indexOf('.', "java.lang.".length()) < 0;
	}

	private void log(String s) {
		System.out.println(System.currentTimeMillis() + " <Producer "
				+ this.id + "> " + s);
	}

	private void log(Exception e) {
		this.log(e.getMessage());
		for (StackTraceElement s : e.getStackTrace()) {
			this.log(s.toString());
		}
	}

	/**
	 * Tiles in the block at z0 plus every descendant through z1. For a 2x2 block with z1 = z0+1
	 * this is 4 + 16 = 20. It returns 0 when z0 > z1.
	 */
	private int countWorkUnits(int x0, int x1, int y0, int y1, int z0, int z1) {
		int ret = 0;
		if (z0 > z1)
			return ret;
		int tl = ((x1 - x0) + 1) * ((y1 - y0) + 1);
		int numZooms = (z1 - z0) + 1;
		for (int i = 0; i < numZooms; i++) {
			ret += tl * Math.pow(4, i);
		}
		return ret;
	}
}
