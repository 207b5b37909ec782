/*
 * Robolectric tests for hot update, the PNG cache and sound playback, driven through
 * MergedJsBridge against a local FileServer. Before each test a fresh activity and server are made
 * and AudioDevice.PLAYERS is emptied, and the server is closed afterwards. A hot update runs in
 * order: clean, then download or save files, then queue moves and deletes, then apply, which puts
 * the files in activity.webCacheDir. encrypt builds ENC3 input by calling AssetDecryptor's private
 * seed function and PRNG through reflection, so AssetDecryptor.process can reverse what the sound
 * tests serve.
 */
package com.fenvitra.bcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.WebResourceResponse;

import com.fenvitra.bridge.gen.MergedJsBridge;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Hot update, PNG cache and sound jobs (J13-J15) from the page. */
@RunWith(RobolectricTestRunner.class)
public class DjHotUpdateSoundTest {
    private DjMainActivity activity;
    private MergedJsBridge bridge;
    private FileServer server;

    /**
     * Emptying PLAYERS makes the player numbers awaitPlayer uses count from this test only.
     */
    @Before
    public void startApp() throws Exception {
        activity = DjAppHost.start();
        bridge = DjAppHost.bridge(activity);
        server = new FileServer();
        AudioDevice.PLAYERS.clear();
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * Recorded page scripts are cleared first, so an earlier download's answer cannot satisfy the
     * wait. The answer carries tag, path and code.
     */
    private JsonObject download(String tag, String url, String path) throws Exception {
        PageRecorder.SCRIPTS.clear();
        assertTrue(bridge.hotUpdate_downloadFile(tag, url, path));
        return JsonParser.parseString(DjAppHost.awaitPageAnswer("downloadHotUpdateFile", 5000)).getAsJsonObject();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void hotUpdateReplacesTheGameFiles() throws Exception {
        server.files.put("/v2/rxlq.html", "<html>v2</html>".getBytes(StandardCharsets.UTF_8));
        File web = new File(activity.webCacheDir);
        Files.createDirectories(web.toPath());
        Files.write(new File(web, "old.js").toPath(), new byte[]{1});
        String page = "file://" + activity.webCacheDir + "/rxlq.html";
        // Before the update the page URL gets a response from serve, and after apply it must
        // answer null, meaning the page is read from disk.
        assertTrue(DjAppHost.serve(activity, page) != null);

        assertTrue(bridge.hotUpdate_clean());
        JsonObject answer = download("t1", server.url("/v2/rxlq.html"), "rxlq.html");
        assertTrue(bridge.hotUpdate_saveTextToFile("{\"v\":2}", "conf/version.json"));
        bridge.hotUpdate_pushMoveFileAtApply("rxlq.html");
        bridge.hotUpdate_pushMoveFileAtApply("conf/version.json");
        // Moves and deletes are queued here and take effect in hotUpdate_applyHotUpdateFile.
        bridge.hotUpdate_pushDeleteFileAfterApply("old.js");

        assertEquals("t1", answer.get("tag").getAsString());
        assertEquals("rxlq.html", answer.get("path").getAsString());
        assertEquals(0, answer.get("code").getAsInt());
        assertTrue(bridge.hotUpdate_applyHotUpdateFile());
        assertEquals("<html>v2</html>", read(new File(web, "rxlq.html")));
        assertEquals("{\"v\":2}", read(new File(web, "conf/version.json")));
        assertFalse(new File(web, "old.js").exists());
        assertNull("the page now comes from disk", DjAppHost.serve(activity, page));
    }

    @Test
    public void hotUpdateFailuresAndEscapingPaths() throws Exception {
        assertTrue(bridge.hotUpdate_clean());
        // code 2 answers a file the server lacks, and code 1 answers a server that cannot be
        // reached.
        assertEquals(2, download("missing", server.url("/v2/none.js"), "none.js").get("code").getAsInt());
        int closedPort;
        // Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
        // so the download connection fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(1, download("down", "http://127.0.0.1:" + closedPort + "/a.js", "a.js").get("code").getAsInt());

        // Paths that climb out of the update area are refused at once for download and save. A
        // climbing move makes apply return false, and nothing lands in the files dir.
        assertFalse(bridge.hotUpdate_downloadFile("out", server.url("/a.js"), "../escape.js"));
        assertFalse(bridge.hotUpdate_saveTextToFile("x", "../../escape.txt"));
        assertTrue(bridge.hotUpdate_saveTextToFile("x", "ok.txt"));
        bridge.hotUpdate_pushMoveFileAtApply("../../../escape.txt");
        assertFalse(bridge.hotUpdate_applyHotUpdateFile());
        assertFalse(new File(activity.getFilesDir(), "escape.txt").exists());
    }

    @Test
    public void missingPngIsFetchedFromTheHotBaseUrlCachedAndPruned() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 7};
        server.files.put("/res/img/a.png", png);
        bridge.setupHotBaseUrl(server.url("/res"));
        String url = "file://" + activity.webCacheDir + "/img/a.png";

        // img/a.png does not exist under the web cache, so it is fetched from the hot base URL
        // plus the same relative path and stored in djPngCache.
        WebResourceResponse served = DjAppHost.serve(activity, url);

        assertEquals("image/png", served.getMimeType());
        assertArrayEquals(png, DjAppHost.readAll(served.getData()));
        File cached = new File(activity.getFilesDir(), "djPngCache/rxlq/img/a.png");
        assertArrayEquals(png, Files.readAllBytes(cached.toPath()));
        // With the server emptied, the second read must come from the cached copy.
        server.files.clear();
        assertArrayEquals(png, DjAppHost.readAll(DjAppHost.serve(activity, url).getData()));
        // A PNG found neither in the cache nor on the server gives no response (null).
        assertNull(DjAppHost.serve(activity, "file://" + activity.webCacheDir + "/img/none.png"));

        // Pruning keeps cached PNGs whose relative paths are on the JSON whitelist and deletes the
        // rest.
        bridge.prunePngCacheByWhitelist("[\"img/a.png\"]");
        assertTrue(cached.exists());
        bridge.prunePngCacheByWhitelist("[]");
        assertFalse(cached.exists());
    }

