/*
 * Saves and restores state as one JSON object whose keys are chunk IDs and whose values come from
 * each registered StateChunk's encode, and are read back through its decode. Chunks must be
 * registered before load, because only registered IDs are decoded.
 */
package ex.scanner.configuration;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ScannerState {
	
	private Map<String, StateChunk> chunks = new HashMap<String, StateChunk>();

	public static interface StateChunk {
		public String getID();
		public Object encode() throws JSONException, IOException;
		public void decode(Object jsonData) throws IOException, JSONException;
	}
	
	public static class StateDecodeException extends IOException {
		private static final long serialVersionUID = -1L;
		public StateDecodeException(String msg) { super(msg); }
		public StateDecodeException(String msg, Throwable cause) { super(msg,cause); }
	}
	
	public ScannerState(StateChunk[] chunks) {
		for (StateChunk c : chunks) addChunk(c);
	}
	
	public void addChunk(StateChunk c) {
		// A chunk whose ID is already present replaces the earlier one.
		chunks.put(c.getID(),c);
	}
	
	public JSONObject encode() throws JSONException, IOException {
		JSONObject j = new JSONObject();
		for(Map.Entry<String, StateChunk> c : chunks.entrySet()) {
			j.put(c.getKey(), c.getValue().encode());
		}
		return j;
	}
	
	/**
	 * Closing the writer returned by JSONObject.write flushes the buffered UTF-8 text to the file.
	 */
	public void write(File f) throws IOException, JSONException {
		encode().write(
				new BufferedWriter(new OutputStreamWriter(
						new FileOutputStream(f),"UTF8"))).close();
	}
	
	public void load(File f) throws IOException, JSONException {
		BufferedReader r = new BufferedReader(
			new InputStreamReader(new FileInputStream(f), "UTF8"));
		try {
			JSONTokener t = new JSONTokener(r);
			JSONObject loaded = new JSONObject(t);
			// getNames returns null for an empty object
			String[] names = JSONObject.getNames(loaded);
			if (names != null) {
				for (String name : names) {
					// Keys with no registered chunk are skipped, and registered chunks that are
					// absent from the file keep their current state.
					if (chunks.containsKey(name)) {
						chunks.get(name).decode(loaded.get(name));
					}
				}
			}
		} finally {
			r.close();
		}
	}
}
