package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Holds the image slots, the three bold fonts and the Graphics that all drawing goes to; graphics
 * must be set before any draw call.
 */
public final class ImageCache
{
    public Image images[];
    public Graphics graphics;
    public Font fonts[];
    public short lineSpacing[];
    public int fontIndex;
    public int lineHeight;

    // Drawing goes through graphics, which the callers set, so the canvas itself is not kept.
    public ImageCache(GameCanvas canvas)
    {
        // MainPRG uses the slots 0 to imgStatusHead + 2, that is 13.
        images = new Image[14];
        fonts = (new Font[] {
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM), Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)
        });
        // Font heights are kept here once, so setFont needs no call into the font.
        lineSpacing = new short[fonts.length];
        for (int i = 0; i < fonts.length; i++)
            lineSpacing[i] = (short)fonts[i].getHeight();

        // Font 0 is selected at once, so fontIndex and lineHeight are valid before any text is
        // drawn.
        setFont(0);
    }

    public final void clear()
    {
        for (int i = 0; i < images.length; i++)
            images[i] = null;

    }

    public final void loadImage(int slot, String path)
    {
        try
        {
            // On IOException the slot keeps whatever it held before, possibly null, and imageWidth
            // or drawImage on it would then throw NullPointerException.
            images[slot] = Image.createImage(path);
        }
        catch (IOException e)
        {
            System.out.println("image loading failed: " + path);
        }
    }

    public final int imageWidth(int slot)
    {
        return images[slot].getWidth();
    }

    public final int imageHeight(int slot)
    {
        return images[slot].getHeight();
    }

    // 256 added to the anchor draws the image mirrored, as the arrow pointing the other way.
    public final void drawImage(int slot, int x, int y, int anchor)
    {
        Image image = images[slot];
        // The flag is taken off again before drawRegion, whose anchor must hold only Graphics
        // anchor bits.
        if ((anchor & 256) != 0)
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor - 256);
        else
            graphics.drawImage(image, x, y, anchor);
    }

    public final void setFont(int index)
    {
        fontIndex = index;
        lineHeight = lineSpacing[index];
    }

    public final int textWidth(String text)
    {
        return fonts[fontIndex].stringWidth(text);
    }

    // Draws in the current font and the colour of graphics. drawString takes no VCENTER, so text
    // centred on y is moved up by half its height and drawn from its top.
    public final void drawText(String text, int x, int y, int anchor)
    {
        graphics.setFont(fonts[fontIndex]);
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= fonts[fontIndex].getHeight() / 2;
            // The VCENTER bit is set here, so subtracting it clears it; for example HCENTER |
            // VCENTER becomes HCENTER | TOP.
            anchor = anchor - Graphics.VCENTER + Graphics.TOP;
        }
        graphics.drawString(text, x, y, anchor);
    }

    // Reads a colour table of 256 RGB triples (768 bytes) into palette.
    public final void loadPalette(String path, byte palette[])
    {
        byte data[] = readResource(path);
        // A missing file leaves palette untouched; a short one changes only its first data.length
        // bytes.
        if (data != null)
            System.arraycopy(data, 0, palette, 0, Math.min(data.length, palette.length));
    }

    /**
     * Loads an indexed PNG into a slot; with recolour 1 the entries of its PLTE chunk are taken
     * from palette and the chunk's CRC is made anew, so the image shows the palette's colours.
     */
    public final void loadPalettedImage(int slot, String path, byte palette[], int recolour)
    {
        byte data[] = readResource(path);
        if (data == null)
            return;
        // Chunks follow the 8-byte signature: length, type, data and CRC.
        for (int pos = 8; recolour == 1 && pos + 8 <= data.length;)
        {
            int length = readBigEndian(data, pos);
            if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E')
            {
                // At most length bytes are copied, so the chunk's CRC and the next chunk are never
                // overwritten; a shorter palette leaves the last entries as they were.
                System.arraycopy(palette, 0, data, pos + 8, Math.min(length, palette.length));
                // The CRC covers the 4 type bytes and the data, starting at the type.
                int crc = crc32(data, pos + 4, length + 4);
                for (int k = 0; k < 4; k++)
                    data[pos + 8 + length + k] = (byte)(crc >> (24 - 8 * k));

                break;
            }
            // 12 = 4 length bytes + 4 type bytes + 4 CRC bytes around the data.
            pos += length + 12;
        }
        images[slot] = Image.createImage(data, 0, data.length);
    }

    public final int readBigEndian(byte data[], int pos)
    {
        // Each byte is masked with 0xff so values of 0x80 and up are not sign-extended into the
        // higher bits.
        return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
    }

    // CLDC has no CRC32 class: this is the CRC that PNG chunks carry.
    public final int crc32(byte data[], int offset, int length)
    {
        // Reflected CRC-32 with polynomial 0xedb88320, starting from all ones and inverted at the
        // end.
        int crc = 0xffffffff;
        for (int i = offset; i < offset + length; i++)
        {
            crc ^= data[i] & 0xff;
            for (int k = 0; k < 8; k++)
                crc = (crc & 1) != 0 ? crc >>> 1 ^ 0xedb88320 : crc >>> 1;

        }

        return ~crc;
    }

    public final byte[] readResource(String path)
    {
        InputStream stream = getClass().getResourceAsStream(path);
        if (stream == null)
        {
            System.out.println("resource not found: " + path);
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte buffer[] = new byte[1024];
        try
        {
            // Stops at end of stream (-1) and also on a read of 0.
            for (int n; (n = stream.read(buffer)) > 0;)
                bytes.write(buffer, 0, n);

            stream.close();
        }
        catch (IOException e)
        {
            System.out.println("resource reading failed: " + path);
        }
        // After a read error this returns the bytes read so far rather than null; only a missing
        // resource gives null.
        return bytes.toByteArray();
    }
}
