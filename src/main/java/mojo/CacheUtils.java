package mojo;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Calendar;

import net.brinevio.radiant.lite.ByteBuffer2;

/**
 * A collection of cache utility functions.
 * 
 */
public class CacheUtils {
    
    
    
    

    public void onCallback(int id, Object data, Object result) {

    }

    // Character array for base64 tables.
    private static char[] base64Alphabet;
    private static char[] urlAlphabet;

    // Translation table for base64 decoding.
    private static byte[] decodeTable = null;
    // Lookup table for CRC calculations.
    private static int[] crcTable;
    // Pseudo-random state for number generation.
    private static long seed;

    private static SpriteSheet atlases;
    
    // Common flag field used by app.
    protected static int flags;


    /**
     * Loads every sheet only on the first call. getImage() and reloadAtlases() depend on atlases
     * being set here.
     */
    private static void initAtlases() {
        if (atlases == null) {
            final String atlasresources = "atlases";
            SpriteSheet.loadAll(atlasresources);
            atlases = SpriteSheet.findSheet("image");
        }
    }
    
    public static void reloadAtlases() {
        initAtlases();
        atlases.loadFrames();
        atlases.cacheAllFrames();
    }
    
    

    /**
     * Decode a base64 string (either alphabet) into a byte array; trailing
     * "=" padding is dropped.
     * 
     * @param data The string data to decode.
     */
    public static byte[] base64Decode(final String data) {
        initBase64Tables();
        final byte[] decoder = decodeTable;
        int length = data.length();

        // Trailing '=' are stripped, so the tail size comes from the count of data characters
        // alone.
        while (length > 0 && data.charAt(length - 1) == '=') {
            --length;
        }
        // With 6 data chars, padding is 2 and one tail byte is added. With 7, padding is 1 and two
        // tail bytes are added. With 8, padding starts at 4 and is capped at 3, so there is no
        // tail. A length of 4n+1 also gives 3, and its last char is ignored.
        int padding = 4 - (length & 3);
        if (padding > 3) {
            padding = 3;
        }
        // Six chars give 1 * 3 + (3 - 2) = 4 bytes.
        final byte[] result = new byte[(length / 4) * 3 + (3 - padding)];

        int index = 0;
        int out_index = 0;
        while (length > 3) {
            byte b0, b1, b2, b3;
            // Masking keeps the index inside the 256-entry decode table.
            b0 = decoder[(int)data.charAt(index++) & 0xff];
            b1 = decoder[(int)data.charAt(index++) & 0xff];
            b2 = decoder[(int)data.charAt(index++) & 0xff];
            b3 = decoder[(int)data.charAt(index++) & 0xff];
            result[out_index++] = (byte)(((b0 << 2) & 0xfc) |
                ((b1 >> 4) & 0x03));
            result[out_index++] = (byte)(((b1 << 4) & 0xf0) |
                ((b2 >> 2) & 0x0f));
            result[out_index++] = (byte)(((b2 << 6) & 0xc0) |
                (b3 & 0x3f));
            length -= 4;
        }
        if (padding == 1) {
            byte b0, b1, b2;
            b0 = decoder[(int)data.charAt(index++) & 0xff];
            b1 = decoder[(int)data.charAt(index++) & 0xff];
            b2 = decoder[(int)data.charAt(index++) & 0xff];
            result[out_index++] = (byte)(((b0 << 2) & 0xfc) |
                ((b1 >> 4) & 0x03));
            result[out_index++] = (byte)(((b1 << 4) & 0xf0) |
                ((b2 >> 2) & 0x0f));
        }
        else if (padding == 2) {
            byte b0, b1;
            b0 = decoder[(int)data.charAt(index++) & 0xff];
            b1 = decoder[(int)data.charAt(index++) & 0xff];
            result[out_index++] = (byte)(((b0 << 2) & 0xfc) |
                ((b1 >> 4) & 0x03));
        }
        return result;
    }

