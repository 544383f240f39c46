/*
 * Records the screen into an MP4 file. A VirtualDisplay mirrors the projection onto the input
 * surface of an H.264 encoder. On API 29 and later, playback audio captured through the projection
 * goes as PCM into an AAC encoder, and both outputs feed one MediaMuxer. start sets everything up
 * on the caller's thread and launches a video output thread, plus a PCM reader thread and an AAC
 * output thread when audio is present. The muxer can only start once every track is added, so
 * samples produced earlier are copied into pending lists and flushed later under muxerLock. stop
 * only signals end of input: each output thread marks itself done in a finally block, and the last
 * one releases everything and posts onRecordStopped to the main thread.
 */
package com.fenvabex.recorder.utils;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 纯 MediaCodec + MediaMuxer 录屏引擎。
 * <p>
 * 视频：VirtualDisplay → MediaCodec Encoder(H.264) → MediaMuxer
 * 音频：MediaProjection AudioRecord(Playback) → MediaCodec Encoder(AAC) → MediaMuxer
 * <p>
 * 当系统不支持录制应用音频（API 29 以下）或音频捕获初始化失败时，自动降级为仅录制视频。
 */
public class MediaCodecRecorder {

    private static final String TAG = "WJUT##MediaCodecRecorder";

    // ==================== 视频编码参数 ====================
    private static final String VIDEO_MIME = MediaFormat.MIMETYPE_VIDEO_AVC; // H.264
    private static final int VIDEO_BIT_RATE = 6_000_000;       // 6 Mbps
    private static final int VIDEO_FRAME_RATE = 30;
    private static final int VIDEO_I_FRAME_INTERVAL = 1;       // 关键帧间隔（秒）

    // ==================== 音频编码参数 ====================
    private static final String AUDIO_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;   // AAC
    /**
     * The sample rate, channel count and PCM encoding must match between the AudioRecord and the
     * AAC encoder, because PCM bytes pass from one to the other unchanged.
     */
    private static final int AUDIO_SAMPLE_RATE = 44100;
    private static final int AUDIO_CHANNEL_COUNT = 2; // 立体声
    private static final int AUDIO_BIT_RATE = 128_000;
    private static final int AUDIO_PCM_FORMAT = AudioFormat.ENCODING_PCM_16BIT;
    private static final int AUDIO_CHANNEL_IN_CONFIG = AudioFormat.CHANNEL_IN_STEREO;

    private final Context context;
    private final RecorderCallback callback;
    /**
     * Every callback is posted here, so RecorderCallback methods always run on the main thread,
     * even though recording ends on an encoder thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ==================== 编码器 & 复用器 ====================
    private MediaCodec videoEncoder;
    private MediaCodec audioEncoder;
    private MediaMuxer mediaMuxer;

    // ==================== 屏幕投射 ====================
    private VirtualDisplay virtualDisplay;
    private Surface inputSurface;

    // ==================== 音频捕获 ====================
    private AudioRecord audioRecord;
    /**
     * Fixed during start; tryStartMuxer waits for an audio track only when this is true.
     */
    private boolean hasAudioTrack = false;   // 是否真正录制了音频
    /**
     * A value of -1 means that encoder has not reported its output format yet. Both are reset in
     * start and set only under muxerLock.
     */
    private int videoTrackIndex = -1;
    private int audioTrackIndex = -1;
    private volatile boolean muxerStarted = false;
    private final Object muxerLock = new Object(); // muxerStarted 保护锁

    // ==================== 缓冲 & 同步 ====================
    private volatile boolean running = false;
    /**
     * Each flag is set in the finally block of its output thread, and checkAndRelease frees
     * resources only when both are true.
     */
    private volatile boolean videoEncoderDone = false;
    private volatile boolean audioEncoderDone = false;
    private volatile boolean released = false; // releaseAll() 是否已执行，防止重复释放
    /**
     * Keeps the path of the last file after release, so onRecordStopped can still report it.
     */
    private String videoPath = "";

