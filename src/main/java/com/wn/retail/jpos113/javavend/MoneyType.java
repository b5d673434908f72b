package com.wn.retail.jpos113.javavend;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * One counter of a javavend cash changer: a denomination with the number of pieces the device
 * holds, where it is paid out (hopper) and accepted (hardware index), and the pieces of the
 * running deposit. The counters of a service are kept in its memory file, a plain text file with
 * one line per counter:
 * 
 * <pre>
 * value;count;hopperid;hardwareIndex;isBill;isCashBox;discrepancy;currencyCode;serialNumber
 * </pre>
 */
public class MoneyType {

	/**
	 * Written as the first line by save; read skips it as a '#' line, so it is never counted as a
	 * counter.
	 */
	private static final String HEADER = "# value;count;hopperid;hardwareIndex;isBill;isCashBox;discrepancy;currencyCode;serialNumber";

	/** denomination in the smallest unit of the currency */
	public int value;

	/** dispensing hoppers of this denomination (0 = none) */
	public int hopperid;
	public int hopperid2;
	public int hopperid3;

	/** index of the denomination in the acceptor (negative = not accepted) */
	public int hardwareIndex;

	public boolean isBill;

	/** counter of a cash box, not of a denomination */
	public boolean isCashBox;

	public boolean dispenseable;
	public boolean acceptable;
	public boolean recycler;

	/** set while the device reports the store of this denomination full */
	public boolean isFull;

	/** pieces of this denomination in the running deposit */
	public int depositCount;

	public String currencyCode = "";
	public String serialNumber = "";

	private int count;
	private boolean discrepancy;

	public MoneyType(int value, int count, int hopperid, boolean isBill, int hardwareIndex) {
		this.value = value;
		this.count = count;
		this.hopperid = hopperid;
		this.isBill = isBill;
		this.hardwareIndex = hardwareIndex;
		// A hopper id above 0 means the denomination can be paid out, and a hardware index of 0 or
		// more means it is accepted; a recycler needs both. Example: hopperid 2 with hardwareIndex
		// -1 gives a dispenseable counter that is neither acceptable nor a recycler.
		dispenseable = hopperid > 0;
		acceptable = hardwareIndex >= 0;
		recycler = dispenseable && acceptable;
	}

	public MoneyType(int value, int count, int hopperid, boolean isBill, int hardwareIndex, String currencyCode,
			String serialNumber) {
		this(value, count, hopperid, isBill, hardwareIndex);
		this.currencyCode = currencyCode;
		this.serialNumber = serialNumber;
	}

	public int getCount() {
		return count;
	}

	/** sets the count; the memory file is written by {@link #save(String, MoneyType[])} */
	public void setCount0(int count) {
		this.count = count;
	}

	public boolean getDiscrepancy() {
		return discrepancy;
	}

	public void setDiscrepancy0(boolean discrepancy) {
		this.discrepancy = discrepancy;
	}

	public void addDepositCount(int pieces) {
		depositCount += pieces;
	}

	/** makes this a cash box counter, which is neither paid out nor accepted */
	public void setCashBox() {
		// These flags are not stored in the memory file, so loadAndFill calls this after
		// construction to clear them again.
		isCashBox = true;
		dispenseable = false;
		acceptable = false;
		recycler = false;
	}

	public void setFull(boolean isFull) {
		this.isFull = isFull;
	}

	public String toString() {
		return "MoneyType(value=" + value + ", count=" + count + ", hopperid=" + hopperid + ", hardwareIndex="
				+ hardwareIndex + (isCashBox ? ", cash box" : "") + ")";
	}

