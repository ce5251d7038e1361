/*
 * Renders a servlet page that browses, downloads and manages persistent counters obtained through
 * ASupervisor. Every view is driven by a State, a map of named parameters serialised as a hex
 * string in request parameter p1, plus a second state in p2 while the wizard runs. Because of
 * this, every link and form carries the full selection, column masks, sort order and row limit.
 * doShow decodes the state, optionally rebuilds it from the advanced form or the finishing wizard
 * step, and then dispatches to database management, a counter list, the wizard, the advanced form
 * or the main menu. Columns are addressed both by position 0–6 and by the matching bit in pow2,
 * and these positions line up with the headings arrays and with the row arrays returned by the
 * counter iterator. When the state carries a download flag, setHeaders switches the response to a
 * CSV attachment and showList writes semicolon-separated lines instead of HTML.
 */
package mvx.os.wm.html.servlet;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;

import mvx.os.wm.api.ASupervisor;

public class ShowPersistentCounters extends GenericSView {
	/**
	 * Bit flags, one per column position 0–6 in the order Type, Data 1, Data 2, User, Count,
	 * First, Latest. View, sum and sort settings are combinations of these, e.g.
	 * C_SUBTYPE|C_COUNT|C_LAST = 2+16+64 = 82.
	 */
	private final static int	C_TYPE=1, C_SUBTYPE=2, C_PARAM=4, C_USID=8, C_COUNT=16, C_FIRST=32, C_LAST=64;
	/**
	 * Maps a column position to its bit, so pow2[i] is the flag for colHeads[i] and for row[i] of
	 * a listed counter; indexOfPow2 does the reverse lookup.
	 */
	private final static int[]	pow2= {C_TYPE, C_SUBTYPE, C_PARAM, C_USID, C_COUNT, C_FIRST, C_LAST};
	/**
	 * Counter type codes used as the type selection. typeDescriptions and colHeadsTypes must stay
	 * index-aligned with this array, since the delete form, the type combo and resolveColHeads
	 * pair them by index.
	 */
	private final static String[]	types=    {"JOB", "PGM", "DB" , "AUTH", "ERROR"};
	private final static String[]	typeDescriptions= {"Jobs", "Programs", "Database tables", "Authentications", "Error message occurances"};
	/**
	 * Generic headings, used when no known type is selected. A heading of NOTUSED makes the column
	 * editors skip that column, as for the third column of error counters.
	 */
	private final static String[]	colHeads=  {"Type", "Data 1", "Data 2", "User", "Count", "First", "Latest"};
    private final static String[]   colHeadsDB=  {"Type", "Table", "Index", "User", "Access count", "First access", "Latest access"};
    private final static String[]   colHeadsJob=  {"Type", "Job name", "Successful", "User", "Run count", "First run", "Latest run"};
    private final static String[]   colHeadsPgm=  {"Type", "Pgm name", "Successful", "User", "Run count", "First run", "Latest run"};
    private final static String[]   colHeadsAuth=  {"Type", "Source", "Successful", "User", "Count", "First", "Latest"};
    private final static String[]   colHeadsError=  {"Type", "ID", "NOTUSED", "User", "Count", "First", "Latest"};
    /**
     * Indexed like types, so colHeadsTypes[i] gives the headings for types[i].
     */
    private final static String[][] colHeadsTypes=  {colHeadsJob, colHeadsPgm, colHeadsDB, colHeadsAuth, colHeadsError};
	/**
	 * Wizard step titles. The step number stored under the wiz parameter indexes this array, and
	 * its last index (3) is the step whose Next ends the wizard.
	 */
	private final static String[]	wizardSteps= {"Select type", "Select data", "Select columns", "Select sorting"};
	
	/**
	 * Clearing adv, wiz, list and manage makes doShow fall through to showMainMenu, while the
	 * selections, masks and sort kept in p1 survive.
	 */
	protected String getServletMenuTitle(String addr, int port) {
		final State state= new State(req.getParameter("p1"));
		return cmdLink("persistent", "Persistent Counters", 
				state
				.setParam("adv", null)
				.setParam("wiz", null)
				.setShowList(null)
				.setParam("manage", null).toHexStr());
	}
	/**
	 * The third entry, the database management link, is only created when requestLevel is 1,
	 * matching the check in doShow before manageDatabase runs.
	 */
	protected String[] getServletMenu(String addr, int port) {
		final String[] cmd;
		if (requestLevel==1)
			cmd= new String[3];
		else
			cmd= new String[2];
		final String wizStateStr;
		State state= new State(req.getParameter("p1"));
		// Re-evaluating the advanced form and the wizard submission here lets the menu links start
		// from the same state that doShow rebuilds for the page.
		if (req.getParameter("setuserview")!=null)
			state= parseUserView(state);
		wizStateStr= req.getParameter("p2");
		final State wizState= wizStateStr==null? null: new State(wizStateStr);
		// isLastWizardState also applies the submitted step input to wizState, so a finished
		// wizard replaces the p1 state.
		if (isLastWizardState(wizState))
			state= wizState;
		// Each link works on a copy, so setting or clearing parameters for one link does not alter
		// the state used for the next one.
		cmd[0]= cmdLink("persistent", "Selection wizard", 
				state.copy().setParam("wiz", "0").setParam("adv", null).setShowList(null).setParam("manage", null).toHexStr());
		// Once a list is shown, and its name does not start with _DELET, the advanced link is
		// labelled as modifying that selection; both labels build the same advanced-form state.
		if (state.getShowList()!=null && !state.getShowList().startsWith("_DELET")) {
			cmd[1]= cmdLink("persistent", "Modify selection (advanced)",
				state.copy().setParam("adv", "y").setParam("wiz", null).setShowList(null).setParam("manage", null).toHexStr());
		} else
			cmd[1]= cmdLink("persistent", "Advanced selection", 
					state.copy().setParam("adv", "y").setParam("wiz", null).setShowList(null).setParam("manage", null).toHexStr());
		if (requestLevel==1)
			cmd[2]= cmdLink("persistent", "Manage counters database", new State().setParam("manage", "menu").toHexStr());
		return cmd;
	}
	/**
	 * Returns true only when the headers were changed to a CSV download, which needs both the
	 * download flag and a list name in the state; showList then writes that same state as
	 * semicolon-separated text.
	 */
	protected boolean setHeaders() {
		final State state= new State(req.getParameter("p1"));
		if (state.getParam("download")!=null && state.getShowList()!=null) {
			// Then we change the headers to a csv file request and download the table as csv data
			// Generate a file name.
			final SimpleDateFormat ymd8hms6= new SimpleDateFormat("yyyyMMdd-HHmmss");
			final String time= ymd8hms6.format(new Date());
			// The name is the list name plus a yyyyMMdd-HHmmss stamp; after the replacements
			// below, a list named "Jobs, 100 most occuring" starts as Jobs--100-most-occuring-.
			String file= state.getShowList()+"-"+time+".csv";
			// Replace commas and spaces in the file name.
			file= file.replace(',','-');
			file= file.replace(' ','-');
			res.setContentType("text/csv");
			res.setHeader("Content-Disposition", "attachment; filename=\""+file+"\"");
			return true;
		}
		return false;
	}
	/**
	 * Checks if the passed state is a wizard state and the last of the available wizard states.
	 * On "next" the input of the current step is applied to the state, on "previous" the step is moved back.
	 */
	private boolean isLastWizardState(State wizState) {
		// Stays -1 when there is no wizard state or no wiz step, so the method then returns false.
		int step= -1;
		if (wizState!=null) {
			if (wizState.getParam("wiz")!=null) {
				step= Integer.parseInt(wizState.getParam("wiz"));
				// The step is not advanced here; showWizardMenu increments it for the same nextwiz
				// request, so this switch parses the form of the step the user just completed.
				if (req.getParameter("nextwiz")!=null) {
					switch (step) {
						case 0:
							parseTypeSelection(wizState);
							break;
						case 1:
							parseDataSelection(wizState);
							break;
						case 2:
							parseColumnSelection(wizState);
							parseGroupingSelection(wizState);
							break;
						case 3:
							parseSorting(wizState);
							// Finishing the wizard: the list name makes doShow call showList, and
							// clearing wiz keeps the wizard from showing again. The local step is
							// still 3, so the method returns true.
							wizState.setShowList("Wizard configured page");
							wizState.setParam("wiz", null);
							break;
					}
				} else
				if (req.getParameter("prevwiz")!=null) {
					// Going back never goes below step 0. Inputs of the current page are not
					// parsed on Previous, so changes made there are dropped.
					if (step>0) {
						step--;
						wizState.setParam("wiz", String.valueOf(step));
					}
				}
			}
		}
		// With Previous from step 3, the decremented step 2 makes this false, so the wizard page
		// is shown again rather than the list.
		return step==wizardSteps.length-1;
	}
	
