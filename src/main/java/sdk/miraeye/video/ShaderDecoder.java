/*
 * Turns an int array into a text string by XOR-ing each entry with a running key and with a value
 * picked from a fixed table; TextureRenderer builds its shader sources this way.
 */
package sdk.miraeye.video;

class ShaderDecoder {
    private static final int[] SHADER_TABLE = {119, 72, 50, 115, 222, 242, 192, 200, 149, 236, 48, 178, 81, 195, 225, 160, 158, 230, 157, 207, 250, 127, 20, 209, 206, 184, 220, 195, 74, 103, 147, 214, 40, 194, 145, 112, 202, 141, 162, 164, 240, 8, 97, 144, 126, 111, 162, 224, 235, 174, 62, 182, 103, 199, 146, 244, 145, 181, 246, 108, 94, 132, 64, 247, 243, 27, 2, 127, 213, 171, 65, 137, 40, 244, 37, 204, 82, 17, 173, 67, 104, 166, 65, 139, 132, 181, 255, 44, 146, 74, 38, 216, 71, 106, 124, 149, 97, 204, 230, 203, 187, 63, 71, 88, 137, 117, 195, 117, 161, 217, 175, 204, 8, 115, 23, 220, 170, 154, 162, 22, 65, 216, 162, 6, 198, 139, 252, 102, 52, 159, 207, 24, 35, 160, 10, 116, 231, 43, 39, 112, 146, 233, 175, 55, 230, 140, 167, 188, 98, 101, 156, 194, 8, 201, 136, 179, 243, 67, 172, 116, 44, 15, 212, 175, 161, 195, 1, 100, 149, 78, 72, 159, 244, 53, 120, 149, 122, 57, 214, 106, 160, 109, 64, 232, 79, 168, 239, 17, 29, 243, 27, 63, 63, 7, 221, 111, 91, 25, 48, 25, 251, 239, 14, 55, 240, 14, 205, 22, 73, 254, 83, 71, 19, 26, 189, 164, 241, 64, 25, 96, 14, 237, 104, 9, 6, 95, 77, 207, 61, 26, 254, 32, 119, 228, 217, 218, 249, 164, 43, 118, 28, 113, 219, 0, 188, 253, 12, 108, 165, 71, 247, 246, 0, 121, 74, 17 };

    /**
     * Picks a table entry by squaring the position, adding 123 and keeping the low eight bits. For
     * example, pos 2 gives index 127, and pos 16 gives (256+123)&255 = 123. Positions above 30000
     * are first reduced modulo 30000, which keeps pos*pos within int range (30000² is
     * 900,000,000).
     */
    private static int tableValue(int pos) {
    	if (pos > 30000) {
        	pos = pos % 30000;
    	}
        return SHADER_TABLE[((pos * pos) + 123) & 255];
    }

    // Decodes an obfuscated shader source; the last decoded byte is dropped.
    static String decodeShader(int[] table) {
        byte[] result = new byte[table.length];
        int key = 0;

        for (int pos = 0; pos < table.length; ++pos) {
            // The key is cumulative: result[n] is the XOR of table[0..n] and tableValue(0..n), so
            // changing one input entry alters every byte after it.
            key ^= table[pos] ^ tableValue(pos);
            result[pos] = (byte)(key & 255);
        }

        // Decodes with the platform default charset; an empty input gives a length of -1, and the
        // String constructor then throws IndexOutOfBoundsException.
        return new String(result, 0, table.length - 1);
    }
}
