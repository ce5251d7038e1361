/*
 * Serves one client connection for programs built on this base class. ACCEPT gets the socket from
 * the thread group's PortResolver. READ then loops, reading length-prefixed messages and decoding
 * them into a fixed-width MvxString, and WRITE sends replies either as two bytes per char or as
 * deflated bytes. checkTrans answers built-in control transactions itself and passes the rest to
 * the subclass after an authority check against PWAUT. The called field records whether another
 * program started this one, which changes how READ, ACCEPT and CLOSE treat the socket.
 */
package mvx.app.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Field;
import java.net.SocketException;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import mvx.db.dta.CMIFLD;
import mvx.db.dta.FPWAUT;
import mvx.os.MvxJob;
import mvx.os.MvxSocket;
import mvx.os.MvxThreadGroup;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.os.wm.MvxDirectoryShim;
import mvx.os.wm.MvxSubs;
import mvx.os.wm.PortResolver;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;
import mvx.util.MvxCalendar;
import mvx.util.MvxHashtable;
import mvx.util.MvxRecord;
import mvx.util.MvxString;

/**
 * <p>
 * Base class for <b>MI</b> programs: handles the client socket, compressed
 * transactions, blob transfer and transaction authority checks.
 * </p>
 */
public class MIBatch extends Batch
{
    /**
     * Port whose socket ACCEPT and CLOSE use; -1 until unpackEntryParams sets it, and
     * clearInstance puts it back to -1.
     */
    public int portId = -1;

    MvxSocket sock;

    /**
     * Return code of the last socket operation: CMOK on success, 1 after a lost connection, a
     * failed write or a CLOSE transaction.
     */
    public long CMRTCD;
    /**
     * Number of chars the last READ decoded into its destination, before space padding.
     */
    public long CMRCLN;
    /**
     * Fixed reply width in chars for WRITE(MvxString), which cuts longer text and pads shorter
     * text with spaces up to it.
     */
    public long CMSDLN;
    public long CMOK = 0;
    /**
     * Row limit set by the SetLstMaxRec transaction and copied into same-named int fields of
     * subclasses; clearInstance restores 100.
     */
    public int XXMRCD = 100;
    /**
     * Changed only by SetDateFormat, and only to one of its five accepted codes.
     */
    public MvxString dateFormat_DTFM = new MvxString(4);
    public char dateSeparator_DSEP = ' ';
    
    /**
     * Upper bound that SetLstMaxRec clamps the requested row limit to.
     */
    public static final int MAX_LIST_RECS = getIntMax(8);
    public MvxString CMCVID = new MvxString(8);
    
    public long CMRQLN;
    public long CMDTRC;
    public long CMSTRC;
    public long CMCIRC;
    public long CMCVIS;

    /**
     * Holds uncompressed bytes, two per char, in both directions; grown on demand and kept for
     * reuse.
     */
    private byte[] zipBuffer = new byte[4096];
    /**
     * Chunk buffer that deflate and inflate fill before the bytes are copied out.
     */
    private byte[] zipWorkBuffer = new byte[512];
    private Deflater deflater = new Deflater();
    private Inflater inflater = new Inflater();
    /**
     * Switched by ZipTransOn and ZipTransOff; CLOSE and clearInstance turn it off, so a new client
     * starts uncompressed.
     */
    private boolean zippedTransactions = false;

    public static final String GET_MI_BUILD = "GetMIBuild";
    public static final String GET_USER_INFO = "GetUserInfo";
    public static final String SET_DATE_FORMAT = "SetDateFormat";
    public static final String SET_LST_MAX_REC = "SetLstMaxRec";
    public static final String CLEAR_FIELD = "?";
    public static final int NO_RETURN_LENGTH = 15;

    /**
     * 0 when not started by another program, 1 when a caller passed a transaction in CALLTRANS, 2
     * once READ has delivered that transaction, and 3 when a caller passed only a port.
     */
    public int called = 0;
    /**
     * Copy of the last transaction read or handed in by a caller; apCall forwards it to MI
     * programs.
     */
    public MvxString CALLTRANS = new MvxString(5000);

    /**
     * Raw bytes of the last received message, and also the compressed output of WRITE.
     */
    private byte[] buffer = new byte[4096];
    private boolean lostConnection = false;
    /**
     * Authority results are computed once and cached in the three fields below until clearInstance
     * resets this flag.
     */
    public boolean authorityChecked = false;
    private boolean allProgramsOk = false;
    private boolean allTransactionsOk = false;
    private MvxHashtable allowedTransactions = new MvxHashtable();

    /**
     * Legacy index: entries are filled at insertPos and consumed through the separate readPos and
     * removePos cursors after sorting.
     */
    private MvxString[] entries;
    private boolean sorted = false;
    private int readPos = 0;
    private int removePos = 0;
    private int insertPos = 0;

    public boolean ACCEPT()
    {
        // Accepts the client by sending the flag value 0.
        return ACCEPT(true);
    }
    
