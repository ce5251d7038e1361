/*
 * Holds the state of one BCI run that BCIBuffer and its filters share: the MvxSession, the data
 * holder, a pending error, the mode, a list of program names, and a sticky interactive-to-end
 * flag. The panel, format and panel-sequence methods all act on the data holder's active program.
 * They therefore need setDataHolder, and a program tree set in that holder. Errors go to the
 * active program when there is one, and are kept here otherwise.
 */
package mvx.os.bci;

import java.util.Vector;

import mvx.app.common.Interactive;
import mvx.dsp.common.GenericDSP;
import mvx.runtime.MvxSession;

public class BCIEnv{

	private MvxSession mvxSession;

	private BCIDataHolder dataHolder;
	private BCIException error = null;
	
	
	/**
	 * Program names recorded by addProgram and checked by isProgramAdded.
	 */
	private Vector pgm = new Vector();
	
	/**
	 * Stays -1 until setMode; otherwise one of INIT, RUN, ERROR or FINISH.
	 */
	private int mode = -1;

	public static final int INIT = 0;
	public static final int RUN = 1;
	public static final int ERROR = 2;
	public static final int FINISH = 3;

	public boolean bFinished = false;

	/**
	 * Returns null when there is no session or no current program. Otherwise it casts the current
	 * program to Interactive.
	 */
	public GenericDSP getDSP()
	{
		if(mvxSession != null  && mvxSession.getCurPgm() != null)
			return (((Interactive) mvxSession.getCurPgm()).getDSP());
		return null;
	}

	public Interactive getProgramInstance()
	{
		return (Interactive) mvxSession.getCurPgm() ;
	}
	/**
	 * Reads the name through the static MvxSession call, not through the stored session.
	 */
	public String getProgramName()
	{
		return MvxSession.getCurrentPgmName();
	}

	public MvxSession getMvxSession()
	{
		return this.mvxSession;
	}

	
	public void setMvxSession(MvxSession session)
	{
		mvxSession = session;
	}

	public void setPanelSequence(char[] pseq){
		dataHolder.getActiveProgram().setPanelSequence(pseq);
	}

	public char[] getPanelSequence()throws BCIException{
	
		return dataHolder.getActiveProgram().getPanelSequence();
		
	}
	
	public char getPanel(int panelIndex){
		return dataHolder.getActiveProgram().getPanel(panelIndex);
	}
	
	public int getPanelCounter(){
		return dataHolder.getActiveProgram().getPanelCounter();
	}

	public void resetPanelCounter(){
		dataHolder.getActiveProgram().resetPanelCounter();
	}
	public void incrementPanelCounter(){
		dataHolder.getActiveProgram().incrementPanelCounter();
	}
	public void decrementPanelCounter(){
		dataHolder.getActiveProgram().decrementPanelCounter();
	}

	
	public int getFormatCounter(){
		return dataHolder.getActiveProgram().getFormatCounter();
	}

	public void resetFormatCounter(){
		dataHolder.getActiveProgram().resetFormatCounter();
	}
	public void incrementFormatCounter(){
		dataHolder.getActiveProgram().incrementFormatCounter();
	}


	/**
	 * panelCounter is handed to getBCIMode, which yields AUTO unless a port and IP are set.
	 */
	public int getFilterType( int panelCounter){
		return dataHolder.getBCIMode(panelCounter);
	}


	public BCIDataHolder getDataHolder(){
		return dataHolder;
	}
	public void setDataHolder(BCIDataHolder dh){
		this.dataHolder = dh;
	}

	/**
	 * With no start program, the locally stored error is read, so setError must have run first.
	 * With one, the message comes from the start program's BCI_ERROR entry.
	 */
	public String getError(){
		return (dataHolder.getStartProgram()==null)?error.getError():dataHolder.getStartProgram().getError(BCIException.BCI_ERROR);
	}
	public void setError( BCIException error ){
		if(dataHolder.getActiveProgram()==null){
			this.error = error;
		}
		else{
			dataHolder.getActiveProgram().setError(error);
		}
	}	
	public void setMode( int mode ){
		this.mode=mode;

	}
	public int getMode(){
		return mode;
	}


	public void removeCSYSTR( String pgmname )
	{			
		mvxSession.CDUPOBJ( "CSYSTR", "CSYSTR" );
	}

    public void restoreCSYSTR()
	{	
	}

		public void addProgram(){
			pgm.addElement(getProgramName());
		
		}


		/**
		 * A child match through hasChild also moves the active program. A sibling match through
		 * the parent only reports true and leaves the cursor unchanged.
		 */
		public boolean isProgramInScript(String pgmName){
			pgmName=pgmName.substring(0,6);
			if(dataHolder.hasChild(pgmName)){
				return true;
			}
			else {
				BCIProgram temp=dataHolder.getActiveProgram().getParent();
				if(temp==null){
					return false;
				}
				else{
					temp=temp.getChildProgram(pgmName);
					if(temp!=null){
						return true;
					}
				}
			}
			return false;
		}
		
		public boolean isProgramAdded(){
			return pgm.contains(getProgramName());

		}
		
		public void removeAllPrograms(){
			pgm.removeAllElements();
		}

		public boolean moveToProgram(String pgmName){
			return dataHolder.moveToProgram(pgmName);
		}
		/**
		 * Once set, it stays true until clear.
		 */
		boolean interavtiveToEnd=false;
		public void setInteractiveToEnd(){
			interavtiveToEnd=true;
		}
		public boolean interactiveToEnd(){
			return interavtiveToEnd;
		}
	public boolean stepIntoInteractiveToEnd(){
		// Sticky OR: one panel in mode 1, the value BCIBuffer uses as INTERACTIVE_FILTER, keeps
		// the run interactive for the rest of it.
		interavtiveToEnd=interavtiveToEnd||(getDataHolder().getBCIMode(getPanelCounter())==1);
		return interavtiveToEnd;
	}

	/**
	 * Drops the data holder, so the delegating methods need a fresh setDataHolder before use.
	 * bFinished is not reset here.
	 */
	public void clear(){
		dataHolder = null;
		error = null;
		pgm = new Vector();
		interavtiveToEnd=false;
		mvxSession = null;
		error = null;
		mode=-1;
	}
	public static String version = "$Revision: /main/DEV_12/SP_12.4.6/8 $";
}
