package brilalio;

import mvx.os.wm.IMvxDirectory;
import mvx.os.wm.MvxDirectoryProvider;
import mvx.runtime.FNDMessage;
import mvx.util.KQLOG;

/**
 * The RLAFile class is the Java wrapper to the native RLA library
 * (<b>mvxrla</b>).
 * <p>
 * $Revision: /main/DEV_12/SP_12.4.6/8 $
 */
public class RLAFile implements IRLA
  {
  /**
   * Stays false when the native library fails to load. Only the no-arg constructor, getVer and
   * getRecordLocks check it; the file-opening constructors reach native code directly.
   */
  public static boolean bLoaded = false;
  /**
   * Native handle, -1 until a file is opened. open and openRead store the native result here even
   * when it is negative, so after a failed open later calls pass that negative value on unchanged.
   */
  private int fp = -1;
  private static String mvxrla_Version = null;
  static
    {
    try
      {
      // A load failure is only reported on stderr, so class initialization still completes.
      // Without this catch the Error would leave the class unusable.
      System.loadLibrary("mvxrla");
      bLoaded = true;
      }
    catch (UnsatisfiedLinkError le)
      {
      System.err.println("Could not load mvxrla library");
      }
    // Runs even when loading failed; getVer then yields "NONE", and that is what gets logged and
    // published.
    KQLOG.D("mvxrla:" + getVer());
    IMvxDirectory mdir = MvxDirectoryProvider.getDirectory(0);
    mdir.setInfoParameter("boot.version.MVXRLA", getVer());
    }
  private boolean closed = false;
  private    String   schemaTable,schemaTableLF;
  // Error codes returned by the RLA library
  static final int EOF             = 1;
  static final int EACCES          = 3401;
  static final int ENOTDIR         = 3403;
  static final int ENOSPC          = 3404;
  static final int EXDEV           = 3405;
  /**
   * EWOULDBLOCK and EAGAIN share 3406, and ENOTSUP and EOPNOTSUPP share 3440. Only one name of
   * each pair can be a case label in a single switch.
   */
  static final int EWOULDBLOCK     = 3406;
  static final int EAGAIN          = 3406;
  static final int EINTR           = 3407;
  static final int EFAULT          = 3408;
  static final int ENXIO           = 3415;
  static final int EADDRINUSE      = 3420;
  static final int EADDRNOTAVAIL   = 3421;
  static final int EAFNOSUPPORT    = 3422;
  static final int EALREADY        = 3423;
  static final int ECONNABORTED    = 3424;
  static final int ECONNREFUSED    = 3425;
  static final int ECONNRESET      = 3426;
  static final int EDESTADDRREQ    = 3427;
  static final int EHOSTDOWN       = 3428;
  static final int EHOSTUNREACH    = 3429;
  static final int EINPROGRESS     = 3430;
  static final int EISCONN         = 3431;
  static final int EMSGSIZE        = 3432;
  static final int ENETDOWN        = 3433;
  static final int ENETRESET       = 3434;
  static final int ENETUNREACH     = 3435;
  static final int ENOBUFS         = 3436;
  static final int ENOPROTOOPT     = 3437;
  static final int ENOTCONN        = 3438;
  static final int ENOTSOCK        = 3439;
  static final int ENOTSUP         = 3440;
  static final int EOPNOTSUPP      = 3440;
  static final int EPFNOSUPPORT    = 3441;
  static final int EPROTONOSUPPORT = 3442;
  static final int EPROTOTYPE      = 3443;
  static final int ERCVDERR        = 3444;
  static final int ESHUTDOWN       = 3445;
  static final int ESOCKTNOSUPPORT = 3446;
  static final int ETIMEDOUT       = 3447;
  static final int EUNATCH         = 3448;
  static final int EBADF           = 3450;
  static final int EMFILE          = 3452;
  static final int ENFILE          = 3453;
  static final int EPIPE           = 3455;
  static final int EEXIST          = 3457;
  static final int EDEADLK         = 3459;
  static final int ENOMEM          = 3460;
  static final int EOWNERTERM      = 3462;
  static final int EDESTROYED      = 3463;
  static final int ETERM           = 3464;
  static final int EMLINK          = 3468;
  static final int ESPIPE          = 3469;
  static final int ENOSYS          = 3470;
  static final int EISDIR          = 3471;
  static final int EROFS           = 3472;
  static final int EUNKNOWN        = 3474;
  static final int EITERBAD        = 3475;
  static final int EDAMAGE         = 3484;
  static final int ELOOP           = 3485;
  static final int ENAMETOOLONG    = 3486;
  static final int ENOLCK          = 3487;
  static final int ENOTEMPTY       = 3488;
  static final int ENOSYSRSC       = 3489;
  static final int ECONVERT        = 3490;
  static final int E2BIG           = 3491;
  static final int EILSEQ          = 3492;
  static final int ENOTENROLL      = 3498;
  static final int EOFFLINE        = 3499;
  static final int EROOBJ          = 3500;
  static final int ELOCKED         = 3506;
  static final int EFBIG           = 3507;
  static final int EIDRM           = 3509;
  static final int ENOMSG          = 3510;
  static final int EFILECVT        = 3511;
  static final int EBADFID         = 3512;
  static final int ESTALE          = 3513;
  static final int ESRCH           = 3515;
  static final int ENOTSIGINIT     = 3516;
  static final int ECHILD          = 3517;
  static final int ETOOMANYREFS    = 3523;
  static final int ENOTSAFE        = 3524;
  static final int EOVERFLOW       = 3525;

  static final int EDOM            = 3001;
  static final int ERANGE          = 3002;
  static final int ETRUNC          = 3003;
  static final int ENOTOPEN        = 3004;
  static final int ENOTREAD        = 3005;
  static final int ERECIO          = 3008;
  static final int ENOTWRITE       = 3009;
  static final int ESTDIN          = 3010;
  static final int ESTDOUT         = 3011;
  static final int ESTDERR         = 3012;
  static final int EBADSEEK        = 3013;
  static final int EBADNAME        = 3014;
  static final int EBADMODE        = 3015;
  static final int EBADPOS         = 3017;
  static final int ENOPOS          = 3018;
  static final int ENUMMBRS        = 3019;
  static final int ENUMRECS        = 3020;
  static final int EBADFUNC        = 3022;
  static final int ENOREC          = 3026;
  static final int EBADDATA        = 3028;
  static final int EBADOPT         = 3040;
  static final int ENOTUPD         = 3041;
  static final int ENOTDLT         = 3042;
  static final int EPAD            = 3043;
  static final int EBADKEYLN       = 3044;
  static final int EPUTANDGET      = 3080;
  static final int EGETANDPUT      = 3081;
  static final int EIOERROR        = 3101;
  static final int EIORECERR       = 3102;


  static final int EINVAL          = 3021;
  static final int EIO             = 3006;
  static final int ENODEV          = 3007;
  static final int EBUSY           = 3029;
  static final int ENOENT          = 3025;


  static final int EPERM           = 3027;

  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";

  /**
   * Every fd parameter below takes the value held in fp.
   */
  private native int     RLAOpen  ( String fileName, int recordLen );
  private native int     RLAOpenRead( String fileName, int recordLen );
  private native int     RLAClose ( int fd );
  private native int     RLAUnlock( int fd );
  private native int     RLAGetKey( int fd, int opCode, byte[] keyBuf, int keyLength);
  private native int     RLARead  ( int fd, int opCode, byte[] recBuf, int recLength);
  private native int     RLAReadKey ( int fd, int opCode, byte[] recBuf, int recLength, byte[] keyBuf, int keyLength);
  private native int     RLAInsert( int fd, byte[] recBuf, int recLength );
  private native int     RLAUpdate( int fd, byte[] recBuf, int bufLength );
  private native int     RLADelete( int fd );
  private native int     RLADeleteWithAudit ( int fd, byte[] chid, int startPos );
  private native int     RLADeleteMK( int fd, byte[] recBuf, int bufLength );
  private native int     RLADeleteMKWithAudit ( int fd, byte[] recBuf, int recLength, byte[] chid, int startPos );
  /**
   * Takes no handle, so getTimeStamp behaves the same whether or not a file is open.
   */
  private native void   RLAGetTimeStamp (byte[] recBuf, int bufLength);
  
  private native static String   RLAGetVersion ();
  private native static String[]   RLAGetRecordLocks();
  
  /**
   * Returns "NONE" without calling native code when the library is missing. Otherwise the version
   * is fetched from native code on the first call and cached in mvxrla_Version.
   */
  public static String getVer()
    {
	if (!bLoaded)
      return "NONE";
    if (mvxrla_Version == null)
      mvxrla_Version = RLAGetVersion();
    else
      return mvxrla_Version;
    return mvxrla_Version;
    }
  
  public String getSchemaTable()
    {
    return schemaTable;
    }

  public String getSchemaTableLF()
    {
    return schemaTableLF;
    }

  /**
  * This constructor fails if the native RLA library could not be loaded.
  *
  */

  public RLAFile() throws RLAException
    {
	// Opens nothing, so fp stays -1 until open or openRead is called. This is the only constructor
	// that checks bLoaded.
	if (!bLoaded)
    	throw new RLAException(FNDMessage.FND0128());

    }

  /**
  @param fileName - The name of the RLA file in the native file system to load
  @param  recordLen - The length of each record in the file.
  @exception RLAException - RLAException is thrown if the file cannot be opened.
  */
  RLAFile(String fileName,int recordLen) throws RLAException
  {
  // Slashes become dots, so "a/b" gives "a.b". This constructor leaves schemaTableLF null.
  schemaTable=fileName.replace('/','.');
  int errno;
  // A negative result is passed to getErrorString, which negates it to look up the message.
  if ((errno = open(fileName,recordLen))<0)
    throw new RLAException("Unable to open RLA file: "+fileName+" error: "+getErrorString(errno));
  }

  /**
   * @param fileName - The name of the RLA file in the native file system to load
   * @param lf - The logical file appended to fileName, or null
   * @param bReadOnly - Open the file for reading only
   * @param recordLen - The length of each record in the file.
   * @exception RLAException - RLAException is thrown if the file cannot be opened.
   */
  public RLAFile(String fileName,String lf,boolean bReadOnly,int recordLen) throws RLAException
    {
    // Taken before lf is appended, so schemaTable never includes the logical file.
    schemaTable=fileName.replace('/','.');
    if (lf != null)
      fileName = fileName + lf;
    // Keeps the slashes and includes lf, so "a/b" with lf "X" gives "a/bX" while schemaTable is
    // "a.b". With lf null it equals the unchanged fileName.
    schemaTableLF=fileName;
    int errno;
    if (bReadOnly)
      errno = openRead(fileName,recordLen);
    else 
      errno = open(fileName,recordLen);
    if (errno<0)
      throw new RLAException("Unable to open RLA file: "+fileName+" error: "+getErrorString(errno));
    }

  /**
   * @return -1 (always)
   */
  public static int getCount()
    {
    // Always -1, however many files are open.
    return -1;
    }


  /**
  * @param fileName - The name of the RLA file in the native file system to load
  * @param recordLen - The length of each record in the file.
  * @return  The return value represents the status of the call to the RLA function. For
  * a successful call, the value is 0 or greater. For an unsuccessful call, the value is a
  * negative number.
  */
  public int open(String fileName, int recordLen)
    {
    // Only Exception is rewrapped as unchecked. An UnsatisfiedLinkError from a missing library is
    // an Error and passes through. The return value is also the handle kept in fp.
    try
      {
      fp = RLAOpen(fileName,recordLen);
      }
    catch (Exception e)
      {
      throw new RuntimeException(FNDMessage.FND0130(e.getMessage(),recordLen,fileName), e);
      }
    return fp;
    }

  /**
  * @param fileName - The name of the RLA file in the native file system to load
  * @param recordLen - The length of each record in the file.
  * @return  The return value represents the status of the call to the RLA function. For
  * a successful call, the value is 0 or greater. For an unsuccessful call, the value is a
  * negative number.
  */
  public int openRead(String fileName, int recordLen)
    {
    try
      {
      fp = RLAOpenRead(fileName,recordLen);
      }
    catch (Exception e)
      {
      throw new RuntimeException(FNDMessage.FND0130(e.getMessage(),recordLen,fileName), e);
      }
    return fp;
    }


  /**
  * This method closes the RLAFile.
  * @return  The return value represents the status of the call to the RLA function. For a successful call, the value is 0 or greater. For an unsuccessful call, the value is a negative number.
  * @see IRLA
  */
  public int close() throws RLAException
    {
    // Set before the native call, so isClosed reports true even when RLAClose returns a negative
    // status.
    closed = true;
    return RLAClose(fp);
    }

  /**
   * Reflects only calls to close on this object, not the state of the native handle.
   */
  public boolean isClosed()
    {
    return closed;
    }  
  
  /**
  This method wraps the RLAUnlock function.
  <p>
  @return  The return value represents the status of the call to the RLA function.
  For a successful call, the value is 0 or greater. For an unsuccessful call, the
  value is a negative number.
  @see IRLA
  */
  public int unlock()
    {
    return RLAUnlock(fp);
    }

  /**
  * @param opCode - A flag indicating the read intention.
  * @param keyBuf A byte buffer containing the key.
  * @param keyLength - The length of the key within keyBuf.
  * @return  The return value represents the status of the call to the RLA function.
  * For a successful call, the value is 0 or greater. For an unsuccessful call, the
  * value is a negative number.
  */
  public int getKey ( int opCode, byte [] keyBuf, int keyLength )
    {
        // Passes fp unchanged. On an object that was never opened that is -1, and any failure
        // comes back as the native status.
        return RLAGetKey(fp,opCode,keyBuf,keyLength);
    }

  /**
  * @param opCode - A flag indicating the read intention.
  * @param recBuf A byte buffer containing the record to be read.
  * @param recLength The length of the record within recBuf.
  * @param keyBuf A byte buffer containing the key.
  * @param keyLength - The length of the key within keyBuf.
  * @return  The return value represents the status of the call to the RLA function. For a successful
  * call, the value is 0 or greater. For an unsuccessful call, the value is a negative number.
  */
  public int read(int opCode, byte[] recBuf, int recLength,byte[] keyBuf,int keyLength)
    {
    return RLAReadKey(fp,opCode,recBuf,recLength,keyBuf,keyLength);
    }

  /**
  * @param opCode - A flag indicating the read intention.
  * @param recBuf A byte buffer containing the record to be read.
  * @param recLength The length of the record within recBuf.
  * @return  The return value represents the status of the call to the RLA function.
  * For a successful call, the value is 0 or greater. For an unsuccessful call, the
  * value is a negative number.
  */
  public int read(int opCode, byte[] recBuf, int recLength)
  {
    return RLARead(fp,opCode,recBuf,recLength);
  }


  /**
  * @param recBuf A byte buffer containing the record to be inserted.
  * @param recLength The length of the record within recBuf.
  * @return  The return value represents the status of the call to the RLA function. For
  * a successful call, the value is 0 or greater. For an unsuccessful call, the value is
  * a negative number.
  */
  public int insert ( byte[] recBuf, int recLength )
    {
        return RLAInsert (fp,recBuf,recLength);
    }

  /**
  * @param recBuf A byte buffer containing the record to be updated.
  * @param bufLength The length of the record within recBuf.
  * @return  The return value represents the status of the call to the RLA function. For
  * a successful call, the value is 0 or greater. For an unsuccessful call, the value is a
  * negative number.
  */
  public int update (byte [] recBuf, int bufLength)
    {
        return RLAUpdate (fp, recBuf, bufLength);
    }

  /**
  * @return  The return value represents the status of the call to the RLA function. For a successful
  * call, the value is 0 or greater. For an unsuccessful call, the value is a negative number.
  */
  public int delete()
    {
        return RLADelete(fp);
    }

  /**
  * @param chid - The audit buffer.
  * @param startPos - The start position within the chid parameter.
  * @return  The return value represents the status of the call to the RLA function. For a successful
  * call, the value is 0 or greater. For an unsuccessful call, the value is a negative number.
  */
  public int deleteWithAudit( byte[] chid, int startPos )
    {
        // startPos is an offset into chid and is passed to native code unchecked.
        return RLADeleteWithAudit(fp, chid, startPos );
    }

  /**
  * @param recBuf A byte buffer containing the record to delete.
  * @param bufLength The length of the record within recBuf.
  * @return  The return value represents the status of the call to the RLA function. For a successful
  * call, the value is 0 or greater. For an unsuccessful call, the value is a negative number.
  */
  public int deleteMK (byte [] recBuf, int bufLength)
    {
        return RLADeleteMK( fp, recBuf, bufLength);
    }

  /**
  * @param recBuf A byte buffer containing the record to delete.
  * @param bufLength The length of the record within recBuf.
  * @param chid - The audit buffer.
  * @param startPos - The start position within the chid parameter.
  * @return  The return value represents the status of the call to the RLA function. For a successful
  * call, the value is 0 or greater. For an unsuccessful call, the value is a negative number.
  */
  public int deleteMKWithAudit (byte[] recBuf, int bufLength,
                                    byte[] chid, int startPos )
    {
      return RLADeleteMKWithAudit( fp, recBuf, bufLength, chid, startPos );
    }

  public void getTimeStamp(byte[] timeStamp,int timeStampLength)
    {
    RLAGetTimeStamp(timeStamp,timeStampLength);
    }
  
  
  public static String[] getRecordLocks()
  {
	  if (!bLoaded)
	  {
		  // Without the library a one-element array holding "NONE" is returned instead of calling
		  // native code.
		  String[] res = { "NONE" };
		  return res;
	  }
	  else
	  		return RLAGetRecordLocks();
  }

  /**
  @param errno The number of the error code to get an error description for
  @return      A String that is the descriptive error string
  */
  public String getErrorString(int errno)
    {
    // Native statuses are negative, so the sign is flipped before matching: -1 becomes EOF and
    // -3029 becomes EBUSY.
    errno=-errno;
    switch (errno)
      {
      case EOF:      return "End of file.";
      case ETRUNC:   return "Truncation occurred on I/O operation.";
      case ENOTOPEN: return "File is not opened.";
      case ENOTREAD: return "File is not opened for read operations.";
      case ENOTWRITE:return "File is not opened for write operations.";
      case EBADNAME: return "Bad file name specified.";
      case EBADMODE: return "The file mode specified is not valid.";
      case EINVAL:   return "Invalid parameter.";
      case EBUSY:    return "The record or file is in use.";
      case ENOTUPD:  return "File is not opened for update operations.";
      case ENOTDLT:  return "File is not opened for delete operations.";
      case EBADKEYLN:return "The key length specified is not\tvalid.";
      case EIOERROR: return "A non-recoverable I/O error occurred.";
      case EIORECERR:return "A recoverable I/O error occurred.";
      case EACCES:   return "Permission denied.";
      // Unmatched codes are reported as a positive number, so -3474 gives "Error 3474." A positive
      // argument turns negative and also lands here.
      default:       return "Error "+errno+".";
      }
    }
  }
