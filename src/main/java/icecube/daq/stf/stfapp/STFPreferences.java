package icecube.daq.stf.stfapp;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;

public class STFPreferences {
	
	/**
	 * Retrieves any user preferences from the file specified by the parameter.
	 * These preferences should be string pairs enclosed in an ordered map.
	 * 
	 * @param loc String representation of location of the preferences file
	 * 
	 * @return ordered map of string values corresponding to user preferences
	 */
	public static HashMap getPreferences(String loc) {
		// Keeps file order. A repeated key takes the later value but keeps its first position. A
		// missing file yields an empty map.
		HashMap map = new LinkedHashMap();
		
		try (BufferedReader br = new BufferedReader(new FileReader(loc))) {
			
			/* Read in some preferences from the file */
			for(String currentLine = br.readLine(); currentLine != null; currentLine = br.readLine()) {
				// Each line is split at '=' and only the first two tokens are kept, so a value
				// containing '=' is cut short. A blank line, one without '=' or an empty value is
				// skipped.
				StringTokenizer st = new StringTokenizer(currentLine, "=");
				
				if(st.countTokens() >= 2)
					map.put(st.nextToken(), st.nextToken());
			}
			
			return map;
		} catch(Exception e) {
			return map;
		}
	}
	
	/**
	 * Writes out a map of user preferences into a file located at the specified
	 * location.
	 * 
	 * @param preferences ordered map of string values corresponding to user
	 * preferences
	 * @param loc String representation of location of the preferences files
	 */
	public static void writePreferences(HashMap preferences, String loc) throws IOException {
		// Replaces the whole file. Keys and values must be strings, and keys containing '=' will
		// not read back intact.
		PrintWriter out = new PrintWriter(new FileWriter(loc, false), false);
		
		/* Write each preference as a key=value line */
		for(Iterator it = preferences.keySet().iterator(); it.hasNext();) {
			String currentKey = (String) it.next();
			out.println(currentKey + "=" + (String) preferences.get(currentKey));
		}
		
		out.flush();
		out.close();
	}
}
