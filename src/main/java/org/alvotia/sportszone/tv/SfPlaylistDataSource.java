package org.alvotia.sportszone.tv;

import android.net.Uri;
import android.util.Log;

import static androidx.media3.common.C.RESULT_END_OF_INPUT;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HLS data source for "Source One" feeds.
 *
 * <p>The real segment/variant URL is hidden behind a decoy URL, percent-encoded after a
 * {@code #sf=} marker.
 *
 * <p>Two URL shapes carry this marker:
 * <ol>
 *   <li>Playlist lines (one per line) -- the segment row.</li>
 *   <li>{@code URI="…"} attributes in tag lines.</li>
 * </ol>
 *
 * <p>This data source proxies the playlist responses: it replaces
 * every {@code …#sf=&lt;encoded&gt;} URL with the unwrapped target so Media3 sees clean
 * URLs, and requests for marked URLs go to the real target.
 */
public final class SfPlaylistDataSource implements DataSource {

    private static final String TAG = "SfPlaylist";

    /**
     * Playlists longer than 1 MiB are cut here, and the rest is never read.
     */
    private static final int MAX_PLAYLIST_BYTES = 1024 * 1024;

    /**
     * The marker starts with '#', so in a URI it falls in the fragment.
     */
    private static final String MARK = "#sf=";

    /** Matches the {@code URI="..."} value inside an HLS attribute list. */
    private static final Pattern URI_ATTR = Pattern.compile("URI=\"([^\"]*)\"");

    private final DataSource upstream;
    private boolean opened;

    /** Rewritten playlist body + read cursor, set after {@link #open(DataSpec)}. */
    private byte[] body;
    private int bodyPos;
    private boolean rewritten;

    public SfPlaylistDataSource(DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        body = null;
        bodyPos = 0;
        rewritten = false;
        opened = true;

        // Point requests for a marked decoy URL at the real target before opening upstream.
        DataSpec ds = swapDecoyRequest(dataSpec);

        // The swapped spec is used from here on, for the playlist test and as the base for
        // relative targets.
        long length = upstream.open(ds);

        // Non-playlists and ranged reads pass through with the upstream length.
        if (!isPlaylist(ds.uri) || ds.position != 0) {
            return length;
        }

        byte[] raw = readUpstreamLimited(MAX_PLAYLIST_BYTES);
        String text = new String(raw, StandardCharsets.UTF_8);
        if (!text.contains(MARK)) {
            // No hidden segments -- pass through untouched.
            body = raw;
            bodyPos = 0;
            // The reported length is the buffered size, not the upstream value.
            return body.length;
        }

        String rewrittenText = rewritePlaylist(text, ds.uri != null ? ds.uri.toString() : "");
        body = rewrittenText.getBytes(StandardCharsets.UTF_8);
        bodyPos = 0;
        rewritten = true;
        // A marker can survive, for example in a tag line outside any URI attribute. It is only
        // logged.
        if (rewrittenText.contains(MARK)) {
            Log.w(TAG, "Source One playlist still has a hidden segment link");
        }
        Log.i(TAG, "Swapped Source One decoy image links for the video links (" + body.length
                + " bytes)");
        return body.length;
    }

    @Override
    public int read(byte[] target, int offset, int length) throws IOException {
        if (body != null) {
            // Once buffered, only the body is served. Upstream is never read again, even if the
            // body was cut at the cap.
            if (bodyPos >= body.length) {
                return RESULT_END_OF_INPUT;
            }
            int n = Math.min(length, body.length - bodyPos);
            System.arraycopy(body, bodyPos, target, offset, n);
            bodyPos += n;
            return n;
        }
        return upstream.read(target, offset, length);
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        Map<String, List<String>> h = upstream.getResponseHeaders();
        // An unmarked playlist keeps the upstream headers unchanged, including Content-Length.
        if (!rewritten || h == null || h.isEmpty()) {
            return h;
        }
        Map<String, List<String>> out = new HashMap<>();
        boolean typeSet = false;
        for (Map.Entry<String, List<String>> e : h.entrySet()) {
            String k = e.getKey();
            if (k != null && k.equalsIgnoreCase("Content-Length")) {
                continue; // stale after we rewrote the body
            }
            if (k != null && k.equalsIgnoreCase("Content-Type")) {
                out.put(k, Collections.singletonList("application/vnd.apple.mpegurl"));
                typeSet = true;
                continue;
            }
            out.put(k, e.getValue());
        }
        // Content-Type is added even when upstream sent none.
        if (!typeSet) {
            out.put("Content-Type", Collections.singletonList("application/vnd.apple.mpegurl"));
        }
        return out;
    }

    @Override
    public void close() throws IOException {
        body = null;
        bodyPos = 0;
        rewritten = false;
        if (opened) {
            opened = false;
            upstream.close();
        }
    }

    /**
     * If the requested URI carries the {@code #sf=} marker, rewrite the {@link DataSpec} to
     * point at the real target URL. Other URLs pass through unchanged.
     */
    private DataSpec swapDecoyRequest(DataSpec dataSpec) {
        if (dataSpec == null || dataSpec.uri == null) {
            return dataSpec;
        }
        String raw = dataSpec.uri.toString();
        if (!raw.contains(MARK)) {
            return dataSpec;
        }
        String real = realTarget(raw, raw);
        // The swap is skipped unless decoding produced a different absolute URL. Passing raw as
        // the base resolves relative targets against the decoy URL.
        if (real == null || real.isEmpty() || real.equals(raw) || !real.contains("://")) {
            return dataSpec;
        }
        Log.i(TAG, "Segment request uses the video link, not the decoy image");
        // Position and length stay, so a range on the decoy request applies to the target.
        return dataSpec.buildUpon()
                .setUri(Uri.parse(real))
                .build();
    }

    private byte[] readUpstreamLimited(int max) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        while (out.size() < max) {
            // A read never asks for more than the remaining room, so the result is at most max
            // bytes.
            int n = upstream.read(chunk, 0, Math.min(chunk.length, max - out.size()));
            if (n == RESULT_END_OF_INPUT) {
                break;
            }
            // A zero-length read is also treated as end of input.
            if (n <= 0) {
                break;
            }
            out.write(chunk, 0, n);
        }
        return out.toByteArray();
    }

    private static boolean isPlaylist(Uri uri) {
        if (uri == null) {
            return false;
        }
        String path = uri.getPath();
        if (path != null && path.toLowerCase().contains(".m3u8")) {
            return true;
        }
        // The path check ignores query strings, so the whole URI is checked too. The fragment is
        // cut first, so ".m3u8" inside a #sf= value does not count.
        String whole = uri.toString().toLowerCase();
        int hash = whole.indexOf('#');
        String base = hash >= 0 ? whole.substring(0, hash) : whole;
        return base.contains(".m3u8");
    }

    /**
     * Rewrite every {@code …#sf=&lt;encoded real URL&gt;} in a playlist body so segment URLs and
     * {@code URI="…"} attribute values carry the real target instead.
     */
    static String rewritePlaylist(String body, String baseUri) {
        // Splits on LF or CRLF. The -1 limit keeps trailing empty lines. Output always uses LF, so
        // "a\r\nb\r\n" gives "a\nb\n".
        String[] lines = body.split("\\r?\\n", -1);
        StringBuilder out = new StringBuilder(body.length() + 64);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) {
                out.append('\n');
            }
            out.append(rewriteLine(lines[i], baseUri));
        }
        // The result always ends with a newline. A body that already ended with one yields an
        // empty last line, and no extra newline is added.
        if (out.length() == 0 || out.charAt(out.length() - 1) != '\n') {
            out.append('\n');
        }
        return out.toString();
    }

    private static String rewriteLine(String line, String baseUri) {
        String trimmed = line.trim();
        // Blank and '#' lines only get their URI="..." values rewritten.
        if (trimmed.isEmpty() || trimmed.startsWith("#")) {
            if (!line.contains("URI=\"") || !line.contains(MARK)) {
                return line;
            }
            StringBuffer sb = new StringBuffer();
            Matcher m = URI_ATTR.matcher(line);
            while (m.find()) {
                String inner = m.group(1);
                String rewritten = inner.contains(MARK) ? realTarget(inner, baseUri) : inner;
                // quoteReplacement is required because decoded URLs may contain '$' or '\'.
                m.appendReplacement(sb, "URI=\"" + Matcher.quoteReplacement(rewritten) + "\"");
            }
            m.appendTail(sb);
            return sb.toString();
        }
        if (!trimmed.contains(MARK)) {
            return line;
        }
        // A marked segment line is replaced by the target, and its surrounding whitespace is
        // dropped.
        return realTarget(trimmed, baseUri);
    }

    /**
     * Resolve the real URL encoded after {@code #sf=}. The percent-decoded value may be
     * absolute, protocol-relative or relative to the playlist URL.
     */
    static String realTarget(String marked, String baseUri) {
        if (marked == null || marked.isEmpty()) {
            // Null gives "" and empty gives empty.
            return marked == null ? "" : marked;
        }
        int hash = marked.indexOf(MARK);
        // Without a marker, the whole trimmed string is used as the reference.
        String decoded = hash >= 0
                ? percentDecode(marked.substring(hash + MARK.length()).trim())
                : marked.trim();
        // Protocol-relative targets always get https, whatever the base scheme.
        if (decoded.startsWith("//")) {
            return "https:" + decoded;
        }
        if (decoded.startsWith("http://") || decoded.startsWith("https://")) {
            return decoded;
        }
        return resolve(baseUri, decoded);
    }

    private static String resolve(String baseUri, String ref) {
        String base = baseUri == null ? "" : baseUri;
        int hash = base.indexOf('#');
        if (hash >= 0) {
            base = base.substring(0, hash);
        }
        try {
            URL baseUrl = new URL(base);
            return new URL(baseUrl, ref).toString();
        } catch (Exception e) {
            return ref;
        }
    }

    private static String percentDecode(String value) {
        try {
            // Each '+' is protected as %2B so it stays a literal '+' rather than a space. For
            // example, "a+b%2Fc" gives "a+b/c".
            return URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /** {@link DataSource.Factory} wrapping a base factory and unwrapping {@code #sf=}
     * URLs from any HLS playlist passed through it. */
    public static final class Factory implements DataSource.Factory {

        private final DataSource.Factory upstreamFactory;

        public Factory(DataSource.Factory upstreamFactory) {
            this.upstreamFactory = upstreamFactory;
        }

        @Override
        public DataSource createDataSource() {
            return new SfPlaylistDataSource(upstreamFactory.createDataSource());
        }
    }
}
