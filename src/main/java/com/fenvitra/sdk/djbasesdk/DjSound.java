/*
 * Plays sounds from in-memory bytes. play registers an entry under a generated id, then either
 * posts playback of cached bytes to the main thread or attaches the id to one background load per
 * url. A finished load stores its bytes in a byte-capped LRU cache and starts every waiting id on
 * the main thread; the prepared callback then applies seek, volume and the pause flag. Every
 * control call and player callback looks entries up in one map under one lock, so removing an
 * entry is what stops it. setResourceLoader must be called before play, or every load fails.
 */
package com.fenvitra.sdk.djbasesdk;

import android.app.Activity;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// sysc:SingletonClass
public class DjSound implements IDjSdkBase {

    static final String TAG = "DjSound";

    /** 音频缓存字节数上限（64M） */
    private static final long MAX_CACHE_BYTES = 64L * 1024 * 1024;

    private Activity mMainActivity = null;

    private static DjSound msInstance = null;

    // sysc:SingletonGet
    public static DjSound getInstance() {
        if (msInstance == null) {
            DjSound.msInstance = new DjSound();
        }

        return msInstance;
    }

    // sysc:SingletonConstructPrivate
    private DjSound() {
    }

    public void initSdk(Activity mainActivity, IOnInitSdkCallback callback) {
        this.mMainActivity = mainActivity;

        // Success is reported synchronously; nothing else is set up here.
        callback.onSuccess();
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// 播放／停止 //////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////
    private static class CSoundInfo {
        /**
         * Compared in _isUrlInUse, so cache bytes for this url are kept while this entry exists.
         */
        public final String url;
        public MediaPlayer mediaPlayer = null;
        /** MediaPlayer 是否已准备完毕（prepareAsync 回调后） */
        public boolean isPrepared = false;
        /** 暂停标记：准备完成时不直接 start */
        public boolean isPaused = false;
        /**
         * Counts finished passes when loopCount > 1; with loopCount 3 the player restarts after
         * completions 1 and 2 and is released after the third.
         */
        public int completionCount = 0;
        /**
         * 0 loops endlessly through setLooping; 1 and any other value below 2 play once; n > 1 is
         * replayed in onCompletion.
         */
        public int loopCount = 1;
        /**
         * Passed to seekTo (milliseconds) only when positive, once the player is prepared.
         */
        public int startTime = 0;
        /**
         * Range 0..1, applied to both channels at prepare time and by setVolume.
         */
        public float volume = 1.0f;

        public CSoundInfo(String url) {
            this.url = url;
        }
    }

    /** playerId 自增计数器 */
    private int playerIdGen = 0;

    /**
     * 播放器表。playerId -> CSoundInfo。
     * 移除即停止（无论当前处于加载中还是播放中）。
     */
    private final HashMap<String, CSoundInfo> mapPlayer = new HashMap<>();

    /**
     * 资源加载器：播放一律走此实现加载字节。为 null 时加载会失败。
     */
    private volatile IDjSoundResourceLoader mResourceLoader = null;

    /**
     * 音频缓存（字节级，真正持有字节的唯一持有者）。
     * LinkedHashMap accessOrder=true，按访问序排列，方便传统 LRU 最老端驱逐。
     */
    private final LinkedHashMap<String, byte[]> mCache =
            new LinkedHashMap<>(16, 0.75f, true);
    /** 缓存当前累计字节数 */
    private long mCacheBytes = 0;

    /**
     * 加载中任务：url -> LoadTask。
     * 同 url 只启动一次加载，多次播放挂到同一任务上，避免 I/O 翻倍/任务覆盖。
     */
    private final HashMap<String, LoadTask> mapLoading = new HashMap<>();

    /** 加载线程：使用 CachedThreadPool 可复用空闲线程，也能应对瞬时多个线程的情况 */
    private final ExecutorService mExecutor = Executors.newCachedThreadPool();
    /** 主线程 Handler：将结果（播放启动）切回主线程 */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** 全局锁：保护 mapPlayer / mapLoading / mCache 等所有关键状态 */
    private final Object mLock = new Object();

    /**
     * 注册资源加载器。加载在子线程中调用。
     * @param loader 加载器实例
     */
    public void setResourceLoader(IDjSoundResourceLoader loader) {
        this.mResourceLoader = loader;
    }

    public String play(String url, int loopCount, int startTime) {
        if (url == null || url.trim().isEmpty()) {
            Log.w(TAG, "url 为空，忽略播放");
            return null;
        }

        synchronized (mLock) {
            // The counter keeps ids distinct even when two plays fall in the same millisecond.
            String playerId = System.currentTimeMillis() + "_" + (playerIdGen++);
            CSoundInfo info = new CSoundInfo(url);
            info.loopCount = loopCount;
            info.startTime = startTime;

            // Registered before any load starts, so stop can cancel a play that is still loading;
            // every later step first checks that the id is still present.
            mapPlayer.put(playerId, info);

            // With access order on, this get also marks the url as most recently used.
            byte[] cached = mCache.get(url);
            if (cached != null) {
                // 命中缓存：切主线程直接创建播放器，无需加载
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // If the id is stopped before this runs, _startPlaybackChecked finds no
                        // entry and does nothing.
                        _startPlayback(playerId, cached);
                    }
                });
            } else {
                // 未命中：同 url 复用加载任务，首次才启动加载
                LoadTask task = mapLoading.get(url);
                // Only the first play of a url starts a load. The load thread removes the task
                // under the same lock, so an id added here is always seen by _onLoadDone, and a
                // play after removal starts a new load or hits the cache.
                if (task == null) {
                    task = new LoadTask(url);
                    mapLoading.put(url, task);
                    final LoadTask loading = task;
                    mExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            _doLoad(loading);
                        }
                    });
                }
                task.playerIds.add(playerId);
            }
            return playerId;
        }
    }

    // ---------------- 加载 ----------------

    /** 加载任务：同 url 合并等待 */
    private static class LoadTask {
        public final String url;
        public final List<String> playerIds = new ArrayList<>();
        public LoadTask(String url) { this.url = url; }
    }

    /**
     * 加载线程：同步读字节 → 入缓存 → 切主线程启动播放。
     */
    private void _doLoad(LoadTask task) {
        byte[] data = null;
        try {
            // The volatile field is read once so the whole load uses the same loader.
            IDjSoundResourceLoader loader = mResourceLoader;
            if (loader == null) {
                throw new IOException("未注册资源加载器，无法加载: " + task.url);
            }
            data = loader.load(task.url);
        } catch (Throwable e) {
            Log.w(TAG, "加载音频失败: " + task.url + ", " + e.getMessage());
            data = null;
        }
        final byte[] result = data;
        // 入缓存 + 清理 loading
        synchronized (mLock) {
            // Unregistering and caching happen in one locked step, so a later play either finds
            // the bytes or starts a fresh load; oversized data is not cached and so is loaded
            // again.
            mapLoading.remove(task.url);
            if (result != null) {
                _cachePut(task.url, result);
            }
        }
        // 切主线程启动播放（结果 / null）
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                _onLoadDone(task, result);
            }
        });
    }

    /** 主线程：加载完成，为全部等待者启动播放（null=加载失败，移除全部） */
    private void _onLoadDone(LoadTask task, byte[] data) {
        synchronized (mLock) {
            // Ids removed by stop or clearAll are skipped; a failed load removes the rest so
            // checkIsStop reports them stopped.
            for (String pid : task.playerIds) {
                CSoundInfo info = mapPlayer.get(pid);
                if (info == null) continue; // 已被 stop / clearAll 移除
                if (data == null) {
                    mapPlayer.remove(pid);
                } else {
                    _startPlaybackChecked(pid, data);
                }
            }
        }
    }

    /** 从字节启动 MediaPlayer（主线程调用） */
    private void _startPlayback(String playerId, byte[] data) {
        synchronized (mLock) {
            _startPlaybackChecked(playerId, data);
        }
    }

    /**
     * 启动 MediaPlayer（调用方须持有 mLock）。
     * 不直接 start —— 由 onPrepared 统一决定播放/暂停。
     */
    private void _startPlaybackChecked(String playerId, byte[] data) {
        // Caller must hold mLock.
        CSoundInfo info = mapPlayer.get(playerId);
        if (info == null) return; // 加载期间已被 stop / clearAll 移除

        MediaPlayer mp;
        try {
            mp = new MediaPlayer();
            // Stored before setDataSource so the catch block can release a half-built player.
            info.mediaPlayer = mp;
            mp.setDataSource(new BytesMediaDataSource(data));
            mp.setLooping(info.loopCount == 0);
            // Listeners are attached before prepareAsync so the prepared callback cannot be
            // missed.
            _setListener(mp, playerId);
            // 异步准备，避免阻塞主线程
            mp.prepareAsync();
        } catch (Throwable e) {
            Log.e(TAG, "创建播放器失败: " + e.getMessage());
            if (info.mediaPlayer != null) {
                try { info.mediaPlayer.release(); } catch (Throwable ig) { /* ignore */ }
                info.mediaPlayer = null;
            }
            // Dropping the entry makes checkIsStop report this id as stopped.
            mapPlayer.remove(playerId);
        }
    }

    private void _setListener(final MediaPlayer mp, final String playerId) {
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                synchronized (mLock) {
                    // Identity check on mp ignores callbacks from a player that is no longer this
                    // entry's.
                    CSoundInfo info = mapPlayer.get(playerId);
                    // 已停止移除，或播放器已被替换
                    if (info == null || info.mediaPlayer != mp) return;
                    // 已准备标记，供 resume 恢复播放
                    info.isPrepared = true;
                    if (info.startTime > 0) {
                        player.seekTo(info.startTime);
                    }
                    player.setVolume(info.volume, info.volume);
                    // 若已被 pause，不启动；等下次 resume 通过 isPrepared 启动
                    if (!info.isPaused) {
                        // A play paused before it was ready stays prepared but idle; resume starts
                        // it through isPrepared.
                        player.start();
                    }
                }
            }
        });

        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                synchronized (mLock) {
                    CSoundInfo info = mapPlayer.get(playerId);
                    // Only counted loops replay here; once completionCount reaches loopCount, or
                    // for single plays, the code after this block removes the entry and releases
                    // the player.
                    if (info != null && info.loopCount > 1) {
                        info.completionCount++;
                        if (info.completionCount < info.loopCount) {
                            // start after completion replays from the beginning.
                            player.start();
                            return;
                        }
                    }
                }
                // 不循环或循环结束 → 直接清理播放器（等效于 stop）
                releaseMediaPlayer(mp);
            }
        });

        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                Log.e(TAG, "播放错误: what=" + what + ", extra=" + extra);
                releaseMediaPlayer(mp);
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
    }

    public void stop(String playerId) {
        MediaPlayer mp = null;
        synchronized (mLock) {
            // The entry is removed under the lock; the player is torn down outside it.
            CSoundInfo info = mapPlayer.remove(playerId);
            if (info != null) {
                mp = info.mediaPlayer;
            }
        }
        // A still-loading id has no player yet; removing its entry is enough, since the load
        // callbacks skip missing ids.
        if (mp != null) {
            _destroyMediaPlayer(mp);
        }
    }

    public void resume(String playerId) {
        synchronized (mLock) {
            CSoundInfo info = mapPlayer.get(playerId);
            if (info == null) return;
            // Only acts on paused entries, so repeated resumes are harmless.
            if (info.isPaused) {
                info.isPaused = false;
                // 仅在 MediaPlayer 已存在且已 prepared 时才 start；
                // 加载中（mediaPlayer==null）只清 isPaused，由 onPrepared 自行启动。
                if (info.mediaPlayer != null && info.isPrepared) {
                    try {
                        info.mediaPlayer.start();
                    } catch (Throwable ig) {
                        // 状态不对，忽略
                    }
                }
            }
        }
    }

    public void pause(String playerId) {
        synchronized (mLock) {
            CSoundInfo info = mapPlayer.get(playerId);
            if (info == null) return;
            // Only the first pause sets the flag; pausing before prepare just keeps onPrepared
            // from starting.
            if (!info.isPaused) {
                info.isPaused = true;
                // 未 prepared 的加载中流不能 pause，只标记；
                // 已 prepared 且正在播放则暂停。
                if (info.mediaPlayer != null && info.isPrepared) {
                    try {
                        if (info.mediaPlayer.isPlaying()) {
                            info.mediaPlayer.pause();
                        }
                    } catch (Throwable ig) {
                        // 状态不对，忽略
                    }
                }
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// 状态查询 ////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////
    public boolean checkIsStop(String playerId) {
        synchronized (mLock) {
            // Also true for ids never issued and for plays that finished, failed to load or hit an
            // error.
            return mapPlayer.get(playerId) == null;
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// 音量 ////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////
    public void setVolume(String playerId, int volume) {
        synchronized (mLock) {
            CSoundInfo info = mapPlayer.get(playerId);
            if (info == null) return;
            // 100000 means full volume: 50000 gives 0.5, 250000 clamps to 1.0, and -5 clamps to 0.
            info.volume = Math.max(0.0f, Math.min(1.0f, volume / 100000f));
            if (info.mediaPlayer != null) {
                info.mediaPlayer.setVolume(info.volume, info.volume);
            }
        }
    }

    public int getVolume(String playerId) {
        synchronized (mLock) {
            CSoundInfo info = mapPlayer.get(playerId);
            float v = (info != null) ? info.volume : 1.0f;
            // Unknown ids report full volume (100000); 0.5 gives 50000.
            return (int) (v * 100000);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////// 缓存 ////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////
    public void clearAll() {
        // Players are collected under the lock and destroyed after it is released. Clearing the
        // map also cancels loading ids; the cache is left untouched.
        List<MediaPlayer> toRelease = new ArrayList<>();
        synchronized (mLock) {
            for (CSoundInfo info : mapPlayer.values()) {
                if (info.mediaPlayer != null) {
                    toRelease.add(info.mediaPlayer);
                }
            }
            mapPlayer.clear();
        }
        for (MediaPlayer mp : toRelease) {
            _destroyMediaPlayer(mp);
        }
    }

    /**
     * 清理缓存（前缀过滤）+ 回收已无人持有的缓存字节。
     * @param prefix 前缀；空/null/"undefined" 表示清全部
     */
    public void clearCacheWithPrefix(String prefix) {
        synchronized (mLock) {
            // null, empty or "undefined" selects every cached url; entries still in use or loading
            // are kept either way.
            final boolean clearAll = (prefix == null || prefix.isEmpty() || "undefined".equals(prefix));
            Iterator<Map.Entry<String, byte[]>> it = mCache.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, byte[]> entry = it.next();
                String url = entry.getKey();
                if (!clearAll && !url.startsWith(prefix)) continue;
                // 仍有播放器在用该 url → 保留
                if (_isUrlInUse(url)) continue;
                // 该 url 仍在加载中 → 保留
                if (mapLoading.containsKey(url)) continue;
                // 无人持有 → 回收
                mCacheBytes -= entry.getValue().length;
                // Removing through the iterator keeps mCacheBytes in step with the map.
                it.remove();
            }
        }
    }

    /**
     * Linear scan over all entries; callers hold mLock.
     */
    private boolean _isUrlInUse(String url) {
        for (CSoundInfo info : mapPlayer.values()) {
            if (url.equals(info.url)) return true;
        }
        return false;
    }

    /** 写入缓存，并在必要时按 LRU 顺序驱逐未被任何播放器使用的旧缓存 */
    private void _cachePut(String url, byte[] data) {
        // 单条音频本身超过缓存硬上限：不能入缓存（否则驱逐会瞬间清空所有）
        if (data.length > MAX_CACHE_BYTES) {
            // The bytes are not cached, but the waiting players still receive them directly.
            Log.w(TAG, "音频超出最大缓存上限(" + data.length + " > " + MAX_CACHE_BYTES + ")，不计入缓存: " + url);
            return;
        }
        // Replacing an entry subtracts the old size first: 3 MB replaced by 5 MB adds a net 2 MB.
        byte[] prev = mCache.put(url, data);
        if (prev != null) {
            mCacheBytes -= prev.length;
        }
        mCacheBytes += data.length;
        _evictIfNeeded();
    }

    /**
     * 超出上限时，按 LRU 顺序（访问序，老→新）驱逐旧缓存。
     * 不驱逐正被播放器使用或仍在加载中的 url。
     */
    private void _evictIfNeeded() {
        // Walks from least to most recently used and stops once under the cap. In-use or loading
        // urls are skipped, so the total may stay above it: with 70 MB cached and the oldest
        // entries being 4 MB unused, 10 MB in use and 3 MB unused, 4 and 3 MB are dropped, leaving
        // 63 MB.
        if (mCacheBytes <= MAX_CACHE_BYTES) return;
        Iterator<Map.Entry<String, byte[]>> it = mCache.entrySet().iterator();
        while (mCacheBytes > MAX_CACHE_BYTES && it.hasNext()) {
            Map.Entry<String, byte[]> entry = it.next();
            String url = entry.getKey();
            if (_isUrlInUse(url)) continue;   // 正在使用 → 跳过
            if (mapLoading.containsKey(url)) continue; // 加载中 → 跳过，防止重复加载
            mCacheBytes -= entry.getValue().length;
            it.remove();
        }
        if (mCacheBytes < 0) mCacheBytes = 0;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////// 内部实现 ////////////////////////////////
    ///////////////////////////////////////////////////////////////////////////////////
    public void releaseMediaPlayer(MediaPlayer mp) {
        // Called by the completion and error callbacks; removes the entry owning mp, if any, then
        // destroys the player.
        if (mp == null) return;
        synchronized (mLock) {
            Iterator<Map.Entry<String, CSoundInfo>> it = mapPlayer.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, CSoundInfo> entry = it.next();
                if (entry.getValue().mediaPlayer == mp) {
                    it.remove();
                    break;
                }
            }
        }
        _destroyMediaPlayer(mp);
    }

    private void _destroyMediaPlayer(MediaPlayer mp) {
        try {
            // Listeners are cleared first so no callback fires while the player is stopped and
            // released.
            mp.setOnPreparedListener(null);
            mp.setOnCompletionListener(null);
            mp.setOnErrorListener(null);
        } catch (Throwable ig) {}
        // Each step has its own try, so a failure in stop still lets release run.
        try { if (mp.isPlaying()) mp.stop(); } catch (Throwable ig) {}
        try { mp.release(); } catch (Throwable ig) {}
    }

    /** 基于字节数组的 MediaDataSource（API 23+），供 MediaPlayer 直接从内存播放 */
    private static class BytesMediaDataSource extends MediaDataSource {
        private final byte[] mData;
        /**
         * Holds the array reference as given.
         */
        BytesMediaDataSource(byte[] data) { mData = data; }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) {
            // -1 signals end of data to MediaPlayer.
            if (position < 0 || position >= mData.length) return -1;
            // With 1000 bytes, position 900 and size 256, 100 bytes are copied.
            int canRead = (int) Math.min(size, mData.length - position);
            System.arraycopy(mData, (int) position, buffer, offset, canRead);
            return canRead;
        }

        @Override
        public long getSize() { return mData.length; }

        @Override
        public void close() {}
    }
}