	void doShow() {
		ASupervisor aSuper= null;
		try {
 			aSuper= new ASupervisor();
			aSuper.check();
			
			String stateStr= req.getParameter("p1");
			State state= new State(stateStr);
			// Submitting the advanced form (setuserview button) replaces the incoming p1 state
			// with one built from the form fields alone.
			if (req.getParameter("setuserview")!=null)
				state= parseUserView(state);

			
			// The wizard state is always present in param p2, when wizard active
			final String wizStateStr;
			wizStateStr= req.getParameter("p2");
			State wizState= wizStateStr==null? null: new State(wizStateStr);
			if (isLastWizardState(wizState))
				state= wizState;

			
			// Order matters: management first, then a list, then the wizard, the advanced form and
			// the main menu. A state with a list name is listed even if adv is also set, as with
			// the state from parseUserView.
			if (state.getParam("manage")!=null) {
				// Management requests at any other request level produce no output.
				if (requestLevel==1)
					manageDatabase(aSuper, state);
			} else
			if (state.getShowList()!=null)
				showList(aSuper, state);
			else{
				// Per-row commands only belong to a list; clearing them keeps menus and forms from
				// passing them on to the states built from this one.
				state.setCommands(null);
				if (state.getParam("wiz")!=null) {
					// No wizard state submitted yet, so start from a copy of the current state
					if (wizState==null)
						wizState= state.copy();
					
					showWizardMenu(aSuper, state, wizState);
				} else 
				if (state.getParam("adv")!=null) {
					showAdvancedMenu(aSuper, state);
				} else
					showMainMenu(aSuper, state);
			}

		} catch (Exception ioe_) {
			// Exceptions from decoding, parsing or supervisor calls end here: the stack trace goes
			// to standard error and the page shows a short message.
			ioe_.printStackTrace();
			println("Does not compute.");
		}
	    if (aSuper!=null)
	    	aSuper.release();
	}

	/**
	 * Each confirm step renders a form whose hidden p1 carries the same state with manage switched
	 * to the matching do command, so nothing is changed until the second submit.
	 */
	private void manageDatabase(ASupervisor aSuper, State state) {
		head("Manage counters database");
		String manageCommand= state.getParam("manage");
		if (manageCommand.equals("menu")) {
			showDeletePropertyForm(aSuper);
			ruler();
			showCreateBackupForm(aSuper);
			showBackupList(aSuper);
		} else
		if (manageCommand.equals("dobackup")) {
			performBackup(aSuper);
		} else
		if (manageCommand.equals("confresback")) {
			confirmRestoreBackup(aSuper, state);
		} else
		if (manageCommand.equals("confdelback")) {
			confirmDeleteBackup(aSuper, state);
		} else
		if (manageCommand.equals("doresback")) {
			performRestoreBackup(aSuper, state);
		} else
		if (manageCommand.equals("dodelback")) {
			performDeleteBackup(aSuper, state);
		} else
		if (manageCommand.equals("confdelprop")) {
			confirmPropertyDelete(aSuper, state);
		} else
		if (manageCommand.equals("dodelprop")) {
			performPropertyDelete(aSuper, state);
		} else {
			printBig("Hmmm... I didn't really get that. Try again!");
		}
		
	}

	/**
	 * The type combo is named p1, so the chosen option value is the whole state:
	 * manage=confdelprop plus, except for the first option, a type selection. User and date go as
	 * plain fields and are read by confirmPropertyDelete.
	 */
	private void showDeletePropertyForm(ASupervisor aSuper) {
		startTable();
		startForm("persistent");
		newRow();
		printColNB("Remove counters");
		endRow();
		newRow();
		State deleteByType= new State().setParam("manage", "confdelprop");
		String[] typeVals= new String[types.length+1];
		String[] typeTexts= new String[types.length+1];
		// Index 0 is the "All counters" option, so the remaining options are shifted by one
		// against types and typeDescriptions.
		for (int i= 0; i<=types.length; i++) {
			if (i==0) {
				typeVals[i]= deleteByType.toHexStr();
				typeTexts[i]= "All counters";
			} else {
				typeVals[i]= deleteByType.copy().select(0, types[i-1]).toHexStr();
				typeTexts[i]= typeDescriptions[i-1];
			}
		}

		printColNB("&nbsp;&nbsp;&nbsp;&nbsp;Type:");
		printColNB(inputComboTitle("p1", typeVals, typeTexts, 0));
		endRow();
		newRow();
		printColNB("&nbsp;&nbsp;&nbsp;&nbsp;User:");
		printColNB(inputText("usid", "", 15, 30));
		endRow();
		newRow();
		printColNBSpan("&nbsp;&nbsp;&nbsp;&nbsp;Up to Date (inclusive)", 2);
		endRowNewRow();
		printColNB("&nbsp;&nbsp;&nbsp;&nbsp;(YYYY MM DD)");
		final SimpleDateFormat sdf= new SimpleDateFormat("yyyyMMdd");
		// Pre-fills the date fields from the yyyyMMdd string: characters 0–4 are the year, 4–6 the
		// month and the rest the day.
		final String now= sdf.format(new Date());
		printColNB(inputText("year", now.substring(0, 4), 4, 4)+"&nbsp;"+
				inputText("month", now.substring(4, 6), 2, 2)+"&nbsp;"+
				inputText("day", now.substring(6), 2, 2));
		printColNB("&nbsp;&nbsp;&nbsp;&nbsp;"+inputSubmit("remove", "Remove"));
		endRow();
		endForm();
		endTable();
	}
	
	/**
	 * The comment field and the hidden p1 (manage=dobackup) reach performBackup through doShow and
	 * manageDatabase.
	 */
	private void showCreateBackupForm(ASupervisor aSuper) {
		startForm("persistent");
		final State linkState= new State().setParam("manage", "dobackup");
		startTable();
		newRow();
		printColNB("Backup counters database");
		endRow();
		newRow();
		printColNB("&nbsp;&nbsp;&nbsp;&nbsp;Comment:");
		printColNB(inputText("comment", "", 30, 120));
		printColNB("&nbsp;&nbsp;&nbsp;&nbsp;"+inputSubmit("manage", "Create backup"));
		endRow();
		println(inputHidden("p1", linkState.toHexStr()));
		endForm();
		endTable();
	}

