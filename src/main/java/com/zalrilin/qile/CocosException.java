/*
 * Unchecked exception whose constructors only pass message and cause to RuntimeException;
 * BaseKot.throwException raises it for the crash handler.
 */
package com.zalrilin.qile;

public class CocosException extends RuntimeException 
{
	private static final long serialVersionUID = 1L;

	public CocosException()
	{
		super();
	}
	
	public CocosException(String message)
	{
		super(message);
	}
	
	public CocosException(String message,Throwable cause)
	{
		super(message,cause);
	}
	
	public CocosException(Throwable cause)
	{
		super(cause);
	}
}
