/*
 * Turns a packed asset back into its original bytes: the length field in the header fixes the
 * chunk count and chunk size, and it is also mixed with the password into a seed. FastPRNG, seeded
 * from that value, first draws a shuffle that says which original chunk sits at each stored
 * position, then one 32-bit XOR mask per chunk, then one mask for the leftover tail. process is
 * the entry point that lets plain data through untouched. decrypt does the unscrambling using
 * per-thread scratch arrays.
 */
package com.fenvitra.bcm;

import android.util.Log;

/**
 * 资源解密器
 *
 * 二进制格式：
 * | Offset | Size   | Field                          |
 * |--------|--------|--------------------------------|
 * | 0..3   | 4      | Magic "ENC3" (0x33434E45)      |
 * | 4..7   | 4      | 原始数据长度 (uint32 LE)        |
 * | 8..    | n      | 加密后的数据                    |
 *
 * 加密算法：
 * 1. 把原始数据等分为 chunkCount 份，除不尽的剩余部分单独处理
 *    - < 1KB:   4 份
 *    - < 64KB:  16 份
 *    - < 1MB:   64 份
 *    - >= 1MB:  128 份
 * 2. 基于原始数据长度 + password 生成随机置换表 (permutation) 和 XOR key
 * 3. 对每块数据的 xorMask 循环异或
 * 4. 按置换表顺序将分块数据重新组合
 */
public class AssetDecryptor {
    public static final String TAG = "AssetDecryptor";
    
    // Magic header: "ENC3" = 0x33434E45
    public static final int MAGIC = 0x33434E45;
    /**
     * Four bytes of magic plus a four-byte little-endian length; the payload starts right after.
     */
    public static final int HEADER_SIZE = 8;

    /**
     * Each thread gets its own perm, masks and PRNG, so decrypt calls running at the same time
     * never overwrite each other's tables, and repeated calls allocate only the result array.
     */
    private static final ThreadLocal<DecryptContext> CONTEXT_HOLDER = new ThreadLocal<DecryptContext>() {
        @Override
        protected DecryptContext initialValue() {
            return new DecryptContext();
        }
    };

    private static class DecryptContext {
        /**
         * 128 is the largest value calcChunkCount can return, so both arrays always fit; only the
         * first chunkCount slots are used on a call.
         */
        final int[] perm = new int[128];
        final int[] masks = new int[128];
        /**
         * The seed given here is never used; decrypt resets the state before every draw.
         */
        final FastPRNG prng = new FastPRNG(0);
    }

    /**
     * 检查数据是否为加密格式
     * @param data 待检查的数据
     * @return true 如果是加密格式
     */
    public static boolean isEncrypted(byte[] data) {
        // Fewer than 8 bytes cannot hold the header, so such data counts as plain.
        if (data == null || data.length < HEADER_SIZE) {
            return false;
        }
        int magic = (data[0] & 0xFF) | ((data[1] & 0xFF) << 8) |
                    ((data[2] & 0xFF) << 16) | ((data[3] & 0xFF) << 24);
        return magic == MAGIC;
    }

    /**
     * 处理资源数据：若加密则解密，否则原样返回
     * @param data 原始数据（可能是加密的）
     * @param password 解密密码，为 null/空时加密数据将返回 null
     * @return 处理后的数据，失败返回 null
     */
    public static byte[] process(final byte[] data, final String password) {
        if (data == null) {
            return null;
        }
        // Unencrypted input comes back as the same array, not a copy.
        if (!isEncrypted(data)) {
            return data;
        }
        if (password == null || password.isEmpty()) {
            Log.w(TAG, "资源已加密但未设置解密密钥，解密失败");
            return null;
        }
        return decrypt(data, password);
    }

