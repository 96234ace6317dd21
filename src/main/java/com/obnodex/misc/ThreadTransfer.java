package com.obnodex.misc;

/**
 * Enables safe passing of an object from one thread to another. Put and Get will cause the running thread to pause as
 * necessary until the corresponding Get or Put occurs.
 */
public class ThreadTransfer<T>
{
	private T value;
	private boolean hasValue = false;
	
	public synchronized void Put(T _value)
	{
		if(hasValue)
		{
			try
			{
				wait();
			}
			catch(InterruptedException e)
			{
			}
		}
		value = _value;
		hasValue = true;
		// hasValue is flipped before notify, so the woken thread on the other side sees the new
		// state.
		notify();
	}
	
	public synchronized T Get()
	{
		if(!hasValue)
		{
			try
			{
				wait();
			}
			catch(InterruptedException e)
			{
			}
		}
		hasValue = false;
		notify();
		return value;
	}
}