    /**********************************************************************
     * ACCEPT Client.
     * 
     * @return true if client was accepted, false if no client available
     ***********************************************************************/
    public boolean ACCEPT(boolean doAccept)
    {
        // Cleared so a new client is not refused because an earlier one disconnected.
        lostConnection = false;
        // Assumes the current thread belongs to an MvxThreadGroup owned by MvxSubs; that owner
        // supplies the resolver that hands out sockets by port.
        PortResolver portRes = ((MvxSubs) ((MvxThreadGroup) Thread.currentThread()
                .getThreadGroup()).getOwner()).getPortRes();

        if (MvxJob.STAT)
        {
            MvxJob.currentMvxJob().setStatus("DSP", "MI_ACCEPT");
        }

        sock = portRes.waitSocket(portId);

        if (MvxJob.STAT)
        {
            MvxJob.currentMvxJob().resetStatus();
        }

        // Without a socket, later WRITE calls fail fast because lostConnection is set.
        if (sock == null)
        {
            // Failed to get a socket - not much to do but return false.
            KQLOG.E ( "MIBatch: Client socket for program " +
                      this + " not available!");
            lostConnection = true;
            CMRTCD = 1;
            return false;
        }
	
        // The accept flag is written only in states 0 and 3; in states 1 and 2 ACCEPT returns true
        // without touching the socket.
        if ((called == 0) || (called == 3))
        {
            try
            {
                // The 30-second timeout makes blocked reads throw InterruptedIOException
                // periodically, so READ() can check the overall timeout and shutdown; if the
                // timeout cannot be set, it is ignored.
                sock.setSoTimeout(30000);
            }
            catch (SocketException se)
            {
                // Nothing to do here!
            }
            try
            {
                // The client receives 0 to accept or 1 to refuse, flushed at once; a failed write
                // counts as a lost connection.
                sock.writeInt(doAccept? 0 : 1);
                sock.flush();
            }
            catch (Exception ex)
            {
                lostConnection = true;
                CMRTCD = 1;
                return false;
            }
        }
        
        return true;
    }

    /**********************************************************************
     * WRITE to client
     *
     * @param msg to write
     * @return number of bytes written
     ***********************************************************************/
    public int WRITE(MvxString msg)
    {
        // After a disconnect, every write returns -1 and sets CMRTCD to 1 without touching the
        // socket.
        if ( lostConnection )
        {
            CMRTCD = 1;
            return -1;
        }
	
        if ( MvxJob.STAT)
        {
            MvxJob.currentMvxJob().setStatus("DSP", "MI_WRITE");
        }
        
        try
        {
            // Chars beyond CMSDLN are never sent.
            int len = Math.min((int)CMSDLN, msg.length());
            
            if (zippedTransactions)
            {
                // Convert the MvxString to bytes.
                if (zipBuffer.length < len * 2)
                {
                    zipBuffer = new byte[len * 2];
                }
                int bOffs = 0;
                for (int j=0; j<len; j++)
                {
                    char c = msg.charAt(j);
                    zipBuffer[bOffs++] = (byte) (c >> 8 & 0xFF);
                    zipBuffer[bOffs++] = (byte) (c & 0xFF);
                }
                
                // getZippedBytes may swap in a larger buffer field, so the following write must
                // read the field and not an earlier copy.
                int newSize = getZippedBytes(zipBuffer, 0, bOffs, buffer);
                
                sock.writeInt(newSize);
                sock.write(buffer, 0, newSize);
            }
            else
            {
                // The uncompressed frame is a byte count of CMSDLN*2 followed by the chars. For
                // example, with CMSDLN 20 and a 5-char message, the header says 40 and 15 trailing
                // spaces follow the text.
                sock.writeInt((int)CMSDLN * 2);
                
                for (int i = 0; i < len; i++)
                {
                    sock.writeChar(msg.charAt(i));
                }
                for (int i = len; i < CMSDLN; i++)
                {
                    sock.writeChar(' ');
                }
            }

            sock.flush();
        }
        catch (IOException e)
        {
            if ( MvxJob.STAT )
            {
                MvxJob.currentMvxJob().resetStatus();
            }

            KQLOG.E ( "MIBatch: Client for program " +
                      this + " disconnected! [" + e + "]");
            // A write failure closes the socket and marks the connection lost, so later writes
            // return -1 at once.
            lostConnection = true;
            CLOSE();
            CMRTCD = 1;
            return -1;
        }
        if ( MvxJob.STAT )
        {
            MvxJob.currentMvxJob().resetStatus();
        }
        
        CMRTCD = CMOK;
        
        // The CMSDLN-based byte count is returned even when a shorter compressed frame was sent.
        return (int) (CMSDLN * 2);
    }
    
    /**
     * Compresses the whole input as one finished zlib stream, collecting 512-byte deflate chunks
     * into buffer and returning the compressed length. Because the parameter hides the field, a
     * grown array must be stored in both.
     */
    private int getZippedBytes(byte[] zipBuffer, int offs, int len, byte[] buffer)
    {
        deflater.setInput(zipBuffer, offs, len);
        deflater.finish();
        
        int newSize = 0;
        while (!deflater.finished())
        {
            int cSize = deflater.deflate(zipWorkBuffer);
            if (cSize > 0)
            {
                if (newSize + cSize > buffer.length)
                {
                    // Growth doubles the needed size; for example, 4000 bytes held plus a 512-byte
                    // chunk in a 4096 array gives a new array of 9024.
                    byte[] larger = new byte[(newSize + cSize) * 2];
                    System.arraycopy(buffer, 0, larger, 0, newSize);
                    buffer = larger;
                    this.buffer = larger;
                }
                System.arraycopy(zipWorkBuffer, 0, buffer, newSize, cSize);
                newSize += cSize;
            }
        }
        // Reset so the next message starts a new independent stream with the same Deflater.
        deflater.reset();
        
        return newSize;
    }
    
