package app.registration;

import javax.microedition.rms.RecordStore;

class RmsStore {
	RecordStore rs;
	
	public void open(String name) {
		try {
			rs = RecordStore.openRecordStore(name, true);
		} catch (Exception e) {}
	}
	
	public void addRecord(String name, String val) {
		byte[] data = new byte[val.length()];
		data = val.getBytes();
		
		try {
			rs.addRecord(data, 0, data.length);
		} catch (Exception e) {}
	}
	
	public void setRecord(String name, String val, int i) {
		byte[] data = new byte[val.length()];
		data = val.getBytes();
		
		try {
			rs.setRecord(i, data, 0, data.length);
		} catch (Exception e) {}
	}

	//Legge un record scritto in uno RS e lo ritorna
	public String readRecord(int i) {
		String ret = "";
		byte[] data = new byte[150];
		
		try {
			data = rs.getRecord(i);
			for (i = 0; i < data.length; i++) 
				ret += (char) data[i];
		} catch (Exception e) {}
		return ret;
	}

	public void close(String name) {
		try {
			rs.closeRecordStore();
		} catch (Exception e) {}
	}
}