    /** An ENC3 file as documented at the top of AssetDecryptor, made with its seed and PRNG. */
    static byte[] encrypt(byte[] plain, String password) throws Exception {
        // Seeding the PRNG from the password and the plain length reproduces the key stream
        // AssetDecryptor derives for the same input.
        Method seed = AssetDecryptor.class.getDeclaredMethod("deriveSeed", String.class, int.class);
        seed.setAccessible(true);
        Class<?> prngClass = Class.forName("com.fenvitra.bcm.AssetDecryptor$FastPRNG");
        Constructor<?> newPrng = prngClass.getDeclaredConstructor(int.class);
        newPrng.setAccessible(true);
        Object prng = newPrng.newInstance((Integer) seed.invoke(null, password, plain.length));
        Method nextInt = prngClass.getDeclaredMethod("nextInt", int.class);
        Method nextUint32 = prngClass.getDeclaredMethod("nextUint32");
        int n = plain.length;
        // The chunk count grows with size. The 3001-byte audio gets 16 chunks of 3001/16 = 187
        // bytes, covering 2992 bytes and leaving a 9-byte tail.
        int chunks = n < 1024 ? 4 : n < 65536 ? 16 : n < 1048576 ? 64 : 128;
        int size = n / chunks;
        int[] perm = new int[chunks];
        for (int i = 0; i < chunks; i++) perm[i] = i;
        // A Fisher-Yates shuffle of the chunk indexes, using the same nextInt draws the decryptor
        // must repeat.
        for (int i = chunks - 1; i > 0; i--) {
            int j = (Integer) nextInt.invoke(prng, i + 1);
            int t = perm[i]; perm[i] = perm[j]; perm[j] = t;
        }
        // One mask per chunk plus one for the tail, drawn after the shuffle, so the PRNG order is
        // the shuffle first and the masks second.
        int[] masks = new int[chunks + 1];
        for (int i = 0; i <= chunks; i++) masks[i] = (Integer) nextUint32.invoke(prng);
        byte[] out = new byte[8 + n];
        out[0] = 'E'; out[1] = 'N'; out[2] = 'C'; out[3] = '3';
        // The header is the ENC3 magic followed by the plain length as 4 little-endian bytes.
        for (int i = 0; i < 4; i++) out[4 + i] = (byte) (n >>> (8 * i));
        for (int i = 0; i < chunks; i++) {
            for (int j = 0; j < size; j++) {
                // Output chunk i holds plain chunk perm[i], XORed with that chunk's mask. The
                // mask's bytes are used low to high and repeat every 4 bytes, so for j = 5 the
                // shift is 8 and the second byte is used.
                out[8 + i * size + j] = (byte) (plain[perm[i] * size + j] ^ (masks[perm[i]] >>> ((j & 3) * 8)));
            }
        }
        // Bytes past the last full chunk stay in place and use masks[chunks], with byte positions
        // counted from the start of the tail.
        for (int k = chunks * size; k < n; k++) {
            out[8 + k] = (byte) (plain[k] ^ (masks[chunks] >>> (((k - chunks * size) & 3) * 8)));
        }
        return out;
    }

