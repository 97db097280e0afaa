/*
 * Checked exception whose message joins a native error code with the engine's text for it.
 */
package com.bribetra.idkit;

public class IDKitException extends Exception
{
	public IDKitException( int error )
	{
		super( "IDKit error " + error + " : " + IDKit.getInstance().getErrorMsg(error) );
	}
}
