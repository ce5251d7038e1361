/*
 * Renders a page that finds a class on the VM named by the request's addr and port, and lists the
 * classpath entries holding it, its class and superclass versions, and its recorded modifications.
 * doShow reads the parameters, opens and checks an AGenericVM, prints the search form and then, if
 * a name was given, the results. doShowResult turns the name into one or more fully qualified
 * names and hands each to showVersions, which builds one bordered table per class. The VM handle
 * is released in a finally block on every path out of the try, including the early return when the
 * VM is down.
 */
package mvx.os.wm.html.servlet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

import mvx.os.wm.api.AGenericVM;

/**
 * GUI for MovexWatch <br>
 * Finds a class on a VM and shows its classpath entries, versions and
 * modifications.
 */
public class FindClass extends GenericSView {

	/**
	 * do find class
	 *
	 */
	@Override
	void doShow() {
		String addr = req.getParameter("addr");
		String sport = req.getParameter("port");
		int port;

		// An empty port falls back to p_superPort. A non-numeric value throws
		// NumberFormatException out of doShow, because this parsing comes before the try block.
		if (sport.length() == 0) {
			port = p_superPort;
		} else {
			port = Integer.parseInt(sport);
		}

		String name = req.getParameter("p1");
		// A missing or blank p1 becomes null, which selects the plain heading and shows only the
		// form.
		if (name != null) {
			name = name.trim();
			if (name.length() == 0)
				name = null;
		}

		if (name != null) {
			head("Looking for class " + name + " @" + getFullName(addr) + ":" + port);
		} else {
			head("Find Class @" + getFullName(addr) + ":" + port);
		}

		AGenericVM aVM = null;

		try {
			aVM = new AGenericVM(addr, port);
			aVM.check();

			if (!aVM.isUp()) {
				println("Can not connect to VM " + getFullName(addr) + ":" + port);
				return;
			}

			// The form comes first so the search field stays at the top of the page, prefilled
			// with the last name searched.
			doShowForm(aVM, name);
			if (name != null)
				doShowResult(aVM, name);

		} catch (Exception e) {
			println("Unable to comply");
		} finally {
			if (aVM != null)
				aVM.release();
		}
	}

	/**
	 * show form to find class
	 *
	 * @param aVM         AGenericVM
	 * @param name    	  class name
	 */
	void doShowForm(AGenericVM aVM, String name) {

		startForm("findclass");

		// The hidden fields send address and port back, so the next search goes to the same VM.
		println(inputHidden("addr", aVM.getAddr()));
		println(inputHidden("port", aVM.getPort()));

		startTableNewRow();

		printColHead("Find Class:");
		printColNB(inputText("p1", (name == null) ? "" : name, 48, 64));
		printColNB(inputSubmit("find", "Find"));

		endRowEndTable();
		endForm();
	}

	/**
	 * show result of find class
	 *
	 * @param aVM         AGenericVM
	 * @param name    	  class name
	 */
	void doShowResult(AGenericVM aVM, String name) {
		try {
			ArrayList classTypes = new ArrayList();
			// A name without a dot is a short name that listBEClasses expands into zero or more
			// full names. A dotted name such as "a.b.Foo" is used as it stands.
			if (name.indexOf('.') < 0) {
				Enumeration en = aVM.listBEClasses(name);
				while (en.hasMoreElements()) {
					classTypes.add(en.nextElement());
				}
				if (classTypes.size() == 0) {
					ruler();
					printbr("");
					print("MOVEX class <b>" + escape(name) + "</b> was not found.");
					return;
				}
			} else {
				classTypes.add(name);
			}

			for (int i = 0; i < classTypes.size(); i++) {
				String _name = (String) classTypes.get(i);
				showVersions(aVM, _name);
			}

		} catch (IOException ex) {
			print("Not Found " + ex);
		}
	}

