/*
 * Plays one of eight sound resources at a time through a lazily created singleton. The constructor
 * realizes and prefetches a player for each, with indexes 0 and 7 looping until stopped and the
 * rest playing once. play, pause, resume and release do nothing without an instance, and play also
 * needs a non-zero volume. stopPlayer records the sound that was running in pendingIndex, which
 * lets pause then resume, or disable then enable, restart it.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
	public static SoundManager instance = null;
	private static int volume = 90;
	private static final String[] extensions = {".mid", ".wav"};
	private static final String[] soundNames = {"s0", "s1", "s2", "s3", "s4", "s5", "s6", "s7"};
	/**
	 * Each entry selects the extension and, in loadPlayer, the MIME type; all eight are 0, so
	 * every sound loads from a .mid file as audio/midi.
	 */
	private static final int[] soundTypes = {0, 0, 0, 0, 0, 0, 0, 0}; // audio formats
	private Player[] players; // sound players
	private int currentIndex = -1; // currently playing
	private static int pendingIndex = -1; // media pending sound
	private static long mediaTime = -1L; // pending media sound time

	static void ensureCreated()
	{
		if(instance == null)
			instance = new SoundManager();
	}

	static boolean isSoundEnabled()
	{
		return volume != 0;
	}

	static boolean isReady(int index)
	{
		try
		{
			// A missing instance or player counts as not ready.
			if(instance.players[index].getState() != Player.STARTED)
				return false;

			return true;
		}

		catch(Exception e)
		{
			return false;
		}
	}

	static void enable()
	{
		volume = 90;
		resume();
	}

	static void disable()
	{
		// Pausing before zeroing the volume keeps pendingIndex set, so a later enable can restart
		// the sound that was playing.
		pause();
		volume = 0;
	}

	public static void pause()
	{
		if(instance != null)
			instance.stopPlayer();
	}

	public static void play(int index)
	{
		if(instance != null && volume > 0)
			instance.startPlayer(index);
	}

	public static void resume()
	{
		if(instance != null)
			instance.resumePlayer();
	}

	/**
	 * Frees the current player's device resources while the game is hidden; start() fetches them
	 * again on resume.
	 */
	public static void release()
	{
		try
		{
			// Only the current player is deallocated; the others keep their prefetched resources.
			if(instance != null && instance.currentIndex >= 0 && instance.players[instance.currentIndex] != null)
				instance.players[instance.currentIndex].deallocate();
		}

		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private SoundManager()
	{
		players = new Player[soundNames.length];

		for(int i = 0; i < players.length; ++i)
			players[i] = loadPlayer("/" + soundNames[i] + extensions[soundTypes[i]], soundTypes[i], i != 0 && i != 7 ? 1 : -1);
	}

	private final Player loadPlayer(String resource, int type, int loopCount)
	{
		InputStream inputStream = null;
		Player player = null;

		if((inputStream = this.getClass().getResourceAsStream(resource)) != null)
			try
			{
				// A player is realized and prefetched once here. Any failure closes the player
				// and the stream and leaves that slot null, and the play calls skip null slots.
				if((player = Manager.createPlayer(inputStream, type == 0 ? "audio/midi" : "audio/x-wav")) != null)
					player.realize();

				player.prefetch();
				player.setLoopCount(loopCount);
			}

			catch(Exception e)
			{
				System.out.println("wrong sound:" + resource);
				e.printStackTrace();
				if(player != null)
					player.close();
				player = null;
				try
				{
					inputStream.close();
				}
				catch(Exception closeFailed)
				{
				}
			}

		return player;
	}

	private void startPlayer(int playerIndex)
	{
		if(players == null || playerIndex < 0 || playerIndex >= players.length || players[playerIndex] == null)
			return;

		try
		{
			// Asking for the sound already running does nothing; a different sound first stops the
			// current one, which records it as pending.
			if(currentIndex == playerIndex)
			{
				if(players[playerIndex].getState() == Player.STARTED)
					return;
			}
			else
				stopPlayer();

			currentIndex = playerIndex;
			VolumeControl volumeControl;

			// The volume is reapplied on every start; VolumeControl levels run from 0 to 100.
			if((volumeControl = (VolumeControl)((Controllable)players[playerIndex]).getControl("VolumeControl")) != null)
				volumeControl.setLevel(volume);

			if(volume > 0)
			{
				// Prefetch is repeated because release may have deallocated this player since it
				// last played.
				players[playerIndex].prefetch();
				players[playerIndex].start();
			}
		}

		catch(Exception e)
		{
			// A failed start leaves no current sound.
			currentIndex = -1;
			e.printStackTrace();
		}
	}

	private void stopPlayer()
	{
		if(players == null || currentIndex < 0 || players[currentIndex] == null)
			return;

		try
		{
			if(players[currentIndex].getState() == Player.STARTED)
			{
				pendingIndex = currentIndex;

				// getMediaTime returns -1 when the time is unknown, which is stored as 0.
				if((mediaTime = players[currentIndex].getMediaTime()) == -1L)
					mediaTime = 0L;
			}
			else
				pendingIndex = -1;

			// A closed player cannot be stopped.
			if(players[currentIndex].getState() != Player.CLOSED)
			{
				players[currentIndex].stop();
				Thread.yield();
			}
		}

		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	private void resumePlayer()
	{
		// Only a sound that was playing when last stopped is restarted, and only while the volume
		// is non-zero.
		if(pendingIndex < 0)
			return;

		if(players == null || currentIndex < 0 || currentIndex >= players.length || players[currentIndex] == null)
			return;

		if(volume > 0)
			try
			{
				VolumeControl volumeControl;

				if((volumeControl = (VolumeControl)((Controllable)players[currentIndex]).getControl("VolumeControl")) != null)
					volumeControl.setLevel(volume);

				// A closed player is not started, yet pendingIndex is still cleared below.
				if(players[currentIndex].getState() != Player.CLOSED)
					players[currentIndex].start();

				pendingIndex = -1;
			}

			catch(Exception exception)
			{
				players[currentIndex].getState();
				currentIndex = pendingIndex = -1;
				exception.printStackTrace();
			}
	}

	static void vibrate2()
	{
		try
		{
			// Display.vibrate(0) switches off any running vibration; without a MIDlet instance
			// nothing happens.
			if(GMidlet.instance != null)
				Display.getDisplay(GMidlet.instance).vibrate(0);
		}

		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}
}
