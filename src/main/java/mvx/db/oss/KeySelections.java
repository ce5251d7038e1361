package mvx.db.oss;

import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import mvx.util.MvxString;

/**
 * The selections on one key field of an OSS table (OSSGenDef holds one per field index,
 * null for none). A key value is accepted when it lies in any of the selection ranges;
 * with no ranges every value is accepted. Serialized with its OSSGenDef: the ranges are
 * written as their from and to values (Selection itself is not Serializable).
 */
public class KeySelections implements Serializable {

	private static final long serialVersionUID = 1L;

	private transient Vector selections = new Vector();

	private Selection at(int i) {
		return (Selection) selections.elementAt(i);
	}

	public boolean accToSelection(long value) {
		for (int i = 0; i < selections.size(); i++)
			if (at(i).accToSelection(value))
				return true;
		return selections.isEmpty();
	}

	public boolean accToSelection(int value) {
		for (int i = 0; i < selections.size(); i++)
			if (at(i).accToSelection(value))
				return true;
		return selections.isEmpty();
	}

	public boolean accToSelection(double value) {
		for (int i = 0; i < selections.size(); i++)
			if (at(i).accToSelection(value))
				return true;
		return selections.isEmpty();
	}

	public boolean accToSelection(char value) {
		for (int i = 0; i < selections.size(); i++)
			if (at(i).accToSelection(value))
				return true;
		return selections.isEmpty();
	}

	public boolean accToSelection(MvxString value) {
		for (int i = 0; i < selections.size(); i++)
			if (at(i).accToSelection(value))
				return true;
		return selections.isEmpty();
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeInt(selections.size());
		for (int i = 0; i < selections.size(); i++) {
			Selection s = at(i);
			if (s instanceof Selection.Alfa) {
				out.writeChar('A');
				out.writeObject(((Selection.Alfa) s).fromValue);
				out.writeObject(((Selection.Alfa) s).toValue);
			} else if (s instanceof Selection.Numeric) {
				out.writeChar('N');
				out.writeLong(((Selection.Numeric) s).fromValue);
				out.writeLong(((Selection.Numeric) s).toValue);
			} else {
				throw new NotSerializableException(s.getClass().getName());
			}
		}
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		int n = in.readInt();
		selections = new Vector(n);
		for (int i = 0; i < n; i++) {
			char kind = in.readChar();
			if (kind == 'A')
				selections.addElement(new Selection.Alfa((MvxString) in.readObject(), (MvxString) in.readObject()));
			else if (kind == 'N')
				selections.addElement(new Selection.Numeric(in.readLong(), in.readLong()));
			else
				throw new IOException("KeySelections: unknown selection kind " + kind);
		}
	}
}