	private void showBackupList(ASupervisor aSuper) {
		Enumeration en= null;
		try {
			// A failed listing is treated like having no backups, so the page shows the "No
			// backups created" branch.
			en= aSuper.listBackups();
		} catch (IOException ioe) {
		}
		
		if (en!=null) {
			final State linkState= new State();
			printbr("");
			startTableBorder();
			newRow();
			printColHeadAttr("Date & Time", "width=270");
			printColHead("Size");
			printColHead("Comment");
			printColHeadSpan("Command", 2);
			endRow();
			// The enumeration is read in groups of three: name, comment, size. A missing trailing
			// comment or size shows as empty.
			while (en.hasMoreElements()) {
				newRow();
				final String backupName= (String) en.nextElement();
				String comment= "";
				if (en.hasMoreElements())
					comment= (String) en.nextElement();
				String size= "";
				if (en.hasMoreElements())
					size= (String) en.nextElement();
				printColNB(backupName+" &nbsp;");
				printColNB(size+" &nbsp;");
				printColNB(escape(comment)+" &nbsp;");
				// linkState is reused for every row. Each parameter is overwritten before the
				// links are encoded, so every link carries the values of its own row.
				linkState.setParam("backconf", backupName);
				linkState.setParam("backcomment", comment);
				printColNB(cmdLink("persistent", "restore", linkState.setParam("manage", "confresback").toHexStr())+" &nbsp;");
				printColNB(cmdLink("persistent", "delete", linkState.setParam("manage", "confdelback").toHexStr())+" &nbsp;");
				endRow();
			}
			endTable();
		} else {
			printbr("");
			startTable();
			printColNB("No backups created");
			endTable();
		}
	}
	/**
	 * The header is flushed before the backup call so it appears while the call runs. A null file
	 * name and an IOException produce different failure messages.
	 */
	private void performBackup(ASupervisor aSuper) {
		// trim on a missing comment parameter throws NullPointerException, which ends in doShow's
		// catch.
		String comment= req.getParameter("comment").trim();
		printBig("Creating a new backup...");
		startTable();
		newRow();
		printColNB("Comment");
		printColNB("= '"+escape(comment)+"'");
		endRow();
		endTable();
		
		flush();
		
		try {
			String fileName= aSuper.backupCounters(comment);
			printbr("");
			if (fileName!=null)
				println("New backup created at: "+fileName);
			else
				println("Backup failed! (server side issue, disk resource related or derby DBM related)");
		} catch (IOException ioe) {
			printbr("");
			println("Backup failed! (client communication)");
		}
	}
	private void confirmRestoreBackup(ASupervisor aSuper, State state) {
		confirmBackup(state, "Confirm restore of backup", "doresback", "Restore");
	}
	private void confirmDeleteBackup(ASupervisor aSuper, State state) {
		confirmBackup(state, "Confirm delete of backup", "dodelback", "Delete");
	}
	/**
	 * Shared by restore and delete: shows the backup name and comment from the state and posts the
	 * same state back with manage set to newState (doresback or dodelback).
	 */
	private void confirmBackup(State state, String title, String newState, String buttonText) {
		printBig(title);
		startTable();
		newRow();
		printColHead("Date & Time");
		printColHead("= '"+state.getParam("backconf")+"'");
		endRow();
		newRow();
		printColHead("Comment");
		printColHead("= '"+state.getParam("backcomment")+"'");
		endRow();
		endTable();
		startForm("persistent");
		print(inputHidden("p1", state.setParam("manage", newState).toHexStr()));
		print(inputSubmit("delete", buttonText));
		endForm();
	
	}
	/**
	 * The title is flushed before restoreBackup so it shows during the call; a false result and an
	 * IOException are reported with different messages.
	 */
	private void performRestoreBackup(ASupervisor aSuper, State state) {
		String name= state.getParam("backconf");
		String comment= state.getParam("backcomment");
		printBig("Restoring backup: "+name+" '"+comment+"'");
		printbr("");
		flush();
		boolean success;
		try {
			success= aSuper.restoreBackup(name);
			if (success) {
				printbr("");
				print("Restored "+name+" '"+comment+"'");
			} else {
				printbr("");
				print("Failed to restore "+name+" '"+comment+"'");
			}
		} catch (IOException ioe) {
			printbr("");
			printBig("Failed to restore "+name+" (communication error)");
		}
	}
	private void performDeleteBackup(ASupervisor aSuper, State state) {
		String name= state.getParam("backconf");
		String comment= state.getParam("backcomment");
		printBig("Deleting backup: "+name+" '"+comment+"'");
		printbr("");
		flush();
		boolean success;
		try {
			success= aSuper.deleteBackup(name);
			if (success) {
				printbr("");
				print("Deleted "+name+" '"+comment+"'");
			} else {
				printbr("");
				print("Failed to delete "+name+" '"+comment+"'");
			}
		} catch (IOException ioe) {
			printbr("");
			printBig("Failed to delete "+name+" (communication error)");
		}
	}
	private void confirmPropertyDelete(ASupervisor aSuper, State state) {
		// Empty user input leaves the user selection unset, so removeCounters receives null for
		// it.
		String usid= req.getParameter("usid").trim();
		if (usid.length()>0)
			state.selectUsid(usid);
		String yearStr= req.getParameter("year").trim();
		String monthStr= req.getParameter("month").trim();
		String dayStr= req.getParameter("day").trim();
		// The date is only registered if any of the three fields has text. If any of them then
		// fails to parse, the page shows "Malformed date." and no confirmation form.
		if (yearStr.length()>0||monthStr.length()>0||dayStr.length()>0) {
			// Then we are registering a date.
			try {
				int year= Integer.parseInt(yearStr, 10);
				int month= Integer.parseInt(monthStr, 10)-1; // Java counts months 0-11
				int day= Integer.parseInt(dayStr);
				Calendar calInst= Calendar.getInstance();
				// The time is set to the last millisecond of the chosen day so "Up to Date
				// (inclusive)" covers that whole day. The default Calendar is lenient, so a day
				// such as 32 rolls into the next month instead of failing.
				calInst.set(year, month, day, 23, 59, 59);
				calInst.set(Calendar.MILLISECOND, 999);
				long dateMS;
				dateMS= calInst.getTimeInMillis();
				Timestamp ts= new Timestamp(dateMS);
				// Stored in Timestamp.toString form (yyyy-mm-dd hh:mm:ss.fffffffff) and passed
				// unchanged to removeCounters by performPropertyDelete.
				state.setParam("todate", ts.toString());
			} catch (Exception e) {
				printBig("Malformed date.");
				return;
			}
		}
		printPropertySelection("Confirm removal of", state);
		
		startForm("persistent");
		print(inputHidden("p1", state.setParam("manage", "dodelprop").toHexStr()));
		print(inputSubmit("delete", "Delete"));
		endForm();
	}
	/**
	 * Only the type and user selections and todate are passed; subtype and param are null in this
	 * call. A negative result counts as failure, otherwise it is the number of removed entries.
	 */
	private void performPropertyDelete(ASupervisor aSuper, State state) {
		printPropertySelection("Removing", state);
		printbr("");
		flush();
		int rc= -1;
		try {
			rc= aSuper.removeCounters(state.getSelects()[0], null, null, state.getSelects()[3], state.getParam("todate"));
			if (rc>=0)
				print("Removed "+rc+" counter entries");
			else
				print("Remove failed.");
		} catch (IOException ioe) {
			printbr("");
			printBig("Failed to perform deletion! (communication error)");
		}
	}
	