	/**
	 * Writes the counters to the memory file.
	 * 
	 * @return null on success, else the reason of the failure
	 */
	public static String save(String fileName, MoneyType[] moneyTypes) {
		PrintWriter out = null;
		try {
			out = new PrintWriter(new FileWriter(fileName));
			out.println(HEADER);
			for (int i = 0; i < moneyTypes.length; i++) {
				MoneyType m = moneyTypes[i];
				out.println(m.value + ";" + m.count + ";" + m.hopperid + ";" + m.hardwareIndex + ";" + m.isBill + ";"
						+ m.isCashBox + ";" + m.discrepancy + ";" + m.currencyCode + ";" + m.serialNumber);
			}
			// close flushes. PrintWriter does not throw on write failures, so checkError
			// afterwards is the only sign of one.
			out.close();
			if (out.checkError()) {
				return "error writing " + fileName;
			}
			return null;
		}
		catch (IOException e) {
			return e.toString();
		}
		finally {
			// A second close is harmless; this one also covers a RuntimeException in the loop.
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Reads the counts and discrepancy flags of the memory file into moneyTypes. The file must
	 * hold one line per entry of moneyTypes with the same value and cash box flag. When the
	 * entries were built from data read from the device (deviceData true), the currency code and
	 * the serial number must match as well. Nothing is changed unless the whole file fits.
	 * 
	 * @return null on success, else the reason why the file does not fit
	 */
	public static String load(String fileName, MoneyType[] moneyTypes, boolean deviceData) {
		Object read = read(fileName);
		if (read instanceof String) {
			return (String) read;
		}
		String[][] lines = (String[][]) read;
		// Counters are matched by position, so the file must list them in the configured order.
		if (lines.length != moneyTypes.length) {
			return fileName + " holds " + lines.length + " counters, configured are " + moneyTypes.length;
		}
		for (int i = 0; i < lines.length; i++) {
			MoneyType m = moneyTypes[i];
			String[] f = lines[i];
			// Fields 0 to 3 already passed parseInt in read, so this cannot throw. Boolean.valueOf
			// is true only for "true" in any case, and anything else reads as false.
			if (Integer.parseInt(f[0]) != m.value || Boolean.valueOf(f[5]).booleanValue() != m.isCashBox) {
				return fileName + ": counter " + i + " is of value " + f[0] + ", configured is " + m.value;
			}
			if (deviceData && !(f[7].equals(m.currencyCode) && f[8].equals(m.serialNumber))) {
				return fileName + ": counter " + i + " is of " + f[7] + "/" + f[8] + ", the device reports "
						+ m.currencyCode + "/" + m.serialNumber;
			}
		}
		// Second pass: counts are written only after every line matched, so a mismatch leaves
		// moneyTypes unchanged.
		for (int i = 0; i < lines.length; i++) {
			moneyTypes[i].count = Integer.parseInt(lines[i][1]);
			moneyTypes[i].discrepancy = Boolean.valueOf(lines[i][6]).booleanValue();
		}
		return null;
	}

	/**
	 * Creates the counters described in the memory file and loads them as
	 * {@link #load(String, MoneyType[], boolean)} does.
	 * 
	 * @return the MoneyType[] on success, else the reason of the failure as String
	 */
	public static Object loadAndFill(String fileName, boolean deviceData) {
		Object read = read(fileName);
		if (read instanceof String) {
			return read;
		}
		String[][] lines = (String[][]) read;
		MoneyType[] moneyTypes = new MoneyType[lines.length];
		for (int i = 0; i < lines.length; i++) {
			String[] f = lines[i];
			// count starts at 0 and is filled by load. The currency code and serial number come
			// from this same line, so the deviceData check cannot fail here.
			moneyTypes[i] = new MoneyType(Integer.parseInt(f[0]), 0, Integer.parseInt(f[2]), Boolean.valueOf(f[4])
					.booleanValue(), Integer.parseInt(f[3]), f[7], f[8]);
			if (Boolean.valueOf(f[5]).booleanValue()) {
				moneyTypes[i].setCashBox();
			}
		}
		String ret = load(fileName, moneyTypes, deviceData);
		if (ret != null) {
			return ret;
		}
		return moneyTypes;
	}

	/**
	 * @return the 9 fields of every counter line as String[][], or the reason of a failure as
	 *         String
	 */
	private static Object read(String fileName) {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(fileName));
			Vector lines = new Vector();
			String line;
			while ((line = in.readLine()) != null) {
				// Blank lines and lines whose first character is '#' are skipped; a '#' after
				// leading blanks is not.
				if (line.trim().length() == 0 || line.startsWith("#")) {
					continue;
				}
				// Limit -1 keeps trailing empty fields, so '5;60;1;0;false;false;false;;', with an
				// empty currency code and serial number, still gives 9 fields.
				String[] f = line.split(";", -1);
				if (f.length != 9) {
					return fileName + ": malformed line '" + line + "'";
				}
				// Checked here so load and loadAndFill can parse fields 0 to 3 without a
				// NumberFormatException; one bad number rejects the whole file.
				Integer.parseInt(f[0]);
				Integer.parseInt(f[1]);
				Integer.parseInt(f[2]);
				Integer.parseInt(f[3]);
				lines.addElement(f);
			}
			// An empty file gives an empty array, not an error.
			String[][] result = new String[lines.size()][];
			lines.copyInto(result);
			return result;
		}
		catch (NumberFormatException e) {
			return fileName + ": malformed number " + e.getMessage();
		}
		catch (IOException e) {
			return e.toString();
		}
		finally {
			if (in != null) {
				try {
					in.close();
				}
				catch (IOException e) {
				}
			}
		}
	}
}
