/*
 * Checks CoordinateConverter's Web-Mercator maths: degrees to mesh pixels and back, then the cell
 * edges, centres and roundings it gives as BigDecimals. At zoom z the mesh is 2^(z+8) pixels wide,
 * so zoom 0 spans 256 and zoom 8 spans 65536.
 */
package com.fc2.pow2p.pgnet;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

/**
 * Web-Mercator mesh coordinates: a square 2^(zoom+8) wide.
 */
public class CoordinateConverterTest {

	private static final short Z8 = 8;

	@Test
	public void latitudeAndLongitudeMapToMeshAndBack() {
		assertEquals(0.0, CoordinateConverter.lng2X(-180.0, (short) 0), 1e-9);
		assertEquals(256.0, CoordinateConverter.lng2X(180.0, (short) 0), 1e-9);
		assertEquals(0.0, CoordinateConverter.lat2Y(85.0511287798, (short) 0), 1e-6);
		// Calls without a zoom use zoom 8, where the equator is half of 65536.
		assertEquals(32768.0, CoordinateConverter.lat2Y(0.0), 1e-9);
		// Worked: (139.926 + 180) / 360 × 65536 = 58240.750933.
		assertEquals(58240.750933, CoordinateConverter.lng2X(139.926, Z8), 1e-6);
		assertEquals(25800.860422, CoordinateConverter.lat2Y(35.707, Z8), 1e-6);

		assertEquals(35.707, CoordinateConverter.y2Lat(25800.860422, Z8), 1e-6);
		assertEquals(139.926, CoordinateConverter.x2Lng(58240.750933), 1e-6);
		// Pixel 129 lies one past the zoom-0 equator at 128, so the latitude is just south of
		// zero.
		assertEquals(-1.406109, CoordinateConverter.y2Lat(129.0, (short) 0), 1e-6);
	}

	@Test
	public void cellsAreQuantizedCentredEndedAndRounded() {
		// The cell start is the north edge at y 25800 and the end is y 25801; 25800.86 rounds to
		// 25801, so the rounded value equals the end. BigDecimal equals also compares scale, so
		// six decimals are required.
		assertEquals(new BigDecimal("35.710838"), CoordinateConverter.getQuantizedLat(35.707, Z8));
		assertEquals(new BigDecimal("35.708608"), CoordinateConverter.getQuantizedLatCenter(35.707, Z8));
		assertEquals(new BigDecimal("35.706377"), CoordinateConverter.getQuantizedLatEnd(35.707, Z8));
		assertEquals(new BigDecimal("35.706377"), CoordinateConverter.getRoundedLat(35.707, Z8));

		assertEquals(new BigDecimal("139.921875"), CoordinateConverter.getQuantizedLng(139.926, Z8));
		assertEquals(new BigDecimal("139.924622"), CoordinateConverter.getQuantizedLngCenter(139.926, Z8));
		assertEquals(new BigDecimal("139.927368"), CoordinateConverter.getQuantizedLngEnd(139.926, Z8));
		assertEquals(new BigDecimal("139.927368"), CoordinateConverter.getRoundedLng(139.926, Z8));
		// 139.923 gives x ≈ 58240.2, which rounds down to the cell start.
		assertEquals(new BigDecimal("139.921875"), CoordinateConverter.getRoundedLng(139.923, Z8));
	}
}
