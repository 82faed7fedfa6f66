package obdetix;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;

public class CasinoFeed {

    private static final String ALPHANUM = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ01234356789";
    private static final String BASE_URL = "http://games.example/casino/";
    private static final Random random = new Random();

    private static final int MAX_VALUES = 100;
    private static final int MAX_SEGMENTS = 30;

    private int[] values = new int[MAX_VALUES];
    private int[] segmentEnds = new int[MAX_SEGMENTS];
    private String text;

    private int valueCount;
    private int segmentCount;
    private int valueIndex;
    private int segmentIndex;
    private int valueFloor;
    private int segmentFloor;
    private int resultCode;
    private String rawResponse;
    private String resultMessage;

    public long totalTime = 0L;
    public long maxTime = 0L;
    public long averageTime = 0L;

    private long requestCount = 0L;
    private long lastTime = 0L;

    private static char[] BASE64_CHARS = new char[64];
    private static byte[] BASE64_INDEX;

    public CasinoFeed() {
        long time = new Date().getTime();
        random.setSeed(time);
    }

    public int fetchStatus(String endpoint, String payload) {
        loadFromUrl(BASE_URL + endpoint + "/?" + buildQuery(payload));
        return resultCode;
    }

    public boolean hasMoreValues() {
        return valueCount > valueIndex;
    }

    public boolean hasMoreSegments() {
        return segmentCount > segmentIndex;
    }

    public void seekValue(int offset) {
        valueIndex = Math.min(Math.max(valueFloor, valueIndex + offset), valueCount);
    }

    public void seekSegment(int offset) {
        segmentIndex = Math.min(Math.max(segmentFloor, segmentIndex + offset), segmentCount);
    }

    public int nextValue() {
        return valueCount > valueIndex ? values[valueIndex++] : 0;
    }

    private String getSegment(int index) {
        if (segmentCount > index) {
            int start = 0;
            if (index != 0) start = segmentEnds[index - 1];
            return text.substring(start, segmentEnds[index]);
        }
        return "";
    }

    public String nextSegment() {
        int start = 0;
        String result;
        if (segmentCount > segmentIndex) {
            if (segmentIndex != 0) start = segmentEnds[segmentIndex - 1];
            result = text.substring(start, segmentEnds[segmentIndex++]);
        } else {
            result = "";
        }
        return result;
    }

    public long getLastTime() {
        return lastTime;
    }

    public int countValues() {
        return valueCount - valueFloor;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public String getRawResponse() {
        return rawResponse;
    }

    private void loadFromUrl(String url) {
        HttpConnection connection = null;
        InputStream stream = null;
        StringBuffer token = new StringBuffer();
        StringBuffer raw = new StringBuffer();

        System.gc();

        resultCode = 0;
        resultMessage = "";
        valueCount = 0;
        segmentCount = 0;
        valueIndex = 0;
        segmentIndex = 0;
        valueFloor = 1;
        segmentFloor = 0;
        text = "";

        long start = System.currentTimeMillis();

        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestMethod(HttpConnection.GET);
            stream = connection.openInputStream();

            // '|' ends a number, '`' an encrypted text segment, '~' a plain text segment
            int ch;
            while ((ch = stream.read()) != -1) {
                raw.append((char) ch);

                if (ch == '|') {
                    if (token.length() > 0) {
                        if (valueCount < MAX_VALUES) {
                            values[valueCount++] = Integer.parseInt(token.toString());
                        }
                        token.delete(0, token.length());
                    }
                } else if (ch == '`') {
                    if (token.length() > 0) {
                        if (segmentCount < MAX_SEGMENTS) {
                            text += unwrapResponse(token.toString());
                            segmentEnds[segmentCount++] = text.length();
                        }
                        token.delete(0, token.length());
                    }
                } else if (ch == '~') {
                    if (token.length() > 0) {
                        if (segmentCount < MAX_SEGMENTS) {
                            text += token.toString();
                            segmentEnds[segmentCount++] = text.length();
                        }
                        token.delete(0, token.length());
                    }
                } else {
                    token.append((char) ch);
                }
            }

            token.delete(0, token.length());
            rawResponse = raw.toString();
            raw.delete(0, raw.length());

        } catch (Exception e) {
            resultCode = -1;
        } finally {
            try {
                if (stream != null) stream.close();
                if (connection != null) connection.close();
            } catch (Exception ignored) {
            }

            lastTime = System.currentTimeMillis() - start;
            totalTime += lastTime;
            requestCount += 1L;
            averageTime = totalTime / requestCount;
            if (maxTime == 0L || maxTime < lastTime) maxTime = lastTime;
        }

        if (resultCode == 0) {
            resultCode = valueCount > 0 ? values[0] : -113;
            if (resultCode != 0) {
                if (segmentCount > 0) {
                    resultMessage = getSegment(0);
                }
            } else {
                valueIndex = 1;
            }
        }
    }

