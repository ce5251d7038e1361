/*
 * Sorts the inclusive index range lo..hi of a char, MvxString, int, double or long array in place
 * by insertion sort. Each overload runs the same loop and differs only in element type and
 * comparison. For a range of one element or an empty range (hi <= lo) the loop body never runs.
 */
package mvx.util;

/**
   Sorts an array or a portion there of with the insertion sort algorithm
*/
public class InsertionSort {

	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";
	/**
	   insertionsort code
	*/

	public static final void InsertionSort(char [] array, int lo, int hi) {
	   int i,j;
	   char v;

	   // Everything from lo to i-1 is already sorted. The new value v is held aside while larger
	   // predecessors shift one slot right, so equal elements keep their order. Example: [3,1,2]
	   // with lo=0 and hi=2 becomes [1,3,2], then [1,2,3].
	   for (i=lo+1; i<=hi; ++i) {
		  v = array[i];
		  j = i;
		  while (j>lo && array[j-1]>v) {
			 array[j] = array[j-1];
			 -- j;
		  }
		  array[j] = v;
	   }
	}

	public static final void InsertionSort(MvxString [] array, int lo, int hi) {
	   int i,j;
	   MvxString v;

	   for (i=lo+1; i<=hi; ++i) {
		  v = array[i];
		  j = i;
		  // MvxString elements are ordered by their GT method, and a strict comparison stops the
		  // shift at an equal entry.
		  while (j>lo && array[j-1].GT(v)) {
			 array[j] = array[j-1];
			 -- j;
		  }
		  array[j] = v;
	   }
	}

	public static final void InsertionSort(int [] array, int lo, int hi) {
	   int i,j;
	   int v;

	   for (i=lo+1; i<=hi; ++i) {
		  v = array[i];
		  j = i;
		  while (j>lo && array[j-1]>v) {
			 array[j] = array[j-1];
			 -- j;
		  }
		  array[j] = v;
	   }
	}

	public static final void InsertionSort(double [] array, int lo, int hi) {
	   int i,j;
	   double v;

	   for (i=lo+1; i<=hi; ++i) {
		  v = array[i];
		  j = i;
		  while (j>lo && array[j-1]>v) {
			 array[j] = array[j-1];
			 -- j;
		  }
		  array[j] = v;
	   }
	}

	public static final void InsertionSort(long [] array, int lo, int hi) {
	   int i,j;
	   long v;

	   for (i=lo+1; i<=hi; ++i) {
		  v = array[i];
		  j = i;
		  while (j>lo && array[j-1]>v) {
			 array[j] = array[j-1];
			 -- j;
		  }
		  array[j] = v;
	   }
	}
}
