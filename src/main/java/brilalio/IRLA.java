package brilalio;

/**
 * IRLA is the basic RLA interface. It defines the functions which 
 * must be supported by any implementer of it.<br>
 * <p>
 * It also gives access to the schema table and the schema table
 * with the logical file.
 * <p>
 * $Revision: /main/DEV_12/SP_12.4.6/4 $
 *
 */

public interface IRLA
  {
  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/4 $";

  /**
   * close is the only method declared to throw; every other operation reports failure as a
   * negative status return.
   */
  public int close() throws RLAException;
  public int unlock();
  public int getKey(int opCode, byte [] keyBuf, int keyLength );
  public int read(int opCode, byte[] recBuf, int recLength, byte[] keyBuf, int keyLength);
  public int read(int opCode, byte[] recBuf, int recLength);
  public int insert(byte[] recBuf, int recLength);
  public int update(byte[] recBuf, int bufLength);
  public int deleteWithAudit( byte[] chid, int startPos );
  public int delete();
  public String getErrorString(int errno);
  public int deleteMKWithAudit(byte[] recBuf, int bufLength,
      byte[] chid, int startPos );
  public int deleteMK(byte[] recBuf, int bufLength);
  /**
   * Fills the caller's buffer instead of returning a value, and reports no status.
   */
  public void getTimeStamp(byte[] timestamp,int timestampLength);
  public String getSchemaTable();
  public String getSchemaTableLF();

}