    /**
     * Encode bytes as base64 with the URL friendly alphabet, without padding.
     * Encoding always starts at the first byte of the array.
     */
    public static String base64Encode(final byte[] data, int index, int length) {
        initBase64Tables();
        final char[] encoder = urlAlphabet;
        int end = 0 + length;
        // This upper bound assumes padding. Four bytes allocate 8 chars, and the String is cut to
        // the 6 actually written.
        final char[] result = new char[(length + 2) / 3 * 4];
        int blocks = length / 3;
        int in_index = 0;
        int out_index = 0;
        while (blocks > 0) {
            byte b0, b1, b2;
            b0 = data[in_index++];
            b1 = data[in_index++];
            b2 = data[in_index++];
            result[out_index++] = encoder[(b0 >> 2) & 0x3f];
            result[out_index++] = encoder[((b0 << 4) & 0x30) + ((b1 >> 4) & 0xf)];
            result[out_index++] = encoder[((b1 << 2) & 0x3c) + ((b2 >> 6) & 3)];
            result[out_index++] = encoder[b2 & 0x3f];
            --blocks;
        }
        // One leftover byte yields 2 chars and two leftover bytes yield 3, with no '=' appended.
        int remaining = end - in_index;
        if (remaining == 1) {
            byte b0 = data[in_index];
            result[out_index++] = encoder[(b0 >> 2) & 0x3f];
            result[out_index++] = encoder[(b0 << 4) & 0x30];
        }
        else if (remaining == 2) {
            byte b0 = data[in_index];
            byte b1 = data[in_index + 1];
            result[out_index++] = encoder[(b0 >> 2) & 0x3f];
            result[out_index++] = encoder[((b0 << 4) & 0x30) + ((b1 >> 4) & 0xf)];
            result[out_index++] = encoder[(b1 << 2) & 0x3c];
        }
        return new String(result, 0, out_index);
    }

    /** Builds the base64 translation table. */
    private static void initBase64Tables() {
        if (decodeTable == null) {
            String alphabet =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
            base64Alphabet = alphabet.toCharArray();
            decodeTable = new byte[256];

            int i;
            for (i = 0; i < 0xff; ++i) {
                decodeTable[i] = -1;
            }
            for (i = 0; i < 64; ++i) {
                decodeTable[(int)base64Alphabet[i]] = (byte)i;
            }
            // Set up URL friendly alphabet table.
            alphabet =
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
            urlAlphabet = alphabet.toCharArray();
            // The URL alphabet swaps '+' and '/' for '-' and '_'. The decode table keeps all four,
            // so base64Decode accepts either alphabet.
            urlAlphabet[62] = '-';
            urlAlphabet[63] = '_';
            decodeTable[(int)'-'] = 62;
            decodeTable[(int)'_'] = 63;
            // Mark whitespace with -2.
            decodeTable[(int)' '] = (byte)-2;
            decodeTable[(int)'\n'] = (byte)-2;
            decodeTable[(int)'\r'] = (byte)-2;
            decodeTable[(int)'\t'] = (byte)-2;
        }
    }

    /** Calculates the CRC-32 checksum of a byte range. */
    public static int crc32(final byte[] data, int index, int length) {
        int crc = 0xffffffff;
        int[] table = crcTable;

        // Initialize CRC lookup table.
        if (table == null) {
            // This is the reflected CRC-32 polynomial. Together with the all-ones start value and
            // the final inversion it gives the standard CRC-32.
            final int poly = 0xedb88320;

            table = new int[256];
            for (int i = 0; i < 256; ++i) {
                int k = i;
                int b = 8;
                while (--b >= 0)
                    k = (k & 1) != 0 ? ((k >>> 1) ^ poly) : k >>> 1;
                table[i] = k;
            }
            // Save the result.
            crcTable = table;
        }

        // Update the CRC over the byte range.
        while (--length >= 0) {
            byte c = data[index++];
            // The sign extension of c is removed by the & 0xff.
            crc = (crc >>> 8) ^ table[((int)(crc ^ c) & 0xff)];
        }
        return ~crc;
    }