    public MediaCodecRecorder(Context context, RecorderCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    public boolean isRunning() {
        return running;
    }

    public String getOutputPath() {
        return videoPath != null ? videoPath : "";
    }

    // ==================== 开始录制 ====================

    public boolean start(MediaProjection projection, int width, int height, int density) {
        // A second start while running is rejected without touching any state.
        if (projection == null || running) {
            return false;
        }
        released = false;

        try {
            // 1. 创建输出文件：使用应用专属外部存储的 Movies 目录
            File moviesDir = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
            // getExternalFilesDir can return null when external storage is unavailable, and new
            // File(null, name) then resolves the name as a relative path.
            if (moviesDir != null && !moviesDir.exists()) {
                moviesDir.mkdirs();
            }
            File outputFile = new File(moviesDir, "REC_" + System.currentTimeMillis() + ".mp4");
            videoPath = outputFile.getAbsolutePath();

            // 2. 初始化 MediaMuxer
            mediaMuxer = new MediaMuxer(videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            Log.d(TAG, "Output to " + videoPath);

            // 3. 初始化视频编码器及其输入 Surface（VirtualDisplay 输出到此 Surface）
            initVideoEncoder(width, height);

            // 4. 尝试初始化音频捕获（API 29+）
            hasAudioTrack = false;
            // Playback capture needs API 29. On older devices, or if capture setup fails,
            // hasAudioTrack stays false and the file holds video only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                hasAudioTrack = initAudioCapture(projection);
            }

            // 5. 创建 VirtualDisplay（视频）
            //    width/height 如果是奇数，H.264 编码器会拒绝（要求偶数）。强制向上取偶修正。
            int sanitizedWidth = roundToEven(width);
            int sanitizedHeight = roundToEven(height);
            // The virtual display draws into the encoder's input surface, so initVideoEncoder must
            // already have run, and the rounded sizes here match the ones the encoder was
            // configured with.
            virtualDisplay = projection.createVirtualDisplay(
                    "VirtualScreen",
                    sanitizedWidth, sanitizedHeight, density,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                    inputSurface, null, null);

            // 6. 标记为运行中，启动各线程
            running = true;
            // Flags and track indexes are reset before any thread starts, because the threads read
            // them at once.
            videoEncoderDone = false;
            audioEncoderDone = !hasAudioTrack; // 未启用音频编码器则直接标记完成
            muxerStarted = false;
            videoTrackIndex = -1;
            audioTrackIndex = -1;

            // The audio thread calls startRecording itself, so PCM capture begins only here, after
            // the display already feeds the video encoder.
            startVideoEncoderThread();
            if (hasAudioTrack && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startAudioEncoderThread();
            }

            mainHandler.post(callback::onRecordStarted);
            return true;

        } catch (Exception e) {
            // Any setup failure lands here. releaseAll frees whatever was created so far, and the
            // error is reported through the callback as well as the false return, with no
            // onRecordStopped to follow.
            e.printStackTrace();
            Log.e(TAG, "start failed: " + e.getMessage());
            running = false;
            releaseAll();
            notifyError(e.getMessage());
            return false;
        }
    }

    // ==================== 停止录制 ====================

    /**
     * 停止录制。编码线程会在排空所有缓冲区后自动完成 EOS 流程。
     * 真正的资源释放在所有线程都确认完成后执行（checkAndRelease）。
     */
    public boolean stop() {
        if (!running) {
            return false;
        }
        // Clearing running first ends the PCM reader loop, which then queues the audio
        // end-of-stream flag. The field is volatile, so the reader thread sees the change.
        running = false;

        // 通知视频编码器输入结束（发送 EOS），驱动最后一批输出
        try {
            if (videoEncoder != null) {
                // With surface input, end of stream is signalled this way. The video thread then
                // drains the remaining output until it sees BUFFER_FLAG_END_OF_STREAM.
                videoEncoder.signalEndOfInputStream();
            }
        } catch (Exception e) {
            Log.w(TAG, "signalEndOfInputStream failed: " + e.getMessage());
        }

        // 停止 AudioRecord → 音频 PCM 读取线程自然退出
        try {
            if (audioRecord != null) {
                audioRecord.stop();
            }
        } catch (Exception e) {
            Log.w(TAG, "audioRecord stop failed: " + e.getMessage());
        }

        // Returns true even if the signals above failed; completion is reported later, only
        // through onRecordStopped.
        return true;
    }

    // ==================== 视频编码器初始化 ====================

    private void initVideoEncoder(int width, int height) throws Exception {
        // Odd sizes are rounded up, e.g. 1081 becomes (1081+1)/2*2 = 1082, matching what start
        // gives the virtual display.
        int sanitizedWidth = roundToEven(width);
        int sanitizedHeight = roundToEven(height);

        MediaFormat videoFormat = MediaFormat.createVideoFormat(VIDEO_MIME, sanitizedWidth, sanitizedHeight);
        // COLOR_FormatSurface means frames arrive through the input surface instead of input
        // buffers, which is why no thread queues video input.
        videoFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        videoFormat.setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BIT_RATE);
        videoFormat.setInteger(MediaFormat.KEY_FRAME_RATE, VIDEO_FRAME_RATE);
        videoFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, VIDEO_I_FRAME_INTERVAL);

