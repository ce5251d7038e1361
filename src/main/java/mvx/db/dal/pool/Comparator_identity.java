/*
 * Matches a lookup entry only when its key equals arguments[0] and its envelope holds exactly the
 * object in arguments[1], so one resource's entry is targeted.
 */
package mvx.db.dal.pool;

import mvx.db.dal.DALObjectFactory;
import mvx.util.PHashTable;

final class Comparator_identity implements PHashTable.IComparator
{
   public boolean equals(Object key, Object value, Object[] arguments)
   {
   	return key.equals(arguments[0]) && (((Envelope)value).getObjectRef() == arguments[1]);
   }

   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
   static
   {
      DALObjectFactory.registerClass("mvx.db.dal.pool.Comparator_identity", version);
   }
}
