/*
 * Keeps, per file name, the ordered list of pending write, update, delete and partial-key
 * delete-set operations of a transaction, and folds redundant ones together as they arrive. insert
 * appends an Entry to its file's list and scans earlier live entries backward. Each scan marks
 * superseded entries obsolete or appends a generated replacement, using keyIncludesKey to match
 * partial keys. getRecord answers reads from the newest live entry, and getContents hands back the
 * live entries in arrival order per file. addCheckpoint pushes the current map and continues on a
 * copy of it, so restoreCheckpoint can pop back to that state; clear empties both.
 */
package mvx.db.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import mvx.util.KQLOG;

public class TransactionCache
{
  /**
   * Action codes double as indices into op and fit in two bits, which insert relies on when it
   * packs two actions into one combo value.
   */
  public static final int      ACTION_WRITE     = 0;
  public static final int      ACTION_UPDATE    = 1;
  public static final int      ACTION_DELETE    = 2;
  public static final int      ACTION_DELETE_SET= 3;
  
  /**
   * Display names in the same order as the action codes; contentString indexes it with
   * Entry.action.
   */
  public static final String[] op={"WRITE","UPDATE","DELETE","DELETE_SET"};
  
  /**
   * One cached operation. key0 holds the full primary key, or is null for a partial-key operation
   * identified only by keyn and lfn. obsolete marks entries that insert has cancelled, and
   * generated marks entries insert created itself.
   */
  public static class Entry
  {
    public boolean     obsolete=false;
    public boolean     generated=false;
    
    public int         action;
    public String      file;
    public String      mdb;
    public byte[]      key0;
    public byte[]      keyn;
    public int         lfn;
    public byte[]      record;
    public byte[]      selection;
    public GenericDef  def;
    public GenericMDB  genMDB;
    
    /**
     * Copies field by field, so the byte arrays, def and genMDB are shared with the original while
     * the flags are independent. addCheckpoint depends on this so that later obsolete changes do
     * not reach the saved snapshot.
     */
    public Entry shallowClone()
    {
      Entry e=new Entry();
      
      e.obsolete=obsolete;
      e.generated=generated;
      
      e.action=action;
      e.file=file;
      e.mdb=mdb;
      e.key0=key0;
      e.keyn=keyn;
      e.lfn=lfn;
      e.record=record;
      e.selection=selection;
      e.def=def;
      e.genMDB=genMDB;
      
      return e;
    }
    
    /**
     * Used only by shallowClone, which fills every field itself.
     */
    private Entry(){}
    
    /**
     * Copies each non-null array so later changes by the caller do not alter the cached entry.
     * When keyn is given and lfn is 0, key0 is set to the keyn copy and the key0 argument's bytes
     * are not used. A null key0 leaves key0 null in every case, making the entry partial-key.
     */
    public Entry(int action,String file,String mdb,byte[] key0,byte[] keyn,
                 int lfn,byte[] record,byte[] selection,GenericDef def,GenericMDB genMDB)
    {
      this.action=action;
      this.file=file;
      this.mdb=mdb;
      this.lfn=lfn;
      this.def=def;
      this.genMDB=genMDB;
      
      if(keyn!=null)
      {
        this.keyn=new byte[keyn.length];
        System.arraycopy(keyn, 0, this.keyn, 0, keyn.length);
      }
      
      if(key0!=null)
      {
        if(keyn!=null && lfn==0)
          this.key0=this.keyn;
        else
        {
          this.key0=new byte[key0.length];
          System.arraycopy(key0, 0, this.key0, 0, key0.length);
        }
      }
      
      if(record!=null)
      {
        this.record=new byte[record.length];
        System.arraycopy(record, 0, this.record, 0, record.length);
      }
      
      if(selection!=null)
      {
        this.selection=new byte[selection.length];
        System.arraycopy(selection, 0, this.selection, 0, selection.length);
      }
    }
    
    /**
     * Same as the main constructor but also sets generated, which insert uses for the *W and *U
     * replacements it adds.
     */
    public Entry(int action,String file,String mdb,byte[] key0,byte[] keyn,
                 int lfn,byte[] record,byte[] selection,GenericDef def,boolean generated,GenericMDB genMDB)
    {
      this(action,file,mdb,key0,keyn,lfn,record,selection,def,genMDB);
      this.generated=generated;
    }
  }
  