    /**
     * 解密资源
     * @param encryptedData 加密后的数据（带 Magic header）
     * @param password 解密密码
     * @return 解密后的原始数据，未加密时原样返回，失败返回 null
     */
    public static byte[] decrypt(final byte[] encryptedData, final String password) {
        // Unlike process, a null or short input gives null here even if it was never encrypted.
        if (encryptedData == null || encryptedData.length < HEADER_SIZE) {
            return null;
        }

        if (password == null || password.isEmpty()) {
            return null;
        }

        final int magic = (encryptedData[0] & 0xFF) | ((encryptedData[1] & 0xFF) << 8) |
                          ((encryptedData[2] & 0xFF) << 16) | ((encryptedData[3] & 0xFF) << 24);

        if (magic != MAGIC) {
            // 未加密，原样返回
            return encryptedData;
        }

        // Read little-endian into a signed int, so a stored value of 2^31 or more turns negative.
        final int originalLength = (encryptedData[4] & 0xFF) | ((encryptedData[5] & 0xFF) << 8) |
                             ((encryptedData[6] & 0xFF) << 16) | ((encryptedData[7] & 0xFF) << 24);

        // Rejects negative lengths and any payload that is not exactly the stated length. If
        // HEADER_SIZE + originalLength overflows, the sum goes negative and also fails the match.
        if (originalLength < 0 || encryptedData.length != HEADER_SIZE + originalLength) {
            Log.w(TAG, "长度异常: 预期 " + (HEADER_SIZE + originalLength) + "，实际 " + encryptedData.length);
            return null;
        }

        // Example: originalLength 1030 gives 16 chunks of 64 bytes, a 6-byte remainder and
        // remainderStart 1024. Length 0 gives 4 empty chunks and an empty result.
        final int chunkCount = calcChunkCount(originalLength);
        final int chunkSize = originalLength / chunkCount;
        final int remainder = originalLength % chunkCount;
        final int remainderStart = chunkCount * chunkSize;

        final DecryptContext ctx = CONTEXT_HOLDER.get();
        final FastPRNG prng = ctx.prng;
        // The seed depends on the length too, so the same password gives a different shuffle and
        // different masks for files of different sizes.
        prng.reset(deriveSeed(password, originalLength));

        final int[] perm = ctx.perm;
        for (int i = 0; i < chunkCount; i++) perm[i] = i;
        // Fisher–Yates shuffle. The draw order (chunkCount−1 shuffle draws, then chunkCount masks,
        // then the remainder mask) decides which value goes where, so it must stay this way for
        // existing data to decode.
        for (int i = chunkCount - 1; i > 0; i--) {
            int j = prng.nextInt(i + 1);
            int t = perm[i]; perm[i] = perm[j]; perm[j] = t;
        }

        final int[] masks = ctx.masks;
        for (int i = 0; i < chunkCount; i++) {
            masks[i] = prng.nextUint32();
        }
        int remainderMask = prng.nextUint32();

        final byte[] result = new byte[originalLength];

        // The stored chunk at position i is original chunk perm[i], and it is unmasked with that
        // original chunk's mask.
        for (int i = 0; i < chunkCount; i++) {
            final int chunkIdx = perm[i];
            final int srcOffset = i * chunkSize + HEADER_SIZE;
            final int dstOffset = chunkIdx * chunkSize;
            final int mask = masks[chunkIdx];
            // The mask is applied little-endian: byte j of a chunk is XORed with mask byte j & 3.
            final byte b0 = (byte) (mask & 0xFF), b1 = (byte) ((mask >>> 8) & 0xFF),
                       b2 = (byte) ((mask >>> 16) & 0xFF), b3 = (byte) ((mask >>> 24) & 0xFF);
            int alignedSize = chunkSize & ~3, j = 0;
            for (; j < alignedSize; j += 4) {
                result[dstOffset + j]     = (byte) (encryptedData[srcOffset + j]     ^ b0);
                result[dstOffset + j + 1] = (byte) (encryptedData[srcOffset + j + 1] ^ b1);
                result[dstOffset + j + 2] = (byte) (encryptedData[srcOffset + j + 2] ^ b2);
                result[dstOffset + j + 3] = (byte) (encryptedData[srcOffset + j + 3] ^ b3);
            }
            // Handles the last chunkSize % 4 bytes with the same byte rotation as the unrolled
            // loop.
            for (; j < chunkSize; j++) {
                result[dstOffset + j] = (byte) (encryptedData[srcOffset + j] ^ (byte) ((mask >>> ((j & 3) * 8)) & 0xFF));
            }
        }

        // The remainder is never shuffled; it stays at the end in both layouts and has its own
        // mask.
        if (remainder > 0) {
            final int remSrcStart = HEADER_SIZE + remainderStart;
            for (int i = 0; i < remainder; i++) {
                result[remainderStart + i] = (byte) (encryptedData[remSrcStart + i] ^
                    (byte) ((remainderMask >>> ((i & 3) * 8)) & 0xFF));
            }
        }

        return result;
    }

    /**
     * 从 password 和 fileSalt（原始数据长度）生成随机种子
     */
    private static int deriveSeed(final String password, final int fileSalt) {
        // Starts from the length XORed with a constant, then for each UTF-16 char XORs it in and
        // multiplies, so both the characters and their order change the seed.
        int seed = fileSalt ^ 0x811c9dc5;
        int len = password.length();
        for (int i = 0; i < len; i++) {
            seed ^= password.charAt(i);
            seed *= 0x01000193;
        }
        // Final shift-multiply rounds spread every input bit over the whole 32-bit seed.
        seed = (seed >>> 16) ^ seed;
        seed *= 0x85ebca6b;
        seed = (seed ^ (seed >>> 13)) * 0xc2b2ae35;
        seed = seed ^ (seed >>> 16);
        return seed;
    }

    /**
     * 根据数据长度计算分块数
     */
    private static int calcChunkCount(final int length) {
        // Boundaries are exclusive: 1023 bytes gives 4 chunks, and 1024 gives 16.
        if (length < 1024) return 4;
        if (length < 65536) return 16;
        if (length < 1048576) return 64;
        return 128;
    }

    /**
     * 快速 PRNG - 纯整数运算
     */
    private static class FastPRNG {
        private int state;

        public FastPRNG(final int seed) {
            this.state = seed;
        }

        public void reset(final int seed) {
            this.state = seed;
        }

        public int nextUint32() {
            int s = this.state;
            // The state moves forward by a fixed odd step on each call, and the output is a mixed
            // function of the new state.
            s += 0x6D2B79F5;
            this.state = s;
            int t = (s ^ (s >>> 15)) * (s | 1);
            t ^= t + (t ^ (t >>> 7)) * (t | 61);
            return t ^ (t >>> 14);
        }

        public int nextInt(final int max) {
            // Masking into a long treats the draw as unsigned, so the result is always in [0,
            // max). max must be positive; decrypt passes values of 2 or more.
            long u32 = nextUint32() & 0xFFFFFFFFL;
            return (int) (u32 % max);
        }
    }
}
