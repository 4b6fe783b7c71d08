package oracle.apexlang.core;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * APEX Lang file
 */
public class APEXAppFile
{
    /**
     * Contains the raw binary data of the file. Use
     * the <code>getContentString</code> and <code>setContentString</code>
     * methods to handle textual data, and <code>getContentHex</code> and
     * <code>setContentHex</code> methods to handle binary data.
     */
    private byte[] contentBytes;

    /**
     * Constructor.
     */
    public APEXAppFile ()
    {
    }

    /**
     * Constructor.
     * @param bytes raw data contained by the file
     */
    public APEXAppFile (byte[] bytes)
    {
        // The array is stored as given, not copied, so later changes by the caller show through
        // getContentBytes.
        this.contentBytes = bytes;
    }

    /**
     * Constructor.
     * @param content file contents
     */
    public APEXAppFile (String content)
    {
        if (content != null)
        {
            this.contentBytes = content.getBytes(StandardCharsets.UTF_8);
        }
    }

    /**
     * Method to retrieve the content bytes of this File
     * @return The byte array of the contents
     */
    public byte[] getContentBytes ()
    {
        return contentBytes;
    }

    /**
     * Method to set the content bytes of the File
     * @param bytes the byte array containing the file contents
     */
    protected final void setContentBytes (byte[] bytes)
    {
        this.contentBytes = bytes;
    }

    @Override
    public final String toString()
    {
        // Returns null, not the text "null", when the file has no content.
        return this.getContentString();
    }

    /**
     * Method to retrieve the file content as string
     * @return the file content
     */
    public final String getContentString ()
    {
        byte[] bytes = this.getContentBytes();

        if (bytes == null)
        {
            return null;
        }

        // Content is always decoded as UTF-8 here; use the Charset overload for anything else.
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Method to set the String contents of the file
     * @param contentString the raw string data
     */
    public final void setContentString (String contentString)
    {
        if (contentString != null)
        {
            this.contentBytes = contentString.getBytes(StandardCharsets.UTF_8);
        } else
        {
            this.contentBytes = null;
        }
    }

    /**
     * Method to retrieve the file contents in the given charset.
     * Note that this is for special use cases only. The file
     * contents are always assumed to be UTF-8.
     * @param charset the charset in which to return the file contents
     * @return the file contents
     */
    public final String getContentString (Charset charset)
    {
        byte[] bytes = this.getContentBytes();

        if (bytes == null)
        {
            return null;
        }

        return new String(bytes, charset);
    }

    public final String getContentHex()
    {
        byte[] bytes = this.getContentBytes();

        if (bytes == null)
        {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Two uppercase hex digits per byte; a negative byte formats as its unsigned value, so
            // {0x0A, -1} gives "0AFF".
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    protected final void setContentHex(String hexString)
    {
        // Null or empty input yields an empty array, never null.
        if (hexString == null || hexString.isEmpty())
        {
            this.contentBytes = new byte[0];
            return;
        }

        // Odd length is padded on the left, so "ABC" is read as "0ABC" and gives {0x0A, 0xBC}.
        if (hexString.length() % 2 != 0)
        {
            // Pad odd-length input with a leading zero
            hexString = "0" + hexString;
        }

        byte[] rawBytes = new byte[hexString.length() / 2];

        for (int i = 0; i < hexString.length(); i += 2)
        {
            String byteString = hexString.substring(i, i + 2);
            // Each pair parses to 0-255 and the cast wraps values above 127, so "FF" becomes -1; a
            // non-hex pair throws NumberFormatException.
            rawBytes[i / 2] = (byte) Integer.parseInt(byteString, 16);
        }

        this.contentBytes = rawBytes;
    }

}
