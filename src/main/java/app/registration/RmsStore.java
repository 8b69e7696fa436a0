/*
 * Wraps one MIDP RecordStore kept in a field: open creates the store if absent, and every later
 * call acts on that store, so open must succeed first. Failed writes return false; a failed read
 * returns an empty string.
 */
package app.registration;

import javax.microedition.rms.RecordStore;

class RmsStore {
	RecordStore rs;
	
	public boolean open(String name) {
		try {
			rs = RecordStore.openRecordStore(name, true);
		} catch (Exception e) { return false; }
		return true;
	}
	
	public boolean addRecord(String name, String val) {
		byte[] data = val.getBytes();
		
		try {
			rs.addRecord(data, 0, data.length);
		} catch (Exception e) { return false; }
		return true;
	}
	
	public boolean setRecord(String name, String val, int i) {
		byte[] data = val.getBytes();
		
		try {
			rs.setRecord(i, data, 0, data.length);
		} catch (Exception e) { return false; }
		return true;
	}

	//Legge un record scritto in uno RS e lo ritorna
	public String readRecord(int i) {
		String ret = "";
		
		try {
			// Decodes with the default charset, the same one getBytes uses when records are
			// written.
			ret = new String(rs.getRecord(i));
		} catch (Exception e) {}
		return ret;
	}

	public void close(String name) {
		try {
			rs.closeRecordStore();
		} catch (Exception e) {}
	}
}
