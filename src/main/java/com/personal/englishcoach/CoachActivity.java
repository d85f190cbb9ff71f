/*
 * The launcher screen. It creates the app's parts (the device key, one HTTP client, the practice
 * state and the voice), shows the plan, and runs one spoken lesson at a time: a Lesson plays each
 * reply through Voice, then records the learner until 我说完了 and submits the turn. The action
 * bar's items open the course, the history and the settings (project key, update checks and the
 * download page). Lesson calls the Sink methods on its own threads, so each is moved to the UI
 * thread, the only thread that touches Practice and the views.
 */
package com.personal.englishcoach;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import okhttp3.OkHttpClient;

public final class CoachActivity extends Activity implements Lesson.Sink {
    /**
     * Playback speeds offered by the speed control; index 2 is normal speed.
     */
    static final float[] SPEEDS = {0.8f, 0.9f, 1f, 1.1f, 1.25f};
    /**
     * A release that Updates.install parked until the user allows installs; onResume installs it.
     */
    Release pending;
    Device device;
    OkHttpClient client;
    Practice practice;
    Voice voice;
    /**
     * The running lesson, or null; set and cleared only on the UI thread.
     */
    Lesson lesson;
    /**
     * The last reply's PCM, kept for 重听.
     */
    private byte[] last;
    private float speed = 1f;
    private boolean resumed;
    TextView plan, hint, status;
    Button start, resume, done, again, end;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        device = new Device(this);
        client = new OkHttpClient();
        voice = new Voice();
        // Its journal delivers the saved pages later, through the main looper, once the views exist.
        practice = new Practice(this, device, client);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(practice.dp(22), practice.dp(16), practice.dp(22), practice.dp(16));
        plan = line(layout, 0xff9de8d1, 18);
        hint = line(layout, 0xffe3ecf2, 16);
        status = line(layout, 0xffffd38a, 15);
        LinearLayout begin = row(layout), speak = row(layout);
        start = button(begin, "开始", v -> begin(false));
        resume = button(begin, "继续", v -> begin(true));
        done = button(speak, "我说完了", v -> voice.finish());
        again = button(speak, "重听", v -> replay());
        end = button(speak, "结束", v -> end(true));
        TextView label = line(layout, 0xff9de8d1, 14);
        label.setText("播放倍速");
        Spinner rate = new Spinner(this);
        String[] names = new String[SPEEDS.length];
        for (int i = 0; i < SPEEDS.length; i++) names[i] = SPEEDS[i] + "×";
        rate.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, names));
        rate.setSelection(2);
        rate.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Applies to the reply that is playing now and to every later play.
                speed = SPEEDS[pos]; voice.speed(speed);
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        layout.addView(rate, LinearLayout.LayoutParams.MATCH_PARENT, practice.dp(50));
        setContentView(practice.scroll(layout));
        refreshPlan();
        controls();
        Updates.check(this, false);
    }

    private TextView line(LinearLayout layout, int color, int size) {
        TextView view = new TextView(this);
        view.setTextColor(color);
        view.setTextSize(size);
        view.setPadding(0, practice.dp(6), 0, practice.dp(6));
        layout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        return view;
    }
    private LinearLayout row(LinearLayout layout) {
        LinearLayout row = new LinearLayout(this);
        layout.addView(row, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        return row;
    }
    private Button button(LinearLayout layout, String text, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(click);
        layout.addView(button, new LinearLayout.LayoutParams(0, practice.dp(56), 1f));
        return button;
    }

    void refreshPlan() {
        plan.setText(practice.label());
        hint.setText(practice.today());
    }
    private void show(String text) { status.setText(text); }
    private void controls() {
        boolean running = lesson != null;
        start.setEnabled(!running); resume.setEnabled(!running);
        done.setEnabled(running); again.setEnabled(running); end.setEnabled(running);
    }

    /**
     * True only while this screen is in front and no lesson runs, so no update dialog or review
     * page covers a lesson.
     */
    boolean canOfferUpdate() { return resumed && !isFinishing() && !isDestroyed() && lesson == null; }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        // Back from the system setting: install the parked release once installs are allowed.
        if (pending != null && getPackageManager().canRequestPackageInstalls()) {
            Release release = pending;
            pending = null;
            Updates.install(this, release);
        }
    }
    @Override protected void onPause() {
        resumed = false;
        super.onPause();
    }
    @Override protected void onDestroy() {
        end(false);
        super.onDestroy();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 1, 0, "课程与难度");
        menu.add(0, 2, 0, "学习记录");
        menu.add(0, 3, 0, "设置");
        return true;
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1: practice.choose(); return true;
            case 2: practice.history(); return true;
            case 3: settings(); return true;
            default: return super.onOptionsItemSelected(item);
        }
    }

    void settings() {
        LinearLayout layout = practice.stack();
        practice.line(layout, device.paired() ? "项目密钥已加密保存在本机。" : "尚未设置项目密钥。", false);
        EditText key = new EditText(this);
        key.setHint("sk-…");
        key.setSingleLine();
        key.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        layout.addView(key, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        CheckBox auto = new CheckBox(this);
        auto.setText("自动检查更新");
        auto.setChecked(Updates.prefs(this).getBoolean("auto", true));
        auto.setOnCheckedChangeListener((box, checked) -> Updates.prefs(this).edit().putBoolean("auto", checked).apply());
        layout.addView(auto, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout links = row(layout);
        Button check = button(links, "检查更新", null);
        button(links, "下载页", v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Release.SITE))));
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("设置").setView(practice.scroll(layout))
                .setNegativeButton("关闭", null).setNeutralButton("清除密钥", (ignored, which) -> {
                    device.forget(); show("项目密钥已清除。");
                }).setPositiveButton("保存", null).create();
        check.setOnClickListener(v -> { dialog.dismiss(); Updates.check(this, true); });
        // Attached after show, as in Practice.choose, so a malformed key keeps the dialog open.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            try { device.save(key.getText().toString().trim()); }
            catch (Exception e) { key.setError("密钥格式不正确，应以 sk- 开头"); return; }
            dialog.dismiss(); show("项目密钥已保存。");
        });
    }

    private void begin(boolean continueLast) {
        if (lesson != null) return;
        if (!device.paired()) { show("请先在右上角设置中填写项目密钥。"); settings(); return; }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, continueLast ? 2 : 1);
            return;
        }
        // Transcription is asked for only while history is on: without it transcripts are dropped.
        lesson = new Lesson(practice.makePlan(continueLast), Lesson.OPENING, practice.save(), this);
        show("正在连接老师…");
        controls();
        lesson.connect(client, device.credential());
    }
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) begin(code == 2);
        else show("需要麦克风权限才能上课。");
    }

    private void speak() {
        show("老师在说…");
        voice.play(last, speed, this::listen, () -> { show("无法播放这段回复，可点「重听」。"); listen(); });
    }
    private void listen() {
        if (lesson == null) return;
        show("轮到你了，说完点「我说完了」。");
        voice.record(pcm -> {
            if (lesson == null) return;
            lesson.submit(pcm);
            // 24 kHz 16-bit mono: 48 bytes a millisecond.
            practice.submitted(pcm.length / 48);
            show("老师正在回应…");
        }, () -> show("已录满 10 分钟，请点「我说完了」。"), () -> show("麦克风无法录音，请检查权限后重试。"));
    }
    private void replay() {
        if (lesson == null || last == null) return;
        voice.cancel();
        practice.replay();
        speak();
    }
    private void end(boolean review) {
        if (lesson == null) return;
        lesson.close();
        lesson = null;
        last = null;
        voice.cancel();
        practice.finish(review);
        refreshPlan();
        controls();
    }

    @Override public void notice(String message) { runOnUiThread(() -> show(message)); }
    @Override public void text(int turn, String text) { runOnUiThread(() -> practice.text(turn, text)); }
    @Override public void reply(byte[] pcm) {
        runOnUiThread(() -> { if (lesson == null) return; last = pcm; speak(); });
    }
    @Override public void failure(String message) { runOnUiThread(() -> { end(true); show(message); }); }
}