    /** Compares two byte arrays by content; two nulls are equal. */
    public static boolean bytesEqual(final byte[] first, final byte[] second) {
        if (first == second) {
            return true;
        }
        if (first == null || second == null || first.length != second.length) {
            return false;
        }
        int length = first.length;
        for (int i = 0; i < length; ++i) {
            if (first[i] != second[i]) {
                return false;
            }
        }
        return true;
    }

    /** Returns true if (px, py) lies inside the rectangle at (x, y) of size w by h. */
    public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
        // Left and top edges are inclusive, right and bottom edges exclusive, so x + w itself is
        // outside.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    /** Set the seed. */
    public static void setSeed(long value) {
        seed = value;
    }

    /**
     * Integer random number generation.
     * 
     * @param bits Unused; the result always has 31 bits.
     * @return The top 31 bits of the 48-bit generator state
     */
    public static int nextRandom(int bits) {
        // 48-bit linear congruential generator.
        seed = (seed * 25214903917L + 11L) & 0xffffffffffffL;
        return (int)(seed >> 17);
    }

    /** Return a random integer between 0 and n. */
    public static int nextRandomInt(int n) {
        // The result is 0..n inclusive and n must not be negative. With n = -1 the modulus is zero
        // and this throws ArithmeticException.
        return nextRandom(31) % (n + 1);
    }

    /** Calculates a random number between a minimum and maximum value. */
    public static int randomRange(int minVal, int maxVal) {
        // Both bounds are inclusive, so (5, 7) yields 5, 6 or 7. maxVal must be at least minVal.
        return (int)(nextRandom(31) % (maxVal - minVal + 1)) + minVal;
    }

    /** Fixed-point linear interpolation from a to b. */
    public static int interpolate(int a, int b, int t) {
        return FixedMath.mul(t, (b - a)) + a;
    }
    
    /**
     * This is a branch-free clamp and requires min <= max. For (15, 0, 10), range is -15 and masks
     * to 0, delta is -5 and is kept, giving 10. The differences must not overflow int.
     */
    public static int clamp(int v, int min, int max) {
        int range = min - v;
        int delta = max - v;
        range = range & ~(range >> 31);
        delta = delta & (delta >> 31);
        return v + range + delta;
    }

    // Returns a random number within 30% of base.
    public static int randomAround(int base, int i) {
        // Base 50 gives 15, so 35..65. abs() keeps the range ordered for a negative base: -50
        // gives -65..-35. 30 * base overflows int once |base| exceeds about 71 million.
        int aroundBase = 30 * base / 100;
        aroundBase = Math.abs(aroundBase);
        return randomRange(base - aroundBase, base + aroundBase);
    }

    /**
     * Returns true with a chance of i percent.
     */
    public static boolean rollChance(int i) {
        // j is in 0..99, so i <= 0 never succeeds and i >= 100 always does.
        int j = nextRandomInt(99);
        return j < i;
    }

    /**
     * Perform a linear interpolation from a to b at scale / progress.
     */
    public static int lerpProgress(int a, int b, int scale, int progress) {
        // progress must be non-zero. When scale equals progress the result is b.
        return a + ((b - a) * scale) / progress;
    }

    /**
     * Return a power-of-two integer equal to or greater than x (binary ceil).
     */
    public static int nextPowerOfTwo(int x) {
        // Decrementing first makes exact powers map to themselves: 8 gives 8 and 5 gives 8. 0
        // yields 0, and inputs above 2^30 overflow to a negative value.
        --x;
        x |= x >> 16;
        x |= x >> 8;
        x |= x >> 4;
        x |= x >> 2;
        x |= x >> 1;
        return x + 1;
    }

    /** Int array resize helper. */
    public static int[] resizeArray(final int[] source, int size)
    {
        // size must be at least source.length, since every element of source is copied.
        int[] result = new int[size];
        Platform.copy(source, 0, result, 0, source.length);
        return result;
    }

