/*
 * Stand-in for the phone's microphone under Robolectric (ShadowAudioRecord's source): what the
 * learner says is queued by say() as a voiced 24 kHz tone and read at once; with nothing queued the
 * microphone hears silence, delivered in real time as a phone's would be. Registered by Phone.
 */
package stubs;

import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

public final class Microphone implements ShadowAudioRecord.AudioRecordSource {
    static final Microphone INSTANCE = new Microphone();
    private short[] speech = new short[0];
    private int read;

    /**
     * Queues that many milliseconds of speech for the next reads.
     */
    public static synchronized void say(int millis) {
        short[] more = new short[millis * 24];
        for (int i = 0; i < more.length; i++) more[i] = (short) (8000 * Math.sin(i * 2 * Math.PI * 220 / 24000));
        short[] rest = Arrays.copyOfRange(INSTANCE.speech, INSTANCE.read, INSTANCE.speech.length);
        INSTANCE.speech = Arrays.copyOf(rest, rest.length + more.length);
        System.arraycopy(more, 0, INSTANCE.speech, rest.length, more.length);
        INSTANCE.read = 0;
    }

    /**
     * True once every queued sample was read.
     */
    public static synchronized boolean heard() { return INSTANCE.read == INSTANCE.speech.length; }

    @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
        synchronized (Microphone.class) {
            int count = Math.min(size, speech.length - read);
            if (count > 0) {
                System.arraycopy(speech, read, data, offset, count);
                read += count;
                return count;
            }
        }
        try { Thread.sleep(size * 1000L / 24000); } catch (InterruptedException e) { return 0; }
        Arrays.fill(data, offset, offset + size, (short) 0);
        return size;
    }
}
