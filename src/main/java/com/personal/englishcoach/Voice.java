/*
 * Records microphone audio on a background thread as 24 kHz, 16-bit, little-endian mono PCM, and
 * plays such PCM through a static AudioTrack. Every callback is posted to the main thread. Each
 * recording is tied to the serial counter, so cancel or a newer record makes an older thread drop
 * its result. Setting finishing ends capture and releases the bytes. Playback is tracked by a
 * main-thread runnable that reposts itself and polls the playback head to decide between done and
 * failed.
 */
package com.personal.englishcoach;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.util.function.Consumer;

final class Voice {
  private final Handler main = new Handler(Looper.getMainLooper());
  private volatile int serial;
  private volatile boolean finishing;
  private AudioTrack speaker;
  private Runnable monitor;

  void record(Consumer<byte[]> recorded, Runnable started, Runnable error) {
    // The id is captured here; any later record or cancel changes serial, which ends this thread's
    // loops and makes its posted callbacks do nothing.
    int id = ++serial; finishing = false;
    new Thread(() -> {
      AudioRecord recorder = null;
      try {
        int capturedRate = 24000;
        // Prefer 24 kHz capture; fall back to 48 kHz and downsample.
        for (int requested : new int[]{24000, 48000}) {
          int size = AudioRecord.getMinBufferSize(requested, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT);
          // getMinBufferSize returns a negative error code for unsupported rates, so that rate is
          // skipped.
          if (size < 1) continue;
          try { recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, requested,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(size * 2, 8192)); }
          catch (IllegalArgumentException ignored) { recorder = null; continue; }
          if (recorder.getState() == AudioRecord.STATE_INITIALIZED) { capturedRate = requested; break; }
          recorder.release(); recorder = null;
        }
        // This throw and the others below go to the catch, which posts error unless the recording
        // was superseded.
        if (recorder == null) throw new IllegalStateException();
        ByteArrayOutputStream out = new ByteArrayOutputStream(1 << 16);
        short[] buffer = new short[2048]; recorder.startRecording();
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IllegalStateException();
        // Capture at most 10 minutes of 24 kHz 16-bit mono audio.
        while (id == serial && !finishing && out.size() < 24000 * 2 * 30 * 20) {
          int count = recorder.read(buffer, 0, buffer.length);
          if (count <= 0) throw new IllegalStateException();
          // The ratio is 1 at 24 kHz and 2 at 48 kHz, so a 2048-sample read yields 2048 or 1024
          // output samples.
          int ratio = capturedRate / 24000;
          // Average sample pairs when capturing at 48 kHz, then write little-endian 16-bit samples.
          for (int index = 0; index + ratio <= count && out.size() < 24000 * 2 * 30 * 20; index += ratio) {
            // For example, 1000 and 1003 average to 1001, because integer division truncates.
            int average = ratio == 1 ? buffer[index] : (buffer[index] + buffer[index + 1]) / 2;
            // The arithmetic shift keeps the sign bits, so -1 is written as 255, 255.
            out.write(average & 255); out.write((average >> 8) & 255);
          }
        }
        recorder.stop(); recorder.release(); recorder = null;
        if (id != serial) return;
        // If the size cap ended capture before finish, started is posted and the thread waits in
        // 80 ms steps for finish or cancel before delivering.
        if (!finishing) main.post(() -> { if (id == serial && !finishing) started.run(); });
        while (id == serial && !finishing) Thread.sleep(80);
        if (id == serial && finishing) {
          byte[] pcm = out.toByteArray();
          main.post(() -> { if (id == serial) recorded.accept(pcm); });
        }
      } catch (Exception ignored) { main.post(() -> { if (id == serial) error.run(); }); }
      finally { if (recorder != null) recorder.release(); }
    }, "local-microphone").start();
  }

  void finish() { finishing = true; }

  /**
   * Bumping serial keeps a running recording from posting either a result or an error.
   */
  void cancel() { serial++; stopPlayback(); }

  void stopPlayback() {
    // Clearing monitor also stops a callback that is already queued, because run checks monitor !=
    // this.
    if (monitor != null) main.removeCallbacks(monitor); monitor = null;
    if (speaker != null) { try { speaker.pause(); } catch (Exception ignored) {} speaker.release(); speaker = null; }
  }

  void play(byte[] pcm, float speed, Runnable done, Runnable failed) {
    stopPlayback();
    try {
      speaker = new AudioTrack.Builder().setAudioAttributes(new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
        .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setSampleRate(24000).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setTransferMode(AudioTrack.MODE_STATIC).setBufferSizeInBytes(pcm.length).build();
      // A static track needs the whole clip written before play, and the buffer was sized to
      // exactly pcm.length.
      if (speaker.write(pcm, 0, pcm.length) != pcm.length) throw new IllegalStateException();
      speed(speed); speaker.play();
      // Poll the playback head; finish at the end, or treat a long stall as end or failure.
      monitor = new Runnable() { int previous = -1, same; @Override public void run() {
        if (speaker == null || monitor != this) return;
        int position = speaker.getPlaybackHeadPosition();
        // The head position counts frames, and a frame is 2 bytes here, so 48000 bytes is 24000
        // frames, which is one second.
        if (position >= pcm.length / 2 - 1) { stopPlayback(); done.run(); return; }
        same = position == previous ? same + 1 : 0; previous = position;
        // 55 unchanged polls at 70 ms is about 3.9 s; a stall within 1200 frames (50 ms) of the
        // end counts as done.
        if (same > 55) { stopPlayback(); (position > pcm.length / 2 - 1200 ? done : failed).run(); return; }
        main.postDelayed(this, 70); } };
      main.postDelayed(monitor, 70);
    } catch (Exception ignored) { stopPlayback(); failed.run(); }
  }

  void speed(float rate) {
    if (speaker == null) return;
    // An unsupported rate throws, and the exception is ignored, so the track keeps its previous
    // speed.
    try { speaker.setPlaybackParams(new PlaybackParams().allowDefaults().setPitch(1).setSpeed(rate)); }
    catch (Exception ignored) {}
  }
}
