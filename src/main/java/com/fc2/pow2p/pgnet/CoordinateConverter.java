package com.fc2.pow2p.pgnet;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * converts GPS locational (wgs 84) to web mecator coordinate and opposite.
 * This class maps whole earth surface onto the square.
 * This mapped square has width 2^(zoom_level+8).
 * 
 */
public class CoordinateConverter {
	
	/** default zoom level */
	private static final short DEFAULT_ZOOM_LEVEL = 8;
	/** constant for convert radian */
	private static final double RAD_CONV = Math.PI / 180.0;
	/** constant for convert degree */
	private static final double DEG_CONV = 180.0 / Math.PI;

	/**
	 * Translate latitude into Y coordinate
	 * @param lat latitude (DD degree)
	 * @param zoomLevel zoom level
	 * @return translated coordinate
	 */
	public static double lat2Y(double lat, short zoomLevel){
		final double width = 128.0 * Math.pow(2.0, zoomLevel);
		final double tWidth = width / Math.PI;
		return width - (tWidth * atanh(Math.sin(RAD_CONV * lat)));
	}
	
	/**
	 * Translate longitude into X coordinate
	 * @param lng longitude (DD degree)
	 * @param zoomLevel zoom level
	 * @return translated coordinate
	 */
	public static double lng2X(double lng, short zoomLevel){
		final double width = Math.pow(2.0, zoomLevel) * 128.0;
		return width * (lng / 180.0 + 1.0);
	}

	/**
	 * Translate latitude into Y coordinate with default zoom level
	 * @param lat latitude (DD degree)
	 * @return translated coordinate
	 */
	public static double lat2Y(double lat){
		return lat2Y(lat, DEFAULT_ZOOM_LEVEL);
	}
	
	/**
	 * Translate longitude into X coordinate with default zoom level
	 * @param lng longitude (DD degree)
	 * @return translated coordinate
	 */
	public static double lng2X(double lng){
		return lng2X(lng, DEFAULT_ZOOM_LEVEL);
	}
	
	/**
	 * Translate opposite direction.
	 * @param y (Y)
	 * @param zoomLevel zoom level
	 * @return latitude (DD degree)
	 */
	public static double y2Lat(double y, short zoomLevel){
		final double width = Math.pow(2.0, 7+zoomLevel);
		return DEG_CONV*Math.asin( tanh( (-Math.PI/width)*y + Math.PI) );
	}
	
	/**
	 * Translate opposite direction.
	 * @param x (X)
	 * @param zoomLevel zoom level
	 * @return longitude (DD degree)
	 */
	public static double x2Lng(double x, short zoomLevel){
		final double width = 128.0 * Math.pow(2.0, zoomLevel);
		return 180.0 * (x/width - 1.0);
	}
	
	/**
	 * Translate opposite direction.
	 * @param y (Y)
	 * @return latitude (DD degree)
	 */
	public static double y2Lat(double y){
		return y2Lat(y, DEFAULT_ZOOM_LEVEL);
	}
	
	/**
	 * Translate opposite direction.
	 * @param x (X)
	 * @return longitude (DD degree)
	 */
	public static double x2Lng(double x){
		return x2Lng(x, DEFAULT_ZOOM_LEVEL);
	}
	
	/**
	 * calculate hyperbolic arc-tangent
	 * @param value input value
	 * @return hyperbolic arc-tangent of the value
	 */
	private static final double atanh(double value){
		return 0.5 * Math.log((1.0 + value) / (1.0 - value));
	}
	
	/**
	 * Calculate hyperbolic tangent
	 * @param value input value
	 * @return hyperbolic tangent of the value
	 */
	private static final double tanh(double value){
		return (Math.exp(value) - Math.exp(-value)) / (Math.exp(value) + Math.exp(-value));
	}
	
	//
	// quantization
	//

	/**
	 * Get quantized latitude. 
	 * Latitude is quantized into a square which contains the latitude. 
	 * @param _latitude latitude
	 * @param quantizeLevel level for quantization
	 * @return quantized latitude
	 */
	public static BigDecimal getQuantizedLat(Number _latitude, short quantizeLevel){
		return new BigDecimal(
				y2Lat(Math.floor(lat2Y(_latitude.doubleValue(), quantizeLevel)), quantizeLevel))
				.setScale(6, RoundingMode.HALF_EVEN);
	}
	