    /** Quick string hashing. */
    public static long hashString(String s)
    {
        // This int literal is negative, so it widens to 0xffffffffaaaaaaaa in the long.
        long result = 0xaaaaaaaa;
        int length = s.length();
        int i = 0;
        while (i < length)
        {
            int c = s.charAt(i);
            if ((i & 1) == 0)
            {
                // Even and odd positions use different mixing steps, so swapping two characters
                // changes the hash.
                result ^= ((result << 7) ^ c * (result >> 3));
            }
            else
            {
                // '+' binds tighter than '^', so c is added to result << 11 before the XOR.
                result ^= ~((result << 11L) + c ^ (result >> 5));
            }
            ++i;
        }
        return result;
    }

    /**
     * Backup application file data to external storage.
     * 
     * @param context Application context.
     */
    public static void backupFiles(Context context) {
        File backupDir = getBackupDir(context);
        if (backupDir == null) {
            return;
        }
        // Get the list of installed files.
        File installDir = context.getFilesDir();
        String[] files = installDir.list();
        if (files == null || files.length == 0) {
            return;
        }

        // Build path to timestamped directory.
        long timestamp = timestampOf(System.currentTimeMillis());
        File currentDir = new File(backupDir, Long.toString(timestamp));
        currentDir.mkdir();
        // This also covers mkdir failing because the directory already exists.
        if (!currentDir.isDirectory()) {
            return;
        }
        // Backup data files to the current directory.
        for (int i = 0; i < files.length; ++i) {
            String name = files[i];

            // Skip any unknown files.
            if (!isBackupFile(name)) {
                continue;
            }
            File fileSrc = new File(installDir, name);
            File fileTgt = new File(currentDir, name);

            // Skip files whose backup is at least as new as the source.
            boolean newerExists = true;
            if (!fileTgt.exists()) {
                newerExists = false;
            }
            else {
                long destModified = fileTgt.lastModified();
                newerExists = !fileSrc.exists() || fileSrc.lastModified() <= destModified;
            }
            if (!newerExists) {
                copyFile(fileSrc, fileTgt);
            }

        }
    }

    /**
     * Restore application file data from external storage when the files
     * directory is empty.
     * 
     * @param context Application context.
     */
    public static void restoreFiles(Context context) {
        File backupDir = getBackupDir(context);
        if (backupDir == null) {
            return;
        }
        File installDir = context.getFilesDir();
        if (!installDir.isDirectory()) {
            return;
        }
        String[] files = installDir.list();
        // Restoring happens only when the files directory is empty, so existing data is never
        // overwritten.
        if (files != null && files.length != 0) {
            return;
        }
        // Prefer a "restore" directory, else the most recent backup.
        File sourceDir = new File(backupDir, "restore");
        if (!sourceDir.isDirectory()) {
            sourceDir = findLatestBackup(backupDir);
            if (sourceDir == null) {
                return;
            }
        }
        String[] names = sourceDir.list();
        for (int i = 0; i < names.length; ++i) {
            String name = names[i];
            if (isBackupFile(name)) {
                copyFile(new File(sourceDir, name), new File(installDir, name));
            }
        }
    }

    /** Copy the data of a file. */
    private static void copyFile(File src, File dst) {
        try {
            byte[] data = readFile(src);
            RandomAccessFile outfile = null;
            try {
                outfile = new RandomAccessFile(dst, "rw");
                // Truncation keeps a longer existing target from keeping its old tail.
                outfile.setLength(0);
                outfile.write(data);
            }
            finally {
                if (outfile != null) {
                    outfile.close();
                }
            }
        }
        catch (Exception e) {
        }
    }
    
    /**
     * initAtlases() or reloadAtlases() must have run first, because atlases is null until then.
     */
    public static QuadSprite getImage(int idx) {
        return atlases.buildFrame(idx);
    } 
    
    public static QuadSprite getTexture(int idx) {
        final String atlasname = LocaleStrings.entryNames[idx];
        return Platform.loadSprite(atlasname);
    }