	private void printPropertySelection(String text, State state) {
		// "ALL counters" is printed only when type, user and date are all unset; otherwise there
		// is one row per criterion that is present.
		if (state.getSelects()[0]==null && state.getSelects()[3]==null && state.getParam("todate")==null) {
			printBig(text+" ALL counters");
		} else {
			printBig(text+" counters:");
			startTable();

			if (state.getSelects()[0]!=null) {
				newRow();
				printColHead("Type");
				printColHead("= '"+state.getSelects()[0]+"'");
				endRow();
			}
			if (state.getSelects()[3]!=null) {
				newRow();
				printColHead("User");
				printColHead("= '"+state.getSelects()[3]+"'");
				endRow();
			}
			if (state.getParam("todate")!=null) {
				newRow();
				printColHead("To date");
				printColHead("= "+state.getParam("todate"));
				endRow();
			}
			endTable();
		}		
	}
	/**
	 * baseState is written back unchanged as p1 and the wizard state as p2, so the page the wizard
	 * started from is kept while each step edits only p2.
	 */
	private void showWizardMenu(ASupervisor aSuper, State baseState, State state) {
		head("Selection Wizard.");

		int step= Integer.parseInt(state.getParam("wiz"));
		//------------------------------------------------
		// Step 1: Advance to the next wizard step if requested
		//------------------------------------------------
		if (req.getParameter("nextwiz")!=null) {
			// isLastWizardState has already applied this step's inputs to the same state object,
			// so advancing here shows the form of the following step.
			step++;
			state.setParam("wiz", String.valueOf(step));
		}
		//------------------------------------------------
		// Step 2: Display the selections as the status line
		//------------------------------------------------
		printbr("Step "+(step+1)+" of "+wizardSteps.length);
			
		startTable();
		for (int i= 0; i<wizardSteps.length; i++) {
			if (i>0)
				printColNB("->");
			if (i==step)
				printColHead(wizardSteps[i]);
			else
				printColNB(wizardSteps[i]);
		}
		endTable();
		
		//------------------------------------------------
		// Step 3: Display the selection table for wizard step n (n=0,1...)
		//------------------------------------------------
		startForm("persistent");
		// Headings are resolved from the state's type, so once step 0 picks a type, later steps
		// use that type's labels, such as Table and Index for DB.
		final String[] heads= resolveColHeads(state);
		print(inputHidden("p1", baseState.toHexStr()));
		print(inputHidden("p2", state.toHexStr()));

		// Each step shows a summary of the earlier choices above the form for the current one.
		switch (step) {
			case 0:
				configureTypeSelection(state);
				break;
			case 1:
				showTypeSelection(state);
				printbr("");
				configureDataSelection(state, heads);
				break;
			case 2:
				showDataSelection(state, heads);
				printbr("");
				configureViewColumns(state, heads);
				configureGroupedColumns(state, heads);
				break;
			case 3:
				showDataSelection(state, heads);
				showViewColumns(state, heads);
				printbr("");
				configureSortOrder(state, true, heads);
				break;
		}
		printbr("");
		startTable();
		if (step>0) {
			printColNB(inputSubmit("prevwiz", "Previous"));
			printColNB("&nbsp;&nbsp;&nbsp;");
		}
		printColNB(inputSubmit("nextwiz", "Next"));
		endTable();
		endForm();		
	}

	/**
	 * For the generic headings, a view mask of 82 lists 'Data 1', 'Count' and 'Latest', separated
	 * by commas.
	 */
	private void showViewColumns(State state, String[] heads) {
		startTable();
		printColHead("Column selection:");
		if (state.getViewColumns()==0)
			printColNB("No columns selected");
		else {
			boolean crt= false;
			for (int i= 0; i<heads.length; i++) {
				int iv= pow2[i];
				if ((iv&state.getViewColumns())!=0) {
					if (crt)
						printColNB(",");
					printColNB("'"+heads[i]+"'");
					crt= true;
				}
			}
		}
		endTable();
		
	}
	private void showTypeSelection(State state) {
		startTable();
		printColHead("Type selection: ");
		String[] selects= state.getSelects();
		if (selects!=null && selects[0]!=null) {
			printColNB("=");
			printColNB("'"+selects[0]+"'");
		} else
			printColNB("No selection");
		endTable();
	}
	/**
	 * Prints heading = value for each of the four selections that is set; getSelects returns them
	 * in type, subtype, param, user order, matching heads 0–3.
	 */
	private void showDataSelection(State state, String[] heads) {
		final String[] selects= state.getSelects();
		startTable();
		printColHead("Data selection:");
		if (!allIsNull(selects)) {
			for (int i= 0; i<selects.length; i++) {
				if (selects[i]!=null) {
					printColNB(heads[i]);
					printColNB("=");
					printColNB("'"+selects[i]+"'");
				}
			}
		} else
			printColNB("No selection");
		endTable();
	}
	
	/**
	 * True for null, empty or all-null arrays.
	 */
	private boolean allIsNull(String[] s) {
		if (s==null || s.length==0)
			return true;
		for (int i= 0; i<s.length; i++)
			if (s[i]!=null)
				return false;
		return true;
	}
	
	private void configureTypeSelection(State state) {
		startTable();
		newRow();
		printColHead("Type Selection");
		endRow();
		
		final String[] selections= state.getSelects();

		newRow();
		printColNB(colHeads[0]);
		// The first option has an empty value, so choosing "*" clears the type selection, because
		// setParam removes empty values.
		String[] _types= {"", types[0], types[1], types[2], types[3], types[4]};
		String[] texts= {"*", typeDescriptions[0], typeDescriptions[1], typeDescriptions[2], typeDescriptions[3], typeDescriptions[4]};
		// With no type selected, resolveSelected matches the empty first entry, so "*" is
		// preselected.
		final int selectedIndex= selections==null? 0: resolveSelected(selections[0], _types);
		printColNB(inputComboTitle("select0", _types, texts, selectedIndex));
		endRow();
		endTable();
		printbr("");
	}
	
	/**
	 * Renders the input fields for the data selections and the max rows limit.
	 */
	private void configureDataSelection(State state, String[] heads) {
		startTable();
		newRow();
		printColHead("Data Selection");
		endRow();
		
		final String[] selections= state.getSelects();

		// Starts at 1 because the type (selection 0) has its own combo. getSelects always returns
		// four entries, so only heads 1–3 are used here.
		for (int i= 1; i<selections.length; i++) {
			if (heads[i].equals("Not used"))
				continue; // Skip if not in use.
			newRow();
			// Unused selections are not shown
			if (!heads[i].equals("NOTUSED")) {
				printColNB(heads[i]);
				// Columns headed Successful or Source get fixed value lists, with "*" (empty,
				// meaning no filter) first; other columns are free text.
				if (heads[i].equals("Successful")) {
					final String[] values= {"", "OK", "FAIL"};
					final int selectedIndex= resolveSelected(selections[i], values);
					printColNB(inputComboTitle("select"+i, values, new String[]{"*", "Yes", "No"}, selectedIndex));
				} else if (heads[i].equals("Source")) {
					String[] values= {"", "API", "Console", "Client", "MIBatch", "MovexBE", "ServerView"};
					final int selectedIndex= resolveSelected(selections[i], values);
					printColNB(inputComboTitle("select"+i, values, new String[]{"*", "External API", "Console", "Client", "Movex API", "Movex Internal", "ServerView"}, selectedIndex));
				} else
					printColNB(inputText("select"+i, selections[i]==null? "": selections[i], 15, 30));
			}
			endRow();
		}
		
		newRow();
		printColNB("Max rows");
		final String[] values= {"-1",  "10", "50", "100", "500"};
		// Falls back to index 2 ("50") when no maxrows is stored, since this value list has no
		// empty entry to match a null.
		final int selectedIndex= resolveSelected(state.getParam("maxrows"), values, 2);
		printColNB(inputComboTitle("maxrows", values, new String[]{"No limit", "10", "50", "100", "500"}, selectedIndex));
		endRow();
		endTable();
		printbr("");
	}
	private int resolveSelected(String value, String[] values) {
		return resolveSelected(value, values, 0);
	}
	/**
	 * A null value matches the first null or empty entry; other values need an exact match. For
	 * example, "100" in the maxrows list gives 3, and an unknown value gives defaultIdx.
	 */
	private int resolveSelected(String value, String[] values, int defaultIdx) {
		if (values==null)
			return defaultIdx;
		for (int j= 0; j<values.length; j++) {
			if (value==null) {
				// Then we need to take also the empty strings...
				if (values[j]==null || values[j].length()==0)
					return j;
			} else
			if (values[j]!=null && values[j].equals(value)) {
				return j;
			}
		}
		return defaultIdx;
	}
	/**
	 * One checkbox per column, named show<i> and checked when pow2[i] is in the view mask;
	 * parseColumnSelection reads them back by the same index.
	 */
	private void configureViewColumns(State state, String[] headings) {
		startTable();
		newRow();
		printColHead("Displayed columns");
		endRow();
		for (int i= 0; i<headings.length; i++) {
			if (headings[i].equals("NOTUSED"))
				// Not used column, skip this!
				continue;
			
			newRow();
			printColNB(headings[i]);
			printColNB(inputCheck("show"+i, (state.getViewColumns()&pow2[i])!=0));
			endRow();
		}
		endTable();
		printbr("");
	}
	
