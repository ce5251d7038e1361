/*
 * Fixed-capacity int stack that fills its array from the highest index down. push returns false
 * when the stack is full. pop throws EmptyStackException when it is empty and overwrites each
 * popped slot with Integer.MIN_VALUE.
 */
package brilalio;

import java.util.EmptyStackException;

public class RLAIntStack {
	private int ptr;
	private int empty;
	private int size;
	private int[] stack;
	private final static int full = 0;
	public static final String version = "$Revision: /main/DEV_12/SP_12.4.6/2 $";

	public RLAIntStack(int size){
		this.stack=new int[size];
		this.ptr=size;
		this.empty=size;
		this.size=size;
	}


	public boolean push(int o){
		if(this.ptr==full){
			return false;
		}
		ptr--;
		stack[ptr]=o;
		return true;
	}

	public int pop(){
		if(this.ptr==empty){
			throw new EmptyStackException();
		}
		int o=stack[ptr];
		stack[ptr]=Integer.MIN_VALUE;
		ptr++;
		return o;
	}

	public boolean empty(){
		if(this.ptr==this.empty){
			return true;
		}
		return false;
	}

	public int nrInStack(){
		// ptr counts down from size, so a stack of size 4 with ptr at 1 holds 3 values.
		return size-ptr;
	}

}
