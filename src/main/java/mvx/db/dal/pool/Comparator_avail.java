/*
 * Matches a lookup entry only when its key equals the requested key and the free queue agrees to
 * release that entry's envelope, so a lookup claims an idle resource.
 */
package mvx.db.dal.pool;

import mvx.db.dal.DALObjectFactory;
import mvx.util.PHashTable;

final class Comparator_avail implements PHashTable.IComparator
{
   private FreeQueue i_freePool;
   
   public Comparator_avail(FreeQueue freePool)
   {
      i_freePool = freePool;
   }

   @Override
   public boolean equals(Object key, Object value, Object[] arguments)
   {
   	// requestRemove runs only after the key matches, so entries under other keys never touch the
   	// free queue.
   	if(key == arguments[0] || key.equals(arguments[0]))
   	{
   	   return i_freePool.requestRemove((Envelope)value);
   	}
   	else
   	{
   	   return false;
   	}
   }

   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
   static
   {
      DALObjectFactory.registerClass("mvx.db.dal.pool.Comparator_avail", version);
   }
}