    public static SoundClip openRetainedAsset(int idx) {
        // Always opens the first entry.
        SoundClip asset = Platform.createSound(0, LocaleStrings.entryNames[0]);
        asset.setLooping(true);
        return asset;
    }

    public static SoundClip openAsset(int idx) {
        return Platform.createSound(1, LocaleStrings.entryNames[idx]);
    }
    
    public static void initFonts() {
        // All sheets must be loaded before the "font" sheet can be found.
        initAtlases();
        SpriteSheet fonts = SpriteSheet.findSheet("font");
        fonts.loadFrames();
    }

    private static byte[] readFile(File file)
        throws IOException {
        byte[] result = null;
        RandomAccessFile infile = null;
        try {
            infile = new RandomAccessFile(file, "r");
            int size = (int)infile.length();
            result = new byte[size];
            infile.readFully(result, 0, size);
        }
        finally {
            if (infile != null) {
                infile.close();
            }
        }
        return result;
    }

    /** Delete a directory and its contents. */
    public static void deleteRecursively(File file) throws IOException {
        // Skip non-existing directories.
        if (!file.exists()) {
            // A missing path is a no-op. An existing non-directory throws
            // IllegalArgumentException.
            return;
        }
        if (file.exists()) {
            if (!file.isDirectory()) {
            	throw new IllegalArgumentException();
            }
            File[] files = file.listFiles();
            if (files == null) {
                // listFiles() returns null when the directory cannot be read.
                throw new IOException();
            }
            // Empty the directory of its files.
            for (File child : files) {
                if (child.isDirectory()) {
                    deleteRecursively(child);
                }
                else if (!child.delete()) {
                    throw new IOException();
                }
            }
        }
        // Delete directory.
        if (!file.delete()) {
            throw new IOException();
        }
    }

    /** Encodes the data and the digest from tokenB as base64, joined by '.'. */
    public static String encodeTokenPair(final byte[] tokenA, final ByteBuffer2 tokenB) {
        byte[] pair1 = tokenA;
        tokenB.writeAll(pair1);
        byte[] pair2 = tokenB.toByteArray();

        StrBuilder sb = new StrBuilder();
        String encoded = base64Encode(pair1, 0, pair1.length);
        sb.appendObject(encoded);
        sb.append('.');
        encoded = base64Encode(pair2, 0, pair2.length);
        sb.appendObject(encoded);
        return sb.toString();
    }

    /** Verify that the response token pair is valid. */
    public static byte[] decodeTokenPair(final String trustedResponse, final ByteBuffer2 tokenB) {
        byte[] result = null;
        // Skip for trivial or invalid cases.
        int splitIndex = trustedResponse.indexOf('.');
        if (splitIndex != -1) {
            byte[] pair1 =
                base64Decode(trustedResponse.substring(0, splitIndex));
            byte[] pair2 =
                base64Decode(trustedResponse.substring(splitIndex + 1));

            // Encode pair1 data and check if it matches pair 2.
            tokenB.writeAll(pair1);
            // pair1 is returned only when tokenB accepts pair2 after being fed pair1. Otherwise
            // the result is null.
            if (tokenB.tryRead(pair2)) {
                result = pair1;
            }
        }
        return result;
    }

    /** Returns true if flag bit 2 is set. */
    public static boolean isFlagSet(int flag) {
        return (flags & 2) != 0;
    }

