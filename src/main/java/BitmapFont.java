/*
 * Loads a proportional bitmap font from a resource and draws strings with it. The constructor
 * parses a little-endian header, then one width byte for each code from 32 to 255, then an
 * embedded image, and lays the glyphs out in rows to find each one's source rectangle before
 * recolouring the image so the background turns transparent. drawString and stringWidth map each
 * char to a glyph index in the same way, so a measured width matches the drawn advance. readInt32
 * and readByte read from the shared resourceStream and only make sense during construction.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont
{
    private Image fontImage;
    private int[] glyphX = new int[256];
    private int[] glyphY = new int[256];
    private int[] glyphWidth = new int[256];
    private InputStream resourceStream;
    private int glyphHeight;
    private int keyColor;
    private int backgroundColor;

public BitmapFont(final String resourcePath, final int color, final int bgcolor)
{
        try
        {
            this.resourceStream = this.getClass().getResourceAsStream(resourcePath);
            // The first two bytes, low byte first, must equal a fixed signature; otherwise the
            // stream is closed and the thrown exception lands in the empty catch below, leaving
            // fontImage null.
            if((this.resourceStream.read() & 0xFF | (this.resourceStream.read() & 0xFF) << 8) != 13313)
            {
                this.resourceStream.close();
                throw new Exception();
            }
            // Skips a 32-bit little-endian field.
            this.readInt32();
            this.glyphHeight = this.readByte();
            this.readByte();
            this.keyColor = this.readInt32();
            this.backgroundColor = this.readInt32();
            // Codes 0 to 31 get zero width, so drawString skips them and stringWidth adds nothing
            // for them.
            for(int i = 0; i < 32; ++i)
            {
                this.glyphX[i] = 0;
                this.glyphY[i] = 0;
                this.glyphWidth[i] = 0;
            }
            short xPos = 0;
            short yPos = 0;
            for(int i = 32; i < 256; ++i)
            {
                final byte width = this.readByte();
                // Glyphs are packed left to right in rows no wider than 200 pixels; e.g. at xPos
                // 190 a glyph of width 12 would end at 202, so it starts a new row at x 0, one
                // glyphHeight lower.
                if(xPos + width > 200)
                {
                    xPos = 0;
                    yPos += this.glyphHeight;
                }
                this.glyphX[i] = xPos;
                this.glyphY[i] = yPos;
                this.glyphWidth[i] = width;
                xPos += width;
            }
            // A 32-bit length precedes the encoded image bytes; readFully blocks until all are
            // read or throws at end of stream.
            final byte[] imageData = new byte[this.readInt32()];
            new DataInputStream(this.resourceStream).readFully(imageData);
            this.resourceStream.close();
            this.fontImage = Image.createImage(imageData, 0, imageData.length);
            // Opaque pixels of the background colour become 0, which is fully transparent because
            // recolorImage keeps per-pixel alpha.
            this.fontImage = recolorImage(0, this.backgroundColor, this.fontImage);
            this.backgroundColor += 0xFF000000;
            // Opaque pixels of the key colour are then set to 0xFFFFFF00, and keyColor is updated
            // to hold that new value.
            this.fontImage = recolorImage(0xFF000000 | 0xFFFF00, this.keyColor, this.fontImage);
            this.keyColor = (0xFF000000 | 0xFFFF00);
        }
        catch(Exception ignored) {}
        System.gc();
}

/**
 * Рисует строку на канвасе
 * @param g контекст канваса
 * @param s строка
 * @param x координата текста
 * @param y координата текста
 */
public final void drawString(final Graphics g, final String s, int x, final int y)
{
        for(int i = 0; i < s.length(); ++i)
        {
            final char c = s.charAt(i);
            // Ё and ё map to 168 and 184, other codes above 1024 shift down by 848 (e.g. 1040
            // becomes 192), and codes up to 255 index directly.
            final int index = (c == 'Ё') ? 168 : ((c == 'ё') ? 184 : c);
            final int j = (index > 1024) ? (index - 848) : index;
            if(this.glyphWidth[j] != 0)
            {
                // Glyphs lying wholly left of x 0 are not drawn but still advance x, so clipped
                // text keeps its spacing.
                if(x + this.glyphWidth[j] >= 0) g.drawRegion(this.fontImage, this.glyphX[j], this.glyphY[j], this.glyphWidth[j], this.glyphHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
                x += this.glyphWidth[j];
            }
        }
}

/**
 * @param s строка, размер которой нужно знать
 * @return ширина строки в пикселях
 */
public final int stringWidth(final String s)
{
        int resultWidth = 0;
        for(int i = 0; i < s.length(); ++i)
        {
            final char c = s.charAt(i);
            final int index = (c == 'Ё') ? 168 : ((c == 'ё') ? 184 : c);
            final int j = (index > 1024) ? (index - 848) : index;
            // Zero-width glyphs add nothing, the same as drawString's skip, so the sum equals
            // drawString's total advance.
            resultWidth += this.glyphWidth[j];
        }
        return resultWidth;
}
private int readInt32() throws IOException {
    // Assembles four bytes low byte first, e.g. 0x10 0x00 0x01 0x00 gives 65552; at end of stream
    // each -1 read becomes 0xFF.
    return this.resourceStream.read() & 0xFF | (this.resourceStream.read() & 0xFF) << 8 | ((this.resourceStream.read() & 0xFF) | (this.resourceStream.read() & 0xFF) << 8) << 16;
}
private byte readByte() throws IOException {
    return (byte)this.resourceStream.read();
}
/**
 * Перекрашивает один конкретный цвет в изображении на другой
 * @param colorTo новый цвет
 * @param color старый цвет
 * @param image исходное изображение
 * @return перекрашенное изображение
 */
private static Image recolorImage(final int colorTo, final int color, Image image)
{
        // Only opaque pixels match, since the searched colour has its alpha forced to 0xFF.
        final int colorOverriden = color | 0xFF000000;
        final int imgWidth = image.getWidth();
        final int imgHeight = image.getHeight();
        final int imgLength = imgWidth * imgHeight;
        try
        {
            final int[] imageRGB = new int[imgLength];
            image.getRGB(imageRGB, 0, imgWidth, 0, 0, imgWidth, imgHeight);
            for(int i = 0; i < imgLength; ++i)
            {
                if(imageRGB[i] == colorOverriden) imageRGB[i] = colorTo;
            }
            // createRGBImage with processAlpha true keeps per-pixel alpha, so a colorTo of 0
            // yields transparency; if the pixel buffer cannot be allocated, the catch returns the
            // input image unchanged.
            image = Image.createRGBImage(imageRGB, imgWidth, imgHeight, true);
        }
        catch(OutOfMemoryError ex) {}
        return image;
    }
}