	private void configureGroupedColumns(State state, String[] headings) {
		startTable();
		newRow();
		printColHead("Group by columns");
		endRow();
		// Only the four data columns can be grouped; counts and dates are not offered.
		for (int i= 0; i<4; i++) {
			if (headings[i].equals("NOTUSED")) {
			    // If not used...
			    continue; 
			}
			
			newRow();
			printColNB(headings[i]);
			// Checked means grouped, i.e. the bit is absent from the sum mask;
			// parseGroupingSelection stores the complement of the checked boxes.
			printColNB(inputCheck("grp"+i, (state.getSumColumns()&pow2[i])==0));
			endRow();
		}
		endTable();
		printbr("");		
	}
	private void configureSortOrder(State state, boolean showColsFromStateViewOnly, String[] heads) {
		startTable();
		newRow();
		printColHead("Sort");
		endRow();

		int maxSorts= 3;
		String[] sortHeadings, sortValues;
		// In the wizard, only displayed columns can be sort keys. Option values are the column
		// bits, with "0" for none.
		if (showColsFromStateViewOnly) {
			ArrayList h= new ArrayList();
			ArrayList v= new ArrayList();
			h.add("");
			v.add("0");
			for (int i= 0; i<heads.length; i++) {
				int iv= pow2[i];
				if ((iv&state.getViewColumns())!=0) {
					h.add(heads[i]);
					v.add(String.valueOf(iv));
				}
			}
			sortHeadings= (String[]) h.toArray(new String[h.size()]);
			sortValues=   (String[]) v.toArray(new String[v.size()]);
			// Allows at most three sort rows and no more than the number of options including the
			// blank one: with one displayed column there are two options and two rows.
			maxSorts= Math.min(sortHeadings.length, maxSorts);
		} else {
			// The advanced form offers every column regardless of the view mask; parseSorting
			// later drops any key whose column is not displayed.
			sortHeadings= new String[] {"", heads[0], heads[1], heads[2], heads[3], heads[4], heads[5], heads[6]};
			sortValues= new String[] {"0", "1", "2", "4", "8", "16", "32", "64"};
		}
		final int[] sort= state.getSort();
		for (int k= 0; k<maxSorts; k++ ) {
			newRow();
			printColNB("Sort "+(k+1));
			// Sort row k preselects the k-th stored key, or the blank option when fewer keys are
			// stored.
			final int selectedIndex= sort==null || k>=sort.length? 0: resolveSelected(String.valueOf(sort[k]), sortValues);
			printColNB(inputComboTitle("sort"+k, sortValues, sortHeadings, selectedIndex));
			endRow();
		}
		endTable();
		printbr("");
	}
	/**
	 * Each entry is its own form carrying a preset list state in p1, built from a copy of the
	 * current state, so pressing Show opens that list directly.
	 */
	private void showMainMenu(ASupervisor aSuper, State state) {
		head("Counters Menu");
		startTable();
		newRow();
		startForm("persistent");
		State listUsersState= state.copy().setShowList("Users").clearSelects();
		listUsersState.setCommands(new String[] {"Activity History", "userhis", "Authentications", "userauth"});
		// Users: type, subtype and param go into the sum mask, leaving the user as the only
		// grouping column. Only User is shown, and each row gets History and Authentications
		// commands.
		listUsersState.setSumColumns(C_TYPE|C_SUBTYPE|C_PARAM).setSort(new int[] {C_USID}).setViewColumns(C_USID);
		print(inputHidden("p1", listUsersState.toHexStr()));
		printColNBSpan("Users", 2);
		printColNB(inputSubmit("show", "Show"));
		endForm();
		endRow();
		
		newRow();
		startForm("persistent");
		final State authByUsersState= state.copy().setShowList("Authentications").clearSelects().selectType("AUTH");
		authByUsersState.setSumColumns(0).setSort(new int[] {C_USID}).setViewColumns(C_USID|C_PARAM|C_COUNT|C_LAST);
		printColNB("Authentications sorted by User ");
		printColNB(intputComboAllFailedOk(authByUsersState));
		printColNB(inputSubmit("show", "Show"));
		endForm();
		endRow();

		newRow();
		startForm("persistent");
		final State authByUsersLatest= state.copy().setShowList("Authentications").clearSelects().selectType("AUTH");
		authByUsersLatest.setSumColumns(0).setSort(new int[] {C_LAST, C_USID}).setViewColumns(C_USID|C_PARAM|C_COUNT|C_LAST);
		printColNB("Authentications sorted by Latest, User");
		printColNB(intputComboAllFailedOk(authByUsersLatest));
		printColNB(inputSubmit("show", "Show"));
		endForm();
		endRow();

		newRow();
		printColNBSpan("&nbsp;", 3);
		endRow();

		newRow();
		startForm("persistent");
		// selectParam(null) leaves the Successful filter to the combo from intputComboAllFailedOk;
		// the list is sorted by count and capped at 100 rows.
		final State jobs= state.copy().setShowList("Jobs, 100 most occuring").clearSelects().selectType("JOB").selectParam(null);
		jobs.setSumColumns(C_USID|C_PARAM).setSort(new int[] {C_COUNT}).setViewColumns(C_SUBTYPE|C_COUNT|C_LAST).setParam("maxrows", "100");
		printColNB("Jobs, 100 most occuring");
		printColNB(intputComboAllFailedOk(jobs));
		printColNB(inputSubmit("show", "Show"));
		endForm();
		endRow();
		
		newRow();
		startForm("persistent");
		final State crashPgms= state.copy().setShowList("Programs, 100 most occuring").clearSelects().selectType("PGM").selectParam(null);
		crashPgms.setSumColumns(C_USID|C_PARAM).setSort(new int[] {C_COUNT}).setViewColumns(C_SUBTYPE|C_COUNT|C_LAST).setParam("maxrows", "100");
		printColNB("Programs, 100 most occuring");
		printColNB(intputComboAllFailedOk(crashPgms));
		printColNB(inputSubmit("show", "Show"));
		endForm();
		endRow();

		newRow();
		printColNBSpan("&nbsp;", 3);
		endRow();

		newRow();
		startForm("persistent");
		final State dbs= state.copy().setShowList("Table accesses, 100 most occuring").clearSelects().selectType("DB");
		dbs.setSumColumns(C_USID|C_PARAM).setSort(new int[] {C_COUNT}).setViewColumns(C_SUBTYPE|C_COUNT|C_LAST).setParam("maxrows", "100");
		// The index variant differs only by keeping param as a grouping column (sum mask C_USID
		// only) and showing it, the column that colHeadsDB labels Index.
		final State indexes= dbs.copy().setShowList("Index accesses, 100 most occuring").setSumColumns(C_USID).setViewColumns(dbs.getViewColumns()|C_PARAM);
		// The combo is named p1, so the hex state of the selected option is what gets submitted.
		final String[] vals= new String[] {dbs.toHexStr(), indexes.toHexStr()};
		final String[] texts= new String[] {"Tables", "Indexes"};
		printColNB("Database accesses, 100 most occuring");
		printColNB(inputComboTitle("p1", vals, texts, 0));
		printColNB(inputSubmit("show", "Show"));
		endForm();
		endRow();
		
		newRow();
		startForm("persistent");
		final State errors= state.copy().setShowList("Error messages, 50 most occuring").clearSelects().selectType("ERROR");
		// Error messages are sorted by count, then by subtype (the ID column for errors), and
		// limited to 50 rows.
		errors.setSumColumns(0).setSort(new int[] {C_COUNT, C_SUBTYPE}).setViewColumns(C_SUBTYPE|C_COUNT|C_FIRST|C_LAST).setParam("maxrows", "50");
		print(inputHidden("p1", errors.toHexStr()));
		printColNBSpan("Error messages, 50 most occuring", 2);
		printColNB(inputSubmit("show", "Show"));
		endForm();
		endRow();
		
		endTable();
	}
	
