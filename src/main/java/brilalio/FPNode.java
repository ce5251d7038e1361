package brilalio;

/**
 * FPNode pairs a node id with an open RLA file.
 * <p>
 * $Revision: /main/DEV_12/SP_12.4.6/2 $
 */
public class FPNode 
  {
  public int id = 0;
  /**
   * Only holds the reference; nothing in this class opens or closes the file.
   */
  public RLAFile fp = null;
  public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

  /** Construct a FPNode object */
  public FPNode(int nodeId, RLAFile file)
    {
    id = nodeId;
    fp = file;
    }
  }
