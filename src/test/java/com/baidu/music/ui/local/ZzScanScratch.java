package com.baidu.music.ui.local;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.baidu.music.ui.scan.ScanActivity;
import com.ixderex.mp3.oemc.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ZzScanScratch {
    @Test
    public void run() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "music");
        dir.mkdirs();
        for (String n : new String[] {"morning_tone.mp3", "evening_tone.mp3"}) {
            try (InputStream in = getClass().getResourceAsStream("/audio/" + n); FileOutputStream o = new FileOutputStream(new File(dir, n))) { in.transferTo(o); }
        }
        ScanActivity a = Robolectric.buildActivity(ScanActivity.class).setup().get();
        System.out.println("SCAN state=" + Environment.getExternalStorageState() + " startVisible=" + a.findViewById(R.id.start).isShown());
        a.findViewById(R.id.start).performClick();
        System.out.println("SCAN toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + " progress=" + a.findViewById(R.id.scan_progress).getVisibility());
        for (int i = 0; i < 60; i++) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(50); }
        System.out.println("SCAN finished visible=" + (a.findViewById(R.id.scan_finished).getVisibility() == View.VISIBLE)
            + " count=" + ((TextView) a.findViewById(R.id.scanedcount)).getText());
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
            com.baidu.music.logic.database.TingMp3DB.MusicInfoColumns.getContentUri(), new String[] {"title", "artist", "album", "save_path"}, null, null, null);
        while (c.moveToNext()) System.out.println("SCAN row " + c.getString(0) + " / " + c.getString(1) + " / " + c.getString(2) + " / " + c.getString(3));
        c.close();
    }
}
