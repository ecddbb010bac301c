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

	public void setup() {
		try {
			if (owner.overlay != null) {
				owner.overlay.stop();
			}
			player.start();
			owner.overlay = this;
		} catch (Exception ex) {
			
		}
	}

	public void stop() {
		try {
			player.stop();
			owner.overlay = null;
		} catch (Exception ex) {
			
		}
	}
}
