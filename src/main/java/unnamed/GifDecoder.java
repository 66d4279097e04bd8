/*
 * Decodes a GIF from an InputStream into a list of full-screen Bitmaps, each with its delay. read
 * parses the header and global colour table, then readContents walks the blocks and hands each
 * image to readFrame. readFrame decodes the LZW data into mainPixels, and composeFrame lays those
 * pixels over the previous frame according to the last disposal mode. All parsing state is shared
 * in fields, and status records failure: 0 means ok, 1 a format error, 2 no stream. read decodes
 * only the first frame; calling close afterwards decodes the remaining frames and closes the
 * stream.
 */
package unnamed;

import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Vector;

public class GifDecoder {
    protected InputStream input;
    /**
     * 0 while parsing succeeds, 1 after a format or read error, 2 when read was given no stream;
     * any non-zero value ends the block loop.
     */
    protected int status;
    protected int frameWidth;
    protected int frameHeight;
    protected int[] globalColors;
    protected int bgIndex;
    protected int bgColor;
    protected int screenWidth;
    protected int screenHeight;
    protected boolean hasGlobalColors;
    protected int globalColorSize;
    protected int pixelAspect;
    protected int[] localColors;
    /**
     * Colour table for the frame being decoded: the local table when present, otherwise the shared
     * global one.
     */
    protected int[] activeColors;
    protected boolean hasLocalColors;
    protected int localColorSize;
    protected Bitmap currentFrame;
    protected Bitmap previousFrame;
    protected boolean interlaced;
    /**
     * Holds one data sub-block; a sub-block's size byte is at most 255, so 256 bytes always fit.
     */
    protected byte[] block = new byte[256];
    protected int blockSize = 0;
    protected int frameX;
    protected int frameY;
    /**
     * Delay of the pending frame in milliseconds, taken from its graphic control block.
     */
    protected int delay = 0;
    /**
     * Disposal mode of the pending frame; lastDisposal holds the mode of the frame already
     * composed, which is the one composeFrame applies.
     */
    protected int disposal = 0;
    protected int lastDisposal = 0;
    protected int frameCount;
    protected int loopCount = 1;
    protected Vector<Frame> frames;
    protected int transparentIndex;
    /**
     * Set only at the end of read; until then readContents stops after one frame.
     */
    private boolean done = false;
    protected boolean hasTransparency = false;
    /**
     * lastBgColor and the last* geometry describe the previously decoded frame; resetFrame copies
     * them and composeFrame uses them for disposal mode 2.
     */
    protected int lastBgColor;
    protected int lastWidth;
    protected int lastHeight;
    protected int lastX;
    protected int lastY;
    static class Frame {
        public Bitmap image;

        public int delay;

        public Frame(Bitmap image, int delay) {
            this.image = image;
            this.delay = delay;
        }
    }

    /**
     * Returns -1 for an index outside the decoded frames; delays under 20 ms become 100 ms, so a
     * stored 10 ms is reported as 100. The result is also left in the delay field.
     */
    public int getDelay(int index) {
        this.delay = -1;
        if ((index >= 0) && (index < this.frameCount)) {
            this.delay = this.frames.elementAt(index).delay;
            if (this.delay < 20) this.delay = 100;
        }
        return this.delay;
    }

    public int getFrameCount() {
        return this.frameCount;
    }

    public int getLoopCount() {
        return this.loopCount;
    }

