package com.obnodex.misc;

/**
 * Enables safe passing of an object from one thread to another. Put and Get will cause the running thread to pause as
 * necessary until the corresponding Get or Put occurs. An interrupted Put hands nothing over and an
 * interrupted Get returns null; both leave the thread's interrupt flag set.
 */
public class ThreadTransfer<T>
{
	private T value;
	private boolean hasValue = false;
	
	public synchronized void Put(T _value)
	{
		while(hasValue)
		{
			try
			{
				wait();
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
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
		while(!hasValue)
		{
			try
			{
				wait();
			}
			catch(InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return null;
			}
		}
		hasValue = false;
		notify();
		return value;
	}
}
