/*
 * Holds one sprite sheet's animation data, read from a binary stream, and draws its frames. load
 * fills in part rectangles, frames built from placed parts, per-frame offset bytes, and sequences
 * of frame and duration pairs. getFrame and getDuration look up a sequence step and return -1 when
 * it is out of range. drawFrame turns each part of a frame into a RegionRenderer.drawRegion call
 * and applies any requested flips.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet
{
	public byte imageIndex;
	public short[] partRects;
	public short[][] frameParts;
	public byte[][] sequenceFrames;
	public short[] sequenceLengths;

	public byte[] sequenceFlags;
	public short[] sequenceOffsets;

	public byte[] partFlipData;

	public SpriteSheet()
	{
		this.imageIndex = -1;
	}

	/**
	 * Fields must be read in exactly this order: image index, part rectangles, frames, then
	 * sequences; a stream that ends too early makes the reads throw an exception.
	 */
	public final void load(DataInputStream in) throws Exception
	{
		this.imageIndex = (byte) in.readUnsignedByte();

		// Part Rects
		this.partRects = new short[in.readUnsignedShort() << 2];
		for (int i = 0; i < this.partRects.length; i++) {
			this.partRects[i] = (short) in.readUnsignedShort();
		}

		// Frames
		int numberOfFrames = in.readUnsignedShort();
		// Each frame gets eight bytes: info bit 1 fills the first four and bit 2 the last four,
		// and any half not read stays zero.
		this.partFlipData = new byte[numberOfFrames << 3];

		this.frameParts = new short[numberOfFrames][];
		for (int i = 0; i < numberOfFrames; i++) {
			int partCount = in.readUnsignedByte();
			int info = in.readUnsignedByte();
			this.frameParts[i] = new short[partCount << 2];
			for (int j = 0; j < (partCount << 2); j++) {
				this.frameParts[i][j] = in.readShort();
			}
			if ((info & 1) != 0) {
				in.readFully(this.partFlipData, i << 3, 4);
			}
			if ((info & 2) != 0) {
				in.readFully(this.partFlipData, (i << 3) + 4, 4);
			}
		}

		// Sequences
		int sequenceCount = in.readUnsignedShort();
		this.sequenceLengths = new short[sequenceCount];
		this.sequenceFrames = new byte[sequenceCount][];
		this.sequenceFlags = new byte[sequenceCount];
		this.sequenceOffsets = new short[sequenceCount << 2];
		for (int k = 0; k < sequenceCount; k++) {
			int stepCount = in.readUnsignedByte();
			this.sequenceLengths[k] = (short) stepCount;
			// Steps are stored as byte pairs, frame id then duration, which getFrame and
			// getDuration read at k * 2 and k * 2 + 1.
			this.sequenceFrames[k] = new byte[stepCount << 1];
			in.readFully(this.sequenceFrames[k], 0, stepCount << 1);

			this.sequenceFlags[k] = (byte) in.readUnsignedByte();

			// Offsets whose flag bit is not set stay zero in sequenceOffsets.
			if ((this.sequenceFlags[k] & 1) != 0) {
				this.sequenceOffsets[k << 2] = (short) in.readUnsignedShort();
			}
			if ((this.sequenceFlags[k] & 2) != 0) {
				this.sequenceOffsets[(k << 2) + 1] = (short) in.readUnsignedShort();
			}
			if ((this.sequenceFlags[k] & 4) != 0) {
				this.sequenceOffsets[(k << 2) + 2] = (short) in.readUnsignedShort();
			}
			if ((this.sequenceFlags[k] & 8) != 0) {
				this.sequenceOffsets[(k << 2) + 3] = (short) in.readUnsignedShort();
			}

		}

	}

	public final int getDuration(int i, int k)
	{
		if(i < 0 || i >= this.sequenceLengths.length){
			return -1;
		}
		if(k < 0 || k >= this.sequenceLengths[i]){
			return -1;
		}
		return this.sequenceFrames[i][k * 2 + 1];
	}

	public final int getFrame(int i, int k)
	{
        if(i < 0 || i >= this.sequenceLengths.length) return -1;
        if(k < 0 || k >= this.sequenceLengths[i]) return -1;
		// The mask reads frame ids as 0 to 255, whereas getDuration returns its byte as a signed
		// value.
		return this.sequenceFrames[i][k * 2] & 0xff;
	}

	public final void drawFrame(Graphics graphics, int x, int y, boolean flipX, boolean flipY, int frame)
	{
        short parts[] = this.frameParts[frame];
        // Each part is four shorts: rect index, transform, x offset, y offset
        for (int i = 0; i < parts.length; i += 4) {
            // The part index is masked to 0 to 255 and multiplied by four, because each rectangle
            // takes four shorts: x, y, width and height.
            int index = (parts[i + 0] & 0xff) * 4;
            byte transform = (byte) parts[i + 1];
            final int x_src, y_src, width, height;
            x_src = (this.partRects[index] & 0xffff);
            y_src = (this.partRects[index + 1] & 0xffff);
            width = (this.partRects[index + 2] & 0xffff);
            height = (this.partRects[index + 3] & 0xffff);
            int xb,
                yb;
            // Flipping mirrors the part around the anchor and toggles its own flip bit; e.g.
            // offset 5 and height 10 put the top at y - 15. A turned part (transform bit 4) is
            // mirrored by its on-screen size, width and height swapped.
            if (flipY) {
				yb = y - (parts[i + 3] + ((transform & 4) != 0 ? width : height));
				transform ^= 2;
			} else {
				yb = y + parts[i + 3];
			}
            if (flipX) {
				xb = x - (parts[i + 2] + ((transform & 4) != 0 ? height : width));
				transform ^= 1;
			} else {
				xb = x + parts[i + 2];
            }
			int o;
            // Converts the part's transform to the numbering drawRegion expects: 1 and 2 swap, as
            // do 4 and 5 and 6 and 7; 3 is kept and any other value becomes 0.
            switch(transform){
   				case 1: o = 2; break;
    			case 2: o = 1; break;
    			case 3: o = 3; break;
        		case 4: o = 5; break;
        		case 5: o = 4; break;
        		case 6: o = 7; break;
        		case 7: o = 6; break;
        		default: o = 0; break;
			}
           	RegionRenderer.drawRegion(graphics, xb, yb,
											x_src, y_src,
											width, height,
											o, this.imageIndex);
		}
	}
}
