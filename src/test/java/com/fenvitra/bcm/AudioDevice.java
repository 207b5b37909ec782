/*
 * Robolectric shadow of MediaPlayer that gives a byte data source media info only when its bytes
 * equal the test's playable array, and records every player that receives such a source.
 */
package com.fenvitra.bcm;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The host's audio device: it plays a byte source only when it holds the test's audio. */
@Implements(MediaPlayer.class)
public class AudioDevice extends ShadowMediaPlayer {
    static volatile byte[] playable;
    /**
     * Copy-on-write, so tests can iterate over it while players are still being added.
     */
    static final List<AudioDevice> PLAYERS = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void setDataSource(MediaDataSource source) throws IOException {
        ByteArrayOutputStream held = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads from the offset already copied until readAt returns 0 or less, so the whole source
        // is held before the comparison.
        while ((n = source.readAt(held.size(), buffer, 0, buffer.length)) > 0) {
            held.write(buffer, 0, n);
        }
        // When playable is null or different, no media info is added, so the shadow has nothing
        // registered for this source.
        if (Arrays.equals(held.toByteArray(), playable)) {
            // A duration of 1000 ms and no preparation delay.
            addMediaInfo(DataSource.toDataSource(source), new MediaInfo(1000, 0));
        }
        PLAYERS.add(this);
        super.setDataSource(source);
    }
}
