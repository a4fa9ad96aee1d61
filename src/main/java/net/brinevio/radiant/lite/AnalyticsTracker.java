/*
 * Sends page-view hits as HTTP GET requests that carry visitor cookies (__utma, and __utmz when a
 * campaign is known) built from visit counters that persist between runs. readState loads the
 * counters, or seeds sessionId from a CRC-32 of the device UDID; writeState saves them, but only
 * after a page has been tracked. isBackupFile starts a visit: it builds the campaign string from
 * the install referrer, vendor and title, bumps visitCount and stamps currentVisitTime.
 * parseTimestamp then sends one request per new URL on top of a cached prefix from buildRequest,
 * and waits for onCallback to clear the in-flight flag before it sends again. isBackupFile works
 * through the static instance, so a tracker must be constructed first.
 */
package net.brinevio.radiant.lite;

import mojo.CacheUtils;
import mojo.GameView;
import mojo.NumberUtils;
import mojo.Platform;
import mojo.StrBuilder;

public final class AnalyticsTracker extends CacheUtils {
    /**
     * Set by the constructor. The static isBackupFile reads it, and it is the listener registered
     * on every transfer.
     */
    public static AnalyticsTracker instance;

    /**
     * Kept non-negative by the 0x7fffffff mask, so it always prints as a positive number inside
     * __utma.
     */
    private int sessionId;
    private int visitCount;
    /**
     * Visit times are in seconds, taken from Platform.now() / 1000.
     */
    private long firstVisitTime;
    private long previousVisitTime;
    private long currentVisitTime;
    /**
     * The campaign time, the visit count at that moment and the number of campaign changes,
     * written into __utmz.
     */
    private long campaignTime;
    private int campaignVisitCount;
    private int campaignCount;

    /**
     * The campaign string last recorded. Comparing it with campaignParams tells timestampOf
     * whether the campaign changed.
     */
    private String campaignCookie;
    private String userAgent;
    private String campaignParams;
    /**
     * Becomes true once a hit is sent, and writeState saves nothing until then.
     */
    private boolean pageTracked;
    /**
     * Holds the last URL sent, so calling again with the same URL sends nothing.
     */
    private String lastPageUrl;

    /**
     * Holds the shared request prefix. cookieBufferLength marks where it ends, so each hit
     * truncates back to it before adding its own parameters.
     */
    private StrBuilder cookieBuffer;
    private int cookieBufferLength;

    /**
     * True from the moment a request starts until onCallback runs. While it is true,
     * parseTimestamp sends nothing.
     */
    private boolean sending;
    private String accountId;
    private String domainName;

    public AnalyticsTracker(String accountId, String domain) {
        instance = this;
        this.accountId = accountId;
        // An empty domain becomes null, so buildRequest leaves out the utmhn parameter.
        this.domainName = nullIfEmpty(domain);
    }

    private static String nullIfEmpty(String value) {
        return (value != null && value.length() == 0) ? null : value;
    }

    /**
     * Returns false and writes nothing unless a page has been tracked. Otherwise it writes a zero
     * marker byte and then the fields in the order readState reads them.
     */
    public final boolean writeState(DataStream stream) {
        boolean written = false;
        if (this.pageTracked) {
            stream.writeByte(0);
            stream.writeInt(this.sessionId);
            stream.writeInt(this.visitCount);
            stream.writeLong(this.firstVisitTime);
            // currentVisitTime goes into the slot that readState loads into previousVisitTime, so
            // this visit becomes the previous one next session.
            stream.writeLong(this.currentVisitTime);
            stream.writeLong(this.campaignTime);
            stream.writeInt(this.campaignVisitCount);
            stream.writeInt(this.campaignCount);
            stream.writeUTF(this.campaignCookie);
            written = true;
        }
        return written;
    }

    /**
     * A null stream means there is no saved state. Only sessionId is seeded, and the other
     * counters keep their current values.
     */
    public final void readState(DataStream stream) {
        if (stream == null) {
            this.sessionId = crc32Utf8(Platform.getUdid()) & 0x7fffffff;
        } else {
            try {
                // Skips the marker byte without checking its value.
                stream.readByte();
                this.sessionId = stream.readInt();
                this.visitCount = stream.readInt();
                this.firstVisitTime = stream.readLong();
                this.previousVisitTime = stream.readLong();
                this.campaignTime = stream.readLong();
                this.campaignVisitCount = stream.readInt();
                this.campaignCount = stream.readInt();
                this.campaignCookie = nullIfEmpty(stream.readUTF());
            } catch (Exception ex) {
                try {
                    this.resetState();
                } catch (Exception e2) {
                    this.resetState();
                }
            }
        }
    }

