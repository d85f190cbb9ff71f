/*
 * Runs one spoken conversation over a realtime WebSocket. connect opens the socket, onOpen sends a
 * session configuration with server turn detection switched off, and the confirming
 * session.updated sends the opening prompt and asks for the first reply. After that the caller
 * alternates submit, which streams one recorded PCM turn in chunks, with a reply whose audio
 * deltas are buffered until response.done hands them to the sink. The waiting flag enforces that
 * alternation, and one rescheduled timer bounds every wait. Any error, close or unexpected event
 * goes through fail, which ends the lesson and reports a single message.
 */
package com.personal.englishcoach;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Lesson extends WebSocketListener {
    /**
     * Sink methods are called from the socket listener thread or the worker thread, and those
     * called from onMessage or fail run while this lesson's lock is held.
     */
    interface Sink {
        default void notice(String message) {}

        default void text(int turn, String text) {}

        /**
         * Receives the complete audio of one reply, gathered from every delta of that response.
         */
        void reply(byte[] pcm);

        void failure(String message);
    }

    private static final String MODEL = "gpt-realtime-2.1";
    private static final String URL = "wss://api.openai.com/v1/realtime?model=" + MODEL;
    static final String OPENING = "Start today’s English conversation lesson. " +
            "Choose a substantive adult topic, offer a short opinion or observation, " +
            "and ask one natural question. Speak slowly. Do not explain the lesson rules.";
    private static final String NETWORK =
            "连接已中断，请确认手机网络能访问 OpenAI，再重新开始。";

    private final String instructions;
    private final String opening;
    private final Sink sink;
    /**
     * Two threads, so a timeout task can still run while a submit upload loop is busy on the
     * other.
     */
    private final ScheduledExecutorService worker = Executors.newScheduledThreadPool(2);
    /**
     * Collects reply audio across delta events; it is reset after each response.done and on close.
     */
    private final ByteArrayOutputStream audio = new ByteArrayOutputStream();
    /**
     * Maps committed input item ids to their turn number until their transcription event arrives.
     */
    private final Map<String, Integer> turns = new HashMap<>();
    private final StringBuilder spoken = new StringBuilder();
    private WebSocket socket;
    private ScheduledFuture<?> timeout;
    /**
     * waiting starts true, so submit is refused until the opening reply has been delivered.
     */
    private boolean transcribe, configured, waiting = true;
    private volatile boolean ended;
    /**
     * Counts submitted user turns; the opening reply comes before any submit, so it is numbered
     * turn 0.
     */
    private int round;

    Lesson(String instructions, Sink sink) {
        this(instructions, OPENING, true, sink);
    }

    Lesson(String instructions, String opening, boolean transcribe, Sink sink) {
        this.instructions = instructions;
        this.opening = opening;
        this.transcribe = transcribe;
        this.sink = sink;
    }

    private static JSONObject obj(Object... parts) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < parts.length; i += 2) o.put((String) parts[i], parts[i + 1]);
        return o;
    }

    synchronized void connect(OkHttpClient client, String key) {
        if (ended) return;
        // This deadline covers opening the socket and the configuration handshake; respond and
        // submit later replace it.
        timer(35);
        socket = client.newWebSocket(new Request.Builder().url(URL)
                        .header("Authorization", "Bearer " + key).build(), this);
    }

    private synchronized void timer(int seconds) {
        if (ended) return;
        // Only one deadline is ever pending; each stage cancels the previous one before scheduling
        // its own.
        if (timeout != null) timeout.cancel(false);
        timeout = worker.schedule(() -> fail("等待语音服务超时，请检查网络后重试。"),
                seconds, TimeUnit.SECONDS);
    }

    private void send(JSONObject value) throws Exception {
        if (ended) throw new IOException();
        // OkHttp's send returns false when the socket is closing or its queue is full, which is
        // treated as a lost connection.
        if (!socket.send(value.toString())) throw new IOException();
    }

    @Override
    public synchronized void onOpen(WebSocket webSocket, Response response) {
        if (ended) {
            // close already ran before the socket opened, so the new socket is discarded.
            webSocket.cancel();
            return;
        }
        try {
            configure();
        } catch (Exception e) {
            fail(NETWORK);
        }
    }

    private void configure() throws Exception {
        // Server-side turn detection is disabled; turns are committed manually.
        JSONObject input = obj("format", obj("type", "audio/pcm", "rate", 24000),
                "turn_detection", JSONObject.NULL);
        // Transcription is requested only while transcribe holds; an early error clears it and
        // configure is sent again without it.
        if (transcribe) input.put("transcription", obj("model", "gpt-transcribe"));
        send(obj("type", "session.update", "session", obj(
                "type", "realtime",
                "model", MODEL,
                "output_modalities", new JSONArray().put("audio"),
                "instructions", instructions,
                "audio", obj(
                        "input", input,
                        "output", obj(
                                    "format", obj("type", "audio/pcm", "rate", 24000),
                                    "voice", "marin")))));
    }

    private void respond() throws Exception {
        send(obj("type", "response.create"));
        // The reply gets its own deadline, replacing the one set by submit.
        timer(80);
    }

    synchronized void submit(byte[] pcm) {
        // Calls before configuration, during a reply or after the end are dropped, not queued.
        if (ended || !configured || waiting) return;
        waiting = true;
        round++;
        // Covers the upload; once the audio is committed, respond replaces it with the reply
        // deadline.
        timer(120);
        worker.execute(() -> {
            try {
                // Clearing first ensures only this recording is committed as the user's turn.
                send(obj("type", "input_audio_buffer.clear"));
                int sent = 0;
                while (sent < pcm.length) {
                    // Back off while the socket's outgoing queue is full.
                    while (!ended && socket.queueSize() > 512_000) Thread.sleep(20);
                    if (ended) return;
                    // Chunks are at most 12,000 bytes; 30,000 bytes go as 12,000, 12,000 and
                    // 6,000.
                    int end = Math.min(pcm.length, sent + 12_000);
                    byte[] part = Arrays.copyOfRange(pcm, sent, end);
                    send(obj("type", "input_audio_buffer.append",
                            "audio", Base64.getEncoder().encodeToString(part)));
                    sent = end;
                }
                send(obj("type", "input_audio_buffer.commit"));
                respond();
            } catch (Exception e) {
                fail(NETWORK);
            }
        });
    }

    @Override
    public synchronized void onMessage(WebSocket webSocket, String text) {
        if (ended) return;
        try {
            JSONObject msg = new JSONObject(text);
            switch (msg.optString("type")) {
                case "session.updated": {
                    JSONObject input = msg.getJSONObject("session")
                            .getJSONObject("audio").getJSONObject("input");
                    // The echoed session must carry an explicit null turn_detection; a missing key
                    // or any value means the server could split turns itself.
                    if (!input.has("turn_detection") || !input.isNull("turn_detection")) {
                        fail("服务器未关闭自动断句，课程未开始。");
                        return;
                    }
                    // session.updated also answers the retry without transcription, and the
                    // opening message must be sent only once.
                    if (configured) break;
                    configured = true;
                    send(obj("type", "conversation.item.create",
                            "item", obj("type", "message", "role", "user",
                                    "content", new JSONArray().put(obj(
                                            "type", "input_text",
                                            "text", opening)))));
                    respond();
                    break;
                }
                case "error": {
                    String code = msg.getJSONObject("error").optString("code");
                    // Before configuration, a model or transcription error is taken to mean
                    // transcription is unavailable; since transcribe becomes false, this retry can
                    // happen only once.
                    if (!configured && transcribe && (code.contains("model") ||
                            msg.optJSONObject("error").toString().contains("transcri"))) {
                        // Retry the session without input transcription.
                        transcribe = false;
                        sink.notice("本次无法转写你的声音，仍可继续练习。");
                        configure();
                    } else if (code.contains("api_key"))
                        fail("密钥验证失败，请点右上角设置。");
                    else if (code.contains("quota") || code.contains("balance"))
                        fail("项目额度不足，请核对 API 组织余额。");
                    else if (code.contains("model"))
                        fail("该项目暂不能使用语音模型，请核对项目权限。");
                    else if (code.contains("rate_limit"))
                        fail("已达到 API 速率限制，请稍后重试。");
                    else fail("语音服务未接受请求，请重新连接。");
                    break;
                }
                case "input_audio_buffer.committed":
                    // User turns are odd, assistant turns even.
                    if (transcribe) turns.put(msg.getString("item_id"), round * 2 - 1);
                    break;
                case "conversation.item.input_audio_transcription.completed":
                case "conversation.item.input_audio_transcription.failed": {
                    // remove delivers each transcript once; without transcription nothing is
                    // mapped and these events are ignored.
                    Integer turn = turns.remove(msg.optString("item_id"));
                    if (turn != null) sink.text(turn, msg.optString("transcript", "").trim());
                    break;
                }
                case "input_audio_buffer.speech_started":
                case "input_audio_buffer.speech_stopped":
                    // With turn detection off, these events mean the server is splitting turns
                    // itself, so the lesson stops.
                    fail("检测到意外的自动断句，已停止连接。");
                    break;
                case "response.output_audio_transcript.delta":
                case "response.audio_transcript.delta":
                    spoken.append(msg.optString("delta", ""));
                    break;
                case "response.output_audio_transcript.done":
                case "response.audio_transcript.done":
                    if (msg.has("transcript")) {
                        // When present, the final transcript replaces the accumulated deltas.
                        spoken.setLength(0);
                        spoken.append(msg.optString("transcript", ""));
                    }
                    break;
                case "response.output_audio.delta":
                case "response.audio.delta":
                    // Audio is accepted only while a reply is awaited after configuration, and a
                    // reply buffer over 16,000,000 bytes stops the lesson.
                    if (!waiting || !configured || audio.size() > 16_000_000) {
                        fail("音频状态异常，请重试。");
                        break;
                    }
                    byte[] chunk = Base64.getDecoder().decode(msg.getString("delta"));
                    audio.write(chunk, 0, chunk.length);
                    break;
                case "response.done": {
                    // A reply counts only if it is awaited, holds some audio and has status
                    // "completed".
                    if (!waiting || audio.size() == 0 || !"completed".equals(
                            msg.getJSONObject("response").optString("status"))) {
                        fail("没有收到完整语音，请检查项目额度与模型权限。");
                        return;
                    }
                    waiting = false;
                    // No deadline runs while the user records; the next submit schedules one.
                    timeout.cancel(false);
                    byte[] pcm = audio.toByteArray();
                    audio.reset();
                    // When no transcript events arrived, the text is gathered from the transcripts
                    // inside the response's output items.
                    if (spoken.length() == 0) {
                        JSONArray output = msg.getJSONObject("response").optJSONArray("output");
                        if (output != null) for (int i = 0; i < output.length(); i++) {
                            JSONArray content = output.getJSONObject(i).optJSONArray("content");
                            if (content != null) for (int j = 0; j < content.length(); j++)
                                spoken.append(content.getJSONObject(j).optString("transcript", ""));
                        }
                    }
                    // The opening reply has round 0 and is turn 0; after the first submit, round 1
                    // gives reply turn 2.
                    sink.text(round * 2, spoken.toString().trim());
                    spoken.setLength(0);
                    // waiting is already false here, so the sink may call submit again from inside
                    // this callback.
                    sink.reply(pcm);
                    break;
                }
                default:
                    break;
            }
        } catch (Exception e) {
            // Malformed JSON or a missing required field ends the lesson.
            fail("无法确认语音服务的回复，已停止连接。");
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable failure, Response response) {
        // With no HTTP response the failure is at the transport level, so code 0 selects the
        // network message.
        int code = response == null ? 0 : response.code();
        fail(code == 401 ? "项目密钥验证失败，请点右上角设置。" :
                code == 403 ? "项目权限或当前网络无法访问语音服务。" :
                code == 429 ? "请检查可用额度与速率限制。" : NETWORK);
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // A close started by the server ends the lesson; after a local close these calls do
        // nothing, because ended is already set.
        fail(NETWORK);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        fail(NETWORK);
    }

    private synchronized void fail(String message) {
        // Because close sets ended, the sink receives at most one failure message.
        if (!ended) {
            close();
            sink.failure(message);
        }
    }

    synchronized void close() {
        ended = true;
        if (timeout != null) timeout.cancel(false);
        // shutdownNow interrupts a sleeping upload loop; its resulting fail call does nothing
        // because ended is set. The worker cannot be restarted, so a lesson is not reusable.
        worker.shutdownNow();
        if (socket != null) socket.cancel();
        audio.reset();
    }
}
