/*
 * Loads MIDI music and AMR effects from resources into Player arrays and tracks a single current
 * player. loadSounds must run first, since the play methods index the midi and effect arrays
 * directly. currentSoundType and currentSoundIndex name the running player; stopPlayer stops and
 * deallocates it. Each play call either restarts the same player or stops the current one before
 * starting the new one. Both play methods return at once when Globals.vibrateActive is false.
 */
package mwnw.sg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundPlayer 
{
	/**
	 * The loops index MIDI_NAME and EFF_NAME up to these counts, and THEME or PFIRE style indices
	 * select entries in the same order.
	 */
	static int NUM_OF_MID = 2,NUM_OF_EFF =3;
	static public int THEME = 0,THEME2 = 1;
	static public int PFIRE = 0,PDEAD = 1,GOPEN = 2;
	static public Player[] midi = null;
	static public Player[] effect = null;
	static public boolean valid = false;
	static public String[] MIDI_NAME = {"/stargate.mid","/theme.mid"};
	static public String[] EFF_NAME = {"/pfire.amr","/play-d.amr","/gateopen.amr"};
	/**
	 * Together with currentSoundIndex this names the running player; an index of -1 means none.
	 */
	static public int currentSoundType = 0;// 0: midi, 1: effect
	static public int currentSoundIndex = -1;
	static public int vibStarted = 0;
	
	public static void loadSounds()
	{
		// A missing or unreadable resource leaves only its own entry null. One try covers each
		// whole loop, so any other failure leaves that entry and all later ones null.
		midi = new Player[NUM_OF_MID];
		try 
		{
			for(int i=0; i< midi.length; i++)
			{
				byte[] b = readResource(MIDI_NAME[i]);
				if (b == null)
					continue;
				ByteArrayInputStream is = new ByteArrayInputStream(b);
				midi[i] = Manager.createPlayer( is, "audio/midi");
			}
		} 
		catch (Exception e) 
		{
			System.out.println("midi loading fail!");
		}

		effect = new Player[NUM_OF_EFF];
		try 
		{
			for(int i=0; i< effect.length; i++)
			{
				byte[] b = readResource(EFF_NAME[i]);
				if (b == null)
					continue;
				ByteArrayInputStream is = new ByteArrayInputStream(b);
				effect[i] = Manager.createPlayer( is, "audio/amr");
			}
		} 
		catch (Exception e) 
		{
			System.out.println("fail load");
			e.printStackTrace();
		}
	}

	public static byte[] readResource(String name)
	{		// read a resource file into a byte array
		ByteArrayOutputStream bos = null;
		InputStream is_data = null;
		byte[] data = null;
		Thread thr = Thread.currentThread(); 
		// The path is resolved through the current thread's class, and names starting with '/' are
		// taken from the resource root.
		Class cl = thr.getClass(); 
		is_data = cl.getResourceAsStream(name);		
		if (is_data != null)
		{
			try
			{
				int ch = 0;
				
				byte[] b = new byte[1024];
				bos = new ByteArrayOutputStream();
				// Copies in 1 KB chunks until read returns -1, or 0.
				while (( ch = is_data.read( b )) > 0 ) 
			    { 
			        bos.write( b, 0, ch );
			    } 
				// On an IOException data stays null, so loadSounds skips that sound.
				data = bos.toByteArray();
				bos.close();
			}
			catch (IOException ioe)
			{
				System.out.println("fail readResource");
				ioe.printStackTrace();
			}
			finally
			{
				try { is_data.close(); } catch (IOException ioe) {}
			}
		}
		return data;
	}


	public static void stopPlayer()
	{
		if (currentSoundIndex != -1)
		{
			if (currentSoundType == 0)
			{
				try
				{
					midi[currentSoundIndex].stop();
					midi[currentSoundIndex].deallocate();
				}catch( MediaException me ){}
			}
			else
			{
				try
				{
					effect[currentSoundIndex].stop();
					effect[currentSoundIndex].deallocate();
				}catch( MediaException me ){}
			}
			// Cleared even when stop failed, so the next play starts fresh.
			currentSoundIndex = -1;
		}
	}

	public static void playMidi(int midiType)
	{
		if (!Globals.vibrateActive)
			return;
		// Asking for the music already current stops and starts it again with endless looping;
		// start resumes from where stop paused it.
		if (currentSoundType == 0 && midiType == currentSoundIndex)
		{
			try
			{
				midi[midiType].stop();
				midi[midiType].setLoopCount( -1 );
				midi[midiType].start();
			} catch( MediaException me ){stopPlayer();}
		}
		else
		{
			stopPlayer();
			// A sound that failed to load is skipped, leaving nothing current.
			if (midi[midiType] == null)
				return;
			try
			{
				midi[midiType].prefetch();
				midi[midiType].setLoopCount( -1 );
				midi[midiType].start();
				// The current sound is recorded only after start succeeds.
				currentSoundType = 0;
				currentSoundIndex = midiType;
			}catch( MediaException me ){}
		}
	}

	public static void playEffect(int effectType)
	{
		if (!Globals.vibrateActive)
			return;
		if (currentSoundType == 1 && effectType == currentSoundIndex)
		{
			// The same effect is started again only when it is not already playing; otherwise the
			// call does nothing.
			int state = effect[effectType].getState();
			if (state != Player.STARTED)
			{
				try
				{
					effect[effectType].start();
				}catch( MediaException me ){stopPlayer();}
			}
		}
		else
		{
			stopPlayer();
			if (effect[effectType] == null)
				return;
			try
			{
				effect[effectType].prefetch();
				effect[effectType].setLoopCount( 1 );
				// Rewinds so each new effect plays once from the start.
				effect[effectType].setMediaTime( 0 );
				effect[effectType].start();
				currentSoundType = 1;
				currentSoundIndex = effectType;
			}catch( MediaException me ){}
		}
	}
	

}
