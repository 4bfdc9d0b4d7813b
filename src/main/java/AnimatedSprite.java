/*
 * Cuts frames out of one image and plays frame sequences in several slots, each with its own
 * sequence number, position, enabled switch and flag. The constructor sizes the per-slot arrays.
 * load must run before getFrameCount, activate, draw or drawPart, since they index the arrays it
 * fills. draw turns the slot's position into a frame number and hands it to drawPart.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Frames cut from one sheet, played by independent slots.
// A .sprite resource holds: short frame count, then per frame short x, y, width, height,
// offsetX, offsetY; short animation count, then per animation short length and its frame numbers.
public final class AnimatedSprite {
	public boolean[] flags;
	private String path;
	private Image image;
	private short[][] frames;
	private short[][] animations;
	private int[] animation;
	private int[] frame;
	private boolean[] enabled;

	/**
	 * Every slot starts enabled, on animation 0 at position 0, with its flag false.
	 */
	public AnimatedSprite(String path, Image image, int slots) {
		this.path = path;
		this.image = image;
		this.flags = new boolean[slots];
		this.animation = new int[slots];
		this.frame = new int[slots];
		this.enabled = new boolean[slots];
		for (int i = 0; i < slots; i++) {
			this.enabled[i] = true;
		}
	}

	public final void load() {
		// With no such resource nothing is read, and frames and animations stay null for the
		// drawing calls.
		InputStream ris = getClass().getResourceAsStream(this.path);
		DataInputStream dataInputStream = new DataInputStream(ris);
		if (ris != null) {
			try {
				this.frames = new short[dataInputStream.readShort()][6];
				for (int i = 0; i < this.frames.length; i++) {
					for (int j = 0; j < 6; j++) {
						this.frames[i][j] = dataInputStream.readShort();
					}
				}
				this.animations = new short[dataInputStream.readShort()][];
				for (int i = 0; i < this.animations.length; i++) {
					this.animations[i] = new short[dataInputStream.readShort()];
					for (int j = 0; j < this.animations[i].length; j++) {
						this.animations[i][j] = dataInputStream.readShort();
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					dataInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public final Image getImage() {
		return this.image;
	}

	public final void setImage(Image image) {
		this.image = image;
	}

	public final void setFrameFlag(int animation, boolean held, int slot) {
		this.animation[slot] = animation;
		this.flags[slot] = held;
	}

	/**
	 * Changes the sequence only: the position set earlier stays, so it must also lie within the
	 * new sequence.
	 */
	public final void setFrame(int animation, int slot) {
		this.animation[slot] = animation;
	}

	public final void setOffset(int frame, int slot) {
		this.frame[slot] = frame;
	}

	/**
	 * Stores the negation, so passing true leaves the slot's flag false.
	 */
	public final void setFlag(boolean run, int slot) {
		this.flags[slot] = !run;
	}

	public final void setEnabled(boolean on, int slot) {
		this.enabled[slot] = on;
	}

	/**
	 * Moves one position and stops on the last: in a sequence of 4 entries the position goes 0, 1,
	 * 2, 3 and then stays 3. A disabled slot does not move.
	 */
	public final void activate(int slot) {
		if (this.enabled[slot] && this.frame[slot] < getFrameCount(slot) - 1) {
			this.frame[slot]++;
		}
	}

	public final int getFrame(int slot) {
		return this.frame[slot];
	}

	public final int getFrameCount(int slot) {
		return this.animations[this.animation[slot]].length;
	}

	public final void draw(Graphics g, int x, int y, int slot) {
		if (this.enabled[slot]) {
			drawPart(g, this.animations[this.animation[slot]][this.frame[slot]], x, y, Sprite.TRANS_NONE, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * A frame row 10, 0, 16, 16, -8, -16 drawn at 50, 100 copies the 16 by 16 region at 10, 0 to
	 * 42, 84.
	 */
	public final void drawPart(Graphics g, int frame, int x, int y, int transform, int anchor) {
		short[] f = this.frames[frame];
		g.drawRegion(this.image, f[0], f[1], f[2], f[3], transform, x + f[4], y + f[5], anchor);
	}
}