    /**********************************************************************
     * WRITE to client
     *
     * @param msg to write
     * @return number of bytes written
     ***********************************************************************/
    public int WRITE(String msg)
    {
        // Unlike the MvxString version, the whole string is sent and CMSDLN plays no part.
        if ( lostConnection )
        {
            CMRTCD = 1;
            return -1;
        }
	
        if ( MvxJob.STAT)
        {
            MvxJob.currentMvxJob().setStatus("DSP", "MI_WRITE");
        }

        try
        {
            if (zippedTransactions)
            {
                // Convert the Java String to bytes.
                int len = msg.length();
                if (zipBuffer.length < len * 2)
                {
                    zipBuffer = new byte[len * 2];
                }
                int bOffs = 0;
                for (int j=0; j<len; j++)
                {
                    char c = msg.charAt(j);
                    zipBuffer[bOffs++] = (byte) (c >> 8 & 0xFF);
                    zipBuffer[bOffs++] = (byte) (c & 0xFF);
                }
                
                int newSize = getZippedBytes(zipBuffer, 0, bOffs, buffer);
                
                sock.writeInt(newSize);
                sock.write(buffer, 0, newSize);
            }
            else
            {
                // The header holds the byte count, two per char, of the uncompressed text.
                sock.writeInt(msg.length() * 2);
                sock.writeChars(msg);
            }
            
            sock.flush();
        }
        catch(IOException e)
        {
            if ( MvxJob.STAT )
            {
                MvxJob.currentMvxJob().resetStatus();
            }

            KQLOG.E ( "MIBatch: Client for program " +
                      this + " disconnected! [" + e + "]");
	    
            lostConnection = true;
            CLOSE();
            CMRTCD = 1;
            return -1;
        }
	
        if ( MvxJob.STAT )
        {
            MvxJob.currentMvxJob().resetStatus();
        }
	
        CMRTCD = CMOK;
        return msg.length() * 2;
    }

    /**********************************************************************
     * READ from client.
     *
     * @param dst receives the data.
     ***********************************************************************/
    public void READ(MvxString dst)
    {
        if ( lostConnection )
        {
            CMRTCD = 1;
            return;
        }
  
        CMRTCD = 0;
        // A program started with a transaction gets that transaction from the first READ without
        // any socket read, then moves to state 2.
        if ( called == 1)
        {
            dst.moveLeftPad(CALLTRANS);
            called = 2;
            return ;
        }
        // In state 2 every further READ returns CMRTCD 1, so the subclass's read loop ends after
        // the one handed-in transaction.
        if ( called == 2 )
        {
            CMRTCD = 1;
            return;
        }

        // Keeps reading while checkTrans has answered a built-in transaction itself; only a
        // transaction meant for the subclass, or CLOSE, ends the loop.
        do
        {
            int len = READ();
            // A failed read puts "CLOSE" into dst, so the subclass sees an ordinary close request
            // along with CMRTCD 1.
            if ( len < 0 )
            {
                lostConnection = true;
                dst.moveLeftPad("CLOSE");
                CMRTCD = 1;
                return ;
            }
 
            if (zippedTransactions)
            {
                int newSize = 0;
                try
                {
                    // The whole received message must inflate to a finished stream; if the
                    // inflater produces nothing while it needs more input or a dictionary, the
                    // message is truncated or bad, so the client is closed and a RuntimeException
                    // is thrown.
                    inflater.setInput(buffer, 0, len);

                    while (!inflater.finished())
                    {
                        int count = inflater.inflate(zipWorkBuffer);
                        if (count > 0)
                        {
                            if (newSize + count > zipBuffer.length)
                            {
                                byte[] larger = new byte[(newSize + count) * 2];
                                System.arraycopy(zipBuffer, 0, larger, 0, newSize);
                                zipBuffer = larger;
                            }
                            System.arraycopy(zipWorkBuffer, 0, zipBuffer, newSize, count);
                            newSize += count;
                        }
                        else if (inflater.needsInput() || inflater.needsDictionary())
                        {
                            throw new DataFormatException();
                        }
                    }
                }
                catch (DataFormatException dfe)
                {
                    CLOSE();
                    throw new RuntimeException(FNDMessage.FND0134(), dfe);
                }
                inflater.reset();

                // The inflated bytes are copied back into buffer so the char decoding below works
                // the same in both modes.
                if (buffer.length < newSize)
                {
                    buffer = new byte[newSize];
                }
                System.arraycopy(zipBuffer, 0, buffer, 0, newSize);
                len = newSize;
            }
            
            // ln is the smaller of the byte count halved and dst's width. For example, 11 bytes
            // into a 10-char dst gives ln 5: the odd last byte is ignored and chars 5 to 9 become
            // spaces.
            int ln = (len / 2) < dst.length() ? (len / 2) : dst.length();
            CMRCLN = ln;
            
            for (int i = 0; i < ln; i++)
            {
                // Rebuilds each char from a high and low byte pair, the reverse of the WRITE
                // encoding.
                dst.setCharAt(i, (char) (((buffer[i*2] & 0xFF) << 8) | (buffer[(i*2) + 1] & 0xFF)));
            }
            for (int i = ln; i < dst.length(); i++)
            {
                dst.setCharAt(i, ' ');
            }

            CALLTRANS.moveLeftPad(dst);
        }
        while (!checkTrans(dst));
    }

