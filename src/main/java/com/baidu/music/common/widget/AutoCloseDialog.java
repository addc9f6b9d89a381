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
 * Sleep timer: a list of times after which playback stops, and "off". Picking one stores it as
 * the auto-close time (minutes, or -1 for off); the play service watches that preference and
 * runs the countdown. The entry matching the stored time is shown checked.
 */
public class AutoCloseDialog extends BDBaseAlertDialog {

    /** Times offered, in minutes; 0 is "off". */
    static final int[] MINUTES = {0, 10, 20, 30, 60, 90};

    public AutoCloseDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context context = getContext();
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (12 * density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);

        TextView title = new TextView(context);
        title.setText(R.string.auto_close_title);
        title.setTextSize(18);
        title.setTextColor(0xFF333333);
        title.setGravity(Gravity.CENTER);
        title.setPadding(pad, pad, pad, pad);
        root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        String[] labels = new String[MINUTES.length];
        for (int i = 0; i < MINUTES.length; i++) {
            labels[i] = MINUTES[i] == 0 ? context.getString(R.string.auto_close_off)
                    : context.getString(R.string.auto_close_minutes, MINUTES[i]);
        }
        ListView list = new ListView(context);
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(new ArrayAdapter<String>(context,
                android.R.layout.simple_list_item_single_choice, labels));
        list.setItemChecked(indexOf(PreferencesController.getPreferences(context).getAutoClosetime()), true);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                select(position);
                dismiss();
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        setCanceledOnTouchOutside(true);
    }

    /** The entry for a stored time: "off" for none (zero or negative) or a time not offered. */
    static int indexOf(long minutes) {
        for (int i = 1; i < MINUTES.length; i++) {
            if (MINUTES[i] == minutes) {
                return i;
            }
        }
        return 0;
    }

    /** Stores the entry's time; "off" stores -1. */
    void select(int index) {
        int minutes = MINUTES[index];
        PreferencesController.getPreferences(getContext()).setAutoClosetime(minutes > 0 ? minutes : -1L);
    }
}