	/**
	 * Get quantized longitude. 
	 * Longitude is quantized into a square which contains the longitude. 
	 * @param _longitude longitude
	 * @param quantizeLevel level for quantization
	 * @return quantized longitude
	 */
	public static BigDecimal getQuantizedLng(Number _longitude, short quantizeLevel){
		return new BigDecimal(
				x2Lng(Math.floor(lng2X(_longitude.doubleValue(), quantizeLevel)), quantizeLevel))
				.setScale(6, RoundingMode.HALF_EVEN);
	}

	/**
	 * Get center of quantized latitude. 
	 * Center is the middle of the quantized segment which contains the latitude.
	 * @param _latitude latitude
	 * @param quantizeLevel level for quantization
	 * @return center of quantized latitude
	 */
	public static BigDecimal getQuantizedLatCenter(Number _latitude, short quantizeLevel){
		return new BigDecimal(
				y2Lat(Math.floor(lat2Y(_latitude.doubleValue(), quantizeLevel)) + 0.5d, quantizeLevel))
				.setScale(6, RoundingMode.HALF_EVEN);
	}
	
	/**
	 * Get center of quantized longitude. 
	 * Center is the middle of the quantized segment which contains the longitude.
	 * @param _longitude longitude
	 * @param quantizeLevel level for quantization
	 * @return center of quantized longitude
	 */
	public static BigDecimal getQuantizedLngCenter(Number _longitude, short quantizeLevel){
		return new BigDecimal(
				x2Lng(Math.floor(lng2X(_longitude.doubleValue(), quantizeLevel)) + 0.5d, quantizeLevel))
				.setScale(6, RoundingMode.HALF_EVEN);
	}
	
	/**
	 * Get end of quantized latitude. 
	 * End is the boundary of the quantized segment located on south side.
	 * @param _latitude latitude
	 * @param quantizeLevel level for quantization
	 * @return end of quantized latitude
	 */
	public static BigDecimal getQuantizedLatEnd(Number _latitude, short quantizeLevel){
		return new BigDecimal(
				y2Lat(Math.floor(lat2Y(_latitude.doubleValue(), quantizeLevel)) + 1.0d, quantizeLevel))
				.setScale(6, RoundingMode.HALF_EVEN);
	}
	
	/**
	 * Get end of quantized longitude. 
	 * End is the boundary of the quantized segment located on east side.
	 * @param _longitude longitude
	 * @param quantizeLevel level for quantization
	 * @return end of quantized longitude
	 */
	public static BigDecimal getQuantizedLngEnd(Number _longitude, short quantizeLevel){
		return new BigDecimal(
				x2Lng(Math.floor(lng2X(_longitude.doubleValue(), quantizeLevel)) + 1.0d, quantizeLevel))
				.setScale(6, RoundingMode.HALF_EVEN);
	}

	/**
	 * Get nearest segment of quantized latitude. 
	 * Rounded latitude is wrapped into nearest quantized latitude segment.
	 * @param _latitude latitude
	 * @param quantizeLevel level for quantization
	 * @return nearest segment of quantized latitude
	 */
	public static BigDecimal getRoundedLat(Number _latitude, short quantizeLevel){
		return new BigDecimal(
				y2Lat(Math.round(lat2Y(_latitude.doubleValue(), quantizeLevel)), quantizeLevel))
				.setScale(6, RoundingMode.HALF_EVEN);
	}
	
	/**
	 * Get nearest segment of quantized longitude. 
	 * Rounded longitude is wrapped into nearest quantized longitude segment.
	 * @param _longitude longitude
	 * @param quantizeLevel level for quantization
	 * @return nearest part of quantized longitude
	 */
	public static BigDecimal getRoundedLng(Number _longitude, short quantizeLevel){
		return new BigDecimal(
				x2Lng(Math.round(lng2X(_longitude.doubleValue(), quantizeLevel)), quantizeLevel))
				.setScale(6, RoundingMode.HALF_EVEN);
	}
	
	/**
	 * The class hides constructor.
	 */
	private CoordinateConverter(){
	}
}