    /**
     * Returns true only when data must go to the subclass (including CLOSE); for built-in
     * transactions it replies itself and returns false. Order matters: "getblobsize" is tested
     * before "getblob" because the latter is a prefix of the former.
     */
    private boolean checkTrans(MvxString data)
    {
        if (data.startsWith("LOOPB"))
	{
	    WRITE("LOOPBACK");
	    return  false ;
	}
        else if (data.startsWith("getblobsize"))
        {
            transGetBlobSize();
            return false;
        }
        else if (data.startsWith("getblob"))
        {
            transGetBlob();
            return false;
        }
        else if (data.startsWith("setblob        "))
        {
            // The trailing spaces fill the name out to the 15-char transaction field, so longer
            // names starting with "setblob" do not match.
            transSetBlob();
            return false;
        }
        else if (data.startsWith("FpwVersion"))
	{
            WRITE("OK             2.0.0");
            return false;
	}
        else if (data.startsWith("ZipTransOn "))
        {
            WRITE("OK             ");
            zippedTransactions = true;
            return false;
        }
        else if (data.startsWith("ZipTransOff "))
        {
            WRITE("OK             ");
            zippedTransactions = false;
            return false;
        }
        else if (data.startsWith("GetInLayout"))
        {
            // The transaction whose layout is wanted is read from the second 15-char field, chars
            // 15 to 29, and trimmed.
            getLayout(data.substring(15, 30).toStringRTrim(), 'I');
            return false;
        }
        else if (data.startsWith("GetOutLayout"))
        {
            getLayout(data.substring(15, 30).toStringRTrim(), 'O');
            return false;
        }
        else if (data.startsWith(GET_MI_BUILD))
        {
            WRITE(getMIBuild());
            return false;
        }
        else if (data.startsWith("GetServerTime"))
        {
            // Reply after the status field: a 10-char date, a 6-char time and an 18-char
            // millisecond timestamp, each left-aligned and space-padded.
            MvxCalendar calendar = new MvxCalendar();
            long timeMillis = calendar.getTimeStamp();
            MvxString ymd10 = new MvxString(10);
            ymd10.moveLeftPad(Integer.toString(calendar.movexDate(timeMillis)));
            MvxString hms = new MvxString(6);
            hms.move(calendar.movexTime(timeMillis));
            MvxString timeStamp = new MvxString(18);
            timeStamp.moveLeftPad(Long.toString(timeMillis));
            
            WRITE("OK             " + ymd10 + hms + timeStamp);
            return false;
        }
	else if (data.startsWith("CLOSE"))
	{
	    CLOSE();
	    CMRTCD = 1;
	    // Returning true lets the subclass see CLOSE with CMRTCD 1 after the socket is already
	    // closed.
	    return  true ;
	}
        else if (data.startsWith(SET_DATE_FORMAT))
        {
            // The format comes from chars 15 to 18 and the separator from char 19, or a space if
            // the message is shorter. A rejected or short request writes no reply and continues to
            // the checks below, so it can reach the subclass.
            boolean ok = false;
            MvxString Q1DTFM = new MvxString(4);
            if (data.length() >= 19) 
            {
                Q1DTFM = data.substring(15, 19);
                char Q1DSEP = (data.length() >= 20) ? data.charAt(19) : ' ';
                
                if (Q1DTFM.EQ("YMD8") || Q1DTFM.EQ("YMD6") || 
                    Q1DTFM.EQ("MDY6") || Q1DTFM.EQ("DMY6") || 
                    Q1DTFM.EQ("YWD5"))
                {
                    dateFormat_DTFM.move(Q1DTFM);
                    dateSeparator_DSEP = Q1DSEP;
                    ok = true;
                }
            }
            if (ok)
            {
                WRITE("OK             ");
                return false;
            }
        }
        // Chars 15 to 19 go through the SRCOMNUM.COMNUM numeric conversion, and PXNMER 0 means the
        // number was accepted. Values strictly between 0 and MAX_LIST_RECS are used as given;
        // others, such as 0, become MAX_LIST_RECS.
        if (data.startsWith(SET_LST_MAX_REC))
        {
            // Presets the PX fields that COMNUM reads before each conversion.
            PXDCCD = 0;
            PXFLDD = 5;
            PXEDTC = '4';
            PXDCFM = '0';
            PXNUM = (double) 0.0;
            PXALPH.clear();

            int endIndex = Math.min(20, data.length());
            boolean ok = false;
            if (endIndex > 15)
            {
                MvxString Q0MRCD = data.substring(15, endIndex);
                PXALPH.moveLeftPad(Q0MRCD);

                SRCOMNUM.COMNUM();

                if (SRCOMNUM.PXNMER == 0)
                {
                    int PXNUM_int = (int) PXNUM;
                    if ((PXNUM > 0) && (PXNUM < MAX_LIST_RECS))
                    {
                        XXMRCD = PXNUM_int;
                    }
                    else
                    {
                        XXMRCD = MAX_LIST_RECS;
                    }
                    WRITE("OK             ");
                    ok = true;
                    
                    // A subclass may declare its own XXMRCD that hides this one. The loop walks
                    // from the runtime class up to MIBatch or the first class in mvx.app.common,
                    // sets every int field of that name, and ignores any exception such as a
                    // missing field.
                    Field f = null;
                    Class subClass = getClass();
                    // Update the XXMRCD field declared in subclasses up the class hierarchy
                    while ((subClass != null) && (subClass != MIBatch.class) &&
                        (!subClass.getName().startsWith("mvx.app.common")))
                    {
                        try
                        {
                            f = subClass.getDeclaredField("XXMRCD");
                            if (f.getType() == int.class)
                            {
                                f.setInt(this, XXMRCD);
                            }
                        }
                        catch (Exception e)
                        {
                            // Nothing!
                        }
                        
                        subClass = subClass.getSuperclass();
                    }
                }
            }

            // Failure reply: NOK status, the text in SRCOMRCM.MSG after COMRTM padded to 256
            // chars, 8 spaces, then the message id padded to 10.
            if (! ok )
            {
                COMRTM("XX00001", "");
                String errorMessage = SRCOMRCM.MSG.toString();
                StringBuffer sb = new StringBuffer("NOK            ");
                sb.append(SRCOMRCM.MSG);
                while (sb.length() < 256) sb.append(' ');
                sb.append("        ");
                sb.append("XX00001   ");
                WRITE(sb.toString());
            }
            
            return false;
        }
        
        // When the directory setting turns authorization off, every other transaction goes to the
        // subclass.
        if (! performAuthorization )
        {
            return true;
        }
        
        if (! authorityChecked)
        {
            String pgmName = this.getProgramName();
            
            // These programs get all transactions without any PWAUT lookup.
            if (pgmName.equals("AUTCHKMI")
                || pgmName.equals("RTVLIDMI")
                || pgmName.equals("RTVLICMI")
                || pgmName.equals("MNS111MI")
                || pgmName.equals("MNS410MI")
                || pgmName.equals("CRS990MI"))
            {
                allTransactionsOk = true;
            }
            else
            {
                // The first lookup is user plus "*ALL" programs using two key fields. Failing
                // that, it tries user, this program and "*ALL" transactions using three. Failing
                // that, it collects every transaction name stored for user and program.
                PWAUT.setUSID().moveLeftPad(DSUSS);
                PWAUT.setPGNM().moveLeftPad("*ALL");
                allProgramsOk = PWAUT.CHAIN("00", PWAUT.getKey("00", 2));
                
                // No authority to all programs
                if (!allProgramsOk)
                {
                    PWAUT.setPGNM().moveLeftPad(pgmName);
                    PWAUT.setTRNM().moveLeftPad("*ALL");
                    allTransactionsOk =  PWAUT.CHAIN("00", PWAUT.getKey("00", 3));
                    
                    // No authority to all transactions
                    if (!allTransactionsOk)
                    {
                        allowedTransactions.clear();
                        
                        PWAUT.SETLL("00", PWAUT.getKey("00",2));
                        
                        while (PWAUT.READE("00", PWAUT.getKey("00",2)))
                        {
                            allowedTransactions.put(PWAUT.getTRNM().toStringRTrim(), "");
                        }
                        
                        // MNS150MI always gets these three transactions on top of those read from
                        // PWAUT.
                        if (pgmName.equals("MNS150MI"))
                        {
                            allowedTransactions.put("GetUserData", "");
                            allowedTransactions.put("LstCmpDivi", "");
                            allowedTransactions.put("SelUsers", "");
                        }
                    }
                }
            }
            
            authorityChecked = true;
        }

        // The first 15 chars, trimmed, are the transaction name compared against the allowed set.
        String pgm = data.substring(0, NO_RETURN_LENGTH).toStringRTrim();

        if (!allProgramsOk && !allTransactionsOk && 
            allowedTransactions.get(pgm) == null)
        {
            // A denied transaction gets a NOK reply and false, so READ waits for the next message.
            WRITE("NOK            Not allowed");
            return false;
        }
        
        return true;
    }
 