    private static byte[] audio() {
        // 3001 bytes of a fixed pattern that begins with an ID3 tag, large enough to have both
        // full chunks and a tail.
        byte[] audio = new byte[3001];
        for (int i = 0; i < audio.length; i++) audio[i] = (byte) (i * 31 + 7);
        audio[0] = 'I'; audio[1] = 'D'; audio[2] = '3';
        return audio;
    }

    private AudioDevice awaitPlayer(int count) throws Exception {
        // Waits until the count-th player exists and has reached STARTED, then returns it.
        DjAppHost.await("player " + count + " did not start", 5000, () -> AudioDevice.PLAYERS.size() >= count
                && AudioDevice.PLAYERS.get(count - 1).getState() == ShadowMediaPlayer.State.STARTED);
        return AudioDevice.PLAYERS.get(count - 1);
    }

    private void awaitStopped(String id) throws Exception {
        DjAppHost.await(id + " did not stop", 5000, () -> bridge.sound_checkIsStop(id));
    }

    @Test
    public void encryptedSoundFromHttpPlays() throws Exception {
        // AudioDevice.playable gets the plain audio, and the encrypted download of the same bytes
        // is then expected to play.
        AudioDevice.playable = audio();
        server.files.put("/snd/bgm.mp3", encrypt(audio(), "k3y"));
        bridge.sound_setSecretKey("k3y");

        String id = bridge.sound_play(server.url("/snd/bgm.mp3"), 1, 0);

        AudioDevice player = awaitPlayer(1);
        assertFalse(bridge.sound_checkIsStop(id));
        // A volume of 50000 must read back unchanged and show as 0.5 on the player's left channel.
        bridge.sound_setVolume(id, 50000);
        assertEquals(50000, bridge.sound_getVolume(id));
        assertEquals(0.5f, player.getLeftVolume(), 0.001f);
        // pause, resume and stop map to the player states PAUSED, STARTED and END, and after stop
        // sound_checkIsStop is true.
        bridge.sound_pause(id);
        assertEquals(ShadowMediaPlayer.State.PAUSED, player.getState());
        bridge.sound_resume(id);
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        bridge.sound_stop(id);
        assertTrue(bridge.sound_checkIsStop(id));
        assertEquals(ShadowMediaPlayer.State.END, player.getState());

        String again = bridge.sound_play(server.url("/snd/bgm.mp3"), 1, 0);
        awaitPlayer(2);
        // Playing the same URL again sends no new request. After the cache entries starting with
        // http are cleared, it is fetched again and the count reaches 2.
        assertEquals("a cached sound is not loaded again", 1, server.requests.get());
        bridge.sound_stop(again);
        bridge.sound_clearCacheWithPrefix("http");
        bridge.sound_play(server.url("/snd/bgm.mp3"), 1, 0);
        awaitPlayer(3);
        assertEquals(2, server.requests.get());
    }

    @Test
    public void encryptedSoundDoesNotPlayWithoutTheRightKey() throws Exception {
        AudioDevice.playable = audio();
        File local = new File(activity.getFilesDir(), "click.mp3");
        Files.write(local.toPath(), encrypt(audio(), "k3y"));
        // The file is shown to decrypt with k3y, so the failures below come from the key alone.
        assertArrayEquals(audio(), AssetDecryptor.process(Files.readAllBytes(local.toPath()), "k3y"));

        // With no key, and then with a wrong key, the sound must end stopped. The cache is cleared
        // between attempts so each play rereads the file.
        bridge.sound_setSecretKey(null);
        awaitStopped(bridge.sound_play(local.getAbsolutePath(), 1, 0));
        bridge.sound_setSecretKey("wrong");
        bridge.sound_clearCacheWithPrefix("");
        awaitStopped(bridge.sound_play(local.getAbsolutePath(), 1, 0));

        // Unencrypted audio plays even though the wrong key is still set.
        Files.write(local.toPath(), audio());
        bridge.sound_clearCacheWithPrefix("");
        bridge.sound_play(local.getAbsolutePath(), 1, 0);
        awaitPlayer(AudioDevice.PLAYERS.size() + 1);
    }
}
