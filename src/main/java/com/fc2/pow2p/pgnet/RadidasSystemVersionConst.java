package com.fc2.pow2p.pgnet;

/**
 * Constants for system version 
 */
public class RadidasSystemVersionConst {
	/** system version */
	public static final String SYSTEM_VERSION = "0.9.9.0";
	/** system version number */
	public static final long SYSTEM_VERSION_NUM = 90900L;
	/** version number required by engine  */
	public static final long REQUIRED_ENGINE_VERSION_NUM = 90900L;
	
	/**
	 * the class hides constructor.
	 */
	private RadidasSystemVersionConst(){
	}
}
