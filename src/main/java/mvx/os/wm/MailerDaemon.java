/*
 * Background thread that periodically scans the warnings held by a GenericVM, builds a mail body
 * from those that pass an id filter and a severity limit, and mails it to the configured
 * recipients. All settings are static and are read once by the static initializer from the
 * directory's "Stabilizer" parameters, before any instance exists, so the constructor can size its
 * per-slot flags from them. Each cycle sleeps, scans the warnings and checks the scheduled report
 * times. It then picks a subject from the lowest severity seen and sends when the number of mailed
 * lines changed at threshold severity, or when a scheduled slot is due.
 */
package mvx.os.wm;

import java.util.HashMap;
import java.util.Iterator;

import mvx.os.MvxThread;
import mvx.util.KQLOG;
import mvx.util.MvxCalendar;
import mvx.util.mail.Sender;

public class MailerDaemon extends MvxThread 
{
	/**
	 * Minutes between scans; runThread sleeps this long each cycle and also uses it as the
	 * tolerance window for scheduled report times. Below 1 the thread exits at start.
	 */
	static int p_runInterval = 10;
	static String p_movexName = "Movex Java";
	/**
	 * Lower numbers are more severe: a lowest seen severity at or below this value gives a problem
	 * subject and allows a send when the line count changes.
	 */
	static int p_minSeverity = 0;
	/**
	 * A warning is included in the mail body only when its severity is at or below this value.
	 */
	static int p_maxSeverity = 0;
	/**
	 * Scheduled report times as strings parsed as HHMM integers, e.g. "0800" for 08:00.
	 */
	static String [] p_statusReports = null;
    static String [] p_recipients = null;
    static String p_sender = null;
    static String p_interval = null;
    
	/**
	 * Accepted warning ids, stored as keys; the key "*" accepts every id. With no filter parameter
	 * the table stays empty, so no warning line is added.
	 */
	private static HashMap filterTable = new HashMap();
		
	/**
	 * One flag per scheduled report time; set when that slot fires and cleared once the clock has
	 * moved past its window, so each slot fires once per pass of the clock through its window.
	 */
	boolean [] timeslots = null;
	/**
	 * Number of lines in the last mail sent; changed only when a mail is sent.
	 */
	int count = 0;
	MvxCalendar calendar = new MvxCalendar();
    GenericVM vm;
    
    public MailerDaemon(GenericVM vm)
    {
        setDaemon(true);
        setName("MailerDaemon");
        this.vm = vm;

        // Left null when no report times are configured; runThread then skips the slot checks, so
        // the array is not read.
        if (p_statusReports != null)
        	timeslots = new boolean[p_statusReports.length]; 
    }
        
    public void runThread()
    {
        if (p_recipients == null || p_recipients.length == 0)
        {
            KQLOG.W("MailerDaemon has no recipients configured, will stop.");
            return;
        }
        
        if (p_runInterval < 1)
        {
            KQLOG.W("MailerDaemon has no runInterval configured, will stop.");
            return;
        }
                                    
        while (! isCondemned())
        {
        	// Sleeps before the first scan, so nothing is sent until one full interval after
        	// start.
        	MvxThread.sleepSeconds(p_runInterval * 60);
            
            int newCount = 0;
            
            Iterator it = vm.getWarnings();
            
            StringBuffer message = new StringBuffer();
            
            // Starts at 100 and ends as the lowest severity parsed from any warning, whether or
            // not that warning passes the filter.
            int severity = 100;
            
            while (it.hasNext())
            {               
                Warning warning = (Warning) it.next();
                
                String s = warning.getMessage();
                // Messages are split as "severity;id;text"; a severity that is not an integer is
                // logged and the warning skipped. A message with no ';' after position 0 never
                // sets bEnough and so is never mailed.
                int ix = s.indexOf(";");
                boolean bEnough = false;
                
                if (ix>0)
                {
                	
                	String sev = s.substring(0, ix);
            
                	try 
                	{
	                	int si = Integer.parseInt(sev);
	                	if (si < severity)
	                		severity = si;
	                	
	                	if (si <= p_maxSeverity)
	                		bEnough = true;
                	} catch (Exception ex) 
                	{
                		KQLOG.EX("MailerDaemon: Invalid warning format " + s, ex);
                		continue;
                	}
                }
                
                // ox points past the first ';', and the id is the text up to the next ';'. A
                // non-numeric id is logged and the warning skipped.
                int ox = ix + 1;
                ix = s.indexOf(";", ox);
                
                String ids = "";
                
                if (ix > 0)
                {
                	ids = s.substring(ox, ix);
                	try 
                	{
                		Integer.parseInt(ids);
                	} catch (Exception ex) 
                	{
                		KQLOG.EX("MailerDaemon: Invalid warning format " + s, ex);
                		continue;
                	}
                }
                
                if (filterTable.containsKey("*") || filterTable.containsKey(ids))
                	if (bEnough) 
                	{
	                	// Each mailed line is the raw message followed by first-seen and last-seen
	                	// date-time stamps, separated by ';'.
	                	message.append(s);
	                	message.append(';');
	                    message.append(calendar.movexDateSixString(warning.getFirstSeen()) + "-" + calendar.movexTimeString(warning.getFirstSeen()));
	                    message.append(';');
	                    message.append(calendar.movexDateSixString(warning.getLastSeen()) + "-" + calendar.movexTimeString(warning.getLastSeen()));
	                    message.append('\n');
                	
	                    newCount++;
                	}
            }
            
            // Divided by 100 and then split as HHMM; e.g. 08:05 gives 805, which becomes 8*60+5 =
            // 485 minutes.
            int timeVal = calendar.movexTime() / 100;
            
            boolean itsTime = false;
            
            if (p_statusReports != null)
            {            	
	            for (int i=0; i<p_statusReports.length; i++)
	            {
	            	int reportVal = Integer.parseInt(p_statusReports[i]);
	            	int diff = ((timeVal / 100) * 60 + timeVal % 100) - ((reportVal / 100) * 60 + reportVal % 100);
	            	// Minutes since the report time, wrapped into 0–1439 so a slot just before
	            	// midnight still matches: at 00:02 against "2355" the raw -1433 becomes 7.
	            	diff = (diff + 1440) % 1440;
	            	// A slot fires when the current time lies 0 to p_runInterval minutes after it.
	            	// With a 10-minute interval and slot 0800, a scan at 08:05 (diff 5) fires and
	            	// latches the flag, which is cleared at the first scan with a diff over 10.
	            	if (diff <= p_runInterval && ! timeslots[i])
	            	{
	            		itsTime = true;
	            		timeslots[i] = true;
	            	}
	            	
	            	if (diff > p_runInterval && timeslots[i])
	            		timeslots[i] = false;
	            } 
            }
            
            String subject = "";
            
            // Severity 0 gives the critical-problem subject, other values up to p_minSeverity the
            // problem-report subject, and anything higher the status-report subject.
            if (severity <= p_minSeverity)
            {
            	if (severity == 0)
            		subject = p_movexName + " - Movex Critical Problem " + calendar.movexDateSix() + "-" + calendar.movexTimeString();
            	else
            		subject = p_movexName + " - Movex Problem Report " + calendar.movexDateSix() + "-" + calendar.movexTimeString();
            } else
            	subject = p_movexName + " - Movex Status Report " + calendar.movexDateSix() + "-" + calendar.movexTimeString();
            
            // Sends when the number of mailed lines differs from the last sent count while
            // severity is at or below p_minSeverity, or when a slot fired and there is at least
            // one line. count is kept until the next send, so an unchanged number of lines does
            // not resend.
            if (((newCount != count) && (severity <= p_minSeverity)) || (itsTime && newCount > 0))
            {
                sendMail(subject, message.toString());

                count = newCount;
            }
        }
    }
    
