// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: the user's environment from MES101.
package com.intentia.movex.mpd.protocol.messages;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetUserInfoResponse extends Message {

	public static final int MESSAGE_TYPE = 13;

	private String CONO;
	private String DIVI;
	private String LANC;
	private String COFN;
	private String DIFN;
	private String WHLO;
	private String USFN;
	private String DFMN;
	private String MNVR;
	private String MNLC;
	private String MNMN;

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	public void setCONO(String cono) {
		this.CONO = cono;
	}

	public void setDIVI(String divi) {
		this.DIVI = divi;
	}

	public void setLANC(String lanc) {
		this.LANC = lanc;
	}

	public void setCOFN(String cofn) {
		this.COFN = cofn;
	}

	public void setDIFN(String difn) {
		this.DIFN = difn;
	}

	public void setWHLO(String whlo) {
		this.WHLO = whlo;
	}

	public void setUSFN(String usfn) {
		this.USFN = usfn;
	}

	public void setDFMN(String dfmn) {
		this.DFMN = dfmn;
	}

	public void setMNVR(String mnvr) {
		this.MNVR = mnvr;
	}

	public void setMNLC(String mnlc) {
		this.MNLC = mnlc;
	}

	public void setMNMN(String mnmn) {
		this.MNMN = mnmn;
	}

	public String getCONO() {
		return CONO;
	}

	public String getDIVI() {
		return DIVI;
	}

	public String getLANC() {
		return LANC;
	}

	public String getCOFN() {
		return COFN;
	}

	public String getUSFN() {
		return USFN;
	}

	public String getDFMN() {
		return DFMN;
	}

	public String getMNLC() {
		return MNLC;
	}

	public String getMNMN() {
		return MNMN;
	}

	void writeBody(DataOutputStream out) throws IOException {
		writeString(out, CONO);
		writeString(out, DIVI);
		writeString(out, LANC);
		writeString(out, COFN);
		writeString(out, DIFN);
		writeString(out, WHLO);
		writeString(out, USFN);
		writeString(out, DFMN);
		writeString(out, MNVR);
		writeString(out, MNLC);
		writeString(out, MNMN);
	}

	public void deserialize(DataInputStream in) throws IOException {
		CONO = readString(in);
		DIVI = readString(in);
		LANC = readString(in);
		COFN = readString(in);
		DIFN = readString(in);
		WHLO = readString(in);
		USFN = readString(in);
		DFMN = readString(in);
		MNVR = readString(in);
		MNLC = readString(in);
		MNMN = readString(in);
	}
}