    private void resetState() {
        this.sessionId = crc32Utf8(Platform.getUdid()) & 0x7fffffff;
        this.visitCount = 0;
        this.firstVisitTime = 0L;
        this.previousVisitTime = 0L;
        this.campaignTime = 0L;
        this.campaignVisitCount = 0;
        this.campaignCount = 0;
        this.campaignCookie = null;
    }

    /**
     * Starts a new visit. The referrer becomes the campaign source: "direct" if it is absent or
     * empty, the whole referrer if it has no '=', and otherwise its utm_source value, falling back
     * to "direct" if that value is missing or empty. Example: "a=1&utm_source=play" gives "play".
     * When GameView.ready is set, keyword is replaced with "trial".
     */
    public static void isBackupFile(String keyword) {
        String referrer = Platform.getInstallReferrer();
        String source;
        if (referrer != null && referrer.length() > 0) {
            if (referrer.indexOf(61) != -1) {
                // Pick the utm_source value out of the query-style referrer
                int length = referrer.length();
                int keyLen = "utm_source".length();
                int i = 0;
                String value = null;
                while (true) {
                    // The key is tested only where a parameter starts (index 0 or just after '&').
                    // A key that ends the string or is followed by '&' gives an empty value. A key
                    // followed by any other character, as in "utm_sourcex=1", is not a match, and
                    // the search moves on.
                    if (referrer.startsWith("utm_source", i)) {
                        if (i + keyLen == length) {
                            value = "";
                            break;
                        }

                        char next = referrer.charAt(i + keyLen);
                        if (next != '&') {
                            if (next == '=') {
                                // Trace for "a=1&utm_source=play": the match is at i=4, so
                                // start=15. No '&' follows, so end becomes the length, 19, and the
                                // value is "play".
                                int start = i + keyLen + 1;
                                int end = referrer.indexOf(38, start);
                                if (end == -1) end = length;
                                if (start == end) {
                                    value = "";
                                    break;
                                }

                                value = referrer.substring(start, end);
                                break;
                            }

                            i += keyLen;
                        } else {
                            value = "";
                            break;
                        }
                    }

                    // Jumps to the next parameter after '&'. When none is left, indexOf returns
                    // -1, i becomes 0, and the search ends with null.
                    i = referrer.indexOf(38, i) + 1;
                    if (i == 0) {
                        value = null;
                        break;
                    }
                }

                source = value;
                if (value == null || value.length() <= 0) {
                    source = "direct";
                }
            } else {
                source = referrer;
            }
        } else {
            source = "direct";
        }

        String medium = GameView.getVendor();
        String content = GameView.getTitle();
        if (GameView.ready) keyword = "trial";
        AnalyticsTracker tracker = instance;
        StrBuilder builder = new StrBuilder();
        builder.appendObject("utmcsr=").appendObject(medium);
        builder.appendObject("|utmccn=").appendObject(source);
        builder.appendObject("|utmcmd=").appendObject(content);
        if (keyword != null) builder.appendObject("|utmctr=").appendObject(keyword);
        if ("hd" != null) builder.appendObject("|utmcct=").appendObject("hd");
        tracker.campaignParams = builder.toString();

        // If a visit has already started in this process, a campaign change is recorded now,
        // before visitCount is incremented.
        if (tracker.currentVisitTime != 0L)
            tracker.timestampOf(Platform.now() / 1000L);
        if (tracker.cookieBuffer != null)
            tracker.cookieBufferLength = tracker.buildRequest(tracker.cookieBuffer);
        AnalyticsTracker current = instance;
        ++current.visitCount;
        long timestamp = Platform.now() / 1000L;
        // On the very first visit, first and previous time are both set to now.
        if (current.firstVisitTime == 0L) {
            current.firstVisitTime = timestamp;
            current.previousVisitTime = timestamp;
        }
        current.currentVisitTime = timestamp;
        // Records the campaign for this visit. If campaignParams equals the stored cookie, nothing
        // changes.
        current.timestampOf(timestamp);
    }

    /**
     * Only when campaignParams differs from the stored cookie does it record a new campaign: the
     * time, the current visitCount and one more in campaignCount. So campaignCount counts changes
     * between successive campaigns, not visits.
     */
    private void timestampOf(long newTime) {
        if (!Platform.equalsNullSafe(this.campaignCookie, this.campaignParams)) {
            this.campaignTime = newTime;
            this.campaignVisitCount = this.visitCount;
            ++this.campaignCount;
            this.campaignCookie = this.campaignParams;
        }
    }