  /**
   * File name to that file's operations in arrival order, obsolete ones included; created lazily
   * by insert or addCheckpoint.
   */
  private Map<String,List<Entry>> files=null;
  /**
   * Single reused result list for both getContents methods, so each call empties what the previous
   * call returned.
   */
  private List<Entry>             actions=null;
  /**
   * Stack of earlier files maps saved by addCheckpoint, newest last.
   */
  private List<Map<String,List<Entry>>> checkpoints=null;
  
  /**
   * ORs next into previous in place, byte by byte over previous's length, and returns previous; if
   * either side is null the result is null. For example 0x0F merged with 0x30 gives 0x3F.
   */
  private byte[]  selectionMerge(byte[] previous,byte[] next)
  {
    if(previous==null || next==null)
      return null;
      
    for(int i=0;i<previous.length;i++)
      previous[i]|=next[i];
      
    return previous;
  }
  
  /**
   * Returns false for combinations the switch does not handle, such as write after write or write
   * after update, and for an update on a key covered by a live delete-set; otherwise true. The new
   * entry is appended before the scan, so even a rejected one stays in the list, and its obsolete
   * flag alone decides whether getContents returns it.
   */
  public boolean insert(int action,String file,String mdb,
                        byte[] key0,byte[] keyn,int lfn,byte[] record,byte[] selection,GenericDef def,
                        GenericMDB genMDB)
  {
    if(files==null)
      files=new HashMap();
    
    Entry item=new Entry(action,file,mdb,key0,keyn,lfn,record,selection,def,genMDB);
    List<Entry> items=(List)files.get(file);
    if(items==null)
      files.put(file,items=new ArrayList());
    
    items.add(item);                             // if key0==null, this is a PARTIAL-KEY operation
    
    // Walks backward from the entry just before the new one. The first earlier entry with the same
    // full key ends the scan with a return; a covering delete-set ends it only for a following
    // delete or update.
    for(int i=items.size()-2;i>=0;i--)           // remove all identical behind/in front of new one
    {
      Entry previous=(Entry)items.get(i);
      if(previous.obsolete)
        continue;
      
      if(key0!=null)
      {
        if(previous.key0!=null)
        {
          if(GenericDef.compTwoKeys(key0,previous.key0,0,def)==0)  // both are FULL KEYS
          {
            //  D after W    --> OBSOLETE both
            //  D after U/D  --> OBSOLETE previous
            //  U after W    --> OBSOLETE both, ADD *W
            //  W after D    --> OBSOLETE both, ADD *U
            //  U after U    --> OBSOLETE previous, merge selections
            
            int combo=(action)+(previous.action<<2);
            // combo packs the new action in the low two bits and the previous action above them.
            // For example an update (1) after a write (0) gives 1, a write after a delete (2)
            // gives 8, and a delete after a delete gives 10.
            switch(combo)
            {
              case 0+(0<<2): item.obsolete=false;return false; // W + W  -> !! ERROR !!
              case 1+(0<<2):                                   // U after W
              case 0+(2<<2):                                   // W after D
              {
                // U after W becomes one generated write and W after D one generated update, both
                // carrying the newest record and no selection; falling through then cancels the
                // two originals.
                items.add(new Entry((combo==1+(0<<2)) ? ACTION_WRITE : ACTION_UPDATE,
                                    file,mdb,key0,keyn,lfn,record,null,def,true,genMDB)); // *W/*U
              }
              // deliberate fallthrough here...
              
              case 2+(0<<2):                                   // D after W
              {
                item.obsolete=true;
                previous.obsolete=true;
                return true;
              }
              
              // The new update takes the union of both selections (null if either was null), then
              // falls through to cancel the previous update, so only the newest record stays live.
              case 1+(1<<2):  // U after U   Selection Merge
                item.selection=selectionMerge(item.selection,previous.selection);
              
              case 2+(1<<2):   // D after U   Handle
              case 2+(2<<2):   // D after D   identical
              {
                previous.obsolete=true;
                return true;
              }
              
              // Any other pairing, e.g. write after update (4) or update after delete (9), is
              // rejected without touching either entry.
              default:
              {
                item.obsolete=false;
                return false;
              }
            }
          }
        }
        else    // only the preceeding have partial keys ?
        {
          // The earlier delete-set's key fields all occur in this full key with equal values, so
          // the new operation lies inside the deleted set; a write here is kept and the scan goes
          // on.
          if(keyIncludesKey(previous.keyn,previous.lfn,keyn,lfn,def))
          {
            if(action==ACTION_DELETE)     // DELETE_SET followed by DELETE  --> DELETE_SET
            {
              item.obsolete=true;
              return true;
            }
            
            if(action==ACTION_UPDATE)     // DELETE_SET followed by UPDATE  --> illegal !
            {
              item.obsolete=true;
              return false;
            }
          }
        }
      }
      else // only this has partial keys ?
      {
        // A new delete-set cancels each earlier live entry whose key it covers, generated ones
        // included, and the scan continues to the start of the list.
        if(keyIncludesKey(keyn,lfn,previous.keyn,previous.lfn,def)) // DELETE_SET
          previous.obsolete=true;                 // obsolete the preceeding *W/*U/*Delete
      }
    }
    
    return true;
  }
  
