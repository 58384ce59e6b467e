package belnono;

import java.nio.ByteBuffer;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeUnit;

public class Utils {
	public static final DateTimeFormatter commonTimestampFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
		
	/**
	 * Formats a byte count with a binary unit suffix (K, M, G, ...).
	 */
	public static String bytesToStr(long b) {
		// Values below 1024 are shown without decimals or a suffix. For example, 1536 becomes
		// "1.5K".
		if (b < 1024) {
			return String.format("%d", b);
		}
		double db = b;
		String suffix = "";
		// Each pass divides by 1024 and moves up one suffix; after "E" the suffix stays the same,
		// and a long cannot go beyond that range anyway.
		while (db >= 1024) {
			db /= 1024;
			switch (suffix) {
			case "":
				suffix = "K";
				continue;
			case "K":
				suffix = "M";
				continue;
			case "M":
				suffix = "G";
				continue;
			case "G":
				suffix = "T";
				continue;
			case "T":
				suffix = "P";
				continue;
			case "P":
				suffix = "E";
				continue;
			}
		}
		return String.format("%.1f%s", db, suffix);
	}

	/**
	 * Formats seconds as d.hh:mm:ss.
	 */
	public static String secToStr(long sec) {
		// For example, 90061 seconds becomes "1.01:01:01".
		long d = (sec / (60*60*24)); sec %= (60*60*24); 
		long h = (sec / (60*60)); sec %= (60*60); 
		long m = (sec / 60); sec %= 60; 
		return String.format("%d.%02d:%02d:%02d", d, h, m, sec);
	}
	
	/**
	 * Executes a single statement and closes it.
	 */
	public static void executeStatement(Connection conn, String stmtStr) throws SQLException {
		// prepareCall is used for any statement text, including session set commands.
		try (CallableStatement cs = conn.prepareCall(stmtStr)) {
			cs.execute();
		}
	}
		
	/**
	 * Sleeps, ignoring interruption.
	 */
	public static void sleepMillis(long ms) {
		try {
			TimeUnit.MILLISECONDS.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Returns the day count followed by the first lexem after the "N day(s)" pairs.
	 */
	public static String intervalParse(String val) {
		String[] lexems = val.split(" ");
		int number = 0;

		// Reads pairs like "3 days" and returns the number followed by the first word that is not
		// a number. For example, "2 days 04:00:00" gives "2 04:00:00", and an input without a
		// number gives "0 " plus the first word.
		for (int i = 0; i < lexems.length; i++) {
			if (lexems[i].matches("^\\d+$")) {
				number = Integer.parseInt(lexems[i]);
				// Skips to the unit word after the number; a number at the end of the input throws
				// ArrayIndexOutOfBoundsException.
				i++;
			} else {
				return (number + " " + lexems[i]);
			}

			switch (lexems[i]) {
			case "day":
			case "days":
				break;
			default:
				throw new RuntimeException("intervalParse: lexem = " + lexems[i]);
			}
		}

		// Reached only when the input ends right after a "N day(s)" pair: no time part.
		return (number + " 00:00:00");
	}

	
	/**
	 * Reads a zero-terminated string.
	 */
    public static String byteBufferGetString(ByteBuffer buffer) {
        StringBuilder sb = new StringBuilder();
        byte b;
        // Each byte is mapped straight to a char, so only single-byte ASCII text reads correctly.
        // A buffer with no zero byte throws BufferUnderflowException.
        while ((b = buffer.get()) != 0) {
            sb.append((char)(b));
        }
        return sb.toString();
    }

    /**
     * Reads a string of the given length.
     */
    public static String byteBufferGetString(ByteBuffer buffer, int size) {
        StringBuilder sb = new StringBuilder();
        byte b;
    
        for ( int i = 0; i < size; i++) {
            b = buffer.get();
            sb.append((char)(b));
        }
        return sb.toString();
    }

}
