/*
 * Joins an AudioDataHeader's encoded bytes and a body into one array, header first.
 */
package sdk.miraeye.flv;

import java.io.IOException;

public class VideoTagBuilder
{
    private AudioDataHeader header;
    private byte[] body;

    public VideoTagBuilder()
    {
    }

    public VideoTagBuilder(AudioDataHeader header, byte[] body)
    {
        this.header = header;
        this.body = body;
    }

    /**
     * Throws IOException when header or body is missing; a 5-byte header and 300-byte body give
     * 305 bytes.
     */
    public byte[] encode() throws IOException
    {
        if((header == null) || (body == null))
            throw new IOException();

        byte[] headerArray = header.encode();
        byte[] result = new byte[headerArray.length + body.length];
        System.arraycopy(headerArray, 0, result, 0, headerArray.length);
        System.arraycopy(body, 0, result, headerArray.length, body.length);
        return result;
    }
}
