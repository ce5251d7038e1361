/*
 * Fixed-capacity stack of RLAFile references, filled from the top index down. push returns false
 * when full, and pop returns null when empty and clears each slot it pops.
 */
package brilalio;

public class RLAStack{
	private RLAFile[] stack;
	private int ptr;
	private int empty;
	private int size;
	private final static int full = 0;
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

	public RLAStack(int size) {
		this.stack = new RLAFile[size];
		this.ptr = size;
		this.empty = size;
		this.size = size;
	}

	public boolean push(RLAFile o) {
		if (this.ptr == full) {
			return false;
		}
		ptr--;
		stack[ptr] = o;
		return true;
	}

	public RLAFile pop() {
		if (this.ptr == empty) {
			return null;
		}
		RLAFile o = stack[ptr];
		stack[ptr] = null;
		ptr++;
		return o;
	}

	/**
	 * Counts occupied slots from the top index down and stops at the first null, so a pushed null
	 * ends the count there.
	 */
	public int nrInStack() {
		int nr=0;
		for(int a=size-1;a>=0;a--){
			if(stack[a]==null){
				return nr;
			}
			nr++;
		}
		return nr;
	}

}