    /**
     * Builds the reply from public fields of the runtime class: a 2-digit zero-padded _version, a
     * 1-char _release, a 15-digit zero-padded _build, 6 spaces, and a 10-char _pgmName. A missing
     * field becomes padding.
     */
    private String getMIBuild()
    {
        StringBuffer sb = new StringBuffer("OK             ");
        Class c = this.getClass();

        sb.append(getField(c, "_version", 2, true));
        sb.append(getField(c, "_release", 1, false));
        sb.append(getField(c, "_build", 15, true));
        sb.append(assertSize("", 6, false));
        sb.append(getField(c, "_pgmName", 10, false));

        return sb.toString();
    }
    
    /**
     * Any exception, such as a missing or null field, leaves s null, which assertSize turns into
     * padding.
     */
    private String getField(Class c, String field, int len, boolean num)
    {
        String s = null;
        try
        {
            Field f = c.getField(field);
            s = f.get(this).toString();
        }
        catch(Exception e)
        {
            // Missing field gives an empty value
        }
        
        s = assertSize(s, len, num);
        
        return s;
    }
    /**
     * Truncates to len, or pads on the left with zeros when num is set and on the right with
     * spaces otherwise. For example, ("7", 2, true) gives "07" and ("abc", 2, false) gives "ab".
     */
    private String assertSize(String s, int len, boolean num)
    {
        if (s == null)
        {
            s = "";
        }
        
        if (s.length() == len) return s;
        
        if (s.length() > len) return s.substring(0, len);
        
        while (s.length() != len)
        {
           if (num)
           {
              s = "0" + s;
           }
           else
           {
               s = s + " ";
           }
        }
        
        return s;
    }
   
    /**
     * Lists the fields of this program's transaction, for input or output by type, as
     * ";name,position,length" after the OK field. If none are found, it retries once under the
     * program name "GENERAL".
     */
    private void getLayout(String trans, char type)
    {
       String pgm = getProgramName();
       MIFLD.setMINM().moveLeftPad(pgm);
       MIFLD.setTRNM().moveLeftPad(trans);
       MIFLD.setTRTP(type);
       MIFLD.SETLL("10", MIFLD.getKey("10", 3));
       
       MvxString ms = new MvxString(65536); // 64Kb buffer
       boolean done = false;
       int nr = 0;
       
       ms.append("OK             ");

       while (true)
       {
           if (MIFLD.READE("10", MIFLD.getKey("10", 3)))
           {
               ms.append(';');
               ms.append(MIFLD.getFLNM().toStringRTrim());
               ms.append(',');
               ms.append(MIFLD.getFRPO());
               ms.append(',');
               ms.append(MIFLD.getLENG());
               nr++;
           }
           else 
           {
               // done makes the fallback happen at most once; if "GENERAL" also has nothing, nr
               // stays 0 and the loop ends.
               if (nr == 0 && !done)
               {
                   MIFLD.setMINM().moveLeftPad("GENERAL");
                   MIFLD.SETLL("10", MIFLD.getKey("10", 3));
                   done = true;
               }
               else
               {
                   break;
               }
           }
       }
       
       if (nr == 0)
       {
           ms.clear();
           ms.append("NOK            Failed to retrieve layout for \"" + trans + "\"");  
       }
       
       WRITE(ms.toStringToApnPos());
    }

    /**********************************************************************
     * CLOSE client connection.
     ***********************************************************************/
    public void CLOSE()
    {
        // Compression is turned off in every state so the next client starts uncompressed.
        zippedTransactions = false;

        // In states 1 and 2 the socket is left alone.
        if ((called == 0) || (called == 3))
        {
            if ( MvxJob.STAT)
            {
                MvxJob.currentMvxJob().setStatus("DSP", "MI_CLOSE");
            }
            if (sock != null )

            {
                PortResolver portRes = ((MvxSubs) ((MvxThreadGroup) Thread.currentThread()
                        .getThreadGroup()).getOwner()).getPortRes();
                // The port is released from the resolver before the socket is closed.
                portRes.removeSocket(portId);
                
                //Wait for MI client to close socket or timeout
                try {
                    // Waits up to 500 ms for the client to close its side, or send a byte, before
                    // closing; any exception, including the timeout, is ignored.
                    sock.setSoTimeout(500);
                    sock.readByte();
                } catch (Exception e) {
                    //Nothing to do!
                }
                
                sock.close();
                sock = null;
            }

            if ( MvxJob.STAT)
            {
                MvxJob.currentMvxJob().resetStatus();
            }
	    
            CMRTCD = CMOK;
        }
    }

