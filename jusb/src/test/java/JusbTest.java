/*
 * Runs Jusb's main on a daemon thread and checks both directions it links. Committed USB_COM rows
 * go out as packets in the device's out file, and reply lines appended to the in file update
 * USB_DATA. Between commands the program keeps pinging. All tests share that one running instance,
 * the database connection and the two files.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Jusb's jobs, through its own main in a daemon thread, against the Firebird server and the
 * device stand-in's files.
 */
class JusbTest {

	static final Path DIR = Paths.get(System.getenv("ATUSBHID_DIR"));
	static final Path IN = DIR.resolve("04d8_00de.in"), OUT = DIR.resolve("04d8_00de.out");
	static Connection db;

	@BeforeAll
	static void start() throws Exception {
		Files.createDirectories(DIR);
		Files.deleteIfExists(OUT);
		Files.write(IN, new byte[0]);
		db = DriverManager.getConnection("jdbc:firebirdsql:localhost/3050:c:/CNC Control/WS.GDB", "SYSDBA", "masterkey");
		// Clears the commands and zeroes PING, BACK and COM in every row, so values left by
		// earlier runs cannot satisfy the checks.
		sql("DELETE FROM USB_COM");
		sql("UPDATE USB_DATA SET PING = 0, BACK = 0, COM = 0");
		Thread jusb = new Thread(() -> {
			try {
				Jusb.main(new String[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		// The daemon thread lets the test JVM exit while main is still running.
		jusb.setDaemon(true);
		jusb.start();
		// Waiting for the first ping means Jusb is already sending before any test runs.
		await(() -> pings().size() > 0);
	}

	@Test
	void changedRowsGoOutAsPackets() throws Exception {
		db.setAutoCommit(false);
		sql("INSERT INTO USB_COM VALUES (?, ?, ?)", 1, 5, 0x030201);
		sql("INSERT INTO USB_COM VALUES (?, ?, ?)", 2, 6, 0x0a0b0c);
		db.commit();
		db.setAutoCommit(true);
		// The third value goes out low byte first, then 00, then the second and first values, so
		// 0x030201, 5 and 1 give 01 02 03 00 05 01.
		await(() -> sent().containsAll(List.of("W 01 02 03 00 05 01", "W 0c 0b 0a 00 06 02")));
	}

	@Test
	void pingsAddressesZeroToTwoWithACounter() throws Exception {
		int from = pings().size();
		await(() -> pings().size() >= from + 3);
		List<String[]> pings = pings().subList(from, from + 3);
		for (int k = 0; k < 2; k++) {
			String[] ping = pings.get(k), next = pings.get(k + 1);
			// From one ping to the next, the last byte steps through 0, 1 and 2, and the first
			// byte counts up modulo 256.
			assertEquals((Integer.parseInt(ping[6], 16) + 1) % 3, Integer.parseInt(next[6], 16));
			assertEquals((Integer.parseInt(ping[1], 16) + 1) % 256, Integer.parseInt(next[1], 16));
		}
	}

	@Test
	void pingReplyWritesThePositionOnlyWhenItChanged() throws Exception {
		// The bytes 10 ff read low byte first give 0xff10, which is 65296, written as PING for
		// address 3.
		reply("10 ff 00 00 03 00");
		await(() -> data("PING", 3) == 65296);
		sql("UPDATE USB_DATA SET PING = ? WHERE ADR = ?", 0, 3);
		// The same reply again leaves the reset 0 in place because the value did not change. The
		// later reply for address 4 shows when both replies have been handled.
		reply("10 ff 00 00 03 00");
		reply("07 00 00 00 04 00");
		await(() -> data("PING", 4) == 7);
		assertEquals(0, data("PING", 3));
	}

	@Test
	void commandReplyWritesBackAndCom() throws Exception {
		reply("01 02 83 00 05 07");
		// The bytes 01 02 83 become 0x830201 in BACK and the last byte 07 becomes COM, in the row
		// named by the fifth byte, 05.
		await(() -> data("BACK", 5) == 0x830201 && data("COM", 5) == 7);
	}

	@Test
	void unpluggedDeviceIsSearchedForUntilItIsBack() throws Exception {
		Files.delete(IN);
		// While the in file is missing, the out file must not grow.
		Thread.sleep(500);
		long size = Files.size(OUT);
		Thread.sleep(500);
		assertEquals(size, Files.size(OUT));
		Files.write(IN, new byte[0]);
		reply("00 00 00 00 06 09");
		await(() -> data("COM", 6) == 9);
	}

	@Test
	void commandWhoseWritesFailIsSentWhenTheDeviceTakesItAgain() throws Exception {
		Files.delete(IN);
		Thread.sleep(300);
		Files.delete(OUT);
		// A directory in place of the out file makes writes fail, and once it is deleted the
		// waiting command must still arrive.
		Files.createDirectory(OUT);
		Files.write(IN, new byte[0]);
		sql("INSERT INTO USB_COM VALUES (?, ?, ?)", 3, 8, 0x0d0e0f);
		Thread.sleep(1000);
		Files.delete(OUT);
		await(() -> sent().contains("W 0f 0e 0d 00 08 03"));
	}

	static void sql(String sql, Object... values) throws Exception {
		try (PreparedStatement stmt = db.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++)
				stmt.setObject(i + 1, values[i]);
			stmt.executeUpdate();
		}
	}

	static int data(String column, int adr) throws Exception {
		try (PreparedStatement stmt = db.prepareStatement("SELECT " + column + " FROM USB_DATA WHERE ADR = ?")) {
			stmt.setInt(1, adr);
			ResultSet rs = stmt.executeQuery();
			rs.next();
			return rs.getInt(1);
		}
	}

	static void reply(String hex) throws Exception {
		Files.writeString(IN, hex + "\n", StandardOpenOption.APPEND);
	}

	/** The first six bytes of each packet sent to the device. */
	static List<String> sent() throws Exception {
		List<String> sent = new ArrayList<>();
		if (Files.exists(OUT))
			for (String line : Files.readAllLines(OUT))
				sent.add(line.substring(0, 19));
		return sent;
	}

	/** The packets with COM 0, split into W and their bytes. */
	static List<String[]> pings() throws Exception {
		List<String[]> pings = new ArrayList<>();
		for (String line : sent())
			if (line.startsWith(" 00", 13))
				pings.add(line.split(" "));
		return pings;
	}

	static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue(i < 500, "timed out");
			Thread.sleep(20);
		}
	}
}
