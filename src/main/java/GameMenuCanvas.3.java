import javax.microedition.lcdui.Graphics;

public class GameMenuCanvas extends GameCanvas {
	private boolean active;
	private int mode;

	private int currentIndex;
	
	private void releaseSlot() {
		if(currentIndex != -1) {
			menuImages[currentIndex].stopAndDetach();
			currentIndex = -1;
		}
	}
	
	private void selectSlot(int slot) {
		if(slot == currentIndex && slot != -1) {
			return;
		}
		
		releaseSlot();
		
		if(currentIndex == -1) {
			if(mode == 1 && slot != -1 && active) {
				if(slot != 0 && slot != 3) {
					menuImages[slot].playLooped(1);
				} else {
					menuImages[slot].playLooped(-1);
				}
				
				currentIndex = slot;
			}
		}
	}

	private MidiPlayer[] menuImages;
	private SoundEffect fontLarge;
	private SoundEffect changeSfx;

	// Particles -- color
	public int baseColor;
	public int color1;
	public int color2;
	public int color3;
	
	public int altBaseColor;
	public int altColor1;
	public int altColor2;
	public int altColor3;
	
	// Lines
	public int lineCursor;
	public int lineCount;
	public int[] lineColors;
	public int[] lineX1;
	public int[] lineY1;
	public int[] lineX2;
	public int[] lineY2;
	
	// Particles (positions and velocities in 8.8 fixed point)
	public int particleCursor;
	public int particleCount;
	public int[] particleColors;
	public int[] particleX;
	public int[] particleY;
	public int[] particleVelX;
	public int[] particleVelY;
	public int[] particleLife;
	
	private boolean hasBottomBar;
	private boolean finished;

	public void stop() {
		for(int particle = 0; particle < particleCount; ++particle) {
			if(particleLife[particle] > 0) {
				particleX[particle] += particleVelX[particle];
				particleY[particle] += particleVelY[particle];
				particleLife[particle]--;
			}
		}
	}
	
	public void stepParticlesWithGravity() {
		for(int particle = 0; particle < particleCount; ++particle) {
			if(particleLife[particle] > 0) {
				particleX[particle] += particleVelX[particle];
				particleY[particle] += particleVelY[particle];
				particleVelY[particle] += 48;
				particleLife[particle]--;
			}
		}
	}
	
	public void paintParticles(Graphics g) {
		for(int particle = 0; particle < particleCount; ++particle) {
			if(particleLife[particle] > 0) {
				g.setColor(particleColors[particle]);
				g.fillRect(particleX[particle] >> 8, particleY[particle] >> 8, 1, 1);
			}
		}
	}
	
	public void paintWithOffset(Graphics g, int offsetX, int offsetY) {
		g.setClip(0, 0, width, height);
		
		for(int line = 0; line < lineCount; ++line) {
			if(lineX1[line] != -1) {
				g.setColor(lineColors[line]);
				g.drawLine(lineX1[line] - offsetX, lineY1[line] - offsetY, lineX2[line] - offsetX, lineY2[line] - offsetY);
			}
		}
		
		for(int particle = 0; particle < particleCount; ++particle) {
			if(particleLife[particle] > 0) {
				g.setColor(particleColors[particle]);
				g.fillRect((particleX[particle] >> 8) - offsetX, (particleY[particle] >> 8) - offsetY, 1, 1);
			}
		}
	}
	
	public void clearLines() {
		lineCursor = 0;
		for(int line = 0; line < lineCount; ++line) {
			lineColors[line] = baseColor;
			lineX1[line] = -1;
			lineY1[line] = -1;
			lineX2[line] = -1;
			lineY2[line] = -1;
		}
	}
	
	public void clearParticles() {
		particleCursor = 0;
		for(int particle = 0; particle < particleCount; ++particle) {
			particleColors[particle] = baseColor;
			particleLife[particle] = 0;
			particleX[particle] = -1;
			particleY[particle] = -1;
			particleVelX[particle] = -1;
			particleVelY[particle] = -1;
		}
	}
	