        videoEncoder = MediaCodec.createEncoderByType(VIDEO_MIME);
        videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // MediaCodec requires createInputSurface to be called after configure and before start.
        inputSurface = videoEncoder.createInputSurface();
        videoEncoder.start();
        Log.d(TAG, "Video encoder started: " + sanitizedWidth + "x" + sanitizedHeight);
    }

    // ==================== 音频捕获初始化 ====================

    private boolean initAudioCapture(MediaProjection projection) {
        // Every failure returns false, with audioRecord and audioEncoder set back to null, so
        // start falls back to video only instead of failing.
        try {
            // MediaProjection 音频捕获配置（需屏幕投射 Token）
            AudioPlaybackCaptureConfiguration config =
                    new AudioPlaybackCaptureConfiguration.Builder(projection)
                            .addMatchingUsage(AudioAttributes.USAGE_GAME)
                            .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                            .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN)
                            .build();

            // AudioRecord 初始化
            int bufferSize = AudioRecord.getMinBufferSize(
                    AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_IN_CONFIG, AUDIO_PCM_FORMAT);

            // The buffer is four times the minimum size reported for this format, which leaves
            // room when reads fall behind capture.
            audioRecord = new AudioRecord.Builder()
                    .setAudioPlaybackCaptureConfig(config)
                    .setAudioFormat(new AudioFormat.Builder()
                            .setEncoding(AUDIO_PCM_FORMAT)
                            .setSampleRate(AUDIO_SAMPLE_RATE)
                            .setChannelMask(AUDIO_CHANNEL_IN_CONFIG)
                            .build())
                    .setBufferSizeInBytes(bufferSize * 4)
                    .build();

            // 检查 AudioRecord 是否初始化成功，失败则放弃音频捕获
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                Log.w(TAG, "AudioRecord not initialized, skip audio capture");
                audioRecord.release();
                audioRecord = null;
                return false;
            }

            // 初始化 MediaCodec 音频编码器
            MediaFormat audioFormat = MediaFormat.createAudioFormat(
                    AUDIO_MIME, AUDIO_SAMPLE_RATE, AUDIO_CHANNEL_COUNT);
            audioFormat.setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BIT_RATE);
            audioFormat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);

            // The encoder starts here, before any PCM flows; the reader thread feeds it only after
            // startRecording in startAudioEncoderThread.
            audioEncoder = MediaCodec.createEncoderByType(AUDIO_MIME);
            audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();

            Log.d(TAG, "Audio capture initialized");
            return true;

        } catch (Exception e) {
            Log.w(TAG, "initAudioCapture failed: " + e.getMessage());
            if (audioRecord != null) {
                audioRecord.release();
                audioRecord = null;
            }
            if (audioEncoder != null) {
                audioEncoder.release();
                audioEncoder = null;
            }
            return false;
        }
    }

    // ==================== 视频编码线程 ====================

    private void startVideoEncoderThread() {
        // Runs until the encoder emits end of stream or throws. Either way the finally block marks
        // video as done, so release can go ahead.
        new Thread(() -> {
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            try {
                while (true) {
                    // Other negative results, such as try-again after the 10 ms timeout, fall
                    // through and simply loop again.
                    int outputIndex = videoEncoder.dequeueOutputBuffer(bufferInfo, 10000); // 10ms timeout

                    // 输出格式确定后添加视频轨，并尝试启动 MediaMuxer
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // addTrack is only allowed before the muxer starts. Adding the track and
                        // trying to start under one lock stops the two output threads from racing
                        // through tryStartMuxer.
                        synchronized (muxerLock) {
                            videoTrackIndex = mediaMuxer.addTrack(videoEncoder.getOutputFormat());
                            Log.d(TAG, "Video track added: " + videoTrackIndex);
                            tryStartMuxer();
                        }
                        continue;
                    }

                    if (outputIndex >= 0) {
                        ByteBuffer encodedBuffer = videoEncoder.getOutputBuffer(outputIndex);
                        // Codec config buffers are skipped, because the muxer already has that
                        // data from the output format passed to addTrack.
                        if (encodedBuffer != null && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            if (bufferInfo.size > 0) {
                                synchronized (muxerLock) {
                                    if (muxerStarted) {
                                        // Pending samples go first, so this track reaches the
                                        // muxer in encoding order.
                                        flushPendingSamples(pendingVideoSamples, videoTrackIndex);
                                        mediaMuxer.writeSampleData(videoTrackIndex, encodedBuffer, bufferInfo);
                                    } else {
                                        // MediaMuxer 尚未调用 start()（音频轨还未 ready）→ 缓冲编码样本
                                        pendingVideoSamples.add(new CachedSample(encodedBuffer, bufferInfo));
                                    }
                                }
                            }
                        }

                        // The output buffer goes back to the codec even when it was skipped or
                        // empty. Cached samples are copies, so releasing it here does not change
                        // them.
                        videoEncoder.releaseOutputBuffer(outputIndex, false);

                        // The end-of-stream check comes after the release, so the last buffer is
                        // returned as well.
                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d(TAG, "Video encoder EOS");
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "VideoEncoderThread error: " + e.getMessage());
            } finally {
                videoEncoderDone = true;
                checkAndRelease();
            }
        }, "VideoEncoderThread").start();
    }

    // ==================== 音频编码线程 ====================

    private void startAudioEncoderThread() {
        // 通过 getInputBuffer 喂入 PCM 数据，通过 getOutputBuffer 取出 AAC 数据
        // 使用两个线程并行读和编，避免 AudioRecord.read() 阻塞导致编码器饥饿
        audioRecord.startRecording();

        // 线程1：PCM 读取（AudioRecord.read() 阻塞，快速填充编码器输入缓冲区）
        new Thread(() -> {
            // Each pass borrows one encoder input buffer and must queue it back, even empty, or
            // the encoder runs out of input buffers. The loop ends when stop clears running or a
            // read fails.
            while (running) {
                int pcmIndex;
                try {
                    pcmIndex = audioEncoder.dequeueInputBuffer(10000);
                } catch (IllegalStateException e) {
                    Log.w(TAG, "audioEncoder dequeue interrupted: " + e.getMessage());
                    break;
                }
                // A negative index means no buffer came free within 10 ms, and the running check
                // runs again.
                if (pcmIndex < 0) continue; // 暂无可用输入缓冲区，重试

                ByteBuffer pcmBuffer = audioEncoder.getInputBuffer(pcmIndex);
                if (pcmBuffer == null) {
                    audioEncoder.queueInputBuffer(pcmIndex, 0, 0, 0, 0);
                    continue;
                }

                // clear resets position and limit, so remaining() is the whole capacity and the
                // read can fill the buffer.
                pcmBuffer.clear();
                int readSize;
                try {
                    // AudioRecord.read() 阻塞模式：等待 PCM 数据
                    readSize = audioRecord.read(pcmBuffer, pcmBuffer.remaining());
                } catch (IllegalStateException e) {
                    // AudioRecord 被 stop() 中断等情况
                    Log.w(TAG, "AudioRecord read interrupted: " + e.getMessage());
                    audioEncoder.queueInputBuffer(pcmIndex, 0, 0, 0, 0);
                    break;
                }
                if (readSize < 0) {
                    // read() 返回负数→错误码，不是有效数据
                    Log.w(TAG, "AudioRecord read error: " + readSize);
                    audioEncoder.queueInputBuffer(pcmIndex, 0, 0, 0, 0);
                    break;
                }
                if (readSize == 0) {
                    // 未读到数据——归还空输入缓冲区
                    audioEncoder.queueInputBuffer(pcmIndex, 0, 0, 0, 0);
                    continue;
                }

                // 使用单调时钟 System.nanoTime() 作为时间戳，不受系统时钟调整影响
                long pts = System.nanoTime() / 1000; // 纳秒→微秒
                // The timestamp is in microseconds, e.g. 5,000,000,000 ns becomes 5,000,000 µs,
                // and the encoder carries it through to the AAC samples the muxer writes.
                audioEncoder.queueInputBuffer(pcmIndex, 0, readSize, pts, 0);
            }

            // 录制停止→ 向编码器发送 EOS 标志
            try {
                // The end-of-stream flag travels on an empty input buffer, and the output thread
                // below stops only after the flag comes out of the encoder.
                int pcmIndex = audioEncoder.dequeueInputBuffer(10000);
                // The output thread frees input buffers as it drains, so one comes in time.
                while (pcmIndex < 0) {
                    pcmIndex = audioEncoder.dequeueInputBuffer(10000);
                }
                audioEncoder.queueInputBuffer(pcmIndex, 0, 0, 0,
                        MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            } catch (IllegalStateException e) {
                Log.w(TAG, "Send audio EOS failed: " + e.getMessage());
            }
        }, "AudioPCMReaderThread").start();

        // 线程2：AAC 编码输出（与 PCM 读取并行运行，避免阻塞）
        new Thread(() -> {
            // Works like the video output loop: it adds the audio track on a format change, caches
            // samples until the muxer starts, and stops on the end-of-stream flag.
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            try {
                while (true) {
                    int outputIndex = audioEncoder.dequeueOutputBuffer(bufferInfo, 10000);

                    // 输出格式确定后添加音频轨，并尝试启动 MediaMuxer
                    if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        synchronized (muxerLock) {
                            audioTrackIndex = mediaMuxer.addTrack(audioEncoder.getOutputFormat());
                            Log.d(TAG, "Audio track added: " + audioTrackIndex);
                            tryStartMuxer();
                        }
                        continue;
                    }

                    if (outputIndex >= 0) {
                        ByteBuffer encodedBuffer = audioEncoder.getOutputBuffer(outputIndex);
                        if (encodedBuffer != null && (bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            if (bufferInfo.size > 0) {
                                synchronized (muxerLock) {
                                    if (muxerStarted) {
                                        // Only this track's pending list is flushed here; cached
                                        // video samples wait for the video thread's next write.
                                        flushPendingSamples(pendingAudioSamples, audioTrackIndex);
                                        mediaMuxer.writeSampleData(audioTrackIndex, encodedBuffer, bufferInfo);
                                    } else {
                                        pendingAudioSamples.add(new CachedSample(encodedBuffer, bufferInfo));
                                    }
                                }
                            }
                        }

                        audioEncoder.releaseOutputBuffer(outputIndex, false);

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            Log.d(TAG, "Audio encoder EOS");
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "AudioEncoderThread error: " + e.getMessage());
            } finally {
                audioEncoderDone = true;
                checkAndRelease();
            }
        }, "AudioEncoderThread").start();
    }

    // ==================== Muxer 启动 & 资源释放 ====================

    // 当检测到所有编码器轨配置完成后启动 Muxer
    // 仅启动一次
    private void tryStartMuxer() {
        // Always called while muxerLock is held. With audio, the first format change sets only one
        // index and the muxer waits, then the second sets the other and starts it. Without audio,
        // the video format change alone starts it.
        boolean videoReady = videoTrackIndex >= 0;
        boolean audioReady = !hasAudioTrack || audioTrackIndex >= 0;
        if (videoReady && audioReady && !muxerStarted) {
            mediaMuxer.start();
            muxerStarted = true;
            Log.d(TAG, "MediaMuxer started. videoTrack=" + videoTrackIndex
                    + ", audioTrack=" + audioTrackIndex);
        }
    }

    /**
     * 当所有编码线程都已完成（无论是正常 EOS 还是异常退出）时，释放全部资源。
     * 调用者是编码线程的 finally 块，两个完成标志在异常情况下也会被置为 true。
     */
    private synchronized void checkAndRelease() {
        // When audio is off, start set audioEncoderDone to true in advance, so the video thread
        // alone triggers release. The released flag in releaseAll keeps the release itself from
        // repeating.
        if (videoEncoderDone && audioEncoderDone) {
            releaseAll();
            final String finalPath = videoPath != null ? videoPath : "";
            mainHandler.post(() -> callback.onRecordStopped(finalPath));
        }
    }

    private synchronized void releaseAll() {
        // A second call does nothing; the flag is reset only by the next start.
        if (released) return;
        released = true;

        try {
            // MediaMuxer.stop is only valid after start, so it is skipped when the muxer never
            // started, e.g. when start failed before any format change.
            synchronized (muxerLock) {
                if (muxerStarted && mediaMuxer != null) {
                    mediaMuxer.stop();
                    muxerStarted = false;
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "mediaMuxer stop failed: " + e.getMessage());
        }

        try {
            if (mediaMuxer != null) {
                mediaMuxer.release();
                mediaMuxer = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "mediaMuxer release failed: " + e.getMessage());
        }

        // The virtual display is released before the surface it draws into and before the encoder
        // that created that surface.
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }

        if (videoEncoder != null) {
            try {
                // stop can throw if the codec has already failed; release still runs afterwards.
                videoEncoder.stop();
            } catch (Exception ignored) {
            }
            videoEncoder.release();
            videoEncoder = null;
        }

        if (audioEncoder != null) {
            try {
                audioEncoder.stop();
            } catch (Exception ignored) {
            }
            audioEncoder.release();
            audioEncoder = null;
        }

        if (audioRecord != null) {
            audioRecord.release();
            audioRecord = null;
        }

        // 清空缓冲区
        pendingVideoSamples.clear();
        pendingAudioSamples.clear();

        Log.d(TAG, "All resources released, output: " + videoPath);
    }

    // ==================== 工具方法 ====================

    /**
     * 将尺寸向上取偶数（H.264 编码器要求 width/height 为偶数）。
     * 输入原始屏幕尺寸可能为奇数（如 1921×1081）。
     */
    private static int roundToEven(int v) {
        // Integer division drops the half, e.g. (1921+1)/2*2 = 1922, while even values skip the
        // arithmetic.
        return v % 2 == 0 ? v : (v + 1) / 2 * 2;
    }

    private void notifyError(String message) {
        // The message can be null when the exception carried none, and it is passed on as it is.
        mainHandler.post(() -> callback.onRecordError(message));
    }

    // ==================== 编码样本缓冲 ====================

    /**
     * 缓存编码后的媒体样本
     * 直到MediaMuxer.start()被调用
     * 当视频/音频编码器先于另一个准备好时，初始帧缓冲
     */
    private final List<CachedSample> pendingVideoSamples = new ArrayList<>();
    /**
     * Filled and flushed under muxerLock by the output threads; releaseAll clears both lists.
     */
    private final List<CachedSample> pendingAudioSamples = new ArrayList<>();

    /**
     * 编码样本的独立副本（复制数据，不引用编码器缓冲区）
     */
    private static class CachedSample {
        final java.nio.ByteBuffer data;
        final MediaCodec.BufferInfo info;

        CachedSample(java.nio.ByteBuffer buf, MediaCodec.BufferInfo bufInfo) {
            // The copy is needed because the codec may reuse its output buffer once it is
            // released, which happens right after caching.
            data = java.nio.ByteBuffer.allocateDirect(bufInfo.size);
            // Narrowing position and limit to offset..offset+size makes put copy only the sample
            // bytes, e.g. offset 0 and size 512 copy 512 bytes.
            buf.position(bufInfo.offset);
            buf.limit(bufInfo.offset + bufInfo.size);
            data.put(buf);
            // flip makes the copy readable from position 0, which is why the stored info uses
            // offset 0.
            data.flip();
            info = new MediaCodec.BufferInfo();
            info.set(0, bufInfo.size, bufInfo.presentationTimeUs, bufInfo.flags);
        }
    }

    /**
     * 在muxer就绪后刷新缓冲样本
     * 必须在 muxerLock 同步块内调用
     */
    private void flushPendingSamples(List<CachedSample> pending, int trackIndex) {
        // Samples are written in the order they were cached. The list is emptied afterwards, so
        // later calls write nothing extra.
        for (CachedSample sample : pending) {
            mediaMuxer.writeSampleData(trackIndex, sample.data, sample.info);
        }
        if (!pending.isEmpty()) {
            Log.d(TAG, "Flushed " + pending.size() + " pending samples to track " + trackIndex);
        }
        pending.clear();
    }

}
