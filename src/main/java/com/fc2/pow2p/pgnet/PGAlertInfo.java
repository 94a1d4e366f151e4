package com.fc2.pow2p.pgnet;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Alert flags of ALL_DATA: the name of each flag, its severity category (higher is more severe)
 * and the name of that category. A flag missing from ALERT_CAT_TYPE_MAP is no alert.
 */
public class PGAlertInfo {
	
	/** alert flag to its name */
	public static final Map<Integer, String> CODE_NAME_MAP;
	/** alert flag to its severity category */
	public static final Map<Integer, Integer> ALERT_CAT_TYPE_MAP;
	/** alert flag to the name of its severity category */
	public static final Map<Integer, String> ALERT_CAT_NAME_MAP;
	
	static {
		final Map<Integer, String> codeName = new HashMap<>();
		final Map<Integer, Integer> catType = new HashMap<>();
		final Map<Integer, String> catName = new HashMap<>();
		
		codeName.put(0, "normal");
		
		codeName.put(1, "rising");
		catType.put(1, 1);
		catName.put(1, "caution");
		
		codeName.put(2, "above base rate");
		catType.put(2, 2);
		catName.put(2, "warning");
		
		codeName.put(3, "far above base rate");
		catType.put(3, 3);
		catName.put(3, "alarm");
		
		CODE_NAME_MAP = Collections.unmodifiableMap(codeName);
		ALERT_CAT_TYPE_MAP = Collections.unmodifiableMap(catType);
		ALERT_CAT_NAME_MAP = Collections.unmodifiableMap(catName);
	}
	
	/**
	 * the class hides constructor.
	 */
	private PGAlertInfo(){
	}
}