    /**
     * Builds the full-screen pixels for the current frame in dest, which starts fully transparent
     * (all zero). When the previous frame's disposal is above zero, its pixels are copied in
     * first. The decoded rows are then written over them, skipping colour value 0 so transparent
     * pixels keep what lies underneath. The result replaces currentFrame.
     */
    protected void composeFrame() {
        int[] dest = new int[this.screenWidth * this.screenHeight];
        if (this.lastDisposal > 0) {
            if (this.lastDisposal == 3) {
                // Disposal 3 restores from the frame before the previous one: with frameCount 4,
                // which counts the current frame, n becomes 1; with fewer than three frames there
                // is nothing to restore.
                int n = this.frameCount - 2;
                if (n > 0) {
                    n--;
                    this.previousFrame = getFrame(n);
                } else {
                    this.previousFrame = null;
                }

            }

            if (this.previousFrame != null) {
                this.previousFrame.getPixels(dest, 0, this.screenWidth, 0, 0, this.screenWidth, this.screenHeight);

                if (this.lastDisposal == 2) {
                    // Disposal 2 clears the previous frame's rectangle to its background colour,
                    // or to transparent when the current frame has transparency. Rows past the
                    // screen bottom are skipped, and each row is clipped at the screen's right
                    // edge.
                    int c = 0;
                    if (!this.hasTransparency) {
                        c = this.lastBgColor;
                    }
                    for (int i = 0; i < this.lastHeight; i++) {
                        int y = this.lastY + i;
                        if (y >= this.screenHeight) {
                            break;
                        }
                        int n1 = y * this.screenWidth + this.lastX;
                        int n2 = n1 + this.lastWidth;
                        int rowEnd = (y + 1) * this.screenWidth;
                        if (n2 > rowEnd) {
                            n2 = rowEnd;
                        }
                        for (int k = n1; k < n2; k++) dest[k] = c;
                    }
                }
            }
        }

        int pass = 1;
        int inc = 8;
        int iline = 0;

        for (int i = 0; i < this.frameHeight; i++) {
            int line = i;
            if (this.interlaced) {
                while (iline >= this.frameHeight) {
                    pass++;
                    switch (pass) {
                        case 2: iline = 4;
                            break;
                        case 3: iline = 2;
                            inc = 4;
                            break;

                        case 4: iline = 1;
                            inc = 2;
                    }
                }
                line = iline;
                iline += inc;
            }
            // Offset by the frame's position on the screen; lines below the screen are dropped.
            line += this.frameY;
            if (line < this.screenHeight) {
                int k = line * this.screenWidth;

                int dx = k + this.frameX;

                int dlim = dx + this.frameWidth;
                // Clip the row at the screen's right edge so writes never spill into the next
                // line.
                if (k + this.screenWidth < dlim) {
                    dlim = k + this.screenWidth;
                }
               // Source row i is the i-th row in decode order, which interlacing maps to a
               // different screen line.
               int sx = i * this.frameWidth;
                while (dx < dlim)
                {
                    // The byte is masked to 0..255, always inside the 256-entry tables built by
                    // readColorTable.
                    int index = this.mainPixels[(sx++)] & 0xFF;

                    int c = this.activeColors[index];
                    // Zero marks a transparent or unused table entry; real colours carry full
                    // alpha and are never zero.
                    if (c != 0) {
                        dest[dx] = c;
                    }
                    dx++;
                }
            }

        }

        this.currentFrame = Bitmap.createBitmap(dest, this.screenWidth, this.screenHeight, Bitmap.Config.ARGB_4444);
    }

    /**
     * Indices wrap modulo frameCount, so with 3 frames index 4 returns frame 1; returns null when
     * nothing was decoded.
     */
    public Bitmap getFrame(int n)
    {
        if (this.frameCount <= 0) {
            return null;
        }
        n %= this.frameCount;
        return this.frames.elementAt(n).image;
    }

    /**
     * Resets state, reads the header and global colour table, then the contents, and returns
     * status. Only the first frame is decoded here; close must be called afterwards to decode the
     * rest.
     */
    public int read(InputStream is) {
        resetState();
        if (is != null) {
            this.input = is;
            readHeader();
            if (!hasError()) {
                readContents();
                if (this.frameCount < 0)
                {
                    this.status = 1;
                }
            }
        } else {
            this.status = 2;
        }
        // From here on readContents decodes every frame instead of stopping after the first.
        this.done = true;
        return this.status;
    }

    public void close() {
        // Once read has set done, this decodes all frames left in the stream before closing it;
        // errors from closing are ignored.
        readContents();
        try {
            this.input.close();
        } catch (Exception e) {
        }
    }