    public boolean loadAd(String url, ObdeTix game, boolean bank) {
        boolean success = false;
        ContentConnection connection = null;
        InputStream stream = null;
        ByteArrayOutputStream out = null;

        try {
            connection = (ContentConnection) Connector.open(url);
            stream = connection.openInputStream();
            out = new ByteArrayOutputStream();

            int ch;
            while ((ch = stream.read()) != -1) {
                out.write(ch);
            }

            success = game.saveBytes(out.toByteArray(), bank ? "BankAd" : "GameAd");
            out.close();
        } catch (Exception ignored) {
        } finally {
            try {
                if (stream != null) stream.close();
                if (connection != null) connection.close();
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }

        return success;
    }

    private static String encodeBase64(byte[] data) {
        int length = data.length;
        int outputLength = (length * 4 + 2) / 3;
        char[] chars = new char[(length + 2) / 3 * 4];
        int index = 0;
        int offset = 0;

        while (index < length) {
            int b1 = data[index++] & 255;
            int b2 = index < length ? data[index++] & 255 : 0;
            int b3 = index < length ? data[index++] & 255 : 0;
            int c1 = b1 >>> 2;
            int c2 = (b1 & 3) << 4 | b2 >>> 4;
            int c3 = (b2 & 15) << 2 | b3 >>> 6;
            int c4 = b3 & 63;

            chars[offset++] = BASE64_CHARS[c1];
            chars[offset++] = BASE64_CHARS[c2];
            chars[offset] = offset < outputLength ? BASE64_CHARS[c3] : '=';
            ++offset;
            chars[offset] = offset < outputLength ? BASE64_CHARS[c4] : '=';
            ++offset;
        }

        return new String(chars);
    }

    private static byte[] decodeBase64(String text) {
        int length = text.length();
        while (length > 0 && text.charAt(length - 1) == '=') {
            --length;
        }
        int outputLength = length * 3 / 4;
        byte[] data = new byte[outputLength];
        int index = 0;
        int offset = 0;

        while (index < length) {
            char c1 = text.charAt(index++);
            char c2 = text.charAt(index++);
            char c3 = index < length ? text.charAt(index++) : 'A';
            char c4 = index < length ? text.charAt(index++) : 'A';

            byte i1 = BASE64_INDEX[c1];
            byte i2 = BASE64_INDEX[c2];
            byte i3 = BASE64_INDEX[c3];
            byte i4 = BASE64_INDEX[c4];

            int b1 = i1 << 2 | i2 >>> 4;
            int b2 = (i2 & 15) << 4 | i3 >>> 2;
            int b3 = (i3 & 3) << 6 | i4;

            data[offset++] = (byte) b1;
            if (offset < outputLength) data[offset++] = (byte) b2;
            if (offset < outputLength) data[offset++] = (byte) b3;
        }

        return data;
    }

    private String xxteaEncrypt(String plainText, String keyText) {
        int[] values = stringToInts(plainText);
        int[] key = keyToInts(keyText);
        int n = values.length;
        if (n == 0) return "";

        if (n == 1) {
            int temp = values[0];
            values = new int[2];
            values[0] = temp;
            values[1] = 0;
            n++;
        }

        int y = values[n - 1];
        int z = values[0];
        int delta = -1640531527;
        int rounds = 6 + 52 / n;
        int i = 0;

        for (; rounds > 0; rounds--) {
            i += delta;
            int e = i >>> 2 & 3;
            int p;
            for (p = 0; p < n - 1; p++) {
                z = values[p + 1];
                y = values[p] += (y >>> 5 ^ z << 2) + (z >>> 3 ^ y << 4) ^ (i ^ z) + (key[e ^ p & 3] ^ y);
            }
            z = values[0];
            y = (y >>> 5 ^ z << 2) + (z >>> 3 ^ y << 4) ^ (i ^ z) + (key[e ^ p & 3] ^ y);
            y = values[n - 1] += y;
        }

        byte[] bytes = intsToBytes(values);
        return encodeBase64(bytes);
    }

    private String xxteaDecrypt(byte[] data, String keyText) {
        int[] values = bytesToInts(data);
        int[] key = keyToInts(keyText);
        int n = values.length;
        if (n == 0) return "";

        int y = values[n - 1];
        int z = values[0];
        int delta = -1640531527;
        int rounds = 6 + 52 / n;
        int i = delta * rounds;

        for (; i != 0; i -= delta) {
            int e = i >>> 2 & 3;
            int p;
            for (p = n - 1; p > 0; p--) {
                y = values[p - 1];
                z = values[p] -= (y >>> 5 ^ z << 2) + (z >>> 3 ^ y << 4) ^ (i ^ z) + (key[e ^ p & 3] ^ y);
            }
            y = values[n - 1];
            z = values[0] -= (y >>> 5 ^ z << 2) + (z >>> 3 ^ y << 4) ^ (i ^ z) + (key[e ^ p & 3] ^ y);
        }

        byte[] bytes = intsToBytes(values);
        String result = "";
        for (int i2 = 0; i2 < bytes.length; i2++) {
            if (bytes[i2] != 0) {
                result += (char) bytes[i2];
            }
        }
        return result;
    }

    private int[] stringToInts(String text) {
        int n = (text.length() + 3) / 4;
        int[] values = new int[n];
        int padding = 4 * n - text.length();

        for (int i = 0; i < padding; i++) {
            text += '\u0000';
        }

        for (int i = 0; i < n; i++) {
            values[i] = text.charAt(i * 4) + (text.charAt(i * 4 + 1) << 8) + (text.charAt(i * 4 + 2) << 16) + (text.charAt(i * 4 + 3) << 24);
        }

        return values;
    }

    private byte[] intsToBytes(int[] values) {
        byte[] bytes = new byte[4 * values.length];

        for (int i = 0, offset = 0; i < values.length; i++, offset += 4) {
            bytes[offset] = (byte) (values[i] & 255);
            bytes[offset + 1] = (byte) (values[i] >> 8 & 255);
            bytes[offset + 2] = (byte) (values[i] >> 16 & 255);
            bytes[offset + 3] = (byte) (values[i] >> 24 & 255);
        }

        return bytes;
    }

    private int[] bytesToInts(byte[] bytes) {
        int n = (bytes.length + 3) / 4;
        int[] values = new int[n];

        for (int i = 0, index = 0; i < n; i++, index += 4) {
            values[i] = (bytes[index] & 255) + ((bytes[index + 1] & 255) << 8) + ((bytes[index + 2] & 255) << 16) + ((bytes[index + 3] & 255) << 24);
        }

        return values;
    }

    private int[] keyToInts(String text) {
        int index = 0;
        int[] values = new int[4];
        int padding = 16 - text.length();

        for (int i = 0; i < padding; i++) {
            text += " ";
        }

        for (int i = 0; i < text.length(); i += 4) {
            values[index++] = packFourChars(text.substring(i, i + 4));
        }

        return values;
    }

    private int packFourChars(String text) {
        return text.charAt(0) + (text.charAt(1) << 8) + (text.charAt(2) << 16) + (text.charAt(3) << 24);
    }

    public String filterAlphanumeric(String text) {
        String result = "";
        int length = text.length();

        for (int i = 0; i < length; i++) {
            if (ALPHANUM.indexOf(text.charAt(i)) >= 0) {
                result += text.charAt(i);
            }
        }

        return result;
    }

    private String randomToken() {
        String token = "";
        int length = ALPHANUM.length();

        for (int i = 0; i < 8; i++) {
            token += ALPHANUM.charAt(Math.abs(random.nextInt()) % length);
        }

        return token;
    }

    private String buildQuery(String payload) {
        String token = randomToken();
        String encrypted = xxteaEncrypt(payload, token);

        int index = encrypted.length() - 1;
        int retries;

        for (retries = 50; retries > 0 && index >= 0 && encrypted.charAt(index) == '=' ; retries--) {
            --index;
        }

        // The key pieces are spliced around the encrypted text, ahead of its '=' padding
        return new StringBuffer()
                .append(token.substring(0, 2))
                .append(token.substring(4, 6))
                .append(encrypted.substring(0, index + 1))
                .append(token.substring(6, 8))
                .append(token.substring(2, 4))
                .append(encrypted.substring(index + 1, encrypted.length()))
                .toString();
    }

    private String unwrapResponse(String response) {
        int length = response.length();
        int retries = 50;
        int index = length - 1;

        for (; retries > 0 && index >= 0 && response.charAt(index) == '='; retries--) {
            --index;
        }

        String keyText = new StringBuffer()
                .append(response.substring(0, 2))
                .append(response.substring(index - 1, index + 1))
                .append(response.substring(2, 4))
                .append(response.substring(index - 3, index - 1))
                .toString();

        String payload = response.substring(4, index - 3) + response.substring(index + 1, length);
        return xxteaDecrypt(decodeBase64(payload), keyText);
    }

    static {
        int index = 0;
        for (char c = 'A'; c <= 'Z'; c++) {
            BASE64_CHARS[index++] = c;
        }
        for (char c = 'a'; c <= 'z'; c++) {
            BASE64_CHARS[index++] = c;
        }
        for (char c = '0'; c <= '9'; c++) {
            BASE64_CHARS[index++] = c;
        }
        BASE64_CHARS[index++] = '+';
        BASE64_CHARS[index++] = '/';

        BASE64_INDEX = new byte[128];
        for (int i = 0; i < BASE64_INDEX.length; i++) {
            BASE64_INDEX[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            BASE64_INDEX[BASE64_CHARS[i]] = (byte) i;
        }
    }
}