    /**
     * Sends a hit only for a non-null URL that differs from the last one sent. It also needs a
     * visit started by isBackupFile, no request in flight, and tracking enabled on the platform.
     */
    public final void parseTimestamp(String url) {
        if (url != null
                && this.currentVisitTime != 0L
                && !this.sending
                && !Platform.equalsNullSafe(this.lastPageUrl, url)
                && Platform.isTrackingEnabled()) {
            this.lastPageUrl = url;
            this.pageTracked = true;
            if (this.cookieBuffer == null) {
                this.cookieBuffer = new StrBuilder(512);
                this.cookieBufferLength = this.buildRequest(this.cookieBuffer);
            }

            // Cuts the buffer back to the prefix, dropping the previous hit's utmn and utmp.
            this.cookieBuffer.setLength(this.cookieBufferLength);
            long timestamp = Platform.now();
            // The per-hit number is the low 32 bits of the current millisecond time with the sign
            // bit cleared.
            int randomId = (int) timestamp & 0x7fffffff;
            StrBuilder builder = this.cookieBuffer.appendObject("&utmn=");
            NumberUtils.appendInt(builder, randomId);
            String pageUrlStr = CacheUtils.urlEncode(url);
            this.cookieBuffer.appendObject("&utmp=").appendObject(pageUrlStr);
            String requestUrl = this.cookieBuffer.toString();
            // The user agent is built once, as "Title/Version" plus part of the platform agent,
            // and then reused.
            if (this.userAgent == null) {
                StrBuilder sb = new StrBuilder();
                sb.appendObject(GameView.getTitle()).appendObject("/").appendObject(GameView.getVersion());
                String platformAgent = Platform.getUserAgent();
                if (platformAgent != null) {
                    // Appends the user agent from its first space onward. A space at index 0, or
                    // no space at all, adds nothing.
                    int start = platformAgent.indexOf(32);
                    if (start > 0) sb.appendRange(platformAgent, start, platformAgent.length());
                }

                this.userAgent = sb.toString();
            }

            // Set before the transfer starts, so a call made before onCallback runs is refused.
            this.sending = true;
            HttpRequest request = HttpRequest.createGetRequest(requestUrl, null, 0);
            request.setUserAgent(this.userAgent);
            HttpTransfer response = Platform.createTransfer(request, new HttpResponse());
            response.addListener(instance);
            response.start();
        }
    }

    /**
     * Clears output, writes the full request prefix into it and returns the prefix length.
     * Example: sessionId 123, times 1000, 1000 and 2000, and 2 visits give
     * "__utma=1.123.1000.1000.2000.2;". The cookie string is URL-encoded and then placed in utmcc.
     */
    private int buildRequest(StrBuilder output) {
        String cookie = this.campaignCookie;

        StrBuilder sb = new StrBuilder();
        sb.appendObject("__utma=");
        sb.appendUnchecked('1').appendUnchecked('.');
        NumberUtils.appendLong(sb, this.sessionId);
        sb.appendUnchecked('.');
        NumberUtils.appendLong(sb, this.firstVisitTime);
        sb.appendUnchecked('.');
        NumberUtils.appendLong(sb, this.previousVisitTime);
        sb.appendUnchecked('.');
        NumberUtils.appendLong(sb, this.currentVisitTime);
        sb.appendUnchecked('.');
        NumberUtils.appendInt(sb, this.visitCount);
        sb.appendUnchecked(';');
        if (cookie != null) {
            sb.appendObject("+__utmz=");
            sb.appendUnchecked('1').appendUnchecked('.');
            NumberUtils.appendLong(sb, this.campaignTime);
            sb.appendUnchecked('.');
            NumberUtils.appendInt(sb, this.campaignVisitCount);
            sb.appendUnchecked('.');
            NumberUtils.appendInt(sb, this.campaignCount);
            sb.appendUnchecked('.');
            sb.appendObject(cookie).appendUnchecked(';');
        }

        cookie = sb.toString();
        int width = Platform.getViewWidth();
        int height = Platform.getViewHeight();
        output.clear();
        // The radiant.analytics system property overrides the base URL.
        output.appendObject(System.getProperty("radiant.analytics", "http://www.google-analytics.com/__utm.gif"));
        output.appendObject("?utmwv=4.8.1ma");
        output.appendObject("&utmcs=UTF-8");
        StrBuilder builder = output.appendObject("&utmsr=");
        NumberUtils.appendInt(builder, width);
        // Writes the screen size as width x height, for example "800x480".
        NumberUtils.appendInt(builder.appendUnchecked('x'), height);
        output.appendObject("&utmul=").appendObject(GameView.getLanguage());
        output.appendObject("&utmac=").appendObject(this.accountId);
        if (this.domainName != null) output.appendObject("&utmhn=").appendObject(this.domainName);
        cookie = CacheUtils.urlEncode(cookie);
        output.appendObject("&utmcc=").appendObject(cookie);
        return output.length();
    }

    @Override
    public final void onCallback(int resultCode, Object source, Object data) {
        ((HttpTransfer) source).getResponse();
        this.sending = false;
    }

    /**
     * Hashes the UTF-8 bytes with CacheUtils.crc32.
     */
    private static int crc32Utf8(String str) {
        byte[] bytes = TextUtil.encodeUtf8(str);
        return CacheUtils.crc32(bytes, 0, bytes.length);
    }
}