    /**
     * Copies the static sender address and recipients onto a new Sender; the transport settings
     * come from Sender's own static fields and are logged here only in debug mode.
     */
    void sendMail (String subject, String message)
    {
        KQLOG.I("Sending status report");
        
        Sender s = new Sender();
        
        if (KQLOG.debF) KQLOG.D("mailer\t" + Sender.mailer);
        if (KQLOG.debF) KQLOG.D("smtphost\t" + Sender.smtphost);
        if (KQLOG.debF) KQLOG.D("protocol\t" + Sender.protocol);
        if (KQLOG.debF) KQLOG.D("mailhost\t" + Sender.mailhost);
        
        s.from = p_sender;
        s.subject = subject;
        s.text = message;
        s.recipients = p_recipients;
        s.send();
        
        KQLOG.I("Sending status report finished");
    }
    
    /**
     * Parameter paths under the "mailer" group, each read from the "Stabilizer" section in
     * initParameters.
     */
    static final String [] pn_minSeverity = {"mailer", "minseverity"};
    static final String [] pn_maxSeverity = {"mailer", "maxseverity"};
    static final String [] pn_statusReports = {"mailer", "statusreports"};
    static final String [] pn_recipients = {"mailer", "recipients"};
    static final String [] pn_sender = {"mailer", "sender"};
    static final String [] pn_runInterval = {"mailer", "interval"};
    static final String [] pn_filter = {"mailer", "filter"};
    
    static
    {
        initParameters();
    }
    
    /**
     * Numeric and string parameters fall back to the current static default when absent; report
     * times and recipients fall back to null.
     */
    private static void initParameters()
    {
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        
        p_runInterval = mdir.getParameterInt("Stabilizer", pn_runInterval, p_runInterval);        
        p_movexName = mdir.getMovexName();
        p_minSeverity = mdir.getParameterInt("Stabilizer", pn_minSeverity, p_minSeverity);
        p_maxSeverity = mdir.getParameterInt("Stabilizer", pn_maxSeverity, p_maxSeverity);
        p_statusReports = mdir.getParameterList("Stabilizer", pn_statusReports, null);        
        p_recipients = mdir.getParameterList("Stabilizer", pn_recipients, null);        
        p_sender = mdir.getParameterString("Stabilizer", pn_sender, p_sender);
        
        String filter = mdir.getParameterString("Stabilizer", pn_filter, null);
        
        if (filter != null)
        {
        	if (filter.equals("*"))
        		filterTable.put("*","*");
        	else
        	{
        		int ox = 0;
        		int ix = 0;
        		
        		// Splits a comma-separated id list: e.g. "12,40,7" stores 12 and 40 in this loop,
        		// and the part after the last comma, 7, is added below.
        		while ((ix = filter.indexOf(',', ox)) > 0)
        		{
        			String id = filter.substring(ox, ix);
        			
        			filterTable.put(id, id);
        			
        			ox = ix + 1;
        		}
        		
        		if (filter.length()-ox > 0)
        		{
        			String id = filter.substring(ox);
        			
        			filterTable.put(id, id);
        		}
        	}
        }
    }

    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";
}
