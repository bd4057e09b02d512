/*
 * Holds one module's placement: its id, screen, type, location code and label. It converts to and
 * from a semicolon-separated string. A negative location code marks a group. The code holds the
 * group index in the form -(index+1), so group 0 is stored as -1.
 */
package uk.co.tellefen.listengine;

public class ModuleRecord {
	private int				moduleType;
	private int				screenId;
	private int				moduleId;
	private int				locationCode;
	private String			label = "";
	
	public ModuleRecord() {
	}
	
	public ModuleRecord(int moduleId, int screenId, int moduleType, int location, String label) {
		this.screenId = screenId;
		this.moduleType = moduleType;
		this.moduleId = moduleId;
		this.label = label;
		setLocationCode(location);
	}
	
	/**
	 * The field order is id;screen;type;location;label. For example, module 7 on screen 3 with
	 * type 2, location 5 and label Notes gives "7;3;2;5;Notes". Records with module type -1
	 * serialize to an empty string.
	 */
	public static String serialize(ModuleRecord m) {
		return m.getModuleType() != -1 ? Integer.toString(m.getModuleId()) + ";" + Integer.toString(m.getScreenId()) + ";" + Integer.toString(m.getModuleType()) + ";" + 
				Integer.toString(m.getLocationCode()) + ";" + m.getLabel()
				: "";
	}
	
	/**
	 * This returns null when there are fewer than five parts, and parts after the fifth are
	 * ignored. A part that is not numeric among the first four makes Integer.valueOf throw
	 * NumberFormatException.
	 */
	public static ModuleRecord parse(String s) {
		ModuleRecord m = null;
		String[] moduleParts = s.split(";");
		if(moduleParts.length >= 5) {
			m = new ModuleRecord(Integer.valueOf(moduleParts[0]), Integer.valueOf(moduleParts[1]), 
					Integer.valueOf(moduleParts[2]), Integer.valueOf(moduleParts[3]), moduleParts[4]);
		}
		return m;
	}
	
	public boolean isGroup() {
		return getLocationCode() < 0;
	}
	
	public int getGroupIndex() {
		// This reverses encodeGroup. A location of -3 gives (3) - 1 = 2. A location that is not
		// negative gives 0, the same result as group 0.
		return isGroup() ? (getLocationCode() * -1) - 1 : 0;
	}
		
	public int getModuleType() {
		return moduleType;
	}

	public void setModuleType(int moduleType) {
		this.moduleType = moduleType;
	}

	public int getScreenId() {
		return screenId;
	}

	public void setScreenId(int screenId) {
		this.screenId = screenId;
	}

	public int getModuleId() {
		return moduleId;
	}

	public void setModuleId(int moduleId) {
		this.moduleId = moduleId;
	}

	public int getLocationCode() {
		return locationCode;
	}

	public void setLocationCode(int locationCode) {
		this.locationCode = locationCode;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Shifts the index below zero so even group 0 is negative. Index 0 gives -1 and index 2 gives
	 * -3.
	 */
	public static int encodeGroup(int groupIndex) {
		return (groupIndex * -1) - 1;
	}
	
}
