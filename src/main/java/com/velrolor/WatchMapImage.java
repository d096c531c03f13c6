package com.velrolor;

/**
 * Imagem do minimapa em TGA de 8 bits com paleta RGB332.
 */
final class WatchMapImage {
    static final int SIZE = 240;

    /** TGA de 8 bits com paleta RGB332, origem no topo. */
    static byte[] encode(int[] argb) {
        if (argb.length != SIZE * SIZE) throw new IllegalArgumentException("Map dimensions");

        // Cabeçalho (18) + identificação (46) + paleta (256 * 4) + pixels.
        byte[] out = new byte[64 + 256 * 4 + argb.length];
        out[0] = 46; // tamanho do campo de identificação
        out[1] = 1; // há paleta
        out[2] = 1; // TGA cru com paleta
        out[6] = 1; // 256 cores na paleta
        out[7] = 32; // 32 bits por cor da paleta
        // Width and height are little-endian 16-bit values: 240 gives the bytes 240 and 0.
        out[12] = (byte) (SIZE & 0xff);
        out[13] = (byte) (SIZE >>> 8);
        out[14] = (byte) (SIZE & 0xff);
        out[15] = (byte) (SIZE >>> 8);
        out[16] = 8;
        out[17] = 0x20; // origem no topo
        // These bytes start the 46-byte identification field. The rest of the field stays zero.
        out[18] = 'S';
        out[19] = 'O';
        out[20] = 'M';
        out[21] = 'H';
        out[22] = (byte) 0xf0;
        for (int color = 0; color < 256; color++) {
            // TGA palette entries are stored blue, green, red, alpha. Index bits are RRRGGGBB.
            int o = 64 + color * 4;
            out[o] = (byte) (((color & 3) * 255 / 3));
            out[o + 1] = (byte) ((((color >> 2) & 7) * 255 / 7));
            out[o + 2] = (byte) ((((color >> 5) & 7) * 255 / 7));
            out[o + 3] = (byte) 255;
        }

        int p = 64 + 256 * 4;
        for (int pixel : argb) {
            // Each channel rounds to the nearest level. Red 200 gives (1400 + 127) / 255 = 5, and
            // blue 200 gives (600 + 127) / 255 = 2.
            int red = (((pixel >> 16) & 255) * 7 + 127) / 255;
            int green = (((pixel >> 8) & 255) * 7 + 127) / 255;
            int blue = ((pixel & 255) * 3 + 127) / 255;
            out[p++] = (byte) ((red << 5) | (green << 2) | blue);
        }
        return out;
    }
}
