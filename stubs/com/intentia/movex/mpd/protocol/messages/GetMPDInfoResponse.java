// Stand-in for Intentia's MPD BCI message library (com.intentia.movex.mpd), which no registry
// serves: the meta data of a program: its panels and their fields.
package com.intentia.movex.mpd.protocol.messages;

import com.intentia.movex.mpd.common.MPDMetaField;
import com.intentia.movex.mpd.common.MPDMetaPanel;
import com.intentia.movex.mpd.common.MPDMetaProgram;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class GetMPDInfoResponse extends Message {

	public static final int MESSAGE_TYPE = 11;

	private MPDMetaProgram program;

	public GetMPDInfoResponse() {
	}

	public GetMPDInfoResponse(MPDMetaProgram program) {
		this.program = program;
	}

	public int getPackageType() {
		return MESSAGE_TYPE;
	}

	void writeBody(DataOutputStream out) throws IOException {
		out.writeBoolean(program != null);
		if (program == null)
			return;
		writeString(out, program.Name);
		out.writeInt(program.Panels.size());
		for (int i = 0; i < program.Panels.size(); i++) {
			MPDMetaPanel panel = (MPDMetaPanel)program.Panels.get(i);
			writeString(out, panel.Name);
			out.writeInt(panel.Fields.size());
			for (int j = 0; j < panel.Fields.size(); j++) {
				MPDMetaField f = (MPDMetaField)panel.Fields.get(j);
				writeString(out, f.Name);
				writeString(out, f.Description);
				out.writeInt(f.Kind);
				out.writeInt(f.DataType);
				out.writeInt(f.Length);
			}
		}
	}

	public void deserialize(DataInputStream in) throws IOException {
		program = null;
		if (!in.readBoolean())
			return;
		program = new MPDMetaProgram();
		program.Name = readString(in);
		int nrPanels = in.readInt();
		for (int i = 0; i < nrPanels; i++) {
			MPDMetaPanel panel = new MPDMetaPanel();
			panel.Name = readString(in);
			int nrFields = in.readInt();
			for (int j = 0; j < nrFields; j++) {
				MPDMetaField f = new MPDMetaField();
				f.Name = readString(in);
				f.Description = readString(in);
				f.Kind = in.readInt();
				f.DataType = in.readInt();
				f.Length = in.readInt();
				panel.Fields.add(f);
			}
			program.Panels.add(panel);
		}
	}
}
