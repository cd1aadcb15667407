/*
 * Keeps the shared settings in mutable static fields that other code reads directly.
 * readSettingsFile loads a properties file and sets each field from its key. When a key is absent,
 * the field falls back to its current value, so a second call changes only the keys its file names
 * and never restores the defaults. A file that cannot be read ends the process before any field
 * changes.
 */
package uk.me.jstott.contour.shared;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * The settings shared by the producer and the server. A settings file is a properties file whose
 * keys are the field names; a key left out keeps its default.
 */
public class Settings {

	public static String SERVER_ADDRESS = "localhost";
	public static int SERVER_PORT = 4444;

	public static String SERVER_DB_HOST = "localhost";
	public static String SERVER_DB_DATABASE = "contour";
	public static String SERVER_DB_USERNAME = "contour";
	public static String SERVER_DB_PASSWORD = "contour";

	public static String PRODUCER_DB_HOST = "localhost";
	public static String PRODUCER_DB_DATABASE = "srtm";
	public static String PRODUCER_DB_USERNAME = "contour";
	public static String PRODUCER_DB_PASSWORD = "contour";
	public static boolean PRODUCER_TABLE_TRUNCATE = true;

	public static String SRTM_DATA_PATH = "srtm/";

	public static boolean METRES = true;
	public static boolean FEET = false;

	public static void readSettingsFile(String path) {
		Properties p = new Properties();
		try (FileInputStream in = new FileInputStream(path)) {
			p.load(in);
		} catch (IOException e) {
			System.out.println("Cannot read settings file " + path + ": " + e.getMessage());
			// Exits with status 1, so no caller carries on after an unreadable settings file.
			System.exit(1);
		}
		SERVER_ADDRESS = p.getProperty("SERVER_ADDRESS", SERVER_ADDRESS);
		// The current port is passed as text so that a missing key parses back to the same number;
		// a non-numeric value throws NumberFormatException out of this method.
		SERVER_PORT = Integer.parseInt(p.getProperty("SERVER_PORT", "" + SERVER_PORT));
		SERVER_DB_HOST = p.getProperty("SERVER_DB_HOST", SERVER_DB_HOST);
		SERVER_DB_DATABASE = p.getProperty("SERVER_DB_DATABASE", SERVER_DB_DATABASE);
		SERVER_DB_USERNAME = p.getProperty("SERVER_DB_USERNAME", SERVER_DB_USERNAME);
		SERVER_DB_PASSWORD = p.getProperty("SERVER_DB_PASSWORD", SERVER_DB_PASSWORD);
		PRODUCER_DB_HOST = p.getProperty("PRODUCER_DB_HOST", PRODUCER_DB_HOST);
		PRODUCER_DB_DATABASE = p.getProperty("PRODUCER_DB_DATABASE", PRODUCER_DB_DATABASE);
		PRODUCER_DB_USERNAME = p.getProperty("PRODUCER_DB_USERNAME", PRODUCER_DB_USERNAME);
		PRODUCER_DB_PASSWORD = p.getProperty("PRODUCER_DB_PASSWORD", PRODUCER_DB_PASSWORD);
		// Boolean.parseBoolean gives false for any value other than true in any letter case, so a
		// misspelled value turns the flag off.
		PRODUCER_TABLE_TRUNCATE = Boolean.parseBoolean(
				p.getProperty("PRODUCER_TABLE_TRUNCATE", "" + PRODUCER_TABLE_TRUNCATE));
		SRTM_DATA_PATH = p.getProperty("SRTM_DATA_PATH", SRTM_DATA_PATH);
		METRES = Boolean.parseBoolean(p.getProperty("METRES", "" + METRES));
		FEET = Boolean.parseBoolean(p.getProperty("FEET", "" + FEET));
	}
}