	void showVersions(AGenericVM aVM, String name)
			throws IOException {
		// Entries arrive in classpath order. The first is marked "->" and kept as firstVersion for
		// the later lookups and headings.
		Enumeration en = aVM.listClassFiles(name);
		String firstVersion = null;
		int count = 0;

		while (en.hasMoreElements()) {
			String file = (String) en.nextElement();

			// The table is opened only when the first entry arrives, so a class with no entries
			// gets a plain not-found line. The endTable at the end is guarded by the same count.
			if (count == 0) {
				ruler();
				printbr("");
				printBig("Found: " + name);
				printbr("");
				printbr("");
				startTableBorder();
				newRow();
				printColHeadSpan("Path entries in Classpath order", 3);
				endRow();
				newRow();
				printColSpan("->" + file, 3);
				firstVersion = file;
				endRow();
			} else {
				newRow();
				printColSpan("&nbsp;&nbsp;" + file, 3);
				endRow();
			}

			count++;
		}

		if (count == 0) {
			ruler();
			printbr("");
			println("Class <b>" + escape(name) + "</b> was not found.");
		} else {
			// If the first version is in the app/pgm directory, derive the
			// class name from its file path
			if (firstVersion.indexOf("app" + File.separatorChar + "pgm") > 0) {
				// Get something like this:
				// mvx\app\pgm\dev\tkqwvu912.class
				// And change it to this:
				// mvx.app.pgm.dev.tkqwvu912
				int ix = firstVersion.indexOf("mvx" + File.separatorChar + "app");
				// From here on the name derived from the file path, not the requested one, drives
				// the version and modification lookups.
				name = firstVersion.substring(ix);
				ix = name.lastIndexOf(".class");
				name = name.substring(0, ix);
				name = name.replace(File.separatorChar, '.');

			}

			en = aVM.listClassVersions(name);

			newRow();
			printColSpan("&nbsp;", 3);
			endRow();
			newRow();
			printColHead("Class/Superclass");
			printColHead("Version");
			printColHead("Unique ID");
			endRow();

			int indent = 0;
			while (en.hasMoreElements()) {
				String version = (String) en.nextElement();
				// Each string is split at its first ':' and first ';', dropping one character
				// before each separator and two after. For example "a.B : 1.2 ; g7" gives clsName
				// "a.B", ver "1.2" and guid "g7".
				int cp = version.indexOf(':');
				int cp2 = version.indexOf(';');

				String clsName = version.substring(0, cp - 1);
				String ver = version.substring(cp + 2, cp2 - 1);
				String guid = version.substring(cp2 + 2);

				newRow();
				// Row 0 is the class itself. Each later row is the next superclass, and row n gets
				// n+2 spaces of indent. Superclass names starting with "mvx" become links to a new
				// findclass search.
				if (indent == 0) {
					printCol("->" + clsName);
				} else {
					String s = "";
					for (int i = 0; i < indent + 2; i++) {
						s += "&nbsp;";
					}
					if (clsName.startsWith("mvx")) {
						printCol(s + " " + cmdLink("findclass", clsName, aVM, clsName));
					} else {
						printCol(s + " " + clsName);
					}
				}
				printCol(ver);
				printCol(guid);
				endRow();
				indent++;
			}

			// By the headings below, slot 0 holds tempfix text and slots 1 to 3 hold standard,
			// market and customer modifications. Each section is printed only when its string is
			// longer than five characters.
			String[] mod = new String[4];
			int mnr = 0;
			en = aVM.listClassModifications(name);
			while (en.hasMoreElements()) {
				mod[mnr++] = (String) en.nextElement();
			}

			if (mod[0] != null && mod[0].length() > 5) {
				newRow();
				printColSpan("&nbsp;", 3);
				endRow();
				newRow();
				printColHeadSpan("Tempfix for " + firstVersion, 3);
				endRow();
				newRow();
				printColSpan(mod[0], 3);
				endRow();
			}

			if (mod[1] != null && mod[1].length() > 5) {
				newRow();
				printColSpan("&nbsp;", 3);
				endRow();
				newRow();
				printColHead("Standard modifications Action nr.");
				printColHead("Date");
				printColHead("Description");
				endRow();
				// Entries are separated by ':', and each one becomes a single table row.
				StringTokenizer st1 = new StringTokenizer(mod[1], ":");
				while (st1.hasMoreTokens()) {
					printModificationRows(st1.nextToken());
				}
			}

			if (mod[2] != null && mod[2].length() > 5) {
				newRow();
				printColSpan("&nbsp;", 3);
				endRow();
				newRow();
				printColHeadSpan("Market modifications in " + firstVersion, 3);
				endRow();
				newRow();
				printColHead("Action nr.");
				printColHead("Date");
				printColHead("Description");
				endRow();
				StringTokenizer st2 = new StringTokenizer(mod[2], ":");
				while (st2.hasMoreTokens()) {
					printModificationRows(st2.nextToken());
				}
			}

			if (mod[3] != null && mod[3].length() > 5) {
				newRow();
				printColSpan("&nbsp;", 3);
				endRow();
				newRow();
				printColHead("Customer modifications Action nr.");
				printColHead("Date");
				printColHead("Description");
				endRow();
				StringTokenizer st3 = new StringTokenizer(mod[3], ":");
				while (st3.hasMoreTokens()) {
					printModificationRows(st3.nextToken());
				}
			}
		}

		if (count != 0) {
			endTable();
		}
	}

	/**
	 * Splits a row on '#' and prints fields 1, 2 and 4 as action number, date and description. For
	 * example "A1#d#x#txt" gives "A1", "d" and "txt". A row with fewer fields gets fewer cells.
	 */
	private void printModificationRows(String rowDataString) {
		StringTokenizer rowData = new StringTokenizer(rowDataString, "#");
		newRow();
		if (rowData.hasMoreTokens()) {
			printCol(rowData.nextToken());
			if (rowData.hasMoreTokens()) {
				printCol(rowData.nextToken());
				if (rowData.hasMoreTokens()) {
					rowData.nextToken(); // third field is not shown
					if (rowData.hasMoreTokens()) {
						printCol(rowData.nextToken());
					}
				}
			}
		}
		endRow();
	}

	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/11 $";
}
