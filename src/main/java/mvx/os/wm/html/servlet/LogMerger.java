package mvx.os.wm.html.servlet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * This class will merge several log files into one single stream. The lines in
 * the log are presented in chronological order
 */
public class LogMerger {

	/**
	 * List of all LogReaders. The LogReaders will be sorted according to the time stamp on the first line
	 */
	private List readers = new ArrayList();

	/** 	
	 * Start and end date of entries to be merged. If null there is no restriction
	 */
	private String from = null;
	private String to = null;

	/**
	 * Filters (if specifed, only log entries that matches one of the filter strings will be included)
	 */
	private String[] filters;

	/** 
	 * How are the time stamps in the log files formatted ?
	 */
	private SimpleDateFormat logDateFormat = new SimpleDateFormat("yyMMdd HHmmss");

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/1 $";

	/**
	 * Each step re-sorts the readers by the timestamp of their pending entry and writes the
	 * earliest one. Each output line is prefixed with the file's 1-based position in logFiles and
	 * a tab.
	 */
	public void merge(Date dateFrom, Date dateTo, File[] logFiles, String[] filters, IWriter writer) {

		this.filters = filters;

		long then = System.currentTimeMillis();

		parseDates(dateFrom, dateTo);
		createReaders(logFiles);

		int i = 0;
		while (readers.size() > 0) {
			Collections.sort(readers);

			LogReader reader = (LogReader) readers.get(0);
			String entry = reader.readEntry();
			if (entry != null) // Entry may be filtered out
				writer.writeln(reader.logNr + "\t" + entry);

			// A reader is dropped once it has no pending entry, so the loop ends when every file
			// is exhausted or past the end date.
			if (reader.hasMoreEntries() == false)
				readers.remove(reader);

			i++;
		}

		double took = (System.currentTimeMillis() - then) / 1000.0;
	}

	/**
	 * Each LogReader will take care of one log file and return the lines in the
	 * order they appear in that particular file
	 */
	private class LogReader implements Comparable {

		int logNr; // Identifier of this log

		BufferedReader reader; // Reader to a specific log file

		String line = new String(); // Last read (valid) line

		String entry; // Bigger chunk of log (since one "entry" may span
						// multiple lines)

		String timeStamp;// Time stamp of this entry

		private boolean checkTooEarly = true; // First entry to be read may be
												// to early, this flag is to
												// verify that

		public LogReader(BufferedReader reader, int logNr) {
			this.reader = reader;
			this.logNr = logNr;
			readNext();
		}

		public boolean hasMoreEntries() {
			return entry != null;
		}

		/**
		 * Returns the current entry (may be a multiline entry), then reads in
		 * the next one
		 */
		public String readEntry() {
			String thisEntry = entry;

			if (entry != null)
				readNext();

			return thisEntry;
		}

		/**
		 * Will read the next "entry" (which normally will be a line, but in
		 * case of multiline entries all lines will be read)
		 */
		private void readNext() {
			try {
				while (true) {
					entry = line;
					// A blank line, or one not starting with a digit, continues the current entry
					// and is appended after a newline.
					while ((line = reader.readLine()) != null
							&& (line.length() == 0 || Character.isDigit(line.charAt(0)) == false))
						entry = entry + "\n" + line;

					// Only an entry longer than 15 characters that starts with a digit is treated
					// as timestamped. Other entries, such as text before the first stamp, are
					// skipped unless the file has ended.
					if (entry != null && entry.length() > 15 && Character.isDigit(entry.charAt(0)))
						timeStamp = entry.substring(0, 13);
					else if (line != null)
						continue; // no valid time stamp, skip this entry

					if (entry == null)
						return;

					if (isFilteredIn(entry) == false)
						continue;

					// The from-date check runs only until the first entry in range. Later entries
					// are assumed to be in file order and are not checked again.
					if (!checkTooEarly)
						break;

					if (!isTooEarly(timeStamp)) {
						checkTooEarly = false;
						break;
					}
				}

				// The first entry at or after the end date ends this reader. Clearing entry makes
				// hasMoreEntries false.
				if (isTooLate(timeStamp)) {
					line = null;
					entry = null;
				}
			} catch (IOException e) {
				// read errors are ignored
			}
		}

		@Override
		public int compareTo(Object o) {
			LogReader lr = (LogReader) o;

			int res = timeStamp.compareTo(lr.timeStamp);

			// On equal stamps the lower-numbered file comes first, so ties merge in a fixed order.
			if (res == 0)
				return logNr - lr.logNr;

			return res;
		}

	}

	/**
	 * Implement this interface if you want to output the resulting merged log
	 */
	public interface IWriter {
		public void writeln(String line);
	}

	private boolean isTooEarly(String timeStamp) {
		if (from == null)
			return false;

		// An entry stamped exactly at the start date counts as too early and is skipped.
		return from.compareTo(timeStamp) >= 0;
	}

	private boolean isTooLate(String timeStamp) {
		if (to == null)
			return false;

		return to.compareTo(timeStamp) <= 0;
	}

	private boolean isFilteredIn(String line) {
		// A null filter array accepts every entry.
		if (filters != null) {
			for (int i = 0; i < filters.length; i++) {
				if (line.indexOf(filters[i]) > 0)
					return true;
			}
			return false;
		}
		return true;
	}

	private void createReaders(File[] logFiles) {

		for (int i = 0; i < logFiles.length; i++) {

			try {
				LogReader r = new LogReader(new BufferedReader(new FileReader(logFiles[i])), i + 1);
				// Files with no entry in range never join the merge. Missing files are skipped.
				if (r.hasMoreEntries()) {
					readers.add(r);
				}
			} catch (FileNotFoundException e) {
				// missing files are skipped
			}
		}
	}

	private void parseDates(Date dateFrom, Date dateTo) {
		// Both bounds are formatted to the same "yyMMdd HHmmss" form as the log stamps, so plain
		// string comparison applies. A null bound leaves that side open.
		if (dateFrom != null)
			this.from = logDateFormat.format(dateFrom);
		if (dateTo != null)
			this.to = logDateFormat.format(dateTo);
	}
	
	public static void main(String[] args) {
		File dir = new File("L:\\logs\\exampleDumpLogs");

		LogMerger merger = new LogMerger();

		try {
			merger.merge(new SimpleDateFormat("yyMMdd HHmmss").parse("061215 020000"),
					new SimpleDateFormat("yyMMdd HHmmss").parse("061215 030000"), dir.listFiles(),
					new String[] { "server" }, new IWriter() {

						@Override
						public void writeln(String s) {
							System.out.println(s);
						}
					});
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

}
