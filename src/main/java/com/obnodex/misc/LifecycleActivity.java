/*
 * Records pause and saved-state flags from the activity lifecycle callbacks so that other threads
 * can block until the activity resumes or its state is no longer saved. Each callback updates its
 * flag while holding the activity's monitor and then wakes all waiters. The wait methods loop on
 * the same flag under the same monitor.
 */
package com.obnodex.misc;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class LifecycleActivity  extends FragmentActivity {
	// Tracks whether the activity is currently paused
	private boolean paused = false;
	public synchronized boolean IsPaused() { return paused; }

	private boolean stateSaved = false;
	public synchronized boolean IsStateSaved() { return stateSaved; }

	@Override
	public void onPause() {
		super.onPause();
		synchronized (this) {
			paused = true;
			this.notifyAll();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		synchronized (this) {
			paused = false;
			// Resuming also clears stateSaved, so threads in WaitForStateRestore wake once the
			// activity is active again.
			stateSaved = false;
			this.notifyAll();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		synchronized (this) {
			stateSaved = true;
			this.notifyAll();
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		synchronized (this) {
			stateSaved = false;
			this.notifyAll();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		synchronized (this) {
			stateSaved = false;
			this.notifyAll();
		}
	}

	/**
	 * Returns true at once when not paused, and returns false only if the waiting thread is
	 * interrupted.
	 */
	public synchronized boolean WaitForActivityResume() {
		while (paused) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Blocks until the activity resumes, restores or is destroyed after saving state, and returns
	 * false if interrupted.
	 */
	public synchronized boolean WaitForStateRestore() {
		while (stateSaved) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				return false;
			}
		}

		return true;
	}
}
