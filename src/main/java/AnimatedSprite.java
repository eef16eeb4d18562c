/*
 * Plays frame sequences from a shared SpriteSheet, which the type index selects from
 * GameCanvas.spriteSheets. setAnimation chooses a sequence and can load that sequence's offsets.
 * render draws the current frame with the flip flags and then calls advance, which steps through
 * the sequence by frame durations and loops back to the start. Each frame change calls
 * refreshFrameOffsets, which copies the frame's offset bytes and mirrors them horizontally when
 * flips[0] is set.
 */
import javax.microedition.lcdui.Graphics;

public final class AnimatedSprite 
{
	public int sequenceIndex;
	public int frameId;
	public int sequenceStep;
	public SpriteSheet sheet;
	public byte holdCount;
	/**
	 * Only the first two entries are read here: index 0 mirrors horizontally and index 1 mirrors
	 * vertically.
	 */
	public boolean flips[] = new boolean[4];
	public int typeIndex;
	public byte frameOffsets[] = new byte[4];
	public int offsetXA,offsetYA,offsetXB,offsetYB;

	public AnimatedSprite(){ }
	public AnimatedSprite(int typeIndex)
	{
		this.typeIndex = typeIndex;
		// The type index must be in range for GameCanvas.spriteSheets.
		this.sheet = GameCanvas.spriteSheets[this.typeIndex]; 
	}

	public final void setAnimation(int sequenceIndex, boolean loadOffsets)
	{
		this.sequenceIndex = sequenceIndex;
		if (this.sequenceIndex == -1) {
			this.frameId = -1;
			this.sequenceStep = -1;
			this.refreshFrameOffsets();
			return;
		}
		this.sequenceStep = 0;
		this.holdCount = 0;
		this.frameId = this.sheet.getFrame(this.sequenceIndex, this.sequenceStep);
		this.refreshFrameOffsets();
		// Only offsets whose flag bit is set are replaced, so the others keep the values from
		// earlier calls; X offsets are negated under flips[0] and Y offsets under flips[1].
		if (loadOffsets) {
			byte flags = this.sheet.sequenceFlags[this.sequenceIndex];
			if ((flags & 1) != 0) {
				this.offsetXA = this.sheet.sequenceOffsets[this.sequenceIndex * 4 + 0];
				if (this.flips[0]) {
					this.offsetXA = -this.offsetXA;
				}
			}
			if ((flags & 2) != 0) {
				this.offsetYA = this.sheet.sequenceOffsets[this.sequenceIndex * 4 + 1];
				if (this.flips[1]) {
					this.offsetYA = -this.offsetYA;
				}
			}
			if ((flags & 4) != 0) {
				this.offsetXB = this.sheet.sequenceOffsets[this.sequenceIndex * 4 + 2];
				if (this.flips[0]) {
					this.offsetXB = -this.offsetXB;
				}
			}
			if ((flags & 8) != 0) {
				this.offsetYB = this.sheet.sequenceOffsets[this.sequenceIndex * 4 + 3];
				if (this.flips[1]) {
					this.offsetYB = -this.offsetYB;
				}
			}
		}
    }

    public final void refreshFrameOffsets()
	{
		byte flipData[] = this.sheet.partFlipData;
		if (this.frameId == -1) return;
		if (flipData == null) return;
		this.frameOffsets[1] = flipData[this.frameId * 8 + 1];
		this.frameOffsets[3] = flipData[this.frameId * 8 + 3];
		if (this.flips[0]) {
			this.frameOffsets[0] = (byte) -flipData[this.frameId * 8 + 0];
			this.frameOffsets[2] = (byte) -flipData[this.frameId * 8 + 2];
		} else {
			this.frameOffsets[0] = flipData[this.frameId * 8 + 0];
			this.frameOffsets[2] = flipData[this.frameId * 8 + 2];
		}
    }

    public final void render(Graphics graphics, int x, int y, int stepIncrement)
	{
		this.sheet.drawFrame(graphics, x, y, this.flips[0], this.flips[1], this.frameId);
		this.advance(stepIncrement);
    }

    public final int advance(int steps)
	{
		if (this.frameId < 0) {
			return -1;
		}
		// A step count of zero means timed play: holdCount counts calls until it reaches the
		// current step's duration, and only then does the sprite move one step.
		if (steps == 0) {
			if (this.holdCount < 0) {
				return -1;
			}
			this.holdCount++;
			if (this.holdCount < this.sheet.getDuration(this.sequenceIndex, this.sequenceStep)) {
				return this.frameId;
			}
			steps = 1;
		}
		this.sequenceStep += steps;
		// Running past the last step restarts the sequence, because setAnimation sets the step
		// back to 0; e.g. at step 2 of a length-3 sequence, adding 1 gives 3, and playback resumes
		// at step 0 with the offsets reloaded.
		if (this.sequenceStep >= this.sheet.sequenceLengths[this.sequenceIndex]) {
			this.sequenceStep--;
			this.setAnimation(this.sequenceIndex, true);
		}
		this.frameId = this.sheet.getFrame(this.sequenceIndex, this.sequenceStep);
		this.refreshFrameOffsets();
		this.holdCount = 0;
		return this.frameId;
	}
}
