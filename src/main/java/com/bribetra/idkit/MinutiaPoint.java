/*
 * Immutable holder for one minutia's orientation, position and type, exposing the byte angle as
 * unsigned 0 to 255 or as degrees.
 */
package com.bribetra.idkit;

public class MinutiaPoint
{
	private byte angle;
	private short x;
	private short y;
	private byte type;
	   
	public MinutiaPoint( byte angle, short x, short y, byte type )
	{
		this.angle = angle;
		this.x = x;
		this.y = y;
		this.type = type;
	}

	public boolean isBifurcation()
	{
		return type == 0;
	}
	
	public boolean isEnding()
	{
		return type != 0;
	}
	
	public int getX()
	{
		return x;
	}
	
	public int getY()
	{
		return y;
	}
	
	public int getAngle256()
	{
		// Java bytes are signed, so a stored -1 reads as 255.
		int m = angle;
		if (m < 0)
			m += 256;
		return m;
	}
	
	public int getAngle360()
	{
		// Rounds to the nearest degree: 128 gives 180 and 255 gives 359.
		return (360 * getAngle256() + 127) / 256;
	}

}