	/**
	 * All editors render into one form with the generic headings. The setuserview button makes
	 * doShow build the new state from these fields through parseUserView.
	 */
	private void showAdvancedMenu(ASupervisor aSuper, State state) {
		head("Advanced Menu");

		startForm("persistent");
		configureTypeSelection(state);
		configureDataSelection(state, colHeads);
		configureViewColumns(state, colHeads);
		configureGroupedColumns(state, colHeads);
		configureSortOrder(state, false, colHeads);
		print(inputHidden("p1", state.toHexStr()));
		print(inputSubmit("setuserview", "Show configured page"));
		endForm();
	}

	private void parseTypeSelection(State state) {
		// A submitted empty value clears the type selection, since setParam removes empty strings.
		if (req.getParameter("select0")!=null)
			state.select(0, req.getParameter("select0"));
	}
	/**
	 * Absent select fields leave the old selection. maxrows is always overwritten, so a missing
	 * field removes it and showList then applies no limit.
	 */
	private void parseDataSelection(State state) {
		for (int i= 1; i<4; i++)
			if (req.getParameter("select"+i)!=null)
				state.select(i, req.getParameter("select"+i));
        state.setParam("maxrows", req.getParameter("maxrows"));
	}
	/**
	 * For example, with boxes grp0 and grp3 checked, grpCols = 1|8 = 9 and the sum mask becomes ~9
	 * & 15 = 6 (Data 1 and Data 2). With all four checked it is 0, which removes the parameter.
	 */
	private void parseGroupingSelection(State state) {
		int grpCols= 0;
		for (int i= 0; i<colHeads.length; i++)
			if (req.getParameter("grp"+i)!=null)
				grpCols|= pow2[i];
		state.setSumColumns(~grpCols&0x0f);
	}
	/**
	 * A column without a checkbox (NOTUSED) never gets its bit. With none checked the mask is 0
	 * and the viewmask parameter is removed.
	 */
	private void parseColumnSelection(State state) {
		int viewCols= 0;
		for (int i= 0; i<colHeads.length; i++) {
			if (req.getParameter("show"+i)!=null)
				viewCols|= pow2[i];
		}
		state.setViewColumns(viewCols);
	}
	/**
	 * Keeps only non-zero keys whose column is displayed. For example, with view mask 18 and
	 * inputs 16, 0 and 4, only 16 survives, giving [16].
	 */
	private void parseSorting(State state) {
		final int viewCols= state.getViewColumns();
		int[] sorts= new int[3];
		int idx= 0;
		for (int i= 0; i<3; i++) {
			final String s= req.getParameter("sort"+i);
			if (s!=null && s.length()>0) {
				try {
					final int so= Integer.parseInt(s);
					if (so!=0 && (viewCols&so)!=0)
						sorts[idx++]= so;
				} catch (Exception e) {
				}
			}
		}
		// With no valid key the stored sort is left as it was; otherwise the array is trimmed to
		// the keys found.
		if (idx>0) {
			if (idx<3) {
				int[] _sorts= new int[idx];
				System.arraycopy(sorts, 0, _sorts, 0, idx);
				sorts= _sorts;
			}
			state.setSort(sorts);
		}
	}
	/**
	 * Builds a new state from the submitted user view selections.
	 */
	private State parseUserView(State orgState) {
		final State newState= new State();
		newState.setParam("adv", "y");
		newState.setShowList("User defined page");
		parseTypeSelection(newState);
		parseDataSelection(newState);
		parseColumnSelection(newState);
		parseGroupingSelection(newState);
		// parseSorting checks keys against the view mask, so it must run after
		// parseColumnSelection.
		parseSorting(newState);
		return newState;
	}

	/**
	 * Three options, all named p1: the unchanged state, and two variants filtered on param FAIL or
	 * OK. The variants drop C_PARAM from the view and sum masks, e.g. view mask 92 becomes 88.
	 */
	private String intputComboAllFailedOk(State state) {
		final String[] texts= new String[] {"All", "Failed", "Successful"};
		final String[] values= new String[3];
		values[0]= state.toHexStr();
		final State subState= state.copy().setViewColumns(state.getViewColumns()&~C_PARAM).setSumColumns(state.getSumColumns()&~C_PARAM);
		values[1]= subState.copy().setShowList(state.getShowList()+", Failed").selectParam("FAIL").toHexStr();
		// values[1] was encoded from a copy, so subState itself can be reused for the last option.
		values[2]= subState.setShowList(state.getShowList()+", Successful").selectParam("OK").toHexStr();
		return inputComboTitle("p1", values, texts, 0);
	}
	/**
	 * Returns the column headings for the chosen type...
	 */
	private String[] resolveColHeads(State state) {
		final String[] selects= state.getSelects();
		String[] heads= colHeads;
		if (selects!=null) {
			final String type= selects[0];
			if (type!=null) {
				for (int i= 0; i<types.length; i++) {
					if (types[i].equals(type)) {
						heads= colHeadsTypes[i];
						break;
					}
				}
			}
		}
		return heads;
	}
	/**
	 * Displays a list of entries as a page.
	 * 
	 * @param state all the configuration data that will be displayed as a table: columns to show, filtering, sorting of data etc.
	 */
	private void showList(ASupervisor aSuper, State state) throws IOException {
		final String[] selects= state.getSelects();
		final int[] sort= state.getSort();
		final int sumCols= state.getSumColumns();
		final String maxRowsStr= state.getParam("maxrows");
		// Without a maxrows parameter -1 is passed, the value behind the "No limit" option. An
		// unparsable value becomes 50 and is stored, so later links carry it.
		int maxRows= -1;
		if (maxRowsStr!=null) {
			try {
				maxRows= Integer.parseInt(maxRowsStr);
			} catch (Exception e) {
				maxRows= 50;
				state.setParam("maxrows", "50");
			}
		}
		final boolean isError= "ERROR".equals(state.getSelects()[0]);
		final ASupervisor.CounterIterator iter= aSuper.list(selects[0], selects[1], selects[2], selects[3], sumCols, sort, maxRows);
		final int showColsBitMask= state.getViewColumns();
		// In download mode setHeaders has already switched the response to CSV, so no heading,
		// save link or HTML table markup is written.
		final boolean download= state.getParam("download")!=null;
		if (!download) {
			head(escape(state.getShowList()));
			println(textSmall(cmdLink("persistent", "Save Table as .csv", state.copy().setParam("download", "y").toHexStr()), false));
			printbr("");
			printbr("");
		}
		startTableBorder(download);
		newRow(download);
		final String[] cmd= state.getCommands();
		final String[] heads= resolveColHeads(state);
		printColHead("No&nbsp;", download, true);
		for (int i= 0; i<colHeads.length; i++) {
			if ((pow2[i]&showColsBitMask)!=0) {
				if (!download) {
					// indexOf gives the column's position among the sort keys, shown as e.g. "
					// (2)" for the second key. Clicking a heading makes that column the first key
					// through setSortedFirst.
					final int sorted= indexOf(pow2[i], sort)+1;
					final String sortStr= sorted>=1? " ("+sorted+")": "";
					if (i==4)
						printColHead(cmdLink("persistent", heads[i]+sortStr+"&nbsp;", state.copy().setSortedFirst(i).toHexStr()), false, true);
					else
						printColHead(cmdLink("persistent", heads[i]+sortStr, state.copy().setSortedFirst(i).toHexStr()), false, false);
				} else
					printColHead(heads[i], download, i==4);
			}
		}
		if (cmd!=null && !download) {
			printColHead("Command");
		}
		endRow(download);
		int rowCount= 0;
		
		while (iter.hasNext()) {
			final String[] row= iter.nextRow();
			newRow(download);
			printCol(String.valueOf(rowCount+1)+"&nbsp;", download, true);
			// row[i] is indexed by column position, the same as pow2 and heads.
			for (int i= 0; i<7; i++) {
				if ((pow2[i]&showColsBitMask)!=0) {
					// If "Counts" column, format the counts with grouping separators
					// (only needed from 4 digits on).
					if (i==4) {
					    // Grouping separators come from the default locale, e.g. 12345 becomes
					    // 12,345 in an English locale. CSV keeps the raw number, and non-numeric
					    // text is left as it is.
					    if (!download && row[i].length()>3) {
							try {
								row[i]= NumberFormat.getInstance().format(Long.parseLong(row[i], 10));
							} catch (NumberFormatException nfe) {
							}
						}							                        						
						if (!download)
							printCol(row[i]+"&nbsp;", download, true);
						else
							printCol(row[i], download, true);
					}
					else
					if (isError && i==1 && !download) {
					    // If it is an error message column, try to resolve the message
					    // and make a link out of it if possible.
					    try {
					        // For error counters, the numeric id is formatted by
					        // ShowFNDMessage.i2s4 into a [FND...] tag for createFNDLinks; a
					        // non-numeric value is printed as plain text.
					        printCol(ShowFNDMessage.createFNDLinks(this, "[FND"+ShowFNDMessage.i2s4(Integer.parseInt(row[i]))+"]"));
					    } catch (NumberFormatException nfe) {
						    printCol(row[i], download, false);
					    }
					}					    
					else                                                
						printCol(row[i], download, false);
				}
			}
			rowCount++;

			if (cmd!=null && !download) {
				StringBuffer sb= new StringBuffer();
				// cmd holds description/command pairs, such as "Activity History" and "userhis",
				// and is read two entries at a time. Each pair becomes a link to a state built
				// from this row.
				for (int i= 0; i<cmd.length; i+=2) {
					if (i>0)
						sb.append("&nbsp;&nbsp;");
					final String desc= cmd[i];
					final String what= cmd[i+1];
					sb.append(cmdLink("persistent", desc, resolveCommandState(what, row).toHexStr()));
				}
				printCol(sb.toString(), download, false);
			}
			endRow(download);
			// Flushing every 20 rows sends long HTML lists to the browser while the iterator is
			// still being read.
			if (rowCount%20==0 && !download)
				flush();
		}
		endTable(download);
		flush();
	}
	/**
	 * True until the first field of a CSV line is written, so printCol puts ";" only between
	 * fields; newRow(true) sets it again for each line.
	 */
	boolean newRow= true;
	private void startTableBorder(boolean download) {
		if (!download)
			startTableBorder();
	}
	
