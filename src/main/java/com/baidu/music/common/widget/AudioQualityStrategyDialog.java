/*
 * Builds the dialog's whole view in code in onCreate: a centred title above a single-choice list
 * of the strategy titles, inside a white vertical layout. A list position serves directly as the
 * stored strategy value, so the order of the title array has to match the values the preference
 * holds. Clicking an entry stores it and closes the dialog at once, so there is one pick per
 * opening; tapping outside closes it and stores nothing.
 */
package com.baidu.music.common.widget;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.logic.preference.PreferencesController;
import com.ixderex.mp3.oemc.android.R;

/**
 * Choice of the audio quality strategy (the titles of audio_quality_strategy_titles, in order).
 * The stored strategy is shown checked; picking one stores its index, which the settings screen
 * hears through the preference change.
 */
public class AudioQualityStrategyDialog extends BDBaseAlertDialog {

    public AudioQualityStrategyDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        // 12 dp of padding in pixels, truncated rather than rounded; at density 1.5 this gives 18
        // px.
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);

        TextView title = new TextView(context);
        title.setText(R.string.audio_quality_strategy_dialog_title);
        title.setTextSize(18);
        title.setTextColor(0xFF333333);
        title.setGravity(Gravity.CENTER);
        title.setPadding(pad, pad, pad, pad);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        final PreferencesController prefs = PreferencesController.getPreferences(context);
        String[] titles = context.getResources().getStringArray(R.array.audio_quality_strategy_titles);
        ListView list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_single_choice, titles));
        // The preference is read once, when the dialog is built, and used as the list position to
        // check.
        list.setItemChecked(prefs.getAudioQualityStrategy(), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position of the clicked row is stored unchanged as the strategy.
                prefs.setAudioQualityStrategy(position);
                dismiss();
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        // A tap outside closes the dialog and leaves the stored strategy as it was.
        setCanceledOnTouchOutside(true);
    }
}
