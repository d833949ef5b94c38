/*
 * Holds string key/value pairs in a Hashtable and loads them from a name=value text file or from
 * text in the dump format. Typed getters parse the stored strings and fall back to a caller's
 * default, while setters store values as strings. store writes the pairs back as key = value lines
 * that the file parser can read again. Equality compares the mappings, and hashCode is taken from
 * the toString text.
 */
package com.hp.nis.agent.model.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A convenience class that provides a way to get .ini file properties without
 * bloating the code.
 */
public class EasyProperties implements Serializable {

	public EasyProperties() {
		d = new Hashtable();
	}

	public EasyProperties(String filename) throws FileNotFoundException {
		this();
		processFile(filename);
	}

	/**
	 * Splits each line at its first '=' and trims both sides, so "ConfigPort = 2923" stores
	 * ConfigPort with 2923. Lines starting with //, lines without '=' and lines starting with '='
	 * are skipped. A later duplicate key overwrites an earlier one.
	 */
	private void processFile(String filename) throws FileNotFoundException {
		BufferedReader br;
		int idx;
		String s, key, val;
		boolean bDone;

		br = new BufferedReader(new FileReader(filename));
		bDone = false;
		m_filename = filename;

		while (!bDone) {
			try {
				s = br.readLine();
				if (s != null) {
					if (!s.startsWith("//")) {
						idx = s.indexOf('=');
						if (idx > 0) {
							key = s.substring(0, idx).trim();
							val = s.substring(idx + 1).trim();
							d.put(key, val);
						}
					}
				} else {
					bDone = true;
				}
			} catch (IOException e) {
				bDone = true;
				// A read error stops parsing and clears the file name, keeping the pairs read so
				// far.
				m_filename = null;
			}
		}
		try {
			br.close();
		} catch (IOException e) {
		}

	}

	/**
	 * Parses lines as dump writes them: the key runs from after Key= up to the first ':', and the
	 * value from after Value=. Example: "\tKey=Port: \tValue=80" stores Port with 80. A line with
	 * Key= at position 0 is skipped, because idx must be above zero.
	 */
	public void setData(String str) {
		BufferedReader br;
		int idx, idx2;
		String s, key, val;
		boolean bDone;

		br = new BufferedReader(new StringReader(str));
		bDone = false;

		while (!bDone) {
			try {
				s = br.readLine();
				if (s != null) {
					if (!s.startsWith("//")) {
						idx = s.indexOf("Key=");
						idx2 = s.indexOf("Value=");
						if (idx > 0) {
							key = s.substring(idx + 4, s.indexOf(':')).trim();
							val = s.substring(idx2 + 6).trim();
							d.put(key, val);
						}
					}
				} else {
					bDone = true;
				}
			} catch (IOException e) {
				bDone = true;
			}
		}
		try {
			br.close();
		} catch (IOException e) {
		}

	}

	public EasyProperties(EasyProperties pd) {
		// Copies the table, so later puts on either object do not affect the other.
		d = (Hashtable) pd.d.clone();
	}

	public String getStringValue(String key) {
		return (String) d.get(key);
	}

	public boolean isEmpty() {
		return (d.size() == 0);
	}

	public String getStringValue(String key, String defVal) {
		String s;

		s = (String) d.get(key);
		if (s == null) {
			return defVal;
		} else {
			return s;
		}
	}

	public int getIntValue(String key, int defVal) {
		String s;

		s = (String) d.get(key);

		if (s == null) {
			return defVal;
		} else {
			try {
				return Integer.parseInt(s);
			} catch (NumberFormatException e) {
				// An unparseable value returns the default, just as a missing one does.
				return defVal;
			}
		}
	}

	public boolean getBooleanValue(String key, boolean defVal) {
		String s;

		s = (String) d.get(key);
		if (s == null) {
			return defVal;
		} else {
			// A present value other than true, in any letter case, gives false rather than the
			// default.
			return Boolean.parseBoolean(s);
		}
	}


	public void setBooleanValue(String key, boolean value) {
		d.put(key, "" + value);
	}

	public void setStringValue(String key, String value) {
		d.put(key, value);
	}

	public void setIntValue(String key, int value) {
		d.put(key, "" + value);
	}


	public Enumeration keys() {
		return d.keys();
	}

	/**
	 * True when every pair in pd appears here with an equal value, which makes it a subset test;
	 * an empty pd always gives true.
	 */
	public boolean contains(EasyProperties pd) {
		Enumeration tgtKeys;
		String tgtKey, tgtValue, value;

		tgtKeys = pd.keys();
		while (tgtKeys.hasMoreElements()) {
			tgtKey = (String) tgtKeys.nextElement();
			tgtValue = (String) pd.d.get(tgtKey);
			value = (String) d.get(tgtKey);
			if (value == null) {
				return false;
			}
			if (!value.equals(tgtValue)) {
				return false;
			}
		}
		return true;
	}

	public String getFilename() {
		return m_filename;
	}

	public void removeKey(String key) {
		d.remove(key);
	}

	public void dump() {
		System.out.println("EasyProperties::dump ---------------------------");
		Enumeration keys;
		String key, val;

		keys = d.keys();
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			val = (String) d.get(key);
			System.out.println("\tKey=" + key + ": \tValue=" + val);
		}

	}


	public String toString() {
		Enumeration keys;
		String key, val;
		String s = "EasyProperties\n";

		keys = d.keys();
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			val = (String) d.get(key);
			s = s + "   Key=" + key + ":\t";
			// Tab padding: keys of up to 10 characters get two extra tabs, keys of 11 to 15 get
			// one, and longer keys get none.
			if (key.length() <= 10)
				s = s + "\t";
			if (key.length() <= 15)
				s = s + "\t";
			s = s + "Value=" + val + "\n";
		}

		return s;
	}

	public int hashCode() {
		return toString().hashCode();
	}

	public boolean equals(Object obj) {
		EasyProperties pd;

		if (obj instanceof EasyProperties) {
			pd = (EasyProperties) obj;
			if (this.contains(pd)) {
				// Subset plus equal size means both objects hold exactly the same pairs.
				return (d.size() == pd.d.size());
			} else {
				return false;
			}
		} else {
			return false;
		}

	}

	public void store(String fileName) throws IOException {
		PrintWriter outf = new PrintWriter(new BufferedWriter(new FileWriter(fileName)));
		Enumeration keys;
		String key, val;

		keys = d.keys();
		while (keys.hasMoreElements()) {
			key = (String) keys.nextElement();
			val = (String) d.get(key);
			// Lines come out in Hashtable enumeration order, not in the order they were read.
			outf.println(key + " = " + val);
		}
		outf.close();
	}

	protected volatile Hashtable d = null;
	protected String m_filename = null;
}