	private void endTable(boolean download) {
		if (!download) 
			endTable();
	}
	private void newRow(boolean download) {
		if (download)
			newRow= true;
		else
			newRow();
	}
	/**
	 * A CSV line ends with out.println; IOExceptions while writing CSV are ignored.
	 */
	private void endRow(boolean download) {
		if (download)
			try {
				this.out.println();
			} catch (IOException ioe) {}
		else
			endRow();	
	}
	private void printCol(String s, boolean download, boolean rightAlign) {
		if (download) {
			// In CSV mode the text is written as it is, with no quoting.
			if (!newRow) {
				try {
					this.out.print((char) ';');
				} catch (IOException ioe) {}
			} else {
				newRow= false;
			}
			try {
				this.out.print(s);
			} catch (IOException ioe) {}
		} else {
			if (rightAlign) {
				printColAttr(s, "ALIGN=\"RIGHT\"");
			} else
				printCol(s);
		}		
	}
	
	private void printColHead(String s, boolean download, boolean rightAlign) {
		if (download)
			printCol(s, download, rightAlign);
		else {
			if (rightAlign) {
				printColHeadAttr(s, "ALIGN=\"RIGHT\"");
			} else
				printColHead(s);
		}
	}
	/**
	 * userhis shows everything for the row's user except the user column, newest first and capped
	 * at 100; userauth shows that user's AUTH counters. An unknown command gives an empty state,
	 * which doShow shows as the main menu.
	 */
	private State resolveCommandState(String cmd, String[] rowData) {
		final State state= new State();
		if (cmd.equals("userhis")) {
			// The user id is read at the User column's position, indexOfPow2(8) = 3.
			final String usid= rowData[indexOfPow2(C_USID)];
			// ~C_USID is -9, which keeps every column bit except User; it is stored and parsed
			// back as the string "-9".
			state.setShowList("User history for "+usid).selectUsid(usid).setViewColumns(~C_USID).setSort(new int[] {C_LAST}).setParam("maxrows", "100");
		} else
		if (cmd.equals("userauth")) {
			final String usid= rowData[indexOfPow2(C_USID)];
			state.setShowList("Authentications for "+usid).selectUsid(usid).selectType("AUTH")
			.setViewColumns(C_COUNT|C_PARAM|C_FIRST|C_LAST);
		}
		return state;
	}
	
	/**
	 * Returns the position of the lowest set bit, e.g. 16 gives 4; for the single-bit column flags
	 * this is the column index.
	 */
	public final static int indexOfPow2(int v) {
		int i= 0;
		while ((v&0x01)!=0x01) {
			v>>=1;
			i++;
		}
		return i;
	}
	/**
	 * Returns the position of v in vals, or -1 when v is absent or vals is null; showList adds 1
	 * to get the displayed sort rank.
	 */
	private static int indexOf(int v, int[] vals) {
		if (vals==null)
			return -1;
		for (int i= 0; i<vals.length; i++)
			if (vals[i]==v)
				return i;
		return -1;
	}
	/**
	 * Parameter map behind every link and form; values are Strings, except sort and cmd, which are
	 * String arrays. Setters return this for chaining. copy clones the map shallowly, but setters
	 * replace entries rather than modify arrays, so a copy's changes do not reach the original.
	 */
	private static class State {
		private HashMap parameters= null;
		public String getShowList() {
			return (String) parameters.get("list");
		}
		/**
		 * Resets the selected list type. Null or empty param clears the parameter
		 * @param list
		 * @return
		 */
		public State setShowList(String list) {
			this.setParam("list", list);
			return this;
		}
		/**
		 * Resets the sorting. Empty or null param, clears the parameter.
		 * @param sort
		 * @return
		 */
		public State setSort(int[] sort) {
			// Keys are stored as decimal strings and parsed back by getSort.
			if (sort==null || sort.length==0) {
				parameters.remove("sort");
			} else {
				final String[] s= new String[sort.length];
				for (int i= 0; i<s.length; i++) {
					s[i]= String.valueOf(sort[i]);
				}
				parameters.put("sort", s);
			}
			return this;
		}
		/**
		 * The commands are added at the root of the state transport object.
		 * @param cmd
		 */
		public State setCommands(String[] cmd) {
			if (cmd==null || cmd.length==0)
				parameters.remove("cmd");
			else
				parameters.put("cmd", cmd);
			return this;
		}
		public String[] getCommands() {
			return (String[]) parameters.get("cmd");
		}
		/**
		 * Moves the given column to the front of the sort order, keeping at most three sort columns.
		 * @param colIdx
		 */
		public State setSortedFirst(int colIdx) {
			// For example, sort [16,2,64] with colIdx 3 (bit 8) becomes [8,16,2,64], which is
			// trimmed to [8,16,2]; with colIdx 1 it becomes [2,16,64].
			final int[] sort= this.getSort();
			final int col= pow2[colIdx];
			if (sort==null || sort.length==0)
				setSort(new int[] {col});
			else {
				final LinkedList sortList= new LinkedList();
				for (int idx= 0; idx<sort.length; idx++)
					sortList.add(new Integer(sort[idx]));
				
				final Integer colInt= new Integer(col);
				// remove(Object) drops an existing entry for the same column, so it is not listed
				// twice.
				sortList.remove(colInt);
				sortList.addFirst(colInt);
				
				final int nSorts= 3;
				while (sortList.size()>nSorts)
					sortList.removeLast();
				final int[] _sort= new int[sortList.size()];
				for (int i= 0; i<_sort.length; i++)
					_sort[i]= ((Integer) sortList.get(i)).intValue();
				this.setSort(_sort);
			}
			return this;
		}
		public int[] getSort() {
			String[] s= (String[]) parameters.get("sort");
			// Returns null when no sort is stored.
			if (s==null || s.length==0)
				return null;
			int[] sort= new int[s.length];
			for (int i= 0; i<sort.length; i++)
				sort[i]= Integer.parseInt(s[i]);
			return sort;
		}
		/**
		 * A mask for telling which fields to sum up.
		 * @param colMask
		 * @return
		 */
		public State setSumColumns(int colMask) {
			// 0 removes the parameter, and a missing parameter reads back as 0.
			this.setParam("colmask", colMask==0? null: String.valueOf(colMask));
			return this;
		}
		/**
		 * A mask for telling which fields to sum up.
		 * @return
		 */
		public int getSumColumns() {
			String s= this.getParam("colmask");
			if (s==null || s.length()==0)
				return 0;
			return Integer.parseInt(s);
		}
		public State setViewColumns(int colMask) {
			this.setParam("viewmask", colMask==0? null: String.valueOf(colMask));
			return this;
		}
		public int getViewColumns() {
			String s= this.getParam("viewmask");
			if (s==null || s.length()==0)
				return 0;
			return Integer.parseInt(s);
		}
		/**
		 * Sets the selection for the given column index (0=type, 1=subtype, 2=param, 3=user).
		 * Other indexes are ignored.
		 * @param col
		 * @param value
		 * @return
		 */
		public State select(int col, String value) {
			switch (col) {
				case 0: return selectType(value);
				case 1: return selectSubtype(value);
				case 2: return selectParam(value);
				case 3: return selectUsid(value);
			}
			return this;
		}
		public State selectType(String value) {
			this.setParam("seltype", value);
			return this;
		}
		public State selectSubtype(String value) {
			this.setParam("selsubtype", value);
			return this;
		}
		public State selectParam(String value) {
			this.setParam("selparam", value);
			return this;
		}
		public State selectUsid(String value) {
			this.setParam("selusid", value);
			return this;
		}
			
