/*
 * Record for one event trigger with its text, type code, x position and active flag; Reset
 * restores the constructor's values so the object can be reused.
 */
package mwnw.sg;

class Trigger {
	public String text = "";
	public byte type = 0;	// trigger type
	int x = 0;
	boolean active = false;
	
	public Trigger()
	{
		text = "";
		type = 0;
		x = 0;
		active = false;
	}
	
	public void Reset()
	{
		text = "";
		type = 0;
		x = 0;
		active = false;
	}
	
	// types of triggers
	public static final byte TYPE_SAY         =0;
	public static final byte TYPE_MESSAGE     =1;
	public static final byte TYPE_MONSTERS	  =3;
	public static final byte TYPE_COUNT       =4;
}
