/*
 * Reads the kernel's per-interface traffic file to tell whether it is usable and to list active
 * interfaces with byte and packet totals. The support checks search the whole lowercased text from
 * readFileContent for interface-name substrings. getActiveIfData and the older check parse the
 * file token by token with ProcFileReader. Each method rereads the shared static File and handles
 * its own I/O failures, returning false or a possibly empty list.
 */
package info.selmevia.phonemanager;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Scanner;

public class InterfaceStatParser {

	private static File statFile = new File("/proc/net/xt_qtaguid/iface_stat_all");

	public static boolean IsInterfaceStatSupported(){
		boolean result = false;

		try {

			if (statFile.exists() && statFile.canRead()){
				String content;
				content = readFileContent(statFile);

				if (content != null) {
					// Plain substring tests on the whole text, so one hit anywhere in the file is
					// enough.
					result = content.contains("wlan")
					|| content.contains("lo")
					|| content.contains("p2p")
					|| content.contains("eth")
					|| content.contains("em")
					|| content.contains("tun")
					|| content.contains("rmnet")
					;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public static boolean IsMobileInterfaceSupported(){
		boolean result = false;

		try {

			if (statFile.exists() && statFile.canRead()){
				String content;
				content = readFileContent(statFile);

				if (content != null) {
					result = content.contains("rmnet");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}	

	public static boolean IsInterfaceStatSupportedOld() {
		ArrayList<InterfaceData> result = new ArrayList<InterfaceData>();
		ProcFileReader reader = null;

		try {

			reader = new ProcFileReader(new FileInputStream(statFile));

			while (reader.hasMoreData()) {
				
				String ifname = reader.nextString();
				if (ifname != null)
					ifname = ifname.toLowerCase(Locale.US);

				Log.d("netmon", "ifd:"+ifname);
				
				// Returns on the first token that matches; reaching the end or any exception gives
				// false.
				if (ifname.startsWith("wlan")
               || ifname.startsWith("lo")
               || ifname.startsWith("p2p")
               || ifname.contains("eth")
               || ifname.startsWith("em")
               || ifname.startsWith("p")
               ) {
  					return true;
  				}
			}

		} catch (Exception e) {
			return false;
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

		return false;
	}

	public static ArrayList<InterfaceData> getActiveIfData(
			Context appContext) {
		ArrayList<InterfaceData> result = new ArrayList<InterfaceData>();
		ProcFileReader reader = null;

		try {

			reader = new ProcFileReader(new FileInputStream(statFile));

			while (reader.hasMoreData()) {
				String ifname = reader.nextString();
				// Each line is read as a name, an active flag, then two groups of four counters.
				int active = reader.nextInt();

				InterfaceData ifData = new InterfaceData();

				long rxBytes = reader.nextLong();
				long rxPackets = reader.nextLong();
				long txBytes = reader.nextLong();
				long txPackets = reader.nextLong();

				// The second group overwrites the first, so only these four values are stored.
				rxBytes = reader.nextLong();
				rxPackets = reader.nextLong();
				txBytes = reader.nextLong();
				txPackets = reader.nextLong();

				// Consumed before the active check so that a skipped row still moves the reader to
				// the next line.
				reader.finishLine();

				if (active == 0) {
					continue;
				}

				ifData.downloadByte = rxBytes;
				ifData.uploadByte = txBytes;
				ifData.downloadPacket = rxPackets;
				ifData.uploadPacket = txPackets;
				ifData.name = ifname;

				result.add(ifData);

			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (reader != null)
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
		
		return result;
	}

	/**
	 * The \A delimiter makes next() return the entire file as one token; on any failure, an empty
	 * file included, the result is "---", never null.
	 */
	static String readFileContent(File fl) throws IOException {
		try (Scanner scanner = new Scanner(fl)) {
			return scanner.useDelimiter("\\A").next().toLowerCase(Locale.US);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return "---";
	}
}