    protected byte[] mainPixels;
    protected short[] prefixTable;
    protected byte[] suffixTable;
    protected byte[] pixelStack;
    /**
     * Decompresses one frame's LZW data from the following sub-blocks into mainPixels, one palette
     * index byte per pixel. Each code is expanded by walking its prefix chain and pushing suffixes
     * onto pixelStack. The suffixes then come out in order as they are popped, one pixel per loop
     * step.
     */
    protected void decodeLzw() {
        int npix = this.frameWidth * this.frameHeight;
        // Buffers are kept between frames and only reallocated when a larger frame needs more
        // room; 4096 entries cover every 12-bit code.
        if ((this.mainPixels == null) || (this.mainPixels.length < npix)) this.mainPixels = new byte[npix];
        if (this.prefixTable == null) this.prefixTable = new short[4096];
        if (this.suffixTable == null) this.suffixTable = new byte[4096];
        if (this.pixelStack == null) this.pixelStack = new byte[4097];

        int codeSize = readByte();
        // A code size above 11 would make the first code width exceed 12 bits, beyond the
        // 4096-entry tables.
        if ((codeSize < 0) || (codeSize > 11)) {
            this.status = 1;
            return;
        }

        // For codeSize 8, clear is 256, end-of-information 257 and the first free code 258; codes
        // start 9 bits wide with mask 511.
        int clear = 1 << codeSize;

        int endOfInfCode = clear + 1;
        int nextCode = clear + 2;
        int oldCode = -1;

        int codeWidth = codeSize + 1;

        int codeMask = (1 << codeWidth) - 1;

        // Single-pixel codes are their own suffix and have no prefix.
        for (int code = 0; code < clear; code++) {
            this.prefixTable[code] = 0;
            this.suffixTable[code] = (byte)code;
        }

        int dataPos = 0;
        int firstChar = 0;
        int count = 0;
        int bits = 0;
        int datum = 0;
        int pixelPos = 0;
        int stackPos = 0;

        for (int i = 0; i < npix; ) {
            if (stackPos == 0) {
                if (bits < codeWidth)
                {
                    // not enough bits buffered for a whole code: fetch the next data byte
                    if (count == 0)
                    {
                        count = readBlock();
                        if (count <= 0) {
                            break;
                        }
                        dataPos = 0;
                    }

                    // New bytes go above the bits already buffered, so codes are assembled least
                    // significant bit first.
                    datum += (this.block[dataPos] & 0xFF) << bits;

                    dataPos++;
                    count--;
                    bits += 8;
                    continue;
                }

                int code = datum & codeMask;
                datum >>= codeWidth;
                bits -= codeWidth;
                // A code beyond the next free one, or the end code, ends the frame; the remaining
                // pixels are zero-filled below.
                if ((code > nextCode) || (code == endOfInfCode)) {
                    break;
                }
                // Clear restarts the dictionary: the width goes back to codeSize+1 and the next
                // code is the first free one again.
                if (code == clear) {
                    codeWidth = codeSize + 1;
                    codeMask = (1 << codeWidth) - 1;
                    nextCode = clear + 2;
                    oldCode = -1;
                    continue;
                }
                // The first code after a clear is a single pixel and adds no dictionary entry.
                if (oldCode == -1) {
                    this.pixelStack[stackPos] = this.suffixTable[code];
                    stackPos++;

                    firstChar = code;
                }
                else {
                    int inCode = code;

                    // A code not yet in the table (equal to nextCode) decodes as the previous
                    // code's string plus that string's first pixel.
                    if (code == nextCode) {
                        this.pixelStack[stackPos] = ((byte)firstChar);
                        stackPos++;
                        inCode = oldCode;
                    }
                    // Walk the prefix chain back to a root code, pushing suffixes so they pop in
                    // forward order.
                    while (inCode > clear) {
                        this.pixelStack[stackPos] = this.suffixTable[inCode];
                        stackPos++;

                        inCode = this.prefixTable[inCode];
                    }

                    firstChar = this.suffixTable[inCode] & 0xFF;

                    // Stop once the table is full at 4096 entries.
                    if (nextCode >= 4096) {
                        break;
                    }
                    this.pixelStack[stackPos] = ((byte)firstChar);
                    stackPos++;
                    // New entry: the previous code's string extended by the first pixel of this
                    // one.
                    this.prefixTable[nextCode] = ((short)oldCode);
                    this.suffixTable[nextCode] = ((byte)firstChar);
                    nextCode++;

                    // The width grows when the next code reaches a power of two: nextCode 512 with
                    // mask 511 gives width 10 and mask 1023, capped at 12 bits.
                    if (((nextCode & codeMask) == 0) && (nextCode < 4096)) {
                        codeWidth++;
                        codeMask += nextCode;
                    }
                }
                oldCode = code;
            }

            // Emit one pixel per iteration by popping the stack; new codes are read only when the
            // stack is empty.
            stackPos--;
            this.mainPixels[pixelPos] = this.pixelStack[stackPos];
            pixelPos++;

            i++;
        }

        // Pixels the data did not reach are set to index 0.
        for (int i = pixelPos; i < npix; i++)
            this.mainPixels[i] = 0;
    }