    /**********************************************************************
     * READ internal.
     * 
     * @return number of bytes in message.
     ***********************************************************************/
    private int READ()
    {
        // Returns the message length in bytes with the body in buffer, or -1 on a timeout,
        // shutdown, short stream or any other exception.
        try
        {
            if (MvxJob.STAT)
            {
                MvxJob.currentMvxJob().setStatus("DSP", "MI_READ");
            }
            
            int lenTotal = 0;
            long now = System.currentTimeMillis();
            while (true) 
            {
                try 
                { 
                    lenTotal = sock.readInt();
                    break;  // No exception -> expected data arrived.
                } 
                catch ( InterruptedIOException ste) 
                {
                    // Each 30-second socket timeout re-checks total waiting time against
                    // READ_TIMEOUT_MS and the shutdown flag. On either, linger 0 makes the later
                    // close abortive.
                    if ((System.currentTimeMillis() - now) > READ_TIMEOUT_MS)
                    {
                        sock.setSoLinger(true,0);
                        return -1 ;
                    }
                    if ( mvxSHTDN() ) 
                    {
                        sock.setSoLinger(true,0);
                        return -1 ;
                    }
                }
            }

            // buffer is only grown, so bytes past lenTotal may be left over from earlier messages;
            // callers must use the returned length.
            if (buffer == null || buffer.length < lenTotal)
            {
                buffer = new byte[lenTotal] ; 
            }

            int lenRead = 0;
            boolean readError = false;
            
            now = System.currentTimeMillis();
            while (lenRead < lenTotal)
            {
                int lenSock = 0;
                
                try 
                { 
                    // Partial reads are added up until the announced length has arrived; timeouts
                    // in this phase only check the overall limit.
                    lenSock = sock.read(buffer, lenRead, lenTotal - lenRead);
                } 
                catch ( InterruptedIOException ste) 
                {
                    if ((System.currentTimeMillis() - now) > READ_TIMEOUT_MS)
                    {
                        sock.setSoLinger(true,0);
                        return -1 ;
                    }
                    continue;
                }

                // End of stream before the full body counts as a lost connection.
                if (lenSock < 0)
                {
                    readError = true;
                    break;
                }
                
                lenRead += lenSock;
            }
            
            if (readError)
            {
                return -1;
            }
                        
            return lenRead;
        }
        catch (Exception ex)
        {
            KQLOG.E ( "MIBatch: Client for program " +
                      this + " disconnected! [" + ex + "]");
            return -1;
        }
        finally 
        {
            if ( MvxJob.STAT )
            {
                MvxJob.currentMvxJob().resetStatus();
            }
        }
    }
    
    /**********************************************************************
     * resetIndex
     * 
     * @deprecated
     * 
     * 
     ***********************************************************************/
    @Deprecated
    public void resetIndex()
    {
        readPos = 0;
        insertPos = 0;
        removePos = 0;
        sorted = false;
    }

    /**********************************************************************
     * addEntries
     * 
     * @deprecated
     *  
     * @param srcEntries an array of MvxString that hold the entries to add to
     *  this index
     * @param numberUsed the number of used entries in the <code>srcEntries</code>
     * 
     ***********************************************************************/
    @Deprecated
    public void addEntries(MvxString[] srcEntries, int numberUsed)
    {
        // The first call sizes the array to twice the source array.
        if (entries == null)
        {
            entries = new MvxString[srcEntries.length * 2];
        }

        // Growth adds twice the source array length and keeps the first insertPos entries.
        if ((insertPos + numberUsed) > entries.length)
        {
            MvxString[] tmpEntries = 
                new MvxString[entries.length + (srcEntries.length * 2)];
            System.arraycopy(entries, 0, tmpEntries, 0, insertPos);
            entries = tmpEntries;
        }
        
        for (int i = 0; i < numberUsed; i++)
        {
            // Existing MvxString objects in the slots are reused, and entries are copied with
            // move.
            if (entries[insertPos] == null)
            {
                entries[insertPos] = new MvxString(srcEntries[i].length());
            }
            
            entries[insertPos].move(srcEntries[i]);
            ++insertPos;
        }
        
        sorted = false;
    }
    
    /**********************************************************************
     * 
     * getEntries
     * 
     * @deprecated
     * 
     * @param dstEntries
     * @return number of filled dstEntries. Note: This method will only fill the
     *         number of dstEntries matching the number of entries in this 
     *         index, not the size of the passed dstEntries array.
     * 
     ***********************************************************************/
    @Deprecated
    public int getEntries(MvxString[] dstEntries)
    {
        // The first read after inserts trims the array to the filled part, resets both cursors and
        // sorts it with sortArrayDec.
        if (!sorted)
        {
            if (entries.length != insertPos)
            {
                MvxString[] tmpEntries = new MvxString[insertPos];
                System.arraycopy(entries, 0, tmpEntries, 0, insertPos);
                entries = tmpEntries;
            }
            
            readPos = 0;
            removePos = 0;
            
            sortArrayDec(entries);
            sorted = true;
        }
        
        // Copies at most the remaining entries, so the count returned can be less than
        // dstEntries.length; dstEntries must hold non-null MvxStrings.
        int len = dstEntries.length < (entries.length - readPos) ? dstEntries.length
            : (entries.length - readPos);
        
        for (int i = 0; i < len; i++)
        {
            dstEntries[i].move(entries[readPos++]);
        }
        
        return len;
    }

