/*
 * Loads and draws animated sprites from a packed binary resource: four ready images played at
 * equal intervals, a tiled sprite whose frames come from decoded images or from palette-indexed
 * run-length data, or a sequence that draws other Sprite objects loaded by name. The second
 * constructor reads a three-byte header and dispatches on its middle byte to readSequence or
 * loadFrames. Those two methods fill the lookup tables that findFrame and drawGroup later read.
 * Animation groups map elapsed time to frames by summing per-frame durations. drawGroup then
 * places each 4-byte tile record, applies mirror and axis-swap transforms, and for palette data
 * decodes runs into a shared pixel cache on first use.
 */
package veldator.font;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.veldator.resources.ResourceLoader;
import veldator.ibomber.Game;

public final class Sprite
{
	public static final byte[] PIXEL_ORDER = new byte[] { 0, 2, 1, 3, 5, 7,
			4, 6 };
	/**
	 * Selects the palette row used when decoding runs and forms part of the cacheIndex key; the
	 * constructor sets it to 0 and loadFrames reads it to pick which packed block to keep.
	 */
	private byte currentFrame = 0;
	/**
	 * Total time of each animation group, the sum of its per-frame durations in the units
	 * findFrame uses after dividing elapsed ticks by 10; drawFrame instead reads durations[0] in
	 * raw ticks.
	 */
	private int[] durations;
	/**
	 * Decoded images: the four supplied frames for drawFrame, or one image per tile frame when
	 * format is negative.
	 */
	private Image[] frames;
	private byte[] frameData;
	private byte rows;
	private int columns;
	private short[] widths;
	private short[] heights;
	private int frameCount;
	private int cacheSize;
	private int cachePos;
	/**
	 * Palette colours as ARGB, one row per palette, each colour stored repeat times in a row so
	 * one arraycopy of up to repeat ints writes a whole run.
	 */
	private int[] pixels;
	/**
	 * Start of each frame's runs in runData, with a final entry equal to runData.length so frame i
	 * spans runOffsets[i] to runOffsets[i+1].
	 */
	private int[] runOffsets;
	/**
	 * Run bytes: the low 8-bitDepth bits are a palette index and the top bitDepth bits are the run
	 * length minus one.
	 */
	private byte[] runData;
	private int bitDepth;
	private int indexMask;
	private byte indexShift;
	/**
	 * Shared decoded-pixel store, at least as large as the biggest frame; tiles are appended at
	 * cachePos until it is full, then the whole cache is reused from 0.
	 */
	private int[] cache = null;
	private int[] buffer;
	/**
	 * Start offset in cache of each decoded (palette row, frame) pair, or -1 when not yet decoded
	 * or after clearCache.
	 */
	private int[] cacheIndex;
	private short[] sizes = null;// width at sizes(index*2) and height at sizes(index*2+1)
	/**
	 * Byte offsets into tileData: group g's 4-byte tile records lie between tileStarts[g] and
	 * tileStarts[g+1].
	 */
	private short[] tileStarts;
	private byte[] tileData;
	private short groupCount;
	/**
	 * Byte offsets into frameData per animation group; each 2-byte entry holds a tile group index
	 * and then a duration.
	 */
	private short[] groupOffsets;
	/**
	 * Set by findFrame when a non-looping animation has reached or passed its total duration.
	 */
	private boolean finished;
	/**
	 * Frame position found by the last findFrame call; for format 5 it counts from the start of
	 * all groups' frames, not from the group's first frame.
	 */
	private int lastIndex;
	private Sprite[] children;
	private byte sequenceCount;
	private byte[] childCounts;
	private byte[] childIndices;
	private short[] childX;
	private String[] childNames;
	private short[] frameTimes;
	private byte[] groupStart;
	private int format;
	private byte childCount;
	private byte childStarts[];
	private byte[] groupSizes;
	/**
	 * CRC-32 lookup table built on first use and shared by every instance.
	 */
	private static int[] crcTable;
	private int repeat;

