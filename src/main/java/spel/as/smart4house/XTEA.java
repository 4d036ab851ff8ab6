/*
 * Encrypts or decrypts one 16-byte buffer as two 8-byte XTEA blocks under a fixed key and returns
 * a new 16-byte array. Each block is read as two big-endian 32-bit words, run through 32 rounds
 * forward or backward, and written back big-endian.
 */
package spel.as.smart4house;

public class XTEA {
    private static final int DELTA = 0x9e3779b9;
    /**
     * Decryption starts from the sum encryption ends with: 32 additions of DELTA give
     * 0x13C6EF3720, which wraps in an int to this value.
     */
    private static final int D_SUM = 0xC6EF3720;
    private static final int[] KEY = {0x00000000, 0x00000000, 0x00000000, 0x00000000};
    private static final int ROUNDS = 32;
    private static final int BLOCK_SIZE = 16;
    private static final int CRYPT_BLOCK_SIZE = 8;

    /**
     * engineCrypt encrypts when operation is false and decrypts when it is true.
     */
    public static final boolean ENCRYPT=false;
    public static final boolean DECRYPT=true;

    public static byte[] engineCrypt(byte[] in, boolean operation) {
        int v0, v1, sum=0;
        int round, i;
        // Only the first 16 input bytes are used; a shorter array throws
        // ArrayIndexOutOfBoundsException.
        byte[] out = new byte[BLOCK_SIZE];

        int inOffset = 0;
        int outOffset = 0;
        /**
         * Encrypt or decrypt the message using XTEA's cipher algorithm.
         * Rather than mess with complicated byte array operations,
         * it's easier to just convert two bytes to ints as soon as possible.
         * So 8 bytes of data get converted to two ints, v0 and v1
         */
        for(i = 0; i < BLOCK_SIZE/CRYPT_BLOCK_SIZE; i++){
            v0 = in[inOffset++] & 0xFF ;
            v0 |= (in[inOffset++] & 0xFF ) << 8 ;
            v0 |= (in[inOffset++] & 0xFF ) << 16 ;
            v0 |= (in[inOffset++] & 0xFF ) << 24 ;
            // Bytes are gathered little-endian and then reversed, so bytes 01 02 03 04 give
            // 0x01020304.
            v0 = Integer.reverseBytes(v0);

            v1 = in[inOffset++] & 0xFF ;
            v1 |= (in[inOffset++] & 0xFF ) << 8 ;
            v1 |= (in[inOffset++] & 0xFF ) << 16 ;
            v1 |= (in[inOffset++] & 0xFF ) << 24 ;
            v1 = Integer.reverseBytes(v1);

            sum = 0;
            if (!operation) {
                for (round = 0; round < ROUNDS; round++) {
                    v0 += ((((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + KEY[sum & 3]));
                    sum += DELTA;
                    v1 += ((((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + KEY[(sum >> 11) & 3]));
                }

            } else {
                sum = D_SUM;
                // Each decrypting round undoes an encrypting round, with its steps in reverse
                // order and sum stepping down by DELTA.
                for (round = 0; round < ROUNDS; round++) {
                    v1 -= ((((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + KEY[(sum >> 11) & 3]));
                    sum -= DELTA;
                    v0 -= ((((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + KEY[sum & 3]));
                }
            }
            v0 = Integer.reverseBytes(v0);
            v1 = Integer.reverseBytes(v1);

            out[outOffset++] = (byte) v0;
            out[outOffset++] = (byte) (v0 >>> 8);
            out[outOffset++] = (byte) (v0 >>> 16);
            out[outOffset++] = (byte) (v0 >>> 24);

            out[outOffset++] = (byte) v1;
            out[outOffset++] = (byte) (v1 >>> 8);
            out[outOffset++] = (byte) (v1 >>> 16);
            out[outOffset++] = (byte) (v1 >>> 24);

        }

        return out;
    }


}
