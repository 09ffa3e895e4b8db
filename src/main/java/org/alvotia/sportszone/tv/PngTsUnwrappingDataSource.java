package org.alvotia.sportszone.tv;

import android.net.Uri;
import android.util.Log;

import static androidx.media3.common.C.RESULT_END_OF_INPUT;

import androidx.media3.common.C;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Strips a PNG wrapper from a response when MPEG-TS data follows the PNG IEND chunk.
 */
public final class PngTsUnwrappingDataSource implements DataSource {

    private static final String TAG = "PngTsUnwrap";
    private static final byte[] PNG_SIG = {
            (byte) 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A
    };
    private static final byte[] IEND = {0x49, 0x45, 0x4E, 0x44};
    /**
     * The check runs before each 256-byte read, so the buffer can grow to 8192 + 255 = 8447 bytes.
     */
    private static final int MAX_WRAPPER_BYTES = 8192;

    private final DataSource upstream;

    /**
     * Bytes already pulled from upstream during open. read() replays them before touching upstream
     * again.
     */
    private byte[] leftover;
    private int leftoverPos;
    private boolean unwrapped;
    private boolean opened;
    /** Bytes of the PNG wrapper stripped by the last open from position 0. */
    private int wrapperBytes;

    public PngTsUnwrappingDataSource(DataSource upstream) {
        this.upstream = upstream;
    }

    @Override
    public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        leftover = null;
        leftoverPos = 0;
        unwrapped = false;
        opened = true;

        // Positions count in unwrapped bytes: a resumed or ranged open first finds the wrapper at
        // the start of the response, then reads on from the position past it.
        if (dataSpec.position != 0) {
            open(dataSpec.buildUpon().setPosition(0).setLength(C.LENGTH_UNSET).build());
            upstream.close();
            leftover = null;
            long skip = unwrapped ? wrapperBytes : 0;
            return upstream.open(dataSpec.buildUpon().setPosition(dataSpec.position + skip).build());
        }
        long upstreamLen = upstream.open(dataSpec);

        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[256];
        int toff = -1;
        boolean sawPng = false;
        while (buf.size() < MAX_WRAPPER_BYTES) {
            int n = upstream.read(tmp, 0, tmp.length);
            if (n == RESULT_END_OF_INPUT) {
                break;
            }
            if (n > 0) {
                buf.write(tmp, 0, n);
            }
            byte[] snap = buf.toByteArray();
            // A decision needs the full 8-byte signature. Zero-byte reads just loop again.
            if (snap.length < 8) {
                continue;
            }
            // Not a PNG: everything buffered is replayed unchanged, and the upstream length
            // stands.
            if (!startsWithPng(snap)) {
                leftover = snap;
                leftoverPos = 0;
                return upstreamLen;
            }
            sawPng = true;
            toff = findMpegTsAfterPng(snap);
            if (toff >= 0) {
                break;
            }
        }

        byte[] all = buf.toByteArray();
        // Reached when input ended before 8 bytes arrived.
        if (!sawPng) {
            leftover = all;
            leftoverPos = 0;
            return upstreamLen;
        }
        // A PNG with no payload found before the cap or end of input is replayed whole, wrapper
        // included.
        if (toff < 0) {
            leftover = all;
            leftoverPos = 0;
            return upstreamLen;
        }

        unwrapped = true;
        wrapperBytes = toff;
        // For example, with toff 120 of 600 buffered bytes, 480 bytes are replayed. An upstream
        // length of 10000 is reported as 9880.
        leftover = Arrays.copyOfRange(all, toff, all.length);
        leftoverPos = 0;
        Log.d(TAG, "Stripped PNG wrapper, skipped " + toff + " bytes before MPEG-TS");
        if (upstreamLen == C.LENGTH_UNSET) {
            return C.LENGTH_UNSET;
        }
        return Math.max(0, upstreamLen - toff);
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (leftover != null && leftoverPos < leftover.length) {
            int n = Math.min(readLength, leftover.length - leftoverPos);
            System.arraycopy(leftover, leftoverPos, buffer, offset, n);
            leftoverPos += n;
            if (leftoverPos >= leftover.length) {
                leftover = null;
                leftoverPos = 0;
            }
            return n;
        }
        return upstream.read(buffer, offset, readLength);
    }

    @Override
    public Uri getUri() {
        return upstream.getUri();
    }

    @Override
    public Map<String, List<String>> getResponseHeaders() {
        Map<String, List<String>> h = upstream.getResponseHeaders();
        // Headers change only after unwrapping. Content-Length is dropped because it counts the
        // wrapper bytes.
        if (!unwrapped || h == null || h.isEmpty()) {
            return h;
        }
        Map<String, List<String>> out = new HashMap<>();
        for (Map.Entry<String, List<String>> e : h.entrySet()) {
            String k = e.getKey();
            if (k != null && k.equalsIgnoreCase("Content-Length")) {
                continue;
            }
            if (k != null && k.equalsIgnoreCase("Content-Type")) {
                out.put(k, Collections.singletonList("video/MP2T"));
                continue;
            }
            out.put(k, e.getValue());
        }
        return out;
    }

    @Override
    public void close() throws IOException {
        leftover = null;
        leftoverPos = 0;
        unwrapped = false;
        // The flag ensures upstream is closed once, even if close() is called twice.
        if (opened) {
            opened = false;
            upstream.close();
        }
    }

    private static boolean startsWithPng(byte[] data) {
        if (data == null || data.length < PNG_SIG.length) {
            return false;
        }
        for (int i = 0; i < PNG_SIG.length; i++) {
            if (data[i] != PNG_SIG[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the offset after the IEND type, its 4-byte CRC and any 0xFF padding, or -1. For
     * example, IEND at 50 starts the scan at 58. The first IEND match is used.
     */
    static int findMpegTsAfterPng(byte[] data) {
        if (!startsWithPng(data)) {
            return -1;
        }
        int iend = indexOf(data, IEND);
        if (iend < 0) {
            return -1;
        }
        // Skip the IEND type and its 4-byte CRC, then any 0xFF padding.
        int p = iend + IEND.length + 4;
        // The first non-0xFF byte is taken as the stream start. Its value is not checked.
        while (p < data.length && (data[p] & 0xff) == 0xff) {
            p++;
        }
        // Nothing after the padding gives -1, so open() keeps reading.
        if (p >= data.length) {
            return -1;
        }
        return p;
    }

    private static int indexOf(byte[] haystack, byte[] needle) {
        if (haystack.length < needle.length) {
            return -1;
        }
        outer:
        for (int i = 0; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    public static final class Factory implements DataSource.Factory {
        private final DataSource.Factory upstreamFactory;

        public Factory(DataSource.Factory upstreamFactory) {
            this.upstreamFactory = upstreamFactory;
        }

        @Override
        public DataSource createDataSource() {
            return new PngTsUnwrappingDataSource(upstreamFactory.createDataSource());
        }
    }
}
