/*
 * Keeps deleted ids per owner id in SharedPreferences: each owner gets its own file of
 * comma-joined long lists under caller-chosen keys, and a shared MABDELETED file holds one boolean
 * flag per owner.
 */
package uk.co.tellefen.listengine;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

public final class DeletedStore {
	
    public static ArrayList<Long> getDeletedIds(String id, String key) {
    	
    	// A missing key reads as the empty string, which is passed to splitLongs.
    	SharedPreferences shrp = AppContextProvider.getAppContext().getSharedPreferences(prefsNameFor(id), Context.MODE_PRIVATE);
    	return DialogUtils.splitLongs(shrp.getString(key, ""));    	
    }
    
    public static void addDeletedId(String id, long newId, String key) {
    	 	
    	if (!id.equals("")) {    	

	    	SharedPreferences shrp = AppContextProvider.getAppContext().getSharedPreferences(prefsNameFor(id), Context.MODE_PRIVATE);    	
	    	String oldIds = shrp.getString(key, "");    	
	    	// Appends after a comma, or alone when the list is empty; e.g. "4,9" plus 12 becomes
	    	// "4,9,12".
	    	if (!oldIds.equals("")) oldIds = oldIds + ",";    	
	    	oldIds = oldIds + ((Long)newId).toString();  	
	    	shrp.edit().putString(key, oldIds).commit();
    	}
    }
    
    private static String prefsNameFor(String id) {
    	// Owner abc uses the file abcdel.
    	return id + "del";
    }
    
    public static void clearDeletedIds(String id) {
    	
    	// Clears the owner's flag first, then empties every list key in its file.
    	setDeleted(id, false);
    	AppContextProvider.getAppContext().getSharedPreferences(prefsNameFor(id), Context.MODE_PRIVATE).edit().clear().commit();   	
    }
    
    public static void setDeleted(String id, boolean deleted) {
    	AppContextProvider.getAppContext().getSharedPreferences("MABDELETED", Context.MODE_PRIVATE).edit().putBoolean(id, deleted).commit();
    }
    
    public static boolean isDeleted(String id) {
    	
    	return AppContextProvider.getAppContext().getSharedPreferences("MABDELETED", Context.MODE_PRIVATE).getBoolean(id, false);
    }
}
