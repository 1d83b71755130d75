/*
 * Keeps one static MIDI player together with mute and volume settings that persist as a two-byte
 * record in a record store. The static initializer reads [muted, volume] once and falls back to
 * unmuted at 50 when the store is empty. setMuted and setVolume rewrite that record on every call
 * and then apply the change to the live player. play builds the player from resourceName and
 * loopCount, and stop closes it, so setResourceName must be called before play has anything to
 * start.
 */
package cyrotor.game.system;

import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class AudioManager 
{
	private static Player player;
	private static VolumeControl volumeControl;
	private static String resourceName;
	private static int loopCount;
	private static int volume;
	private static boolean muted;
	
	static
	{
		// A loop count of -1 loops the track indefinitely unless setLoopCount changes it before
		// play.
		loopCount = -1;
		
		RecordStore recordStore = null;
		
		try
		{
			recordStore = RecordStore.openRecordStore("audio_VFdPRg==", true);
			
			// record 1 holds [muted, volume]
			if(recordStore.getNumRecords() > 0)
			{
				byte[] b = recordStore.getRecord(1);
				muted = (b[0] == 1? true: false);
				volume = b[1];
			}
			else
			{
				muted = false;
				volume = 50;
			}
		}
		catch (Exception e)
		{
			// If reading fails, volume stays at its default of 0 rather than the fallback of 50.
			e.printStackTrace();
		}
		finally
		{
			if(recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	
	public static void setMuted(boolean muted)
	{
		AudioManager.muted = muted;
		
		RecordStore recordStore = null;
		
		try
		{
			recordStore = RecordStore.openRecordStore("audio_VFdPRg==", true);
			
			byte[] b = new byte[]{(byte) (muted? 1: 0), (byte) volume};
			
			// The first addRecord into an empty store gets record ID 1, so every later write
			// overwrites that same record.
			if(recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(b, 0, b.length);
			}
			else
			{
				recordStore.setRecord(1, b, 0, b.length);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// stop discards the player, so unmuting rebuilds it from resourceName through play.
		if(muted)
			stop();
		else
			play();
	}
	
	public static boolean isMuted()
	{
		return muted;
	}
	
	public static void setResourceName(String resource)
	{
		resourceName = resource;
	}
	
	public static String getResourceName()
	{
		return resourceName;
	}
	
	public static void setLoopCount(int count)
	{
		loopCount = count;
	}
	
	public static void setVolume(int value)
	{
		// Clamping keeps the value in 0..100, e.g. 150 becomes 100 and -5 becomes 0, so the byte
		// cast below never wraps.
		volume = Math.max(0, Math.min(100, value));
		
		RecordStore recordStore = null;
		
		try
		{
			recordStore = RecordStore.openRecordStore("audio_VFdPRg==", true);
			
			byte[] b = new byte[]{(byte) (muted? 1: 0), (byte) volume};
			
			if(recordStore.getNumRecords() == 0)
			{
				recordStore.addRecord(b, 0, b.length);
			}
			else
			{
				recordStore.setRecord(1, b, 0, b.length);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if(recordStore != null)
			{
				try
				{
					recordStore.closeRecordStore();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// Without a live player, the new level is applied on the next play instead.
		if(volumeControl != null)
			volumeControl.setLevel(volume);
	}
	
	public static int getVolume()
	{
		return volume;
	}
	
	public static void play()
	{
		if(!muted)
		{
			// A running player is left untouched, so switching tracks needs stop before play.
			if(player != null)
				return;
			
			if(resourceName == null)
				return;
			
			try
			{
				// The stream is looked up through String's class, so a name without a leading '/'
				// resolves relative to String's package.
				player = Manager.createPlayer(resourceName.getClass().getResourceAsStream(resourceName), 
											                  "audio/midi");
				
				player.setLoopCount(loopCount);
				player.start();
				
				Control control = player.getControl("VolumeControl");
				
				// With no volume control, the track keeps playing at the device's level.
				if(control == null)
					return;
				
				volumeControl = (VolumeControl) control;
				volumeControl.setLevel(volume);
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// Closing the half-built player lets a later play retry from scratch.
				stop();
			}
		}
	}
	
	public static void stop()
	{
		if(player != null)
		{
			try
			{
				player.stop();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			player.close();
        	// Clearing both fields is what lets play create a fresh player.
        	player = null;
        	volumeControl = null;
		}
	}
}
