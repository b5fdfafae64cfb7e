/*
 * Serves classpath resources under /hls from a loopback HTTP server on a free port, and segment
 * answers can be held back. It also fakes the decoder and network state that ExoPlayer needs under
 * Robolectric. Each instance owns one server with its own pool of handler threads, and close
 * releases any held segments before stopping it. The static helpers change process-wide
 * Robolectric shadows, so installVideoDecoder must run before the codec list is first read.
 */
package com.app.sastrafilm.sastra_film_mobile_app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.Surface;

import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * The stream of shared/hls served from 127.0.0.1 on an ephemeral port, and the device's part that
 * Robolectric lacks: a video decoder and a validated network.
 */
final class TestMedia implements AutoCloseable {
    private static final String DECODER = "test.video.avc.decoder";
    private final HttpServer server;
    /**
     * Starts at count zero, so await returns at once until holdSegments swaps in a closed latch;
     * volatile so handler threads see the swap.
     */
    private volatile CountDownLatch segmentGate = new CountDownLatch(0);

    TestMedia() throws IOException {
        // Port 0 asks for a free ephemeral port, which url reads back; a backlog of 0 uses the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path, such as /master.m3u8, is looked up as-is under the /hls resource
            // folder.
            String name = exchange.getRequestURI().getPath();
            try (InputStream in = TestMedia.class.getResourceAsStream("/hls" + name)) {
                if (in == null) {
                    // A length of -1 sends no body.
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                if (name.endsWith(".ts")) {
                    // Only .ts segments wait, while playlists are answered at once; after 30 s the
                    // wait ends and the segment is sent anyway, because the await result is not
                    // checked.
                    segmentGate.await(30, TimeUnit.SECONDS);
                }
                byte[] body = in.readAllBytes();
                // The body length is known, so a fixed-length response is sent.
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the exchange is closed without a response.
                Thread.currentThread().interrupt();
            } finally {
                exchange.close();
            }
        });
        // A cached pool lets held segment requests block without stalling the playlist requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    /** Holds the answers to segment requests until releaseSegments. */
    void holdSegments() {
        // A new latch each time, so one releaseSegments frees every request waiting on it.
        segmentGate = new CountDownLatch(1);
    }

    void releaseSegments() {
        segmentGate.countDown();
    }

    @Override
    public void close() {
        // Releases held requests first, so their threads don't sit out the 30 s wait, then stops
        // at once.
        releaseSegments();
        server.stop(0);
    }

    /**
     * A video/avc decoder that copies input to output, so ExoPlayer selects the video track. Call
     * it before anything reads the codec list, which Android keeps once read.
     */
    static void installVideoDecoder() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 36);
        // Declares AVC baseline and constrained baseline at level 5.1 in flexible YUV, so
        // ExoPlayer finds a decoder for the stream's video.
        MediaCodecInfo info = MediaCodecInfoBuilder.newBuilder()
                .setName(DECODER)
                .setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setIsEncoder(false)
                        .setProfileLevels(new CodecProfileLevel[] {
                                profileLevel(CodecProfileLevel.AVCProfileBaseline),
                                profileLevel(CodecProfileLevel.AVCProfileConstrainedBaseline)})
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .build())
                .build();
        ShadowMediaCodecList.addCodec(info);
        // Input and output buffers of 100,000 bytes each.
        ShadowMediaCodec.addDecoder(DECODER, new ShadowMediaCodec.CodecConfig(100_000, 100_000,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        // Copies the bytes through unchanged, so nothing is actually decoded.
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        // Reports the same flexible YUV color format in the configured format that
                        // the capabilities above declare.
                        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, CodecCapabilities.COLOR_FormatYUV420Flexible);
                    }
                }));
        // ExoPlayer caches decoder lookups, so the cache is cleared for the new decoder to be
        // found.
        MediaCodecUtil.clearDecoderInfoCache();
    }

    private static CodecProfileLevel profileLevel(int profile) {
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = CodecProfileLevel.AVCLevel51;
        return profileLevel;
    }

    /** An active network that ExoPlayer's download requirements take as validated and unmetered. */
    static void validateNetwork(Context context) {
        // Gives the active network Wi-Fi transport plus the internet, validated and not-metered
        // capabilities.
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }
}