    private static void appendPercentEncoded(StrBuilder sb, char c) {
        if (c != 0 && c <= 0x7f) {
            NumberUtils.appendHex(sb.appendUnchecked('%'), (int)c, 4);
        }
        else {
            // Encode all chars as UTF-8.
            if (c == 0 || (c >= 0x80 && c <= 0x7ff)) {
                // This emits two UTF-8 bytes. 0xE9 becomes C3 A9, and char 0 becomes the overlong
                // C0 80, as in Java's modified UTF-8.
                int byte1 = 0xc0 | ((c >> 6) & 0x1f);
                int byte2 = 0x80 | (c & 0x3f);
                NumberUtils.appendHex(sb.appendUnchecked('%'), byte1, 4);
                NumberUtils.appendHex(sb.appendUnchecked('%'), byte2, 4);
            }
            else {
                // Appended as a three-byte UTF-8 sequence.
                int byte1 = 0xe0 | ((c >> 12) & 0xf);
                int byte2 = 0x80 | ((c >> 6) & 0x3f);
                int byte3 = 0x80 | (c & 0x3f);
                NumberUtils.appendHex(sb.appendUnchecked('%'), byte1, 4);
                NumberUtils.appendHex(sb.appendUnchecked('%'), byte2, 4);
                NumberUtils.appendHex(sb.appendUnchecked('%'), byte3, 4);
            }
        }
    }

    /**
     * Encode a string with URL percent encoding.
     */
    public static String urlEncode(final String data)
    {
        StrBuilder sb = new StrBuilder(data.length());
        int length = data.length();
        for (int j = 0; j < length; ++j)
        {
            char c = data.charAt(j);
            // These are the unreserved characters of RFC 3986.
            boolean unreserved = c >= 'a' && c <= 'z' ||
                c >= 'A' && c <= 'Z' ||
                c >= '0' && c <= '9' ||
                c == '-' || c == '_' || c == '.' || c == '~';
            if (unreserved)
            {
                sb.appendUnchecked(c);
            }
            else
            {
                appendPercentEncoded(sb, c);
            }
        }

        return sb.toString();
    }

