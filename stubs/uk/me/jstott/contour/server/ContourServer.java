package uk.me.jstott.contour.server;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

import uk.me.jstott.contour.shared.Protocol;
import uk.me.jstott.contour.shared.Settings;
import uk.me.jstott.contour.shared.WorkRange;
import uk.me.jstott.contour.shared.WorkUnit;

/**
 * A stand-in for the contouring server, which hands work ranges out to many producers and
 * contours their work units. This one serves one producer the work ranges of its command line,
 * prints each unit it receives and marks its tile done in the server's table.
 * 
 * ContourServer settings-file x0 x1 y0 y1 z0 z1 [x0 x1 y0 y1 z0 z1 ...]
 */
public class ContourServer {

	public static void main(String[] args) throws Exception {
		Settings.readSettingsFile(args[0]);
		WorkRange[] ranges = new WorkRange[(args.length - 1) / 6];
		for (int i = 0; i < ranges.length; i++) {
			int[] r = new int[6];
			for (int j = 0; j < 6; j++) {
				r[j] = Integer.parseInt(args[1 + i * 6 + j]);
			}
			ranges[i] = new WorkRange(r[0], r[1], r[2], r[3], r[4], r[5]);
		}
		try (ServerSocket server = new ServerSocket(Settings.SERVER_PORT)) {
			System.out.println("Waiting for a producer on port " + Settings.SERVER_PORT);
			for (WorkUnit wu : serve(server, ranges)) {
				short highest = Short.MIN_VALUE;
				for (short[] row : wu.getHeights()) {
					for (short z : row) {
						highest = (short) Math.max(highest, z);
					}
				}
				System.out.println("Work unit (" + wu.getX() + "," + wu.getY() + ","
						+ wu.getZoom() + ") " + wu.getHeights().length + " x "
						+ wu.getHeights()[0].length + ", highest " + highest);
			}
		}
	}

	/**
	 * Serves the ranges to the next producer that connects, then tells it to stop. Returns the
	 * work units it received.
	 */
	public static List<WorkUnit> serve(ServerSocket server, WorkRange... ranges)
			throws Exception {
		List<WorkUnit> units = new ArrayList<WorkUnit>();
		try (Socket socket = server.accept();
				Connection db = DriverManager.getConnection("jdbc:mariadb://"
						+ Settings.SERVER_DB_HOST + "/" + Settings.SERVER_DB_DATABASE,
						Settings.SERVER_DB_USERNAME, Settings.SERVER_DB_PASSWORD);
				PreparedStatement done = db.prepareStatement(
						"UPDATE `processed` SET `done`=true WHERE `x`=? AND `y`=? AND `z`=?")) {
			// the producer waits for this stream's header before it opens its own
			ObjectOutputStream oos = new ObjectOutputStream(socket.getOutputStream());
			oos.flush();
			ObjectInputStream ois = new ObjectInputStream(socket.getInputStream());
			if (((Protocol) ois.readObject()).getStatus() != 5) {
				throw new IOException("Not a producer");
			}
			for (WorkRange range : ranges) {
				Protocol prot = new Protocol(8);
				prot.setWorkRange(range);
				oos.writeObject(prot);
				while ((prot = (Protocol) ois.readObject()).getStatus() == 7) {
					WorkUnit wu = prot.getWorkUnit();
					units.add(wu);
					done.setInt(1, wu.getX());
					done.setInt(2, wu.getY());
					done.setInt(3, wu.getZoom());
					done.executeUpdate();
				}
			}
			oos.writeObject(new Protocol(0));
		}
		return units;
	}
}
