/*
 * Stand-in for OpenAI's service, answering what the app sends, never a fixed reply. It accepts one
 * project key, the stub.key setting; any other key gets HTTP 401. The realtime socket echoes the
 * session, takes the learner's turn as PCM and, on response.create, answers as the tutor: the
 * opening names the lesson's topic, a later reply says how long the learner spoke, and its audio is
 * the learner's voiced audio played back (a short tone for the opening). With transcription asked
 * for, a committed turn is "transcribed" as one word per 200 ms of voiced audio. /v1/responses
 * reviews the transcript in its input: learner lines counted and measured, step 1 for three or
 * more long answers (12 words or more), -1 for three or more very short ones (2 words or fewer).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;

final class OpenAi extends WebSocketListener {
    private static final String[] WORDS = ("I think people learn best when they try something real and then talk "
            + "about what went wrong with someone who listens").split(" ");
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private boolean transcribe;
    private String topic = "";
    private byte[] turn;
    private int items;

    static MockResponse answer(RecordedRequest request) {
        if (!("Bearer " + System.getProperty("stub.key")).equals(request.getHeader("Authorization")))
            return new MockResponse().setResponseCode(401).setBody("{\"error\":{\"code\":\"invalid_api_key\"}}");
        if (request.getPath().startsWith("/v1/realtime")) return new MockResponse().withWebSocketUpgrade(new OpenAi());
        if (request.getPath().equals("/v1/responses")) {
            try {
                return new MockResponse().setBody(review(new JSONObject(request.getBody().readUtf8()).getString("input")));
            } catch (Exception e) {
                return new MockResponse().setResponseCode(400);
            }
        }
        return new MockResponse().setResponseCode(404);
    }

    static String review(String input) throws Exception {
        int lines = 0, words = 0, longest = 0, longs = 0, shorts = 0;
        String opening = "";
        for (String line : input.split("\n")) {
            if (!line.startsWith("Learner: ")) continue;
            String[] said = line.substring(9).trim().split("\\s+");
            int count = said.length;
            if (count > longest) opening = String.join(" ", Arrays.copyOf(said, Math.min(count, 4)));
            lines++; words += count; longest = Math.max(longest, count);
            if (count >= 12) longs++;
            if (count <= 2) shorts++;
        }
        int step = longs >= 3 ? 1 : shorts >= 3 ? -1 : 0;
        JSONObject review = new JSONObject()
                .put("summary", "学员发言 " + lines + " 次，共 " + words + " 个英文词，最长一次 " + longest + " 个词。")
                .put("listening", lines > 0 ? "每次都接住了老师的问题。" : "信息不足")
                .put("speaking", longs + " 次展开回答，" + shorts + " 次很短的回答。")
                .put("phrase", opening + " … —— 最长那次回答的开头，可以再用")
                .put("correction", "无需纠正")
                .put("teacher", shorts >= 3 ? "问题更短，语速更慢。" : "多追问理由和例子。")
                .put("next", longs >= 3 ? "用反例挑战一个观点。" : "每次回答多说一个理由。")
                .put("step", step);
        // The real Responses API also gives an id, model and usage for the response, and a role,
        // id and status for each message. Only type and content are set here.
        return new JSONObject().put("output", new JSONArray().put(new JSONObject().put("type", "message")
                .put("content", new JSONArray().put(new JSONObject().put("type", "output_text").put("text", review.toString())))))
                .toString();
    }

    @Override public void onMessage(WebSocket socket, String text) {
        try {
            JSONObject message = new JSONObject(text);
            switch (message.getString("type")) {
                case "session.update": {
                    JSONObject session = message.getJSONObject("session");
                    transcribe = session.getJSONObject("audio").getJSONObject("input").has("transcription");
                    String instructions = session.optString("instructions");
                    int at = instructions.indexOf("Topic: ");
                    if (at >= 0) topic = instructions.substring(at + 7, instructions.indexOf(". Prior learning notes", at));
                    socket.send(new JSONObject().put("type", "session.updated").put("session", session).toString());
                    break;
                }
                case "input_audio_buffer.clear": input.reset(); break;
                case "input_audio_buffer.append": input.writeBytes(Base64.getDecoder().decode(message.getString("audio"))); break;
                case "input_audio_buffer.commit": {
                    turn = voiced(input.toByteArray());
                    String item = "item_" + ++items;
                    socket.send(new JSONObject().put("type", "input_audio_buffer.committed").put("item_id", item).toString());
                    if (transcribe) socket.send(new JSONObject().put("type", "conversation.item.input_audio_transcription.completed")
                            .put("item_id", item).put("transcript", words(turn.length / 9600)).toString());
                    break;
                }
                case "response.create": reply(socket); break;
                // The service answers an unknown event type with an error event. Here such events
                // are silently ignored.
                default: break;
            }
        } catch (Exception e) {
            // Unlike the service, which reports a malformed event as an error event and keeps the
            // socket open, this closes the socket.
            socket.close(1011, "stand-in could not read the event");
        }
    }

    /**
     * The learner's 10 ms frames of 24 kHz 16-bit PCM whose level is above silence.
     */
    private static byte[] voiced(byte[] pcm) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int start = 0; start + 480 <= pcm.length; start += 480) {
            long energy = 0;
            for (int i = start; i < start + 480; i += 2) {
                int sample = (short) ((pcm[i] & 255) | (pcm[i + 1] << 8));
                energy += (long) sample * sample;
            }
            if (energy / 240 > 500 * 500) out.write(pcm, start, 480);
        }
        return out.toByteArray();
    }

    private static String words(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) text.append(i == 0 ? "" : " ").append(WORDS[i % WORDS.length]);
        return count == 0 ? "" : text + ".";
    }

    private void reply(WebSocket socket) throws Exception {
        String text;
        byte[] audio;
        if (turn == null) {
            text = "Hello! Let's talk about this: " + topic + " What do you think?";
            audio = new byte[48_000];
            for (int i = 0; i < audio.length; i += 2) {
                short sample = (short) (6000 * Math.sin(i / 2 * 2 * Math.PI * 330 / 24000));
                audio[i] = (byte) sample; audio[i + 1] = (byte) (sample >> 8);
            }
        } else {
            text = String.format(Locale.ROOT, "You spoke for %.1f seconds. Tell me more about that.", turn.length / 48000.0);
            audio = turn.length > 0 ? turn : new byte[9600];
        }
        socket.send(new JSONObject().put("type", "response.output_audio_transcript.delta").put("delta", text).toString());
        for (int start = 0; start < audio.length; start += 24_000) {
            byte[] part = Arrays.copyOfRange(audio, start, Math.min(audio.length, start + 24_000));
            socket.send(new JSONObject().put("type", "response.output_audio.delta")
                    .put("delta", Base64.getEncoder().encodeToString(part)).toString());
        }
        socket.send(new JSONObject().put("type", "response.output_audio_transcript.done").put("transcript", text).toString());
        // Only the transcript and audio deltas and response.done are sent, with an empty output
        // list and no response id. The service also sends response.created and the output item
        // events, and it lists the output items in response.done.
        socket.send(new JSONObject().put("type", "response.done").put("response",
                new JSONObject().put("status", "completed").put("output", new JSONArray())).toString());
    }
}
