/*
 * Plain JUnit tests of how Lesson handles the realtime protocol, with no network. Peer is both the
 * WebSocket returned by the overridden client and the Sink, recording sent text frames, notices,
 * replies and failures. open connects and fires onOpen by hand. Tests then feed server events as
 * JSON through onMessage and check what the sink received.
 */
package com.personal.englishcoach;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.*;

public class LessonTest {
    /** Records what the lesson sends and what it tells its sink. */
    private static final class Peer implements WebSocket, Lesson.Sink {
        final List<String> sent = new ArrayList<>(), notices = new ArrayList<>(), failures = new ArrayList<>();
        final List<byte[]> replies = new ArrayList<>();
        public Request request() { return null; }
        public long queueSize() { return 0; }
        public boolean send(String text) { sent.add(text); return true; }
        public boolean send(ByteString bytes) { return true; }
        public boolean close(int code, String reason) { return true; }
        public void cancel() {}
        public void notice(String message) { notices.add(message); }
        public void reply(byte[] pcm) { replies.add(pcm); }
        public void failure(String message) { failures.add(message); }
    }

    private final Peer peer = new Peer();
    /**
     * Each test starts with a lesson that is already open, so the first sent frame is its session
     * setup.
     */
    private final Lesson lesson = open(new Lesson("plan", peer), peer);

    private static Lesson open(Lesson lesson, Peer peer) {
        lesson.connect(new OkHttpClient() {
            @Override public WebSocket newWebSocket(Request request, WebSocketListener listener) { return peer; }
        }, "sk-key");
        lesson.onOpen(peer, null);
        return lesson;
    }

    /**
     * The fields argument is spliced in after the type, so it must start with a comma or be empty.
     */
    private void receive(String type, String fields) { lesson.onMessage(peer, "{\"type\": \"" + type + "\"" + fields + "}"); }

    private void configured() {
        // The server's echo with turn detection null is what the lesson accepts as a finished
        // setup.
        receive("session.updated", ", \"session\": {\"audio\": {\"input\": {\"turn_detection\": null}}}");
    }

    private String failure() {
        assertEquals(1, peer.failures.size());
        return peer.failures.get(0);
    }

    @Test public void sessionMustEchoTurnDetectionOff() throws Exception {
        // The first frame asks for transcription with this model, and an echo showing server_vad
        // ends the lesson.
        assertEquals("gpt-transcribe", new JSONObject(peer.sent.get(0)).getJSONObject("session")
                .getJSONObject("audio").getJSONObject("input").getJSONObject("transcription").getString("model"));
        receive("session.updated", ", \"session\": {\"audio\": {\"input\": {\"turn_detection\": {\"type\": \"server_vad\"}}}}");
        assertEquals("服务器未关闭自动断句，课程未开始。", failure());
    }

    @Test public void serverSpeechEventsStopTheLesson() {
        configured();
        // After the accepted setup, two more frames follow the session frame, making three.
        assertEquals(3, peer.sent.size());
        // Any server speech event means automatic turn detection is active, which ends the lesson.
        receive("input_audio_buffer.speech_started", "");
        assertEquals("检测到意外的自动断句，已停止连接。", failure());
    }

    @Test public void replyNeedsAudioAndCompletion() {
        configured();
        // A completed response with no audio is a failure.
        receive("response.done", ", \"response\": {\"status\": \"completed\"}");
        assertEquals("没有收到完整语音，请检查项目额度与模型权限。", failure());

        // A fresh lesson is used so a second failure is not mixed with the first. Audio followed
        // by an incomplete status also fails and hands on no reply.
        Peer second = new Peer();
        Lesson other = open(new Lesson("plan", second), second);
        other.onMessage(second, "{\"type\": \"session.updated\", \"session\": {\"audio\": {\"input\": {\"turn_detection\": null}}}}");
        other.onMessage(second, "{\"type\": \"response.output_audio.delta\", \"delta\": \"AAAA\"}");
        other.onMessage(second, "{\"type\": \"response.done\", \"response\": {\"status\": \"incomplete\"}}");
        assertEquals(List.of("没有收到完整语音，请检查项目额度与模型权限。"), second.failures);
        assertTrue(second.replies.isEmpty());
    }

    @Test public void completedReplyIsHandedOnWithItsTranscript() {
        configured();
        receive("response.output_audio.delta", ", \"delta\": \"AAAA\"");
        receive("response.done", ", \"response\": {\"status\": \"completed\", \"output\": [{\"content\": [{\"transcript\": \"Hi.\"}]}]}");
        assertEquals(1, peer.replies.size());
        // The test expects three bytes from that delta, passed to reply once the response
        // completes.
        assertEquals(3, peer.replies.get(0).length);
        assertTrue(peer.failures.isEmpty());
        lesson.close();
    }

    @Test public void errorCodesGiveTheirMessages() {
        String[][] cases = {{"invalid_api_key", "密钥验证失败，请点右上角设置。"}, {"insufficient_quota", "项目额度不足，请核对 API 组织余额。"},
                {"model_not_found", "该项目暂不能使用语音模型，请核对项目权限。"}, {"rate_limit_exceeded", "已达到 API 速率限制，请稍后重试。"},
                {"server_error", "语音服务未接受请求，请重新连接。"}};
        for (String[] c : cases) {
            Peer sink = new Peer();
            // This constructor is never connected, so error events are checked on their own, one
            // new lesson and sink per code.
            Lesson fresh = new Lesson("plan", "open", false, sink);
            fresh.onMessage(sink, "{\"type\": \"error\", \"error\": {\"code\": \"" + c[0] + "\"}}");
            assertEquals(List.of(c[1]), sink.failures);
        }
        // HTTP 401 and 429 during the handshake arrive through onFailure with their own messages.
        assertEquals(List.of("项目密钥验证失败，请点右上角设置。"), failOn(401));
        assertEquals(List.of("请检查可用额度与速率限制。"), failOn(429));
    }

    @Test public void transcriptionErrorBeforeSetupRetriesWithoutIt() throws Exception {
        // An error naming transcription before setup finishes only gives a notice. The session is
        // then sent again without transcription.
        receive("error", ", \"error\": {\"code\": \"invalid_value\", \"message\": \"transcription model unknown\"}");
        assertEquals(List.of("本次无法转写你的声音，仍可继续练习。"), peer.notices);
        assertFalse(new JSONObject(peer.sent.get(1)).getJSONObject("session").getJSONObject("audio").getJSONObject("input").has("transcription"));
        assertTrue(peer.failures.isEmpty());
        lesson.close();
    }

    private static List<String> failOn(int code) {
        Peer sink = new Peer();
        // OkHttp's Response.Builder needs a request and protocol to build, so a dummy request to
        // the API host is attached.
        new Lesson("plan", sink).onFailure(sink, null, new Response.Builder().request(new Request.Builder().url("https://api.openai.com/").build())
                .protocol(okhttp3.Protocol.HTTP_1_1).code(code).message("").build());
        return sink.failures;
    }
}
