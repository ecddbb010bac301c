/*
 * Plays a named MIDI bundle through MMAPI, with the owner's sound field as the single slot for the
 * current music. playLooped stops whatever holds that slot, remembers the loop count and starts a
 * fresh Player; play starts again with that stored count.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class MidiPlayer {
	public Player player;
	private GameCanvas owner;
	private DataFile data;
	private int loopCount;

	public MidiPlayer(GameCanvas gameCanvas, String midiName) {
		owner = gameCanvas;
		data = owner.findBundle(midiName);
	}

	public void playLooped(int loops) {
		try {
			loopCount = loops;
			if (owner.sound != null) {
				owner.sound.stopAndDetach();
			}
			// A new Player is built on each call because stop and stopAndDetach close the old one,
			// and a closed Player cannot be started again.
			player = Manager.createPlayer(new ByteArrayInputStream(data.data, 0, data.getSize()), "audio/midi");
			player.realize();
			player.setLoopCount(loops);
			player.start();
			owner.sound = this;
		} catch (Exception ex) {
		}
	}

	public void play() {
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data.data, 0, data.getSize()), "audio/midi");
			player.realize();
			player.setLoopCount(loopCount);
			player.start();
			owner.sound = this;
		} catch (Exception ex) {
		}
	}

	/**
	 * Leaves owner.sound pointing here; a later playLooped then only clears that slot, since
	 * player is null.
	 */
	public void stop() {
		try {
			player.stop();
			player.close();
			player = null;
		} catch (MediaException me) {
		}
	}
	public void stopAndDetach() {
		try {
			if (player != null) {
				player.stop();
				player.close();
			}
			owner.sound = null;
			player = null;
		} catch (MediaException me) {
		}
	}
}