    /**********************************************************************
     * 
     * removeEntries
     * 
     * @deprecated
     * 
     * @param dstEntries
     * @return number of filled dstEntries
     * 
     ***********************************************************************/
    @Deprecated
    public int removeEntries(MvxString[] dstEntries)
    {
        // Sorts the same way as getEntries but always rebuilds the array, then advances only
        // removePos.
        if (!sorted)
        {
            MvxString[] tmpEntries = new MvxString[insertPos];
            System.arraycopy(entries, 0, tmpEntries, 0, insertPos);
            entries = tmpEntries;
            
            readPos = 0;
            removePos = 0;
            
            sortArrayDec(entries);
            sorted = true;
        }
        
        int len = dstEntries.length < (entries.length - removePos) ? dstEntries.length
            : (entries.length - removePos);
        
        for (int i = 0; i < len; i++)
        {
            dstEntries[i].move(entries[removePos++]);
        }
        
        // Once every entry is removed, insertPos returns to 0 so later additions overwrite from
        // the start.
        if (removePos == insertPos)
        {
            insertPos = 0;
        }
        
        return len;
    }

    @Override
    public void SETLR()
    {
        SETLR(true);
    }
    
    @Override
    public void SETLR(boolean lr)
    {
        // Ending the program also drops the legacy index and its cursors.
        super.SETLR(lr);
        entries = null;
        readPos = 0;
        insertPos = 0;
        removePos = 0;
        sorted = false;
    }

    public String readUTF() throws IOException
    {
        return sock.readUTF();
    }

    public void writeUTF(String s) throws IOException
    {
        sock.writeUTF(s);
    }

    public short readShort() throws IOException
    {
        return sock.readShort();
    }

    public void writeShort(short s) throws IOException
    {
        sock.writeShort(s);
    }

    public void flush() throws IOException
    {
        sock.flush() ;
    }

    @Override
    public void finalCleanup()
    {
        // Closes any socket still open after the base cleanup.
        super.finalCleanup();
        if ( sock != null )
        {
            sock.close();
            sock = null;
        }
    }
    
    public void setPerformAuthorization(boolean b)
    {
        performAuthorization = b;
    }
   
    @Override
    public boolean apCall(String pgm)
    {
        // Programs whose trimmed name ends in "MI" are called with this port and the current
        // CALLTRANS, so the called program reads that transaction in state 1.
        if (pgm.trim().endsWith("MI"))
        {
            return miCall(pgm, CALLTRANS);
        }
        
        return super.apCall(pgm);
    }
    
    @Override
    public boolean apCall(MvxString pgm)
    {
        return apCall(pgm.toString());
    }
    
    @Override
    public void destruct() 
    {
        // end releases the deflater's native resources.
        if (deflater != null)
        {
            deflater.end();
        }
        
        super.destruct();
    }
    /**
     * Reports the array length, or the size given for a sized stream; a chunked stream or no blob
     * reports 0.
     */
    private void transGetBlobSize() 
    {
        try
        {
            if (currentSendBlob != null)
            {
                sock.writeInt(currentSendBlob.length);
            }
            else
            {
                if (sendBlobSize >= 0)
                {
                    sock.writeInt(sendBlobSize);
                }
                else
                {
                    sock.writeInt(0);
                }
            }
            
            sock.flush();
        }
        catch (IOException ioe)
        {
            CLOSE();
        }
    }

    /**
     * Chunk size for streamed blobs: at most 1024 bytes per socket write.
     */
    private byte[] sendBlobBuffer = new byte[1024];

    /**
     * A sized stream is sent whole on one request, while a chunked stream sends one chunk per
     * getblob request. An array is sent whole; with nothing set, the reply is 0. A socket failure
     * closes the connection.
     */
    private void transGetBlob() 
    {
        try
        {
            if (currentSendBlobStream != null)
            {
                if (sendBlobSize >= 0)
                {
                    sendBlobSizedStream();
                }
                else
                {
                    sendBlobChunkedStream();
                }
            }
            else if (currentSendBlob != null)
            {
                sendBlobByteArray();
            }
            else
            {
                sock.writeInt(0);
                sock.flush();
            }
        }
        catch (IOException ioe)
        {
            CLOSE();
        }
    }

    private void sendBlobChunkedStream() throws IOException
    {
        // read returning 0 is retried, and a read error is treated as end of stream.
        int nrRead = 0;
        try
        {
            // Loop in case of zero length reads.
            do
            {
                nrRead = currentSendBlobStream.read(sendBlobBuffer, 0, sendBlobBuffer.length);
            } while (nrRead == 0);
        }
        catch (IOException ioe)
        {
            nrRead = -1;
        }
        
        // Each request gets one length-prefixed chunk; a 0 length tells the client the stream is
        // done, and the stream is dropped without being closed.
        if (nrRead > 0)
        {
            sock.writeInt(nrRead);
            sock.write(sendBlobBuffer, 0, nrRead);
            sock.flush();
        }
        else
        {
            sock.writeInt(0);
            sock.flush();
            currentSendBlobStream = null;
        }
    }

    /**
     * Sends the announced size, then copies exactly that many bytes. If the stream ends or fails
     * early, the client is closed and FND0133 is thrown, because the client expects the full
     * count.
     */
    private void sendBlobSizedStream() throws IOException
    {
        sock.writeInt(sendBlobSize);
        sock.flush();
        
        while (sendBlobSize > 0)
        {
            int len = Math.min(sendBlobSize, sendBlobBuffer.length);
            
            int nrRead = -1;
            try
            {
                nrRead = currentSendBlobStream.read(sendBlobBuffer, 0, len);
            }
            catch (IOException ioe)
            {
                // Nothing...Disconnect client below
            }
            
            if (nrRead < 0)
            {
                CLOSE();
                throw new RuntimeException(FNDMessage.FND0133());
            }
            
            if (nrRead > 0)
            {
                sock.write(sendBlobBuffer, 0, nrRead);
                sock.flush();
                
                sendBlobSize -= nrRead;
            }
        }
        
        // Clearing the size and stream makes the next getblobsize report 0.
        sendBlobSize = -1;
        currentSendBlobStream = null;
    }
    
