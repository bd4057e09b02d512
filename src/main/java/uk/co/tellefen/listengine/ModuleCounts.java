/*
 * Holds three counts (modules, layouts and properties) set once in the constructor, with no
 * setters. Value equality covers all three counts, and toJson writes them under the keys "nmod",
 * "nlay" and "nprop".
 */
package uk.co.tellefen.listengine;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleCounts {
	private int modules = 0;
	private int layouts = 0;
	private int properties = 0;
	
	public int getModules () {
		return modules;
	}
	
	public ModuleCounts (int modules, int layouts, int properties) {
		this.modules = modules;
		this.layouts = layouts;
		this.properties = properties;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ModuleCounts other = (ModuleCounts) obj;
		if (modules != other.modules)
			return false;
		if (layouts != other.layouts)
			return false;
		if (properties != other.properties)
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// Starts from 0, so ModuleCounts(0,0,0) hashes to 0 and (1,0,0) hashes to 31*31 = 961.
		int result = 0;
		result = prime * result + modules;
		result = prime * result + layouts;
		result = prime * result + properties;
		return result;
	}

	public int getLayouts () {
		return layouts;
	}
	
	public int getProperties () {
		return properties;
	}
	
	public static JSONObject toJson(ModuleCounts mc) throws JSONException {
		JSONObject j = new JSONObject();
		j.put("nmod", mc.getModules());
		j.put("nlay", mc.getLayouts());
		j.put("nprop", mc.getProperties());
		return j;
	}
}