    /**
     * Plays the images at equal intervals through drawFrame; images must hold at least four
     * entries, and the single total duration is originY times 4.
     */
    public Sprite(Image[] images, int originX, int originY)
    {
        this.groupCount = 1;
        this.frameCount = 4;
        this.frames = new Image[4];
        for (int i = 0; i < this.frameCount; i++)
            this.frames[i] = images[i];
        this.durations = new int[this.groupCount];
        this.durations[this.groupCount - 1] = (originY << 2);
    }
	/**
	 * Reads a header of three bytes whose middle byte is the format: 5 loads a sequence of child
	 * sprites, and any other value loads tile frames with h as the minimum cache size. Exceptions
	 * are printed and swallowed, so construction returns even when the data is short.
	 */
	public Sprite(byte[] rawData, int w, int h, boolean uniform)
	{
		DataInputStream dataIn;
		try
		{
			currentFrame = 0;
			ByteArrayInputStream bytesIn = new ByteArrayInputStream(rawData, 0,
					rawData.length);

			dataIn = new DataInputStream(bytesIn);
			dataIn.readByte();// unused header byte
			format = dataIn.readByte();
			dataIn.readByte();// unused header byte
			if (format == 5)
			{
				readSequence(dataIn);
			} else
			{
				loadFrames(h, dataIn);
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads frame sizes, then either image data (negative format) or palette and run data, then
	 * the tile groups with their bounding boxes, then the animation groups with their total
	 * durations. Any Throwable is rethrown unchecked through rethrow, so failures reach the
	 * constructor's catch.
	 */
	private void loadFrames(int h, DataInputStream dataIn) {
		try
		{
			boolean compressed = dataIn.readBoolean();

			// A compressed stream carries a block that is skipped: 4 bytes, then a count read as a
			// short times 4 bytes, so a count of 3 skips 12 more bytes.
			if (compressed)
			{
				dataIn.skipBytes(4);
				dataIn.skipBytes(dataIn.readShort() << 1 << 1);
			}

			int frameCount = this.frameCount = dataIn.readShort();

			// h is only a floor; the palette branch raises cacheSize to the largest frame's pixel
			// count.
			cacheSize = h;

			if (format < 0)
			{
				sizes = new short[frameCount << 2];
				for (int i = 0; i < frameCount; i++)
				{
					readSize(dataIn, i);
				}

				// subFrames equal-length blocks follow and only the one at index currentFrame is
				// kept; with 3 blocks and currentFrame 0, block 0 is read on the first pass and
				// the other 2 are skipped in one call.
				int subFrames = dataIn.read();
				byte[] frameDataRaw = new byte[dataIn.readInt()];

				for (int skip = 0; skip < subFrames; skip++)
				{
					if (skip == currentFrame)
					{
						dataIn.read(frameDataRaw);
						dataIn.skip((subFrames - skip - 1) * frameDataRaw.length);

						break;
					}
					dataIn.skip(frameDataRaw.length);
				}

				byte[] head = new byte[dataIn.readInt()];
				dataIn.read(head);

				byte[] tail = new byte[dataIn.readInt()];
				dataIn.read(tail);

				// The buffer layout is head, kept block, per-frame data, tail; the extra length
				// read here reserves room for the per-frame data, which each iteration overwrites
				// at the same offset.
				byte[] combined = new byte[dataIn.readInt() + head.length + frameDataRaw.length + tail.length];

				System.arraycopy(head, 0, combined, 0, head.length);

				System.arraycopy(frameDataRaw, 0, combined, head.length, frameDataRaw.length);

				frames = new Image[frameCount];

				for (int i = 0; i < frameCount; i++)
				{
					int fi = i << 1;

					int frameWidth = 0xFFFF & sizes[fi];
					int frameHeight = 0xFFFF & sizes[(fi + 1)];

					int rawOffset = head.length + frameDataRaw.length;
					int rawLen = dataIn.readInt();

					// Each frame's bytes land right after head and the kept block, and the tail is
					// copied after them, so every frame image is rebuilt in the same buffer.
					dataIn.read(combined, rawOffset, rawLen);
					System.arraycopy(tail, 0, combined, rawOffset + rawLen, tail.length);
					// patch width and height into the image header and recompute its CRC
					writeInt(frameWidth, combined, 16);
					writeInt(frameHeight, combined, 20);

					int c = 17;
					// Builds the standard reflected CRC-32 table once, on the first frame of the
					// first instance that needs it.
					if (crcTable == null)
					{
						crcTable = new int[256];
						for (int n = 0; n < 256; n++)
						{
							int r = n;
							for (int j = 8; --j >= 0;)
							{
								if ((r & 1) != 0)
									r = r >>> 1 ^ 0xEDB88320;
								else
									r >>>= 1;
							}

							crcTable[n] = r;
						}
					}

					// The checksum covers the 17 bytes starting at offset 12, which include the
					// width and height just patched at 16 and 20, and is written at 29, just past
					// them; c counts those 17 bytes down.
					int ci = 12;
					int crc = -1;
					while (--c >= 0)
					{
						crc = crcTable[((crc ^ combined[(ci++)]) & 0xFF)] ^ crc >>> 8;
					}
					crc ^= -1;

					writeInt(crc, combined, 29);
					// Only the bytes written for this frame are decoded: head, kept block, this
					// frame's data and tail.
					frames[i] = Image.createImage(combined, 0, rawLen + rawOffset + tail.length);
				}
			} else
			{
				// Records each frame's width and height and keeps the largest width times height,
				// so the cache can hold any single frame.
				sizes = new short[frameCount << 1];
				int maxSize = 0;

				for (int i = 0; i < frameCount; i++)
				{
					readSize(dataIn, i);
					int size = (0xFFFF & sizes[(i << 1)])
							* (0xFFFF & sizes[((i << 1) + 1)]);

					maxSize = (maxSize > size ? maxSize : size);
				}

				rows = dataIn.readByte();
				columns = 0xFF & dataIn.readByte();
				bitDepth = (0xFF & dataIn.readByte());
				// repeat is 2 to the power bitDepth, the longest run a run byte can encode;
				// bitDepth 2 gives 4 and bitDepth 0 gives 1.
				repeat = (bitDepth == 0 ? 1 : 2 << bitDepth - 1);

				byte[] frameGroups = new byte[rows * columns << 1];
				dataIn.read(frameGroups);

				pixels = new int[rows * columns * repeat];
				int gi = 0;

				for (int r = 0; r < rows; r++)
				{
					gi = r * columns << 1;

					for (int c = 0; c < columns; gi += 2)
					{
						// Each palette entry is two bytes holding four 4-bit channels (alpha, red,
						// green, blue), and each nibble times 17 spreads 0..15 over 0..255; bytes
						// 0xF8 0x3C give 0xFF8833CC.
						int color = (frameGroups[gi] & 0xF0) * 17 << 20 | (frameGroups[gi] & 0xF) * 17 << 16 | (frameGroups[(gi + 1)] & 0xF0) * 17 << 4 | (frameGroups[(gi + 1)] & 0xF) * 17;

						for (int k = 0; k < repeat; k++)
						{
							// Palette row r starts at repeat*columns*r, and colour c occupies
							// repeat consecutive slots from repeat*c.
							pixels[(repeat * columns * r + (repeat * c + k))] = color;
						}
						c++;
					}

				}

				int boundCount = dataIn.readInt();
				runOffsets = new int[frameCount + 1];
				for (int i = 0; i < frameCount; i++)
				{
					runOffsets[i] = dataIn.readInt();
				}
				runOffsets[frameCount] = boundCount;
				runData = new byte[boundCount];
				for (int i = 0; i < boundCount; i++)
				{
					runData[i] = dataIn.readByte();
				}
				// With bitDepth 2 the shift is 6 and the mask is 0x3F, so run byte 0xC5 means
				// palette index 5 repeated 1 + 3 = 4 times.
				indexShift = ((byte) (8 - bitDepth));
				indexMask = (255 >>> bitDepth);
				cacheSize = (maxSize > cacheSize ? maxSize : cacheSize);
				cache = new int[cacheSize];
				// Two slots per palette row and frame cover every key frameCount*currentFrame +
				// frame used by drawGroup.
				cacheIndex = new int[(frameCount * rows << 1)];
				// Marks every slot as undecoded; this must follow the allocation because
				// clearCache reads cacheIndex.length.
				clearCache();
				System.gc();
			}
			// Each stored short is a cumulative tile count, shifted by 2 into a byte offset
			// because a tile record is 4 bytes; counts 3 and 5 give offsets 0, 12 and 20.
			int len = dataIn.readShort();
			tileStarts = new short[(len + 1)];
			tileStarts[0] = 0;
			int si;
			for (si = 0; si < len; si++)
			{
				tileStarts[(si + 1)] = ((short) (dataIn.readShort() << 2));
			}
			tileData = new byte[tileStarts[si]];
			dataIn.read(tileData);
			widths = new short[(len + 1)];
			// A group's width and height are the extent of the bounding box of its tiles, each
			// tile spanning its position plus its frame size; the extra last slot stays 0.
			for (int ti = 0; ti < len; ti++)
			{
				int minX = Integer.MAX_VALUE;
				int maxX = Integer.MIN_VALUE;
				for (int t = tileStarts[ti]; t < tileStarts[(ti + 1)]; t += 4)
				{
					byte[] tile = readTile(t);

					int x = tileX(tile);
					int width = getTileWidth(tileIndex(tile));
					minX = Math.min(minX, x);
					maxX = Math.max(maxX, x + width);
				}
				widths[ti] = ((short) (maxX - minX));
			}
			heights = new short[(len + 1)];
			for (int ti = 0; ti < len; ti++)
			{
				int minY = Integer.MAX_VALUE;
				int maxY = Integer.MIN_VALUE;
				for (int t = tileStarts[ti]; t < tileStarts[(ti + 1)]; t += 4)
				{
					byte[] tile = readTile(t);

					int y = tileY(tile);
					int height = getTileHeight(tileIndex(tile));
					minY = Math.min(minY, y);
					maxY = Math.max(maxY, y + height);
				}
				heights[ti] = ((short) (maxY - minY));
			}
			// The stored shorts are cumulative frame counts, doubled into byte offsets because
			// each frame entry is 2 bytes.
			groupCount = dataIn.readShort();
			groupOffsets = new short[(groupCount + 1)];
			groupOffsets[0] = 0;
			int gi;
			for (gi = 0; gi < groupCount; gi++)
			{
				groupOffsets[(gi + 1)] = ((short) (dataIn.readShort() << 1));
			}
			frameData = new byte[groupOffsets[gi]];
			dataIn.read(frameData);
			durations = new int[groupOffsets.length - 1];
			// A group's duration sums the second byte of each entry, read unsigned; entries with
			// durations 5, 3 and 4 give 12.
			for (gi = 0; gi < durations.length; gi++)
			{
				durations[gi] = 0;
				int fl = (groupOffsets[(gi + 1)] - groupOffsets[gi]) / 2;
				for (int fi = 0; fi < fl; fi++)
				{
					durations[gi] += (0xFF & frameData[(groupOffsets[gi] + (fi << 1) + 1)]);
				}
			}
			System.gc();
		} catch (Throwable t)
		{
			throw rethrow(t);
		}
	}

	/**
	 * Copies the 4-byte tile record starting at byte offset index into a fresh array on each call.
	 */
	private byte[] readTile(int index)
	{
		byte[] bytes = new byte[4];
		System.arraycopy(tileData, index, bytes, 0, 4);
		return bytes;
	}

	/**
	 * In a tile record, byte 0 holds bit 8 of the index in bit 7, the top two bits of x in bits
	 * 5-6, the top two bits of y in bits 3-4, and the tile's own transform in bits 0-2; bytes 1, 2
	 * and 3 hold the low bytes of index, x and y. Here y is rebuilt as a signed 10-bit value.
	 */
	private static short tileY(byte[] tileBytes)
	{
		int bits = 3;
		return toSignedShort(new byte[]
		{ tileBytes[3],
				(byte) (3 & (byte) (tileBytes[0] >> 3 & bits)) }, 0);
	}

	/**
	 * Same as tileY, but takes bits 5-6 of byte 0 and the low byte from byte 2.
	 */
	private static short tileX(byte[] tileBytes)
	{
		int bits = 3;
		return toSignedShort(new byte[]
		{ tileBytes[2],
				(byte) (3 & (byte) (tileBytes[0] >> 5 & bits)) }, 0);
	}

	/**
	 * Joins bit 7 of byte 0 with byte 1 into a 9-bit index from 0 to 511.
	 */
	private static short tileIndex(byte[] tileBytes)
	{
		int bits = 1;
		return toShort(new byte[]
		{ (byte) (bits & tileBytes[0] >>> 7),
				tileBytes[1] }, 0);
	}

	/**
	 * Joins data[0] as the high byte and data[1] as the low byte.
	 */
	private static short toShort(byte[] data, int offset)
	{
		return (short) ((0xFF & data[0]) << 8 | 0xFF & data[1]);
	}

	/**
	 * Sign-extends a 10-bit value whose top two bits are in data[1]: when bit 1 is set, XOR with
	 * 252 sets bits 2-7 of the high byte. Top bits 11 with low byte 0xF6 give 0xFFF6, which is
	 * -10.
	 */
	private static short toSignedShort(byte[] data, int offset)
	{
		byte sign = (byte) (data[1] & 0x2);
		int mask = sign == 0 ? 0 : -1;
		int highBits = 252;
		return (short) ((byte) (data[1] ^ highBits & mask) << 8 & 0xFF00 | ((byte) (0xFF & data[0])) & 0xFF);
	}

	/**
	 * Each size takes 3 bytes: the high nibble of the first byte with the second byte is a 12-bit
	 * width, and the low nibble with the third byte is the height; bytes 0x12 0x34 0x56 give 308
	 * by 598.
	 */
	private void readSize(DataInputStream dataIn, int spriteIndex)
			throws IOException
	{
		byte[] sizeData = new byte[3];
		dataIn.read(sizeData, 0, sizeData.length);
		byte widthBits4 = (byte) ((sizeData[0] >> 4) & 0xF);
		byte heightBits4 = (byte) (sizeData[0] & 0xF);
		short width = toShort(new byte[]
		{ widthBits4,
				sizeData[1] }, 0);
		short height = toShort(new byte[]
		{ heightBits4,
				sizeData[2] }, 0);
		sizes[(spriteIndex << 1)] = width;
		sizes[((spriteIndex << 1) + 1)] = height;
	}

	/**
	 * Writes value big-endian into the four bytes starting at pos.
	 */
	private static void writeInt(int value, byte[] data, int pos)
	{
		data[pos] = ((byte) (value >> 24));
		data[(pos + 1)] = ((byte) (value >> 16 & 0xFF));
		data[(pos + 2)] = ((byte) (value >> 8 & 0xFF));
		data[(pos + 3)] = ((byte) (value & 0xFF));
	}

	/**
	 * Loads child sprites by name, then sequences (lists of child draws), then animation groups
	 * whose frames each give a duration and a sequence. It also builds running start indexes so
	 * that findFrame and drawGroup can index the flat arrays.
	 */
	private void readSequence(DataInputStream dataIn)
	{
		try
		{
			childCount = dataIn.readByte();
			childNames = new String[childCount];
			children = new Sprite[childCount];

			for (int spriteIndex = 0; spriteIndex < childCount; spriteIndex++)
			{
				// Each name is a length byte followed by that many 2-byte chars; the child is
				// built from the loaded bytes with 10000 as its minimum cache size.
				char[] nameChars = new char[dataIn.readByte()];
				for (int charIndex = 0; charIndex < nameChars.length; charIndex++)
				{
					nameChars[charIndex] = dataIn.readChar();
				}
				childNames[spriteIndex] = new String(nameChars);
				children[spriteIndex] = new Sprite(ResourceLoader.getInstance().loadBytes(
						childNames[spriteIndex], false), 0, 10000, true);
			}

			sequenceCount = dataIn.readByte();
			childCounts = new byte[sequenceCount];
			dataIn.read(childCounts);

			int totalFrames = 0;
			for (int seqIndex = 0; seqIndex < sequenceCount; seqIndex++)
			{
				totalFrames += childCounts[seqIndex];
			}

			childIndices = new byte[totalFrames];
			childX = new short[totalFrames];

			for (int frameIndex = 0; frameIndex < totalFrames; frameIndex++)
			{
				// Each child draw gives a child index and a short that drawGroup passes to that
				// child as its group index.
				childIndices[frameIndex] = dataIn.readByte();
				childX[frameIndex] = dataIn.readShort();
			}

			groupCount = (short) dataIn.readByte();
			groupSizes = new byte[groupCount];
			dataIn.read(groupSizes);

			int totalGroupFrames = 0;
			for (int groupIndex = 0; groupIndex < groupCount; groupIndex++)
			{
				totalGroupFrames += groupSizes[groupIndex];
			}

			frameTimes = new short[totalGroupFrames << 1];
			for (int timeIndex = 0; timeIndex < totalGroupFrames; timeIndex++)
			{
				frameTimes[(timeIndex << 1)] = dataIn.readShort(); // duration
				frameTimes[(timeIndex << 1) + 1] = dataIn.readShort(); // frame index
			}

			childStarts = new byte[sequenceCount];
			for (int seqIndex = 0; seqIndex < sequenceCount; seqIndex++)
			{
				// childStarts and groupStart are running sums of the counts before each entry, so
				// counts 2, 3 and 1 give starts 0, 2 and 5.
				childStarts[seqIndex] = ((byte) (seqIndex == 0 ? 0
						: childStarts[(seqIndex - 1)]
								+ childCounts[(seqIndex - 1)]));
			}

			durations = new int[groupCount];
			groupStart = new byte[groupCount];
			int timeIndex = 0;
			for (int groupIndex = 0; groupIndex < groupCount; groupIndex++)
			{
				int groupTime = 0;
				for (int frameIndex = 0; frameIndex < groupSizes[groupIndex]; frameIndex++)
				{
					groupTime += frameTimes[((timeIndex++ << 1))];
				}

				durations[groupIndex] = groupTime;
				groupStart[groupIndex] = (byte) (groupIndex == 0 ? 0
						: groupSizes[groupIndex - 1]
								+ groupStart[groupIndex - 1]);
			}
			System.gc();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Updates finished for a non-looping play of group without drawing anything; when
	 * Game.verifyHeader0() returns true it returns false and leaves the state unchanged.
	 */
	public final boolean advance(int group, long elapsedTicks)
	{
		if (Game.verifyHeader0())
		{
			return false;
		}
		findFrame(group, elapsedTicks, false);
		return finished;
	}

	/**
	 * For the four-image constructor: frames share durations[0] equally, and elapsedTicks is not
	 * divided by 10 here. With 400 ticks and 4 frames each frame lasts 100, so tick 250 shows
	 * frame 2; past the end without looping the last frame stays. Anchor 3 centres the image on x,
	 * y. Returns -1 on the last frame, otherwise its index.
	 */
	public final int drawFrame(Graphics g, long elapsedTicks, int x, int y,
			boolean looping)
	{
		int frameIndex = 0;
		if (looping || elapsedTicks < durations[0])
		{
			elapsedTicks %= durations[0];
			frameIndex = (int) elapsedTicks / (this.durations[0] / frameCount);
		}
		else
			frameIndex = frameCount - 1;

		g.drawImage(frames[frameIndex], x, y, 3);
		return frameIndex == this.frameCount - 1 ? -1 : frameIndex;
	}

	/**
	 * Finds the current frame, then draws either the sequence it names (format 5) or the tile
	 * group stored in the first byte of its frame entry. Returns -1 once a non-looping animation
	 * is done, otherwise lastIndex.
	 */
	public final int drawAnimation(Graphics g, int group, long elapsedTicks, int x,
			int y, int transform, boolean looping)
	{
		int groupIndex = findFrame(group, elapsedTicks, looping);
		if (format == 5)
		{
			drawGroup(g, groupIndex, x, y, transform);
		} else
		{
			drawGroup(g, 0xFF & frameData[groupIndex], x, y, transform);
		}
		return finished ? -1 : lastIndex;
	}

	/**
	 * Divides elapsed ticks by 10 into duration units, wraps them when looping or clamps them at
	 * the group's total otherwise, then adds frame durations until the total reaches that time.
	 * With durations 5, 3, 4 and 70 ticks the time is 7: 5 is below 7 so it moves on, 8 reaches
	 * it, frame 1. Returns a sequence index for format 5, otherwise a byte offset into frameData.
	 */
	private int findFrame(int index, long elapsedTicks, boolean looping)
	{
		finished = false;
		elapsedTicks /= 10L;
		if (looping)
		{
			elapsedTicks %= durations[index];
		} else if (elapsedTicks >= durations[index])
		{
			finished = true;
			elapsedTicks = durations[index];
		}
		int groupTime = 0;
		int frameIndex = 0;
		if (format == 5)
		{
			// Format 5 frames are stored flat for all groups, so counting starts at this group's
			// first frame.
			frameIndex = groupStart[index];
		}
		while (groupTime < elapsedTicks)
		{
			if (format == 5)
			{
				groupTime += frameTimes[(frameIndex << 1)];
			} else
			{
				groupTime += 0xFF
						& frameData[(groupOffsets[index] + (frameIndex << 1) + 1)];
			}
			if (groupTime < elapsedTicks)
			{
				frameIndex++;
			}
		}
		lastIndex = frameIndex;
		if (format == 5)
		{
			return frameTimes[((frameIndex << 1) + 1)];
		}
		return groupOffsets[index] + (frameIndex << 1);
	}

	/**
	 * Format 5 draws every child listed for the sequence at the same x, y and transform. Otherwise
	 * each 4-byte tile of the group is positioned, transformed and drawn, either from its image or
	 * from the decoded pixel cache. Does nothing when Game.verifyHeader0() returns true.
	 */
	public final void drawGroup(Graphics g, int groupIndex, int x, int y,
											int transform)
	{
		if (Game.verifyHeader0())
		{
			return;
		}
		if (format == 5)
		{
			int startIndex = childStarts[groupIndex];
			for (int childIndex = 0; childIndex < childCounts[groupIndex]; childIndex++)
			{
				short childX = this.childX[(startIndex + childIndex)];
				byte childIndexValue = childIndices[(startIndex + childIndex)];
				children[childIndexValue].drawGroup(g, childX, x, y, transform);
			}
		} else
		{
			for (int tileIndex = tileStarts[groupIndex]; tileIndex < tileStarts[(groupIndex + 1)]; tileIndex += 4)
			{
				byte[] tile = readTile(tileIndex);
				short tileIndexValue = tileIndex(tile);
				short tileX = tileX(tile);
				short tileY = tileY(tile);

				int tileWidth = getTileWidth(tileIndexValue);
				short xLoc = tileX;
				int tileXLoc = xLoc;
				// Transforms 2, 3, 6 and 7 mirror the tile's box across x = 0, so a tile at x 4
				// that is 10 wide ends up at x -14.
				if ((transform == 2) || (transform == 3)
						|| (transform == 6) || (transform == 7))
				{
					tileXLoc = -xLoc - tileWidth;
				}

				int tileHeight = getTileHeight(tileIndexValue);
				short yLoc = tileY;
				int tileYLoc = yLoc;
				// Transforms 1, 3, 5 and 7 mirror the box across y = 0 in the same way.
				if ((transform == 1) || (transform == 3)
						|| (transform == 5) || (transform == 7))
				{
					tileYLoc = -yLoc - tileHeight;
				}

				byte tileFormat = (byte) (7 & tileData[tileIndex]);
				// Transforms 4 to 7 swap the axes of the tile position.
				if ((transform == 5) || (transform == 6) || (transform == 7)
						|| (transform == 4))
				{
					int tileXTemp = tileXLoc;
					tileXLoc = tileYLoc;
					tileYLoc = tileXTemp;
				}

				// A tile whose own transform is 4 to 7 is drawn with width and height swapped, so
				// its corner moves to keep the same centre; a 10 by 4 tile shifts by +3 in x and
				// -3 in y.
				if ((tileFormat == 5) || (tileFormat == 6) || (tileFormat == 7)
						|| (tileFormat == 4))
				{
					tileXLoc += tileWidth / 2;
					tileYLoc += tileHeight / 2;
					tileXLoc -= tileHeight / 2;
					tileYLoc -= tileWidth / 2;
				}

				int finalXLoc = tileXLoc;
				int finalYLoc = tileYLoc;
				finalXLoc += x;
				finalYLoc += y;
				short finaltileIndexValue = (short) tileIndexValue;

				// The sprite's transform and the tile's own are combined bit by bit before
				// drawing; anchor 20 is the top-left corner.
				int tileTransform = transform ^ tileFormat;

				if (format < 0)
				{
					if (tileTransform != 0)
					{
						g.drawRegion(frames[finaltileIndexValue], 0, 0,
								frames[finaltileIndexValue].getWidth(),
								frames[finaltileIndexValue].getHeight(),
								tileTransform, finalXLoc, finalYLoc, 20);
					} else
					{
						g.drawImage(frames[finaltileIndexValue], finalXLoc,
								finalYLoc, 20);
					}
				} else
				{
					int tileFrameOffset = finaltileIndexValue << 1;
					int frameWidth = sizes[tileFrameOffset];
					int frameHeight = sizes[(tileFrameOffset + 1)];
					// Decoded pixels are cached per palette row and frame, so each frame is
					// expanded from its runs only once until the cache is cleared.
					int positionInCache = cacheIndex[(frameCount * currentFrame
							+ finaltileIndexValue)];
					if (positionInCache == -1)
					{
						// decode the run-length data into the pixel cache on first use
						int writePos = cachePos;
						// When the frame would not fit after cachePos, every cached entry is
						// discarded and writing restarts at 0; the cache is sized for the largest
						// frame, so any one frame fits.
						if (cacheSize - (writePos + frameWidth * frameHeight) < 0)
						{
							clearCache();
							writePos = 0;
						}
						cacheIndex[(frameCount * currentFrame + finaltileIndexValue)] = writePos;
						positionInCache = writePos;
						for (int run = runOffsets[finaltileIndexValue]; run < runOffsets[(finaltileIndexValue + 1)]; run++)
						{
							Game.currentDisplayable();
							int index = indexMask & runData[run];
							int runLength = 1 + ((0xFF & runData[run]) >>> indexShift);
							// Copies runLength identical colour ints from the palette row; the run
							// length never exceeds repeat, so the copy stays inside that colour's
							// slots.
							System.arraycopy(pixels, currentFrame * repeat
									* columns + index * repeat, cache,
									writePos, runLength);
							writePos += runLength;
						}
						cachePos = writePos;
					}
					// Untransformed tiles are drawn straight from the cache by offset; a
					// transformed tile needs its own array because createRGBImage reads from index
					// 0.
					if (tileTransform == 0)
					{
						buffer = cache;
					} else
					{
						buffer = new int[frameWidth * frameHeight];
						System.arraycopy(cache, positionInCache, buffer, 0,
								frameWidth * frameHeight);
					}
					if (tileTransform == 0)
					{
						int xOffset = 0;
						int yOffset = 0;
						// Negative positions are clipped by copying only the visible rectangle. An
						// 8 by 6 tile at x -3 becomes 5 by 6, with each row copied from 3 ints in
						// and stepping 8 ints; a tile entirely off the top or left is skipped.
						if (finalXLoc < 0)
						{
							xOffset = -finalXLoc;
							finalXLoc = 0;
						}
						if (finalYLoc < 0)
						{
							yOffset = -finalYLoc;
							finalYLoc = 0;
						}
						if (xOffset != 0 || yOffset != 0)
						{
							int newFrameWidth = frameWidth - xOffset;
							int newFrameHeight = frameHeight - yOffset;
							if (newFrameWidth <= 0 || newFrameHeight <= 0)
							{
								continue;
							}
							int[] newBuffer = new int[(newFrameWidth * newFrameHeight)];
							int offset = positionInCache + yOffset * frameWidth
									+ xOffset;
							for (int col = 0; col < newBuffer.length; col += newFrameWidth)
							{
								System.arraycopy(cache, offset,
										newBuffer, col, newFrameWidth);
								offset += frameWidth;
							}
							buffer = newBuffer;
							frameWidth = newFrameWidth;
							frameHeight = newFrameHeight;
							positionInCache = 0;
						}
					}

					boolean isAlpha = false;
					int translateX = 0;
					int translateY = 0;
					// Only transformed tiles can still have negative coordinates here; the origin
					// is shifted so they draw at 0, 0, and it is restored after drawing.
					if (finalXLoc < 0 || finalYLoc < 0)
					{
						isAlpha = true;
						translateX = finalXLoc;
						translateY = finalYLoc;
						finalXLoc = 0;
						finalYLoc = 0;
						g.translate(translateX, translateY);
					}

					if (tileTransform != 0)
					{
						g.drawRegion(Image.createRGBImage(buffer, frameWidth,
								frameHeight, true), 0, 0, frameWidth,
								frameHeight, tileTransform, finalXLoc, finalYLoc,
								20);
					} else
					{
						// The scan length equals frameWidth, and alpha processing is on, so
						// transparent palette colours stay transparent.
						g.drawRGB(buffer, positionInCache, frameWidth,
								finalXLoc, finalYLoc, frameWidth, frameHeight,
								true);
					}

					if (isAlpha)
					{
						g.translate(-translateX, -translateY);
					}
				}
			}
		}
	}

	private int getTileWidth(int frameIndex)
	{
		return 0xFFFF & sizes[(frameIndex << 1)];
	}

	private int getTileHeight(int frameIndex)
	{
		return 0xFFFF & sizes[((frameIndex << 1) + 1)];
	}

	/**
	 * Reads widths, which only loadFrames fills.
	 */
	public final int getGroupWidth(int actionIndex)
	{
		return widths[actionIndex];
	}

	public final int getGroupHeight(int actionIndex)
	{
		return heights[actionIndex];
	}

	/**
	 * Marks every cache slot as undecoded; cachePos is left to the caller, which restarts writing
	 * at 0.
	 */
	private void clearCache()
	{
		int size = cacheIndex.length;
		for (int i = 0; i < size; i++)
		{
			cacheIndex[i] = -1;
		}
	}
	
/**
 * Throws t unchanged: the unchecked cast to T lets a checked Throwable pass without a throws
 * clause, and the RuntimeException return type lets callers write throw rethrow(t).
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T 
	{
		throw (T) t;
	}

}