    protected boolean hasError()
    {
        return this.status != 0;
    }

    protected void resetState() {
        this.status = 0;
        this.frameCount = 0;
        this.frames = new Vector<>();
        this.globalColors = null;
        this.localColors = null;
    }

    /**
     * Returns the next byte as 0..255, or -1 at end of stream as InputStream.read does; only an
     * exception sets the error status.
     */
    protected int readByte() {
        int curByte = 0;
        try {
            curByte = this.input.read();
        } catch (Exception e) {
            this.status = 1;
        }
        return curByte;
    }

    /**
     * Reads one length-prefixed sub-block into block and returns the number of bytes read. The
     * loop repeats because read may return fewer bytes than asked, and a stream that ends early
     * marks an error. A zero size byte, or end of stream, returns 0.
     */
    protected int readBlock() {
        this.blockSize = readByte();
        int n = 0;
        if (this.blockSize > 0) {
            while (n < this.blockSize) {
                int count = 0;
                try {
                    count = this.input.read(this.block, n,
                            this.blockSize - n);

                    if (count == -1) {
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }

                n += count;
            }

            if (n < this.blockSize) {
                this.status = 1;
            }
        }

        return n;
    }

    protected int[] readColorTable(int ncolors)
    {
        int nbytes = 3 * ncolors;
        int[] tab = null;
        byte[] c = new byte[nbytes];
        int n = 0;
        try {
            n = this.input.read(c);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A single read shorter than the table marks an error and leaves the result null.
        if (n < nbytes) {
            this.status = 1;
        } else {
            // The table always has 256 entries so any pixel byte can index it; with ncolors 4, 12
            // bytes fill entries 0 to 3 and the rest stay 0, which composeFrame treats as
            // transparent.
            tab = new int[256];

            int i = 0;

            for (int j = 0; i < ncolors;) {
                int r = c[(j++)] & 0xFF;
                int g = c[(j++)] & 0xFF;
                int b = c[(j++)] & 0xFF;
                // Opaque ARGB: alpha FF, then red, green and blue.
                tab[i] = (0xFF000000 | r << 16 | g << 8 | b);
                i++;
            }
        }
        return tab;
    }

    /**
     * Walks the block stream until the end byte, an error, or, while read is still running, the
     * first image.
     */
    protected void readContents()
    {
        // This local flag marks the end byte and shadows the field of the same name, which the
        // loop tests as this.done.
        boolean done = false;
        while ((!done) && (!hasError())) {
            switch (readByte()) {
                // An extension: the next byte is its label and picks the handler; unhandled labels
                // are skipped sub-block by sub-block.
                case 33:
                    int code = readByte();
                    switch (code) {
                        case 1:
                            skipBlocks();
                            break;
                        case 249:
                            readGraphicControl();

                            break;
                        case 254:
                            skipBlocks();
                            break;
                        case 255:
                            // The first sub-block holds an 11-byte application identifier; only
                            // NETSCAPE2.0 is parsed further, for its loop count.
                            readBlock();
                            String app = "";
                            for (int i = 0; i < 11; i++) {
                                app = app + (char)this.block[i];
                            }
                            if (app.equals("NETSCAPE2.0"))
                                readNetscapeExt();
                            else {
                                skipBlocks();
                            }
                            break;
                        default:
                            skipBlocks();
                            break;
                    }
                    continue;
                // An image descriptor; the switch exits to readFrame below.
                case 44:
                    break;
                // End of data.
                case 59:
                    done = true;
                    continue;
                // Any other byte, including -1 at end of stream, is a format error and ends the
                // loop.
                default:
                    this.status = 1;
                    continue;
            }
            readFrame();
            // until read() has completed, only the first frame is decoded
            if (!this.done) break;
        }
    }

    /**
     * Reads a graphic control block: a size byte, packed flags, delay, transparent index and
     * terminator. Bits 2 to 4 give the disposal (0 becomes 1) and bit 0 the transparency flag, so
     * packed 0x09 yields disposal 2 with transparency. The delay is given in hundredths of a
     * second and multiplied by 10 to get milliseconds.
     */
    protected void readGraphicControl()
    {
        readByte();
        int packed = readByte();
        this.disposal = ((packed & 0x1C) >> 2);
        if (this.disposal == 0) {
            this.disposal = 1;
        }
        this.hasTransparency = ((packed & 0x1) != 0);

        this.delay = (readShort() * 10);

        this.transparentIndex = readByte();

        readByte();
    }

    /**
     * Opens the file, checks its signature through isGifStream and closes it in every case; any
     * failure, such as a missing file, gives false.
     */
    public static boolean isGifFile(String filePath) {
        boolean result = false;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
            result = isGifStream(inputStream);
            return result;
        } catch (Exception e) {
            return result;
        }
        finally {
            if (inputStream != null) try {
                inputStream.close();
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Consumes six bytes and checks that they start with GIF; the stream is left past the
     * signature and is not closed.
     */
    public static boolean isGifStream(InputStream inputStream) {
        String id = "";

        boolean result = false;
        try {
            for (int i = 0; i < 6; i++) {
                id = id + (char)inputStream.read();
            }
            if (id.startsWith("GIF")) {
                result = true;
            }
        } catch (Exception e) {
            return result;
        }

        return result;
    }

    /**
     * Checks the signature, reads the logical screen descriptor and, if flagged, the global colour
     * table; bgColor is taken only when the background index lies inside that table.
     */
    protected void readHeader()
    {
        String id = "";
        for (int i = 0; i < 6; i++) {
            id = id + (char)readByte();
        }
        if (!id.startsWith("GIF")) {
            this.status = 1;
            return;
        }

        readLogicalScreen();

        if ((this.hasGlobalColors) && (!hasError())) {
            this.globalColors = readColorTable(this.globalColorSize);
            if ((this.globalColors != null) && (this.bgIndex >= 0) && (this.bgIndex < this.globalColors.length)) {
                this.bgColor = this.globalColors[this.bgIndex];
            }
        }
    }

    /**
     * Reads an image descriptor and any local colour table, decodes the pixels, composes them onto
     * the screen and appends the result with its delay to frames.
     */
    protected void readFrame() {
        this.frameX = readShort();
        this.frameY = readShort();
        this.frameWidth = readShort();
        this.frameHeight = readShort();
        // readShort yields -1 at end of stream, so a truncated descriptor fails the negative
        // checks; the long products reject sizes such as 50000 by 50000, whose 2.5 billion pixels
        // overflow an int.
        if ((this.frameX < 0) || (this.frameY < 0) || (this.frameWidth < 0) || (this.frameHeight < 0)
                || (this.screenWidth <= 0) || (this.screenHeight <= 0)
                || ((long) this.screenWidth * this.screenHeight > Integer.MAX_VALUE)
                || ((long) this.frameWidth * this.frameHeight > Integer.MAX_VALUE)) {
            this.status = 1;
            return;
        }

        int packed = readByte();
        this.hasLocalColors = ((packed & 0x80) != 0);

        // Table size is 2 to the power (low three bits + 1): 0 gives 2 colours, 7 gives 256.
        this.localColorSize = (2 << (packed & 0x7));
        this.interlaced = ((packed & 0x40) != 0);
        if (this.hasLocalColors) {
            this.localColors = readColorTable(this.localColorSize);
            this.activeColors = this.localColors;

        }
        else {
            this.activeColors = this.globalColors;
            // Without a local table, a background index equal to the transparent index makes the
            // background transparent.
            if (this.bgIndex == this.transparentIndex) this.bgColor = 0;
        }
        if (this.activeColors == null) this.status = 1;

        if (hasError()) return;

        int save = 0;
        // The transparent entry is zeroed only while this frame is composed and restored
        // afterwards, because activeColors may be the global table shared with later frames.
        boolean transparent = this.hasTransparency && (this.transparentIndex >= 0)
                && (this.transparentIndex < this.activeColors.length);
        if (transparent) {
            save = this.activeColors[this.transparentIndex];
            this.activeColors[this.transparentIndex] = 0;
        }

        decodeLzw();

        // Skips the remaining sub-blocks and the terminator so the next read starts at a block
        // boundary.
        skipBlocks();

        if (hasError()) return;

        // Counted before composeFrame, which relies on frameCount including this frame for
        // disposal 3.
        this.frameCount += 1;
        this.currentFrame = Bitmap.createBitmap(this.screenWidth, this.screenHeight, Bitmap.Config.ARGB_4444);

        composeFrame();
        this.frames.addElement(new Frame(this.currentFrame, this.delay));

        if (transparent) {
            this.activeColors[this.transparentIndex] = save;
        }
        // The current geometry and disposal become the last* values for the next frame.
        resetFrame();
    }

    protected void readLogicalScreen() {
        this.screenWidth = readShort();
        this.screenHeight = readShort();

        int packed = readByte();
        this.hasGlobalColors = ((packed & 0x80) != 0);

        // Same size rule as for local tables.
        this.globalColorSize = (2 << (packed & 0x7));

        this.bgIndex = readByte();
        this.pixelAspect = readByte();
    }

    /**
     * Reads sub-blocks until a zero-size one; a sub-block whose first byte is 1 carries the loop
     * count as a little-endian short, so bytes 3 and 0 give 3.
     */
    protected void readNetscapeExt() {
        do {
            readBlock();
            if (this.block[0] == 1)
            {
                int b1 = this.block[1] & 0xFF;
                int b2 = this.block[2] & 0xFF;
                this.loopCount = (b2 << 8 | b1);
            }
        }while ((this.blockSize > 0) && (!hasError()));
    }

    protected int readShort() {
        // Little-endian: bytes 0x40 then 0x01 give 0x140, that is 320. Java evaluates the left
        // read first, so the low byte is read first.
        return readByte() | readByte() << 8;
    }

    /**
     * Saves the finished frame's disposal, rectangle, bitmap and background as the last* state. It
     * then clears the per-frame graphic control values, so a frame without its own control block
     * has disposal 0, no transparency and delay 0.
     */
    protected void resetFrame()
    {
        this.lastDisposal = this.disposal;
        this.lastX = this.frameX;
        this.lastY = this.frameY;
        this.lastWidth = this.frameWidth;
        this.lastHeight = this.frameHeight;
        this.previousFrame = this.currentFrame;
        this.lastBgColor = this.bgColor;

        this.disposal = 0;
        this.hasTransparency = false;
        this.delay = 0;
        this.localColors = null;
    }

    /**
     * Reads and discards sub-blocks up to the zero-size terminator, or until an error.
     */
    protected void skipBlocks()
    {
        do readBlock(); while ((this.blockSize > 0) && (!hasError()));
    }
}
