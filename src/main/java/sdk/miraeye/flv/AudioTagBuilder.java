/*
 * Joins an AudioTagHeader's encoded bytes and a body into one array, header first.
 */
package sdk.miraeye.flv;

import java.io.IOException;

public class AudioTagBuilder
{
    private AudioTagHeader header;
    private byte[] body;

    public AudioTagBuilder()
    {
    }

    public AudioTagBuilder(AudioTagHeader header, byte[] body)
    {
        this.header = header;
        this.body = body;
    }

    /**
     * Throws IOException when header or body is missing; for example, a 2-byte header and 100-byte
     * body give 102 bytes, body starting at index 2.
     */
    public byte[] encode() throws IOException
    {
        if((header == null) || (body == null))
            throw new IOException();

        byte[] headerArray = this.header.encode();
        byte[] result = new byte[headerArray.length + body.length];
        System.arraycopy(headerArray, 0, result, 0, headerArray.length);
        System.arraycopy(body, 0, result, headerArray.length, body.length);
        return result;
    }
}
