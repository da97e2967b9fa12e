package sdk.miraeye.video;

/**
 * The GL renderer's encoded shader tables (surface fragment, RGBA fragment, vertex), read by
 * TextureRenderer. Their content is not part of these sources and is not rebuilt here; the
 * renderer stand-in (stubs/libs) draws without GL, so nothing loads TextureRenderer.
 */
class LookupTables {
    static int[] firstTable = new int[0];
    static int[] secondTable = new int[0];
    static int[] thirdTable = new int[0];
}