    /**
     * Encode a string with URL percent encoding, and append it to the
     * destination string builder.
     */
    public static void appendUrlEncoded(StrBuilder sb, final String data) {
        int length = data.length();
        for (int j = 0; j < length; ++j) {
            char c = data.charAt(j);
            // This is the form-encoding set: '*' stays literal and '~' is encoded.
            boolean unreserved =
                (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') ||
                (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' ||
                c == '*';
            // A space becomes '+' here, whereas urlEncode emits it percent-encoded.
            if (c == ' ') {
                sb.appendUnchecked('+');
            }
            else if (unreserved) {
                sb.appendUnchecked(c);
            }
            else {
                appendPercentEncoded(sb, c);
            }
        }
    }
    
    
    public static void scheduleCleanup(Context context) {
        // Skip when no directory exists.
        File backupDir = getBackupDir(context);
        if (backupDir == null) {
            return;
        }
        // Skip when there are not too many backup directories.
        String[] list = backupDir.list();
        // Every listed entry is counted, files included. The thread starts only at 15 or more,
        // which leaves pruneOldBackups some directories to remove beyond the 10 it keeps.
        if (list == null || list.length < 15) {
            return;
        }
        // Schedule the cleanup of old directories in a background thread.
        Runnable r = new BackgroundTask(context);
        Thread t = new Thread(r);
        t.start();
    }

    /**
     * Remove older directories from the backup directory. Keep the most recent
     * 10 directories, but remove anything older than 10 days.
     */
    public static void pruneOldBackups(Context context)
        throws IOException {
        File backupDir = getBackupDir(context);
        if (backupDir == null) {
            return;
        }
        // Get a list of directories.
        File[] files = backupDir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        long[] backups = new long[files.length];
        int index = 0;
        for (int i = 0; i < files.length; ++i) {
            File current = files[i];
            // Collect the timestamps of backup directories.
            if (!current.isDirectory()) {
                continue;
            }
            // Directories whose names do not parse as timestamps are ignored and never deleted.
            long date = parseTimestamp(current.getName());
            if (date != 0) {
                backups[index] = date;
                index++;
            }
        }
        // Check if there are more than 10 backup directories.
        if (index > 10) {
            Arrays.sort(backups, 0, index);
            // index now counts only the directories older than the newest 10, so those 10 are
            // never deleted.
            index -= 10;
            // 864,000,000 ms fits in an int.
            long oldestAllowed = timestampOf(System.currentTimeMillis() - (10 * 24 * 60 * 60 * 1000));
            // Find all old records.
            int r;
            // Because the list is sorted ascending, the first backup within the last 10 days ends
            // the scan.
            for (r = 0; r < index; ++r) {
                if (backups[r] > oldestAllowed) {
                    break;
                }
            }
            // Remove older files.
            if (r != 0) {
                for (int i = 0; i < r; ++i) {
                    long timestamp = backups[i];
                    String name = Long.toString(timestamp);
                    File currentDir = new File(backupDir, name);
                    deleteRecursively(currentDir);
                }
            }
        }
    }

    /** Returns the most recent file backup directory. */
    private static File findLatestBackup(File backupDir) {
        // Get a list of directories.
        File[] files = backupDir.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        File newestFile = null;
        long currentDate = 0;
        for (int i = 0; i < files.length; ++i) {
            File file = files[i];
            if (!file.isDirectory()) {
                continue;
            }

            long fileDate = parseTimestamp(file.getName());
            // Zero marks an invalid name. On a tie the directory listed first is kept.
            if (fileDate == 0 || fileDate <= currentDate) {
                continue;
            }

            currentDate = fileDate;
            newestFile = file;
        }
        return newestFile;
    }

    /** Builds a yyyyMMddHHmm timestamp, with minutes rounded down to half hours. */
    private static long timestampOf(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Minute 47 becomes 30 and minute 29 becomes 0. Hour 14 adds 1400.
        return calendar.get(Calendar.MINUTE) / 30 * 30
            + (day * 10000 + (year * 100000000L + 1000000 * month) + hour * 100);
    }

    /** Parses a backup directory name (yyyyMMddHHmm); returns 0 if it is not valid. */
    private static long parseTimestamp(String name) {
        try {
            long value = Long.parseLong(name);
            int year = (int)(value / 100000000L);
            long rest = value - year * 100000000L;
            int month = (int)(rest / 1000000L);
            rest = rest - 1000000 * month;
            int day = (int)(rest / 10000L);
            rest = rest - day * 10000;
            int hour = (int)(rest / 100L);
            int minute = (int)(rest - hour * 100);
            // Any day up to 31 passes regardless of month. A name that cannot be parsed yields 0.
            if (year > 2000 && year < 3000 && month > 0 && month <= 12 && day > 0 && day <= 31
                    && hour >= 0 && hour < 24 && minute >= 0 && minute <= 59) {
                return value;
            }
        }
        catch (Exception e) {
        }
        return 0;
    }

    /** Get the parent directory for backup files. */
    private static File getBackupDir(Context context) {
        // Callers treat a null result as "backup disabled" and return early.
        File result = null;
        // Skip if the SDK is Marshmallow version.
        if (SDK.sdkLevel >= 23) {
            return result;
        }
        // Skip if we don't have write access.
        if (!Platform.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
            return result;
        }
        // Skip if the external storage is not mounted.
        final String writeState = Environment.MEDIA_MOUNTED;
        String state = Environment.getExternalStorageState();
        if (!writeState.equals(state)) {
            return result;
        }
        // Use the format "Android/data/<package>.backup".
        String packageName = context.getPackageName();
        File sdcard = Environment.getExternalStorageDirectory();
        String path = "Android/data/" + packageName + ".backup";
        File backupDir = new File(sdcard, path);
        backupDir.mkdirs();
        // This also accepts a directory that already existed when mkdirs() returned false.
        if (backupDir.isDirectory()) {
            result = backupDir;
        }
        return result;
    }

    /**
     * Check if a given file should be backed up.
     * 
     * @return True if the file should be backed up.
     */
    private static boolean isBackupFile(String name) {
        boolean result = false;
        if (name != null && name.length() != 0) {
            char prefix = name.charAt(0);
            // Accept "settings" and names starting with a digit.
            if (name.equals("settings") || (prefix >= '0' && prefix <= '9')) {
                result = true;
            }
        }
        return result;
    }
}
