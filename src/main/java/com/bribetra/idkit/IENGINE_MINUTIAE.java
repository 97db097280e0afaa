package com.bribetra.idkit;

import com.sun.jna.Structure;

/**
 * JNA structure filled by IEngine_GetMinutiaePoints. Field order and widths must match the native
 * minutia record.
 */
@Structure.FieldOrder({ "angle", "x", "y", "type" })
public class IENGINE_MINUTIAE extends Structure {
 	public byte angle;		// Orientation of minutia point, represented as number in range 0..255.
 	public short x;			// Spatial coordinates of minutia point.
  	public short y;			// Spatial coordinates of minutia point.	
	public byte type;		// Type of the minutia point (0=bifurcation, other=ending)
}
