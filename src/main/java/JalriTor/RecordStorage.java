package JalriTor;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

// The MIDlet's record store, holding the best score as text
public class RecordStorage {
    public RecordStore store;

    // Opens the store of that name, creating it if needed
    public boolean open(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
            return true;
        } catch (RecordStoreException e) {
            System.out.println("RMS error: Cannot open " + name);
            return false;
        }
    }
    public int recordCount() {
        try {
            return store.getNumRecords();
        } catch (RecordStoreException e) {
            // A store that fails here reads as having no records.
            return 0;
        }
    }
    // Adds one record holding the text of a followed by b
    public void create(String a, String b) {
        // Written here and read in readRecord with the platform's default encoding, so the two
        // agree.
        byte[] data = (a + b).getBytes();
        try {
            store.addRecord(data, 0, data.length);
        } catch (RecordStoreException e) {
            System.out.println("RMS error: Cannot add record");
        }
    }
    public String readRecord(int id) throws RecordStoreException {
        // Record ids start at 1; a missing id throws InvalidRecordIDException, a
        // RecordStoreException.
        return new String(store.getRecord(id));
    }
}
