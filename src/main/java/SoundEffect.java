/*
 * Loads a named WAV bundle and realizes and prefetches its Player once, so play only has to start
 * it. The owner's playingEffect field holds the effect now sounding; play stops that one first,
 * and stop clears the field.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class SoundEffect {
	public Player player;
	private GameCanvas owner;
	private DataFile data;

	public SoundEffect(GameCanvas gameCanvas, String fxName, int channel) {
		owner = gameCanvas;
		data = owner.findBundle(fxName);
		try {
			player = Manager.createPlayer(new ByteArrayInputStream(data.data, 0, data.getSize()), "audio/X-wav");
			player.realize();
			player.prefetch();
		} catch (Exception ex) {
			
		}
	}

	public void play() {
		try {
			if (owner.playingEffect != null) {
				owner.playingEffect.stop();
			}
			player.start();
			owner.playingEffect = this;
		} catch (Exception ex) {
			
		}
	}

	public void stop() {
		try {
			player.stop();
			owner.playingEffect = null;
		} catch (Exception ex) {
			
		}
	}
}