  /**
   * True when each key field of keyn, counted from its length for logical file lfn, is also a key
   * field of lfn2 and holds an equal value in keyn2. A keyn2 with fewer fields never matches, so a
   * shorter partial key can cover a longer key but not the reverse.
   */
  private boolean keyIncludesKey(byte[] keyn,int lfn,byte[] keyn2,int lfn2,GenericDef def)
  {
    int i,j;
    
    int nfields=def.getNrOfKeyFields(keyn.length,lfn);
    int n2fields=def.getNrOfKeyFields(keyn2.length,lfn2);
    
    if(n2fields<nfields)
      return false;
    
    for(i=0;i<nfields;i++)
    {
      int recposn=def.getKeyPtr(lfn,i);
      if(!def.isKeyField(lfn2,recposn))
        return false;
      
      int keynoffset=def.getKeyOffset(lfn,i);
      
      int keyn2offset=0;
      // Finds where the same record field sits within keyn2; if the inner loop runs out, j equals
      // n2fields and the field counts as absent.
      for(j=0;j<n2fields;j++)
      {
        if(def.getKeyPtr(lfn2,j)==recposn)
        {
          keyn2offset=def.getKeyOffset(lfn2,j);
          break;
        }
      }
      
      if(j==n2fields)
        return false;
      
      // Decimal fields are compared with a length argument of getKeyLength/2+1, e.g. length 7
      // gives 4; other fields with twice the key length, e.g. 10 gives 20.
      if(def.getKeyType(lfn,i)==1)    // decimal key field
      {
        if(GenericDef.compareTypeDecimal(keyn,keyn2,
                                         keynoffset,keyn2offset,
                                         def.getKeyLength(lfn,i)/2+1,0)!=0)
          return false;
      }
      else
      {
        if(GenericDef.compareTypeChar(keyn,keyn2,
                                      keynoffset,keyn2offset,
                                      def.getKeyLength(lfn,i)*2,0)!=0)
          return false;
      }
    }
    return true;
  }
  
  /**
   * Builds one line per entry, obsolete ones included: file, + for live or - for obsolete, the
   * action name, * if generated, then the logical file name and key string. Partial-key entries
   * show keyn under lfn, full-key ones key0 under logical file 0.
   */
  public String contentString()
  {
    String c="";
    
    if(files!=null)
    {
      Iterator i=files.values().iterator();
      while(i.hasNext())
      {
        List<Entry> set=(List)i.next();
        for(int j=0;j<set.size();j++)
        {
          Entry e=(Entry)set.get(j);
          
          byte[] key=(e.key0==null) ? e.keyn : e.key0;
          int    lf =(e.key0==null) ?e.lfn : 0;
          
          c+=e.file+" "+(e.obsolete ? "-" : "+")+op[e.action]+(e.generated ? "* " : " ")+
             e.def.getLFName(lf)+" " + e.def.getKeyString(lf,key)+"\n";
        }
      }
    }
    
    return c;
  }
  
