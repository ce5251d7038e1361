package mvx.util;

/**
   Sorts an array or a portion there of with the quicksort algorithm.
   Parts of five elements or fewer are left unsorted: always follow
   with InsertionSort over the same portion
*/
public class QuickSort {

	/**
	   quicksort code, median of three
	*/
	public static final void QuickSort(char [] array, int lo, int hi) {
	   int i,j;
	   char v;

	   if ((hi-lo)>4) {
		  i = (hi+lo)/2;
		  if (array[lo]>array[i]) swap(array,lo,i);
		  if (array[lo]>array[hi]) swap(array,lo,hi);
		  if (array[i]>array[hi]) swap(array,i,hi);

		  j = hi-1;
		  swap(array,i,j);
		  i = lo;
		  v = array[j];
		  for (;;) {
			 while (array[++i]<v);
			 while (array[--j]>v);
			 if (j<i) break;
			 swap(array,i,j);
		  }
		  swap(array,i,hi-1);
		  QuickSort(array,lo,j);
		  QuickSort(array,i+1,hi);
	   }
	}

	public static final void QuickSort(MvxString [] array, int lo, int hi) {
	   int i,j;
	   MvxString v;

	   if ((hi-lo)>4) {
		  i = (hi+lo)/2;
		  if (array[lo].GT(array[i])) swap(array,lo,i);
		  if (array[lo].GT(array[hi])) swap(array,lo,hi);
		  if (array[i].GT(array[hi])) swap(array,i,hi);

		  j = hi-1;
		  swap(array,i,j);
		  i = lo;
		  v = array[j];
		  for (;;) {
			 while (array[++i].LT(v));
			 while (array[--j].GT(v));
			 if (j<i) break;
			 swap(array,i,j);
		  }
		  swap(array,i,hi-1);
		  QuickSort(array,lo,j);
		  QuickSort(array,i+1,hi);
	   }
	}

	public static final void QuickSort(int [] array, int lo, int hi) {
	   int i,j;
	   int v;

	   if ((hi-lo)>4) {
		  i = (hi+lo)/2;
		  if (array[lo]>array[i]) swap(array,lo,i);
		  if (array[lo]>array[hi]) swap(array,lo,hi);
		  if (array[i]>array[hi]) swap(array,i,hi);

		  j = hi-1;
		  swap(array,i,j);
		  i = lo;
		  v = array[j];
		  for (;;) {
			 while (array[++i]<v);
			 while (array[--j]>v);
			 if (j<i) break;
			 swap(array,i,j);
		  }
		  swap(array,i,hi-1);
		  QuickSort(array,lo,j);
		  QuickSort(array,i+1,hi);
	   }
	}

	public static final void QuickSort(double [] array, int lo, int hi) {
	   int i,j;
	   double v;

	   if ((hi-lo)>4) {
		  i = (hi+lo)/2;
		  if (array[lo]>array[i]) swap(array,lo,i);
		  if (array[lo]>array[hi]) swap(array,lo,hi);
		  if (array[i]>array[hi]) swap(array,i,hi);

		  j = hi-1;
		  swap(array,i,j);
		  i = lo;
		  v = array[j];
		  for (;;) {
			 while (array[++i]<v);
			 while (array[--j]>v);
			 if (j<i) break;
			 swap(array,i,j);
		  }
		  swap(array,i,hi-1);
		  QuickSort(array,lo,j);
		  QuickSort(array,i+1,hi);
	   }
	}

	public static final void QuickSort(long [] array, int lo, int hi) {
	   int i,j;
	   long v;

	   if ((hi-lo)>4) {
		  i = (hi+lo)/2;
		  if (array[lo]>array[i]) swap(array,lo,i);
		  if (array[lo]>array[hi]) swap(array,lo,hi);
		  if (array[i]>array[hi]) swap(array,i,hi);

		  j = hi-1;
		  swap(array,i,j);
		  i = lo;
		  v = array[j];
		  for (;;) {
			 while (array[++i]<v);
			 while (array[--j]>v);
			 if (j<i) break;
			 swap(array,i,j);
		  }
		  swap(array,i,hi-1);
		  QuickSort(array,lo,j);
		  QuickSort(array,i+1,hi);
	   }
	}

	public static final void swap(char [] array, int i, int j) {
	   char t = array[i];
	   array[i] = array[j];
	   array[j] = t;
	}

	private static final void swap(MvxString [] array, int i, int j) {
	   MvxString t = array[i];
	   array[i] = array[j];
	   array[j] = t;
	}

	private static final void swap(int [] array, int i, int j) {
	   int t = array[i];
	   array[i] = array[j];
	   array[j] = t;
	}

	private static final void swap(double [] array, int i, int j) {
	   double t = array[i];
	   array[i] = array[j];
	   array[j] = t;
	}

	private static final void swap(long [] array, int i, int j) {
	   long t = array[i];
	   array[i] = array[j];
	   array[j] = t;
	}
}
