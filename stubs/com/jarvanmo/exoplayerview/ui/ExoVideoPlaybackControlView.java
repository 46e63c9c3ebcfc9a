/*
 * Stand-in (no registry serves it): the control bar of the jarvanmo-style player view, with the
 * listener types the app implements. Plain widgets: a close button, a pause/play button, text for
 * the display name, the source's name, the programme, the next programme and the programme's
 * times, a progress bar (per mille), and three lists (sources, resolutions, picture modes) whose
 * choices by the user go to the app's listeners.
 */
package com.jarvanmo.exoplayerview.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public class ExoVideoPlaybackControlView extends LinearLayout {
    /** A picture mode was chosen (its index in the list). */
    public interface ChangeRatioListener { void onChangeRatio(int index); }
    /** A resolution was chosen (its index in the list). */
    public interface ChangeResolutionListener { void onChangeResolution(int index); }
    /** A source was chosen (its index in the list). */
    public interface ChangeSourceListener { void onChangeSource(int index); }
    /** The close button was pressed. */
    public interface FinishListener { void onFinish(View view); }

    final Button close, playPause;
    final TextView name, sourceName, program, nextProgram, currentTime, endTime;
    final ProgressBar progress;
    final Choice sources, resolutions, ratios;
    FinishListener finishListener;

    public ExoVideoPlaybackControlView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(0x99000000);
        LinearLayout top = row(context);
        close = button(context, top, "关闭");
        close.setOnClickListener(v -> { if (finishListener != null) finishListener.onFinish(v); });
        name = text(context, top);
        sourceName = text(context, top);
        playPause = button(context, top, "暂停");
        LinearLayout lists = row(context);
        sources = new Choice(context, lists);
        resolutions = new Choice(context, lists);
        ratios = new Choice(context, lists);
        LinearLayout guide = row(context);
        program = text(context, guide);
        nextProgram = text(context, guide);
        LinearLayout times = row(context);
        currentTime = text(context, times);
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(1000);
        times.addView(progress, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        endTime = text(context, times);
    }

    private LinearLayout row(Context context) {
        LinearLayout row = new LinearLayout(context);
        addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return row;
    }

    private static Button button(Context context, LinearLayout row, String label) {
        Button button = new Button(context);
        button.setText(label);
        row.addView(button);
        return button;
    }

    private static TextView text(Context context, LinearLayout row) {
        TextView view = new TextView(context);
        view.setTextColor(Color.WHITE);
        view.setPadding(8, 0, 8, 0);
        row.addView(view);
        return view;
    }

    /**
     * One list: only a choice made by the user (an item other than the one the app last named)
     * reaches the listener. The app names its choice by the item's text, before or after it
     * hands over the list. A null list hides it.
     */
    static final class Choice implements AdapterView.OnItemSelectedListener {
        final Spinner spinner;
        List<?> items;
        String wanted;
        int current = -1;
        java.util.function.IntConsumer listener;

        Choice(Context context, LinearLayout row) {
            spinner = new Spinner(context, Spinner.MODE_DROPDOWN);
            spinner.setVisibility(GONE);
            spinner.setBackgroundColor(Color.LTGRAY); // the items' dark text stays readable
            spinner.setOnItemSelectedListener(this);
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(4, 4, 4, 4);
            row.addView(spinner, params);
        }

        void setItems(List<?> list) {
            items = list;
            current = -1;
            if (list == null || list.isEmpty()) {
                spinner.setAdapter(null);
                spinner.setVisibility(GONE);
                return;
            }
            ArrayAdapter<Object> adapter = new ArrayAdapter<>(spinner.getContext(),
                    android.R.layout.simple_spinner_item, new java.util.ArrayList<Object>(list));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            current = 0; // a new adapter starts at its first item
            spinner.setAdapter(adapter);
            spinner.setVisibility(VISIBLE);
            select(wanted);
        }

        /** Shows the app's current choice without reporting it back. */
        void select(String text) {
            wanted = text;
            if (items == null) return;
            for (int k = 0; k < items.size(); k++) {
                if (String.valueOf(items.get(k)).equals(text)) {
                    current = k;
                    spinner.setSelection(k);
                    return;
                }
            }
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (position == current) return;
            current = position;
            wanted = String.valueOf(items.get(position));
            if (listener != null) listener.accept(position);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