  /**
   * Looks up a full primary key from the newest to the oldest live entry of the file. Returns the
   * cached record for a matching write or update, an empty array when a matching delete or
   * covering delete-set hides the row, and null when no live entry concerns the key.
   */
  public byte[] getRecord(String file,byte[] key0,GenericDef def)
  {
    if(files!=null)
    {
      List<Entry> set=(List)files.get(file);
      if(set!=null)
      {
        for(int i=set.size()-1;i>=0;i--)
        {
          Entry e=(Entry)set.get(i);
          
          if(e.obsolete)
            continue;
          
          if(e.key0!=null)
          {
            if(GenericDef.compTwoKeys(e.key0,key0,0,def)==0)  // both are FULL KEYS
            {
              if(e.action==ACTION_WRITE || e.action==ACTION_UPDATE)
                return e.record;
              
              return new byte[0];
            }
          }
          else
          {
            // Passes the full key as logical file 0, so a delete-set whose fields all match it
            // counts as a delete.
            if(keyIncludesKey(e.keyn,e.lfn,key0,0,def))
            {
              return new byte[0];
            }
          }
        }
      }
    }
    
    return null;
  }
  
  /**
   * Saves the current map on the stack and continues with a new map of new lists holding shallow
   * clones, so entries appended or flagged afterwards affect only the working copy. Calling it
   * with no pending operations still saves an empty map.
   */
  public void addCheckpoint()
  {
    if(files==null)
      files=new HashMap();
    
    if(checkpoints==null)
      checkpoints=new ArrayList<Map<String,List<Entry>>>();
      
    Map<String,List<Entry>> cfiles=new HashMap();
    
    Iterator<Map.Entry<String,List<Entry>>> it=files.entrySet().iterator();
    while(it.hasNext())
    {
      Map.Entry<String,List<Entry>> e=it.next();
      List<Entry> nel=new ArrayList();
      List<Entry> el=e.getValue();
      
      cfiles.put(e.getKey(),nel);
      
      int sz=el.size();
      
      for(int i=0;i<sz;i++)
        nel.add(el.get(i).shallowClone());
    }
    
    checkpoints.add(files);
    files=cfiles;
  }
  
  /**
   * Drops the working map and reinstates the most recently saved one; with no saved checkpoint it
   * does nothing. Only the top of the stack is removed, so nested checkpoints unwind one at a
   * time.
   */
  public void restoreCheckpoint()
  {
    if(checkpoints!=null && checkpoints.size()>0)
    {
      files=(Map)checkpoints.remove(checkpoints.size()-1);
    }
  }
  
  /**
   * Empties each working file list and the map, then drops all saved checkpoints.
   */
  public void clear()
  {
    if(files!=null)
    {
      Iterator i=files.values().iterator();
      while(i.hasNext())
        ((List)i.next()).clear();
      
      files.clear();
    }
    
    if(checkpoints!=null)
    {
      checkpoints.clear();
    }
  }
  
  /**
   * Returns the live entries of one file in arrival order inside the shared actions list, which
   * the next getContents call overwrites; an unknown file gives an empty list.
   */
  public List<Entry> getContents(String file)
  {
    if(actions==null)
      actions=new ArrayList();
    
    actions.clear();
    
    if(files!=null)
    {
      List<Entry> set=(List)files.get(file);
      if(set!=null)
      {
        for(int i=0;i<set.size();i++)
        {
          Entry e=(Entry)set.get(i);
          if(!e.obsolete)
            actions.add(e);
        }
      }
    }
    
    return actions;
  }
  
  /**
   * Collects the live entries of all files into the shared actions list, each file in arrival
   * order but the files themselves in HashMap iteration order.
   */
  public List<Entry> getContents()
  {
    if(actions==null)
      actions=new ArrayList();
    
    actions.clear();
    
    if(files!=null)
    {
      int op_count=0;
      int tot_count=0;
      
      Iterator i=files.values().iterator();
      while(i.hasNext())
      {
        List<Entry> set=(List)i.next();
        
        for(int j=0;j<set.size();j++)
        {
          Entry e=(Entry)set.get(j);           
          
          tot_count++;
          
          if(!e.obsolete)
          {
            actions.add(e);
            op_count++;
          }
        }
      }      
      
      // Logs only when something was dropped, which also keeps tot_count above zero; e.g. 3 of 4
      // entries kept gives 100-75, a 25% reduction.
      if(tot_count>op_count && KQLOG.debF) KQLOG.D("TransactionCache Flush Rate "+op_count+"/"+tot_count+
                    " ("+(100-(100*op_count/tot_count))+"% Reduction).");
    }
    
    return actions;
  }

  public static String version="$Revision: /main/DEV_12/SP_12.4.6/8 $";
}
