/*
 * Holds the parameters of a BCI run (program, flow, company, division, language, user and the port
 * and IP of an interactive peer) and a cursor over a tree of BCIProgram nodes. setPrograms sets
 * the root as both start and active program. hasChild and moveToProgram then move the active
 * program to a child, the parent or a sibling. getValue, isReturn and getBCIMode read from the
 * active program, so setPrograms must be called before them.
 */
package mvx.os.bci;

import mvx.util.KQLOG;

public class BCIDataHolder{
	BCIProgram activeProgram;
	BCIProgram startProgram;

	private String programName;
	private String recordDescription;
	private String flowName;
	private String cono="000";
	private String divi="   ";
	private String lang="  ";
	private String uid;
	private int portNr=-1;
	private String ip=null;



	public final static int AUTO = 0;


	public void setProgramName(String name ){
		this.programName=name;
	}
	public void setFlowName(String name ){
		this.flowName=name;
	}
	public String getProgramName(){
		return this.programName;
	}
	public String getFlowName(){
		return this.flowName;
	}
	public void setDescription(String desc){
		recordDescription=desc;
	}
	public String getDescription(){
		return recordDescription;
	}

	/**
	 * Left-pads with zeros to three characters: "1" becomes "001", "12" becomes "012". Longer
	 * values are stored unchanged. A null argument throws at length().
	 */
	public void setCONO(String cono){
		if(cono.length()<3){
			String conoTemp="";
			for(int i=0; i<(3-cono.length());i++){
				conoTemp=conoTemp+"0";
			}
			cono=conoTemp+cono;
		}
		this.cono=cono;
	}
	public String getCONO(){
		return this.cono;
	}

	/**
	 * Left-pads with spaces to three characters, so "A" becomes "  A".
	 */
	public void setDIVI(String divi){
		if(divi.length()<3){
			String diviTemp="";
			for(int i=0; i<(3-divi.length());i++){
				diviTemp=diviTemp+" ";
			}
			divi=diviTemp+divi;
		}
		this.divi=divi;
	}
	public String getDIVI(){
		return this.divi;
	}

	public void setLang(String lang){
		this.lang=lang;
	}
	public String getLang(){
		return this.lang;
	}

	public String getUID(){
		return uid;
	}

	public void setUID(String uid){
		this.uid=uid;
	}
	public void setMEPort(int port){
		this.portNr=port;
	}
	public int getMEPort(){
		return this.portNr;
	}
	public void setMEIP(String ip){
		this.ip=ip;
	}
	public String getMEIP(){
		return this.ip;
	}
	
	/**
	 * Asks the active program for its mode only when both a port of zero or more and an IP are
	 * set. Otherwise the run is AUTO (0).
	 */
	public int getBCIMode(int panel){
		if(portNr>=0&&ip!=null){
			return activeProgram.getBCIMode(panel);
		}
		return AUTO;
	}
	
	public void setBCIType(int BCIType){
	}	


	public boolean MEExists(){
		return true;
	}

	public void setPrograms(BCIProgram startProgram){
		this.startProgram=startProgram;
		activeProgram=startProgram;
	}

	public BCIProgram getStartProgram(){
		return startProgram;
	}
	public BCIProgram getActiveProgram(){
		 return activeProgram;
	}
	public void setActiveProgram(BCIProgram prog){
		activeProgram=prog;
	}
	/**
	 * Compares only the first six characters, so a shorter name throws
	 * StringIndexOutOfBoundsException. On a match the child becomes the active program, so this
	 * call changes state as well as testing.
	 */
	public boolean hasChild(String progName){
		progName=progName.substring(0,6);
		BCIProgram temp=activeProgram.getChildProgram(progName);
		if(temp!=null){
			activeProgram=temp;
			return true;
		}
		return false;
	}
	/**
	 * Tries, in order: the active program itself, a child, the parent, then a sibling found
	 * through the parent. It moves the cursor on the first match. The parent's panel counter is
	 * incremented before the sibling lookup, even when that lookup finds nothing.
	 */
	public boolean moveToProgram(String progName){
		progName=progName.substring(0,6);
		if(progName.equals(activeProgram.getName())){
			return true;
		}
		BCIProgram temp=activeProgram.getChildProgram(progName);
		if(temp!=null){
			activeProgram=temp;
			return true;
		}
		else{
			temp=activeProgram.getParent();
			if(temp!=null){
				if(progName.equals(temp.getName())){
					activeProgram=temp;
					return true;
				}

				temp.incrementPanelCounter();
				temp=temp.getChildProgram(progName);
				if(temp!=null){
					activeProgram=temp;
					return true;
				}
			}
			else{
				return false;
			}
			return false;
		}
	}

	/**
	 * A name mismatch is only logged, and never for MNS920. The value is still read from the
	 * active program.
	 */
	public String getValue(String program, String value ){
		program=program.substring(0,6);
		if(activeProgram==null||!activeProgram.getName().equals(program)){
			if(activeProgram!=null){
				if(!program.equals("MNS920")){
					KQLOG.E(" WRONG PROGRAM, use moveToProgram() to check if correct program, current program:"+activeProgram.getName()+", get value from program:"+program);
				}
			}else{
				KQLOG.E(" WRONG PROGRAM, use moveToProgram() to check if correct program, get value from program:"+program);
			}
		}
			return activeProgram.getFieldValue(value);
	}
	
	/**
	 * Only the first character of panel is used as the format key.
	 */
	public boolean isReturn(String panel){
		return activeProgram.isReturnFormat(panel.charAt(0));
	}
	

	public void dump(){
	}	
	/**
	 * startProgram is kept, so getStartProgram still returns the last tree after a clear.
	 */
	public void clear(){
		activeProgram=null;
		programName=null;
		recordDescription=null;
		flowName=null;
		cono="   ";
		divi="   ";
		lang="  ";
		portNr=-1;
		ip=null;
	}

   public static String version = "$Revision: /main/DEV_12/SP_12.4.6/10 $";
	
}