    private void sendBlobByteArray() throws IOException
    {
        sock.writeInt(currentSendBlob.length);
        sock.write(currentSendBlob);
        sock.flush();
        
        // Dropping the array makes the blob a one-time send.
        currentSendBlob = null;
    }

    /**
     * Reads a length and that many raw bytes straight from the socket, outside READ's framing and
     * compression, and acknowledges with 0. The blob replaces any earlier received one.
     */
    private void transSetBlob() 
    {
        try
        {
            int size = sock.readInt();
            byte[] buffer = new byte[size];
            sock.readSafeBytes(buffer, 0, size);
            currentRecvBlob = buffer;
            
            sock.writeInt(0);
            sock.flush();
        }
        catch (IOException ioe)
        {
            CLOSE();
        }
    }
    
    private byte[] currentRecvBlob = null;
    private byte[] currentSendBlob = null;
    private InputStream currentSendBlobStream = null;
    private int sendBlobSize = -1;

    /**
     * <i>Internal use only</i> <br> 
     * Sets the blob to return to the client.
     * @param bytes An array to send to the client
     */
    public void setSendBlob(byte[] bytes)
    {
        // Each setter clears the other sources, so only the blob set last is sent.
        currentSendBlob = bytes;
        currentSendBlobStream = null;
        sendBlobSize = -1;
    }
    
    /**
     * 
     * Sets the input stream to use when sending blobs back to the client,
     * together with the number of bytes to send from it.
     * 
     * @param nrOfBytes The number bytes from the InputStream to send as the 
     * blob data.
     * @param in The input stream to copy data from. This input stream WILL NOT
     * be closed by calling methods.
     */
    public void setSendBlob(int nrOfBytes, InputStream in)
    {
        currentSendBlob = null;
        currentSendBlobStream = in;
        sendBlobSize = nrOfBytes;
    }
    
    /**
     * 
     * Sets the input stream to use when sending blobs back to the client.
     * 
     * <p><em>NOTE: All bytes available on the input stream will be read when 
     * sending data back to the client.</em></p>
     * 
     * @param in The input stream to copy data from. This input stream WILL NOT
     * be closed by calling methods.
     */
    public void setSendBlob(InputStream in)
    {
        currentSendBlob = null;
        currentSendBlobStream = in;
        sendBlobSize = -1;
    }
    
    /**
     * <p><i>Internal use only</i>
     * <br> Returns the blob received by the client.
     * 
     * @return The blob data
     */
    public byte[] getReceiveBlob()
    {
        return currentRecvBlob;
    }
    /**********************************************************************
     * MI apCall method
     *
     ***********************************************************************/
    public boolean miCall(String pgm, MvxString trans)
    {
        // CALLTRANS is copied only when another string is passed, since moving it onto itself is
        // not needed.
        if (trans != CALLTRANS)
        {
            CALLTRANS.moveLeftPad(trans);
        }
        MvxRecord mr = new MvxRecord();
        // The port and then the transaction are packed in the order unpackEntryParams reads them
        // back.
        mr.set(portId, 5);
        mr.set(CALLTRANS);
        return apCall(pgm, mr);
    }

    @Override
    public void unpackEntryParams(Object params)
    {
        // When getDSNPP() is 1, only the port was passed and state 3 is used, so the called
        // program handshakes and reads its own socket. Otherwise the transaction is read into
        // CALLTRANS for a single READ.
        if (params instanceof MvxRecord)
        {
            MvxRecord mr = (MvxRecord)params;
            mr.reset();
            if (getDSNPP() == 1)
            {
                called = 3;
                portId = mr.getInt(5);
            }
            else
            {
                called = 1;
                portId = mr.getInt(5);
                mr.getString(CALLTRANS);
            }
        }
        else
        {
            called = 0;
        }
    }

    @Override
    public String getVarList(Vector v)
    {
        super.getVarList(v);
        
        v.addElement("called");
        v.addElement("authorityChecked");
        v.addElement(MIFLD);
        v.addElement(PWAUT);
        v.addElement("dateSeparator_DSEP");
        return "";
    }

    @Override
    public void clearInstance()
    {
        // Resets per-client state so a reused instance starts unauthorized, uncompressed and
        // without a port.
        super.clearInstance();
        called = 0;
        authorityChecked = false;
        XXMRCD = 100;
        portId = -1;
        zippedTransactions = false;
    }
    
    @Override
    public void initCommonMDB() 
    {
        super.initCommonMDB();
        // Opens the two tables used for layouts and authority.
        MIFLD = (CMIFLD) getMDB("CMIFLD", MIFLD);
        PWAUT = (FPWAUT) getMDB("FPWAUT", PWAUT);
    }
    
    public CMIFLD MIFLD;
    public FPWAUT PWAUT;

    private static int READ_TIMEOUT_MS = 0;
    
    private static boolean performAuthorization = false;
    static
    {
        // Read once per class load: whether authorization applies, and the overall read timeout in
        // seconds, 600 by default, which is 600000 ms.
        MvxDirectoryShim mdir = MvxDirectoryProvider.getDirectory();
        performAuthorization = mdir.getApiAuthorization();
        int timeoutSeconds = mdir.getApiTimeout(600);
        READ_TIMEOUT_MS = timeoutSeconds * 1000;
    }
    
    public static String version = "$Revision: /main/DEV_12/SP_12.4.6/36 $";
}