	public void emitParticles(int worldX, int worldY, int velX, int velY, boolean altColor, boolean redPreset) {
		worldY = worldY - (6 << 8);
		
		int baseColor = this.baseColor;
		int color1 = this.color1;
		int color2 = this.color2;
		int color3 = this.color3;
		int minLife = 5;
		int maxLife = 10;
		
		if(altColor) {
			baseColor = this.altBaseColor;
			color1 = this.altColor1;
			color2 = this.altColor2;
			color3 = this.altColor3;
			minLife = 15;
			maxLife = 20;
		}
		
		if(redPreset) {
			baseColor = 0xff0000;
			color1 = 0xff8000;
			color2 = 0xff4020;
			color3 = 0xffff00;
		}
		
		for(int count = 2; count > 0; --count) {
			int randColor = nextRandom(256);
			if(randColor < 64) {
				particleColors[particleCursor] = baseColor;
			} else if(randColor < 128) {
				particleColors[particleCursor] = color1;
			} else if(randColor < 192) {
				particleColors[particleCursor] = color2;
			} else {
				particleColors[particleCursor] = color3;
			}
			
			particleX[particleCursor] = worldX + nextRandom(4 << 8) - (2 << 8);
			particleY[particleCursor] = worldY + nextRandom(4 << 8) - (2 << 8);
			
			int absVelX = velX > 0 ? velX : -velX;
			int randVelX = nextRandom(velX);
			int vElX;
			if(velX > 0) {
				vElX = velX + randVelX;
			} else {
				vElX = velX - randVelX;
			}
			
			particleVelX[particleCursor] = vElX / 7;
			
			int absVelY = velY > 0 ? velY : -velY;
			int randVelY = nextRandom(velY);
			int vElY;
			if(velY > 0) {
				vElY = velY + randVelY;
			} else {
				vElY = velY - randVelY;
			}
			vElY -= vElY >> 3;
			
			particleVelY[particleCursor] = vElY / 7;
			particleLife[particleCursor] = minLife + nextRandom(maxLife);
			
			particleCursor++;
			if(particleCursor >= particleCount) {
				particleCursor = 0;
			}
		}
	}
	
	public void addLine(int x1, int y1, int x2, int y2) {
		int random = nextRandom(256);
		if(random < 64) {
			lineColors[lineCursor] = baseColor;
		} else if(random < 128) {
			lineColors[lineCursor] = color1;
		} else if(random < 192) {
			lineColors[lineCursor] = color2;
		} else {
			lineColors[lineCursor] = color3;
		}
		
		lineX1[lineCursor] = x1 + nextRandom(4) - 2;
		lineY1[lineCursor] = y1 + nextRandom(4) - 2;
		lineX2[lineCursor] = x2 + nextRandom(4) - 2;
		lineY2[lineCursor] = y2 + nextRandom(4) - 2;
		
		lineCursor++;
		if(lineCursor >= lineCount) {
			lineCursor = 0;
		}
	}
	
	public static boolean isCounterClockwise(int x1, int y1, int x2, int y2, int x3, int y3) {
		if((y2 - y1)*(x3 - x2) < (y3 - y2)*(x2 - x1)) {
			return true;
		} else {
			return false;
		}
	}
	
	public static boolean segmentsIntersect(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
		return(isCounterClockwise(x1, y1, x2, y2, x3, y3) != isCounterClockwise(x1, y1, x2, y2, x4, y4) &&
				isCounterClockwise(x3, y3, x4, y4, x1, y1) != isCounterClockwise(x3, y3, x4, y4, x2, y2));
	}
	
	public void onResume() {
		clearKeys();
	}
	
	public void onHide() {
		if(frameCounter == 13) {
			clearKeys();
			finished = hasBottomBar = true;
		}
	}
}
