/*
 * Wraps outgoing JSON requests and unwraps replies. sign adds a random nonce, encodes the map as
 * JSON, XORs it with a fixed keystream and encodes it with an HMAC keyed by the device id. verify
 * decodes a reply with an RSA key, reverses the XOR and accepts the reply only if it echoes the
 * request's nonce. init must run before either method, since both use the static state it creates.
 */
package net.brinevio.radiant.lite;

import java.math.BigInteger;
import java.security.SecureRandom;

public final class RequestSigner
{
    private static ByteBuffer2 cipher;
    private static ByteBuffer2 rsaCipher;
    private static SecureRandom nonceSource;
    /**
     * Reused by every sign call; index 0 holds the parameter name and index 1 the body, and both
     * are overwritten each time.
     */
    private static final String[] responseParts = new String[4];
    
    public RequestSigner(){}

    public static void init()
    {
        nonceSource = new SecureRandom();
        Sha1Digest rng = new Sha1Digest();
        // Keyed with the Latin-1 bytes of the platform device id, so signatures differ per device.
        cipher = new HmacDigest(rng,TextUtil.toLatin1Bytes(mojo.Platform.getUdid()));
        rng = new Sha1Digest();
        String signingKey = "AIxflYD87TkWMM3LSqjFzKBU0LabPut1MNZWSSVtstNfoUJeB6S1U4aXPwW9oaCDe-xCr_gyMuYzJcLjnz8qfY8.AQAB";
        // The embedded key is two base64 parts joined by '.': the first part becomes the modulus
        // and the second the exponent.
        int delim = signingKey.indexOf('.');
        String modulus = signingKey.substring(0,delim);
        String exponent = signingKey.substring(delim+1);
        BigInteger ig = new BigInteger(mojo.CacheUtils.base64Decode(modulus));
        BigInteger ig2 = new BigInteger(mojo.CacheUtils.base64Decode(exponent));
        BigIntPair key = new BigIntPair(ig, ig2);
        rsaCipher = new RsaCipher(rng, key, null);
    }

    // XORs the data in place with a multiply-with-carry keystream
    private static void xorKeystream(int token, byte[] latin, 
        int offset, int count)
    {
        int x = 29943;
        int y = 15285;
        // For example, count 10 gives two full 4-byte words covering bytes 0 to 7. Then count&3 =
        // 2 leftover bytes are taken from the low bytes of the next token.
        int count2 = count/4;
        for(int i = 0; i < count2; i++)
        {
            // Each token is applied low byte first, and then both generators step. The same seeds
            // always produce the same stream, so a second pass over the data restores it.
            token = (x<<16) + y;
            latin[offset++] ^= token >> 0;
            latin[offset++] ^= token >> 8;
            latin[offset++] ^= token >> 16;
            latin[offset++] ^= token >> 24;
            x = 36969*(x&65535) + (x >> 16&65535);
            y = 18000*(y&65535) + (y >> 16&65535);
        }
        token = (x<<16) + y;
        count2 = count&3;
        for(int i = 0; i < count2; i++)
            latin[offset++] ^= token >> i*8;
    }

    public static HttpRequest sign(int type, String path, ObjectKeyHashMap request)
    {
        // This changes the caller's map, and verify compares the reply's nonce with the one stored
        // here, so the same map must later be passed to verify.
        request.put("nonce",Long.toHexString(nonceSource.nextLong()));
        String json = JsonUtils.toJson(request);
        byte[] latin1Data = TextUtil.encodeUtf8(json);
        xorKeystream(0x74F73BB5, latin1Data, 0, latin1Data.length);
        String body = mojo.CacheUtils.encodeTokenPair(latin1Data, cipher);
        responseParts[0] = "sc";
        responseParts[1] = body;
        return HttpRequest.createRequest(type, path, responseParts, 1);
    }

    public static ObjectKeyHashMap verify(ObjectKeyHashMap originalRequest, String response)
    {
        ObjectKeyHashMap parsed = null;
        if(response != null)
        {
            response = response.trim();
            // A null from decoding or parsing, or a nonce mismatch, makes the whole result null.
            byte[] decodedData = mojo.CacheUtils.decodeTokenPair(response, rsaCipher);
            if(decodedData != null)
            {
                // Uses the same keystream as sign, so applying it again undoes it.
                xorKeystream(0x74F73BB5, decodedData, 0, decodedData.length);
                String json = TextUtil.decodeUtf8(decodedData, 0, decodedData.length);
                parsed = JsonUtils.parseObject(json);
                if(parsed != null)
                {
                    String nonce = JsonUtils.getString(parsed, "nonce", null);
                    Object oldNonce = originalRequest.get("nonce");
                    // A reply whose nonce differs from the request's is rejected, and so is a
                    // reply with no nonce when the request had one.
                    if(!mojo.Platform.equalsNullSafe(nonce, oldNonce))
                        parsed = null;
                }
            }
        }
        return parsed;
    }
}
