package uk.org.cysavo.recorder.service;

/**
 * One touch point. when shares TestLog's System.currentTimeMillis clock, and up marks a release.
 */
public class Touch
{
	// Fields
	public int id;
	public int x;
	public int y;
	public boolean up;
	public long when;

	// Constructor
	Touch(int x, int y, boolean up, long when, int id)
	{
		this.x = x;
		this.y = y;
		this.up = up;
		this.when = when;
		this.id = id;
	}

	// Helper
	@Override
	public String toString()
	{
		return "(" + id + ":" + x + ", " + y + " @ " + when + " / " + up + ")";
	}
};