		public State clearSelects() {
			selectType(null);
			selectSubtype(null);
			selectParam(null);
			selectUsid(null);
			return this;
		}
		/**
		 * Always a new four-element array in column order type, subtype, param, user; unset
		 * entries are null.
		 */
		public String[] getSelects() {
			return new String[] {getParam("seltype"), getParam("selsubtype"), getParam("selparam"), getParam("selusid")}; 
		}
		/**
		 * Null or odd-length input gives an empty state; non-hex characters make Integer.parseInt
		 * throw NumberFormatException.
		 */
		public State(String str) {
			parameters= decodeHex(str);
		}
		private State(HashMap parameters) {
			this.parameters= parameters;
		}
		public State() {
			parameters= new HashMap();
		}
		/**
		 * Overwrites or clears the parameter. Null or empty string, clears the parameter.
		 * @param name
		 * @param value
		 * @return
		 */
		private State setParam(String name, String value) {
			if (value==null || value.length()==0)
				parameters.remove(name);
			else
				parameters.put(name, (Object) value);
			return this;
		}
		private String getParam(String name) {
			return (String) parameters.get(name);
		}
		public State copy() {
			return new State((HashMap) parameters.clone());
		}
		public String toHexStr() {
			return toHex(parameters);
		}
		public String toString() {
			return toPlainString(parameters);
		}
		/**
		 * Builds name=value& pairs in HashMap iteration order, with arrays as name=[a,b]. Null
		 * values, empty strings and empty arrays are left out.
		 */
		public static String toPlainString(HashMap parameters) {
			Iterator it= parameters.entrySet().iterator();
			StringBuffer str= new StringBuffer();
			while (it.hasNext()) {
				Map.Entry entry= (Map.Entry) it.next();
				final Object value= entry.getValue();
				if (value==null)
					continue;
				if (value instanceof String) {
					String strValue= (String) value;
					if (strValue.length()>0) {
						str.append(entry.getKey()).append('=').append(strValue);
					}
				} else {
					final String[] strValue= (String[]) value;
					if (strValue.length==0) continue;
					str.append(entry.getKey()).append("=[");
					for (int i= 0; i<strValue.length; i++) {
						if (i>0)
							str.append(',');
						str.append(strValue[i]);
					}
					str.append(']');
				}
				str.append("&");
			}
			return str.toString();
		}
		
		/**
		 * Each character contributes its low 8 bits as two lower-case hex digits, e.g. "a=b&"
		 * gives 613d6226. Integer.toHexString has no leading zero, hence the padding below 16.
		 */
		public static String toHex(HashMap parameters) {
			final String str= toPlainString(parameters);
			
			final StringBuffer hexStr= new StringBuffer();
			for (int i= 0; i<str.length(); i++) {
				final int c= str.charAt(i)&0xFF;
				if (c<16)
					hexStr.append('0');
				hexStr.append(Integer.toHexString(c));
			}
			return hexStr.toString();			
		}
		/**
		 * Reverses toHex: each pair of hex digits becomes one char, then the text is split on "&"
		 * and each token at its first "=". Tokens without "=" are skipped. A value starting with
		 * "[" loses its brackets and is split on ","; "[x]" gives a one-element array.
		 */
		static HashMap decodeHex(String hex) {
			if (hex==null || hex.length()%2!=0)
				return new HashMap();
			final char[] c= new char[hex.length()/2];
			for (int i= 0; i<hex.length(); i+=2) {
				String s= hex.substring(i, i+2);
				c[i/2]= (char) Integer.parseInt(s, 16);
			}
			HashMap parameters= new HashMap();
			String s= new String(c);
			StringTokenizer st= new StringTokenizer(s, "&");
			while (st.hasMoreTokens()) {
				final String nameValue= st.nextToken();
				if (nameValue.length()==0)
					continue;
				final int idx= nameValue.indexOf('=');
				if (idx<0)
					continue;
				final String name= nameValue.substring(0, idx);
				String value= nameValue.substring(idx+1);
				if (value.startsWith("[")) // [,,,] is the format of an array
				{
					value= value.substring(1, value.length()-1);
					if (value.indexOf(',')>=0) {
						StringTokenizer st2= new StringTokenizer(value, ",");
						String[] values= new String[st2.countTokens()];
						for (int i= 0; i<values.length; i++) {
							values[i]= st2.nextToken();
						}
						parameters.put(name, values);
					} else {
						parameters.put(name, new String[] {value});
					}
				} else {
					parameters.put(name, value);
				}
			}
			return parameters;
		}
	}
	/**
	 * Option i gets values[i] and texts[i], options without a text are left out, and only the
	 * option at selectedIndex is marked SELECTED (none if the index is out of range).
	 */
	public String inputComboTitle(String name, String[] values, String[] texts, int selectedIndex) {
        String s="<SELECT NAME=\""+name+"\">";
        for (int i= 0; i<values.length; i++)
        	if (i<texts.length) {
	        	if (i!=selectedIndex)
	        		s+= "<OPTION VALUE=\""+values[i]+"\">"+texts[i]+"</OPTION>";
	        	else
    	        	s+= "<OPTION SELECTED VALUE=\""+values[i]+"\">"+texts[i]+"</OPTION>";        	
        	}
        return s;
	}

    public static final String version="$Revision: "+"/main/DEV_12/SP_12.4.6/21"+" $";
}
