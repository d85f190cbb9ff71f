/*
 * Tracks one speaking lesson at a time on top of the saved lesson pages. It loads past pages from
 * the journal in the background and builds the next plan from preferences and those pages. It
 * records rounds, replays and transcript lines into `current` and saves them, runs reviews on a
 * worker thread, and builds the settings, history and detail dialogs. `pages`, `busy` and
 * `current` are shared between UI callbacks and review completions, and every change to them
 * happens on the UI thread. `makePlan` creates `current`, `text`, `replay` and `submitted` update
 * it, and `finish` stores it and clears it.
 */
package com.personal.englishcoach;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.json.JSONObject;

final class Practice {
    final CoachActivity activity;
    final Device device;
    final OkHttpClient client;
    final SharedPreferences prefs;
    final Journal journal;
    final List<Study.Page> pages = new ArrayList<>();
    final Set<Study.Page> busy = new HashSet<>();
    Study.Page current;
    boolean loaded = false;
    int replays;
    Practice(CoachActivity activity, Device device, OkHttpClient client) {
        this.activity = activity;
        this.device = device;
        this.client = client;
        // Every setting lives in this private "study" file under the keys history, course, level,
        // custom, count and autoReview.
        prefs = activity.getSharedPreferences("study", Context.MODE_PRIVATE);
        // The journal's error callback may not arrive on the UI thread, so the toast is posted
        // through `runOnUiThread`.
        journal = new Journal(activity, () -> activity.runOnUiThread(() ->
                toast("部分本机记录无法读写，请检查手机存储。")));
        // Loaded pages are merged on the UI thread, and only while the activity is alive. `loaded`
        // is set after `pages` is filled, so the refreshed plan sees the full list.
        journal.load(list -> activity.runOnUiThread(() -> {
            if (activity.isDestroyed()) return;
            pages.addAll(list);
            loaded = true;
            activity.refreshPlan();
        }));
    }
    void toast(String text) {
        if (!activity.isDestroyed()) Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
    /**
     * Defaults to true, so history is on until the user turns it off. Memory, storage and reviews
     * all depend on this flag.
     */
    boolean save() {
        return prefs.getBoolean("history", true);
    }
    int course() {
        return prefs.getInt("course", 0);
    }
    int level() {
        // A stored -1 means adaptive. With history on, adaptive asks `Study.nextLevel(pages)`, and
        // with history off it falls back to 1. A stored 3 is passed through `Study.clamp`.
        int saved = prefs.getInt("level", -1);
        return saved < 0 ? (save() ? Study.nextLevel(pages) : 1) : Study.clamp(saved);
    }
    String label() {
        String course = Study.COURSES[course()];
        // The adaptive marker is added only when no level was chosen. The level name still comes
        // from `level()`, so adaptive shows the computed level.
        String level = prefs.getInt("level", -1) < 0 ? "自适应  " : "";
        return course + "   ·   " + level + Study.LEVELS[level()];
    }
    String today() {
        // Returns the "next" hint of the first reviewed page in list order, capped to 66
        // characters. When there is none, or history is off, it returns the fixed opening hint.
        if (save()) for (Study.Page page : pages)
            if (page.review() != null) return Study.cap(page.review().optString("next"), 66);
        return "先听老师开场。中途停顿不会发送，\n说完再点「我说完了」。";
    }
    String makePlan(boolean continueCurrent) {
        // The lesson counter is passed to `Study.topic`, so successive lessons can get different
        // topics.
        int lessons = prefs.getInt("count", 0);
        int course = course();
        String topic = Study.topic(course, prefs.getString("custom", ""), lessons);
        String memory = save() ? Study.memory(pages) : "";
        // Continue from the tail of the most recent saved lesson.
        if (continueCurrent && save() && !pages.isEmpty()) {
            // Index 0 is where `store` inserts new pages.
            Study.Page last = pages.get(0);
            topic = last.data.optString("topic", topic);
            // Only the last 1050 characters are kept: a 3000-character transcript is cut from
            // index 1950, and a shorter one is kept whole. The resume note plus memory is then
            // capped at 1800.
            String spoken = last.transcript(2, false);
            memory = Study.cap("Resume from this fragment. Acknowledge the last idea, do not repeat a long opening.\n"
                    + spoken.substring(Math.max(0, spoken.length() - 1050)) + "\n" + memory, 1800);
        }
        // This replaces `current` without storing the previous page, so callers must `finish` an
        // earlier lesson first if its data should survive.
        current = new Study.Page(topic, level(), System.currentTimeMillis());
        current.set("title", Study.COURSES[course]);
        // Records whether the level was fixed by the user rather than adaptive.
        current.set("manual", prefs.getInt("level", -1) >= 0);
        replays = 0;
        return Study.plan(topic, level(), memory);
    }
    void store() {
        // A page with a zero count never enters the list. The `contains` check stops repeated
        // saves of the same page from inserting duplicates, while the journal is rewritten on
        // every call.
        if (current == null || !save() || current.count() == 0) return;
        if (!pages.contains(current)) pages.add(0, current);
        journal.save(current);
    }
    void text(int round, String text) {
        // With history off, transcript lines are dropped instead of kept in memory.
        if (current == null || !save()) return;
        current.line(round, text);
        store();
    }
    void replay() {
        if (current == null) return;
        current.add("replays", 1);
        replays += 1;
        store();
    }
    void submitted(int ms) {
        if (current == null) return;
        // The global lesson counter goes up only while the page still has a zero count, that is,
        // once per lesson on its first submission.
        if (current.count() == 0) prefs.edit().putInt("count", prefs.getInt("count", 0) + 1).apply();
        current.add("rounds", 1);
        current.add("millis", ms);
        store();
    }
    void finish(boolean allowReview) {
        if (current == null) return;
        store();
        // Clearing `current` makes later `text`, `replay` and `submitted` calls no-ops. The local
        // reference keeps the page for the review.
        Study.Page page = current;
        current = null;
        // An automatic review needs history on, the caller's permission, at least one real learner
        // line, and the autoReview setting.
        if (save() && allowReview && page.real() > 0 && prefs.getBoolean("autoReview", true))
            review(page, false);
    }
    void review(Study.Page page, boolean open) {
        if (!save() || !device.paired()) { toast("请开启学习记录并设置密钥。"); return; }
        if (page.real() < 1) { toast("没有可用的学员转写，这节课不做能力判断。"); return; }
        // `add` returns false when the page is already in `busy`, so a page never has two reviews
        // running.
        if (!busy.add(page)) { toast("复盘生成中"); return; }
        if (open) toast("正在复盘，完成后可在记录中查看。");
        final Study.Page snapshot;
        // A deep copy through a JSON round trip lets the worker thread read a fixed snapshot while
        // the UI thread keeps the live page. If the copy fails, the busy mark is released so the
        // page can be retried.
        try { snapshot = new Study.Page(new JSONObject(page.data.toString())); }
        catch (Exception ex) { busy.remove(page); return; }
        new Thread(() -> {
            JSONObject result = null;
            // Any failure leaves `result` null, which the UI callback reports as an unfinished
            // review.
            try { result = Study.evaluate(client, device.credential(), snapshot); } catch (Exception ignored) {}
            final JSONObject done = result;
            activity.runOnUiThread(() -> {
                // The busy mark is always cleared first. The result is then dropped if the page
                // was deleted, history was turned off, or the activity is gone.
                busy.remove(page);
                if (!pages.contains(page) || !save() || activity.isDestroyed()) return;
                if (done == null) { toast("复盘暂未完成。文字记录已保留，可从记录重试。"); return; }
                // The review is written to the live page, not the snapshot, so it appears in
                // history and is saved with it.
                page.set("review", done);
                journal.save(page);
                activity.refreshPlan();
                // Even when the activity declines the follow-up, the review is already saved and
                // the plan refreshed.
                if (activity.canOfferUpdate()) {
                    if (open) detail(page);
                    else toast("本课复盘已存入学习记录。");
                }
            });
        }, "course-review").start();
    }
    /**
     * Converts dp to pixels. At density 2.5, `dp(22)` is 55 pixels.
     */
    int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    LinearLayout stack() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(dp(22), dp(10), dp(22), dp(12));
        return layout;
    }
    TextView line(LinearLayout layout, String text, boolean heading) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextColor(heading ? 0xff9de8d1 : 0xffe3ecf2);
        view.setTextSize(heading ? 14 : 16);
        view.setLineSpacing(dp(4), 1f);
        view.setPadding(0, dp(heading ? 13 : 5), 0, dp(5));
        layout.addView(view, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        return view;
    }
    ScrollView scroll(LinearLayout layout) {
        ScrollView view = new ScrollView(activity);
        view.addView(layout);
        return view;
    }
    private Spinner list(LinearLayout layout, String[] items, int index) {
        Spinner spinner = new Spinner(activity, Spinner.MODE_DIALOG);
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, items));
        spinner.setSelection(index);
        layout.addView(spinner, LinearLayout.LayoutParams.MATCH_PARENT, dp(50));
        return spinner;
    }
    private CheckBox toggle(LinearLayout layout, String text, boolean checked) {
        CheckBox box = new CheckBox(activity); box.setText(text); box.setChecked(checked); box.setMinHeight(dp(46));
        layout.addView(box, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); return box;
    }
    void choose() {
        LinearLayout layout = stack(); line(layout, "课程方向", true);
        Spinner course = list(layout, Study.COURSES, course());
        EditText custom = new EditText(activity); custom.setHint("例如：向同行解释实验出了什么问题"); custom.setTextSize(15);
        custom.setMaxLines(4); custom.setText(prefs.getString("custom", "")); layout.addView(custom, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Item 6 of the course list is the custom course, and only it shows the free-text topic
        // field.
        custom.setVisibility(course() == 6 ? LinearLayout.VISIBLE : LinearLayout.GONE);
        course.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                custom.setVisibility(pos == 6 ? LinearLayout.VISIBLE : LinearLayout.GONE);
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        line(layout, "语言难度", true);
        // The stored level is shifted by one, so adaptive (-1) maps to item 0. The save handler
        // subtracts one again.
        Spinner level = list(layout, new String[]{"自适应", "短句慢速", "日常对话", "展开观点", "自然讨论", "深入辩论"}, prefs.getInt("level", -1) + 1);
        line(layout, "自适应会参考连续两次有足够对话的复盘，每次只调一级。思考停顿和播放倍速不用于评分。", false);
        CheckBox history = toggle(layout, "保存双方转写与学习进度", save());
        CheckBox review = toggle(layout, "结束课程后自动复盘", prefs.getBoolean("autoReview", true)); review.setEnabled(history.isChecked());
        history.setOnCheckedChangeListener((button, checked) -> review.setEnabled(checked));
        line(layout, "转写和复盘消耗额外 API 额度。文字在手机加密保存。复盘把最近对话发给 OpenAI，后续课程仅参考摘要。关闭记录后不使用历史，也不删除旧记录。", false);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("课程与难度").setView(scroll(layout))
                .setNegativeButton("取消", null).setPositiveButton("保存", null).create();
        // The positive listener is attached after `show` because `getButton` returns null before
        // then. Overriding it keeps the dialog open when validation fails.
        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = custom.getText().toString().trim();
            if (course.getSelectedItemPosition() == 6 && text.isEmpty()) {
                custom.setError("请填写课程主题"); return;
            }
            // The custom topic is trimmed and capped at 180 characters. All settings go in one
            // `apply`.
            prefs.edit().putInt("course", course.getSelectedItemPosition()).putInt("level", level.getSelectedItemPosition() - 1)
                    .putString("custom", Study.cap(text, 180)).putBoolean("history", history.isChecked())
                    .putBoolean("autoReview", review.isChecked()).apply();
            dialog.dismiss(); activity.refreshPlan();
        });
    }
    String date(Study.Page page) {
        // `optLong` yields 0 when "time" is missing.
        return new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA).format(new Date(page.data.optLong("time")));
    }
    void history() {
        // The list is copied so a tapped index still maps to the page that was shown, even if
        // `pages` changes while the dialog is open.
        final List<Study.Page> shown = new ArrayList<>(pages); final List<String> names = new ArrayList<>(); int total = 0;
        for (Study.Page page : shown) {
            total += page.count(); String review = page.review() != null ? "已复盘" : busy.contains(page) ? "复盘中" : "有记录";
            names.add(date(page) + "    " + page.data.optString("title") + "\n" + page.count() + " 轮  ·  "
                    + Study.LEVELS[Study.clamp(page.data.optInt("level"))] + "  ·  " + review);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle("学习记录   " + pages.size() + " 课  ·  " + total + " 轮")
                .setNegativeButton("关闭", null);
        if (names.isEmpty()) builder.setMessage("完成第一轮发言后，这里会显示课后记录。未提交的声音不会保存。");
        else builder.setItems(names.toArray(new String[0]), (dialog, which) -> detail(shown.get(which)))
                .setNeutralButton("清空", (dialog, which) -> new AlertDialog.Builder(activity).setTitle("删除全部学习记录？")
                        .setMessage("同时清除复盘和自适应进度，保留项目密钥。").setNegativeButton("取消", null)
                        .setPositiveButton("删除", (ignored, button) -> {
                            // Clearing empties the journal, the in-memory list and the lesson
                            // counter. The course and level settings stay as they are.
                            journal.clear(); pages.clear(); prefs.edit().putInt("count", 0).apply(); activity.refreshPlan();
                        }).show());
        builder.show();
    }
    void detail(Study.Page page) {
        LinearLayout layout = stack(); JSONObject review = page.review();
        line(layout, page.data.optString("title") + "  ·  " + page.count() + " 轮  ·  录音 "
                + page.data.optInt("millis") / 1000 + " 秒  ·  重听 " + page.data.optInt("replays") + " 次", false);
        if (review != null) {
            String[] names = {"本课回顾", "听力理解", "口语表达", "下次用一用", "影响理解的表达", "老师需要改进", "下一课重点"};
            String[] keys = {"summary", "listening", "speaking", "phrase", "correction", "teacher", "next"};
            for (int i = 0; i < names.length; i++) {
                line(layout, names[i], true);
                TextView text = line(layout, review.optString(keys[i]), false); text.setTextIsSelectable(true);
            }
            // A positive step suggests raising the level, a negative one slowing down, and zero
            // keeping it.
            int step = review.optInt("step");
            line(layout, "难度建议  ·  " + (step > 0 ? "尝试提高" : step < 0 ? "适当放慢" : "保持") + "。仅依据转写，不评定发音或考试等级。", true);
        } else line(layout, busy.contains(page) ? "正在生成复盘" : "本课暂无复盘", true);
        line(layout, "对话转写  ·  可能存在误听", true);
        TextView transcript = line(layout, page.transcript(536870911, true), false);
        transcript.setTextIsSelectable(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(date(page)).setView(scroll(layout))
                .setNegativeButton("返回", (dialog, which) -> history()).setNeutralButton("删除", (dialog, which) ->
                        new AlertDialog.Builder(activity).setTitle("删除这节课和复盘？").setNegativeButton("取消", null)
                                .setPositiveButton("删除", (confirm, button) -> { pages.remove(page); journal.delete(page); activity.refreshPlan(); }).show());
        // The manual review button appears only when the page has no review, none is running, and
        // it has at least one real learner line.
        if (review == null && !busy.contains(page) && page.real() > 0)
            builder.setPositiveButton("生成复盘", (dialog, which) -> review(page, true));
        builder.show();
    }
}
