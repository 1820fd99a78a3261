/*
 * Stand-in for the SWF library's TagDecoder: reads the header of an uncompressed (FWS) or zlib
 * (CWS) SWF file.
 */
package macromedia.swf;

import macromedia.swf.types.Rect;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.InflaterInputStream;

public class TagDecoder {
	private final InputStream in;
	private int bitBuffer;
	private int bitsLeft;

	public TagDecoder(InputStream in) {
		this.in = in;
	}

	public Header decodeHeader() throws IOException {
		DataInputStream data = new DataInputStream(in);
		byte[] start = new byte[8];
		data.readFully(start);
		String signature = new String(start, 0, 3, "US-ASCII");
		if (signature.equals("CWS")) {
			data = new DataInputStream(new InflaterInputStream(in));
		} else if (!signature.equals("FWS")) {
			throw new IOException("Not an SWF file: " + signature);
		}
		Header header = new Header();
		Rect rect = new Rect();
		int bits = readBits(data, 5);
		rect.xMin = readSignedBits(data, bits);
		rect.xMax = readSignedBits(data, bits);
		rect.yMin = readSignedBits(data, bits);
		rect.yMax = readSignedBits(data, bits);
		header.size = rect;
		// The frame rate is 8.8 fixed point, little-endian: its second byte is the whole part.
		data.readUnsignedByte();
		header.rate = data.readUnsignedByte();
		header.framecount = data.readUnsignedByte() | data.readUnsignedByte() << 8;
		return header;
	}

	private int readSignedBits(DataInputStream data, int count) throws IOException {
		int value = readBits(data, count);
		return count > 0 && (value & 1 << count - 1) != 0 ? value - (1 << count) : value;
	}

	private int readBits(DataInputStream data, int count) throws IOException {
		int value = 0;
		for (int i = 0; i < count; i++) {
			if (bitsLeft == 0) {
				bitBuffer = data.readUnsignedByte();
				bitsLeft = 8;
			}
			bitsLeft--;
			value = value << 1 | (bitBuffer >> bitsLeft & 1);
		}
		return value;
	}
}
