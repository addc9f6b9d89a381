/*
 * Lets the user browse writable folders on the device and save one as the download path or the
 * cache path, chosen by an int extra. The activity lists the subfolders of browseDir under a
 * leading back row, draws a clickable breadcrumb of its ancestors, and offers a dialog for
 * creating a new folder. Each navigation sets browseDir and calls refresh, which relists with
 * findDirs, rebuilds the adapter and the breadcrumb, and normally pushes the path onto mStacks so
 * the system back key can retrace visits. A class-load probe picks the storage root, using a
 * df-listed mount when the default storage is unmounted or unwritable.
 */
package com.baidu.music.ui.setting;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.FileUtil;
import com.baidu.music.common.utils.StringUtils;
import com.baidu.music.common.utils.ToastUtils;
import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.BaseMusicActicity;
import com.ixderex.mp3.oemc.android.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

public class DirSelectActivity extends BaseMusicActicity implements
        OnClickListener, OnItemClickListener {

    private static final String TAG = "DirSelectActivity";

    /**
     * Row types for DirObj and the adapter: BACK is the single first row and FOLDER is every
     * listed folder, and both must stay below getViewTypeCount's 3.
     */
    public static final int BACK = 1;
    public static final int FOLDER = 2;

    /**
     * Intent extra key; its value 0 or 1 also indexes title, so a new selection type needs a
     * matching title entry.
     */
    public static final String DIR_SELECT_TYPE = "dir_select_type";
    public static final int DIR_DOWNLOAD_SELECT = 0;
    public static final int DIR_CACHE_SELECT = 1;

    HorizontalScrollView hsv;
    ViewGroup layout;
    TextView currentpath;
    ListView listView;
    View sure, newDir;

    /**
     * 记录上一次的位置
     */
    public static Stack<Integer> stack = new Stack<Integer>();
    /**
     * The static stack outlives one activity instance; onItemClick pushes the clicked position
     * when descending into a folder that has subfolders, and back pops it into lastPosition, with
     * an empty stack giving 0.
     */
    int lastPosition = 0;

    /**
     * Storage root used when findDirs gets an empty path; the static block below may replace it
     * before any instance runs.
     */
    public static String mLocalExternalPath = Environment
            .getExternalStorageDirectory().getPath();

    static {
        // Runs once at class load: if storage is not mounted or the default root is not writable,
        // the first df mount path containing "sdcard" in any letter case is taken, and any failure
        // keeps the default.
        try {
            if(!Environment
                    .getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED) || ! new File(mLocalExternalPath).canWrite()){
                String[] mountPaths = sdcardParser(getDf());

                if (mountPaths != null) {
                    for (int i = 0; i < mountPaths.length; i++) {
                        if(mountPaths[i] != null &&  mountPaths[i].toLowerCase().indexOf("sdcard") != -1){
                            mLocalExternalPath = mountPaths[i];
                            break;
                        }
                    }
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Static and also written by findDirs, so listing a folder makes it the current one.
     */
    public static String browseDir = "";
    DirAdapter adapter;
    List<File> dirs;

    TextView mTitleView;
    private ViewGroup mBackLayout;
    /**
     * Stays null until registerExternalStorageListener runs, which lets onDestroy skip
     * unregistering when nothing was registered.
     */
    private BroadcastReceiver mUnmountReceiver = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure during setup, including a negative type making title[levelType] throw,
        // closes the activity instead of crashing it.
        try {
            setContentView(R.layout.ui_dir_select_setting);
            registerExternalStorageListener();//注册sdcard事件监听
            Bundle bundle = getIntent().getExtras();
            // A bundle without the key yields getInt's default 0, which is the download type.
            if (bundle != null) {
                levelType = bundle.getInt(DIR_SELECT_TYPE);
                if(levelType > DIR_CACHE_SELECT) {
                    finish();
                }
            }else{
                levelType = DIR_DOWNLOAD_SELECT;
            }
            mTitleView = (TextView) findViewById(R.id.title_bar_title);
            currentpath = (TextView) findViewById(R.id.currentpath);
            layout = (ViewGroup) findViewById(R.id.layout);
            mTitleView.setText(title[levelType]);
            hsv = (HorizontalScrollView) findViewById(R.id.hsv);

            if (levelType == DIR_DOWNLOAD_SELECT) {
                browseDir = PreferencesController.getInstance()
                        .getDownloadPath();
            } else {
                browseDir = PreferencesController.getInstance().getCachePath();
            }

            // A saved path that fails FileUtil.checkDir is replaced by the external storage root,
            // so the first listing has a usable start.
            if (!FileUtil.checkDir(browseDir)) {
                browseDir = Environment.getExternalStorageDirectory().getPath();
            }
            listView = (ListView) findViewById(R.id.list);
            sure = findViewById(R.id.dialog_text_sure);
            newDir = findViewById(R.id.dialog_text_cancel);
            mBackLayout = (ViewGroup) findViewById(R.id.title_bar);
            mBackLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();

                }
            });
            sure.setOnClickListener(this);
            newDir.setOnClickListener(this);
            listView.setOnItemClickListener(this);
            // The dialog is built before the first refresh so the new-folder button always finds
            // mCreateDialog ready.
            createDialog();
            refresh();
        } catch (Throwable t) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(mUnmountReceiver != null) {
            unregisterReceiver(mUnmountReceiver);
        }
    }

    /**
     * The confirm button saves browseDir to the preference matching levelType and closes, but only
     * when the folder is writable; otherwise a toast keeps the user here. The other button,
     * despite its cancel id, clears the name field and opens the new-folder dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.dialog_text_sure:
            // 确定
            File file = new File(browseDir);
            if (file.canWrite()) {

                switch (levelType) {
                case DIR_DOWNLOAD_SELECT:
                    PreferencesController.getInstance().setDownloadPath(
                            browseDir);
                    break;
                case DIR_CACHE_SELECT:
                    PreferencesController.getInstance().setCachePath(browseDir);
                    break;
                }
                finish();
            } else {
                ToastUtils.showLongToast(this, "当前目录不可写");
            }

            break;

        case R.id.dialog_text_cancel:
            // 新建
            mDirName.setText("");
            mCreateDialog.show();
            break;

        }
    }

    private TextView mConfirmBtn;
    private EditText mDirName;
    Dialog mCreateDialog;

    /**
     * Builds the new-folder dialog once; the null check makes later calls do nothing. On confirm
     * the trimmed name must be non-empty and must not match, ignoring case, a folder in the
     * current listing; then mkdirs creates it under browseDir and on success the view moves into
     * it. A hidden or unwritable folder of that name is missing from dirs, so it passes the check,
     * mkdirs returns false and the failure toast shows.
     */
    void createDialog() {
        LayoutInflater inflater = LayoutInflater.from(this);
        if (mCreateDialog == null) {
            ViewGroup mCreateView = (ViewGroup) inflater.inflate(
                    R.layout.ui_setting_create_dir, null);
            mDirName = (EditText) mCreateView.findViewById(R.id.create_playlist);
            TextView title = (TextView) mCreateView.findViewById(R.id.create_playlist_prompt);
            title.setText("创建文件夹");
            mConfirmBtn = (TextView) mCreateView
                    .findViewById(R.id.create_playlist_save);
            mConfirmBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    String name = mDirName.getText().toString().trim();

                    if (StringUtils.isEmpty(name)) {
                        ToastUtils.showLongToast(DirSelectActivity.this, "请输入目录名");
                    } else {
                        if (hasSameNameDir(name)) {
                            ToastUtils.showLongToast(DirSelectActivity.this,
                                    "该目录已经存在，请重新命名。");
                        } else {
                            // 创建目录
                            File f = new File(browseDir, name);
                            if (f.mkdirs()) {
                                ToastUtils.showLongToast(DirSelectActivity.this,
                                        "创建成功");
                                mCreateDialog.dismiss();
                                browseDir = f.getPath();
                                refresh();
                            } else {

                                ToastUtils.showLongToast(DirSelectActivity.this,
                                        "创建失败");
                            }
                        }
                    }

                }
            });
            TextView cancel = (TextView) mCreateView
                    .findViewById(R.id.create_playlist_cancel);
            cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    mCreateDialog.dismiss();

                }
            });

            mCreateDialog = DialogUtils.createDialog(DirSelectActivity.this);
            mCreateDialog.setContentView(mCreateView);

            mCreateDialog = DialogUtils.posBottom(DirSelectActivity.this,
                    mCreateDialog);
        }
    }

    /**
     * Navigation entry point that records the new browseDir in mStacks; performBack uses
     * refresh(false) so a revisited path is not pushed twice.
     */
    void refresh() {
        refresh(true);
    }

    /**
     * Rebuilds the rows from scratch: index 0 is always the BACK row and index i + 1 holds
     * dirs.get(i), the offset onItemClick relies on. Folder rows carry canonical paths, and a new
     * adapter replaces the old one on every call.
     */
    void refresh(boolean push) {

        ArrayList<DirObj> data = new ArrayList<DirObj>();
        data.add(new DirObj(BACK, null, null));

        currentpath.setText(browseDir);

        dirs = findDirs(browseDir);
        int size = dirs.size();

        if (dirs != null) {

        }
        if (dirs != null && size > 0) {
            for (int i = 0; i < size; i++) {

                try {
                    data.add(new DirObj(FOLDER, dirs.get(i).getCanonicalPath(),
                            dirs.get(i).getName()));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Skipped when returning through performBack, which has already popped the history to this
        // path.
        if (push) {
            mStacks.push(new String(browseDir));
        }

        adapter = new DirAdapter(data);
        listView.setAdapter(adapter);

        reCreatePathLayout();
    }

    /**
     * The top of mStacks is the folder on screen, so it pops that and shows the new top without
     * pushing. Example: visiting A then B leaves [A, B]; one back shows A and leaves [A]; a second
     * back empties the stack and returns false, so onBackPressed closes the activity.
     */
    boolean performBack() {
        boolean ret = false;

        if (mStacks.isEmpty()) {
            ret = false;
        } else {

            mStacks.pop(); // 弹出当前
            if (mStacks.isEmpty()) {
                ret = false;
            } else {
                browseDir = mStacks.peek(); // 取到父
                refresh(false);
                ret = true;
            }
        }

        return ret;
    }

    /**
     * Collects browseDir and its ancestors up to but not including "/", adds "/" itself, then
     * inflates them in reverse so the root comes first. Example: /mnt/sdcard/music gives paths
     * [music, sdcard, mnt, /] and crumbs "/", "mnt", "sdcard", "music". A path that does not exist
     * yields no crumbs, and "/" alone yields a single crumb.
     */
    void reCreatePathLayout() {

        layout.removeAllViews();
        paths.clear();

        File file = new File(browseDir);
        if (file.exists()) {
            paths.add(file);
            try {

                if (!file.getCanonicalPath().equals("/")) {

                    while (file != null && file.getParentFile() != null
                            && !file.getParentFile().getCanonicalPath()
                                    .equals("/")) {
                        file = file.getParentFile();
                        paths.add(file);
                    }

                    paths.add(new File("/"));

                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        int count = paths.size();

        LayoutInflater inflater = LayoutInflater.from(this);
        for (int i = count - 1; i >= 0; i--) {
            final File f = paths.get(i);
            View view = inflater.inflate(R.layout.dir_path_item, null);
            TextView tv = (TextView) view.findViewById(R.id.txt);

            String name = f.getName();
            // File("/").getName() is empty, so the root crumb is labelled "/".
            if (StringUtils.isEmpty(name)) {
                name = "/";
            }
            tv.setText(name);
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    try {
                        // Clicking a crumb jumps straight to that ancestor through refresh, which
                        // pushes it onto mStacks like any other visit.
                        browseDir = f.getCanonicalPath();
                        refresh();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            layout.addView(view);
        }

        // Scrolling waits 50 ms so the crumbs have been measured; scrolling to the full width
        // keeps the deepest folder in view.
        layout.postDelayed(new Runnable() {

            @Override
            public void run() {
                hsv.scrollTo(layout.getMeasuredWidth(), 0);
            }
        }, 50);
    }

    /**
     * Checks only the current listing, ignoring case, so hidden or unwritable folders of the same
     * name are not found here.
     */
    boolean hasSameNameDir(String name) {
        boolean ret = false;

        for (File f : dirs) {
            if (f.getName().equalsIgnoreCase(name)) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    /**
     * Returns the writable direct subfolders of dir whose names do not start with ".", sorted by
     * name with a Chinese-locale Collator. An empty dir falls back to mLocalExternalPath, and a
     * path that is not a directory or cannot be listed gives an empty list rather than null. As a
     * side effect it sets the static browseDir to dir.
     */
    public static List<File> findDirs(String dir) {

        if (StringUtils.isEmpty(dir)) {
            dir = mLocalExternalPath;
        }
        browseDir = dir;

        File dirFile = new File(dir);
        ArrayList<File> array = new ArrayList<File>();
        if (dirFile.isDirectory()) {
            File[] subs = dirFile.listFiles();
            if (subs != null && subs.length > 0) {
                for (int i = 0; i < subs.length; i++) {
                    if (subs[i].isDirectory()
                            && !subs[i].getName().startsWith(".")
                            && subs[i].canWrite()) {
                        array.add(subs[i]);
                    }
                }
            }
        }

        Collections.sort(array, new Comparator<File>() {

            @Override
            public int compare(File lhs, File rhs) {

                int ret = 0;
                if (lhs != null && rhs != null) {
                    Collator col = Collator.getInstance(Locale.CHINESE);
                    ret = col.compare(lhs.getName(), rhs.getName());
                }

                return ret;
            }
        });

        return array;
    }

    /**
     * Extracts mount paths from df text: in each trimmed line the path runs from the first "/" up
     * to the first ":", or up to the first space when there is no colon. Example: "/mnt/sdcard: 1G
     * total" gives "/mnt/sdcard", while a header with no "/" or a line whose space comes before
     * its "/" is skipped. Only existing, writable paths are kept, each once and in line order;
     * null comes back for empty input or when nothing qualifies.
     */
    public static String[] sdcardParser(String txt) {

        String ret[] = null;
        if (!StringUtils.isEmpty(txt)) {

            String[] lines = txt.split("\n");
            if (lines != null && lines.length > 0) {

                ArrayList<String> rets = new ArrayList<String>();
                for (int i = 0; i < lines.length; i++) {

                    String line = lines[i].trim();
                    int slashIndex = line.indexOf("/");
                    int endIndex = line.indexOf(":");

                    if (endIndex == -1) {
                        endIndex = line.indexOf(" ");
                    }

                    if (endIndex > slashIndex && slashIndex >= 0) {

                        line = line.substring(slashIndex, endIndex);
                        File f = new File(line);
                        if (!rets.contains(line) && f.exists() && f.canWrite()) {
                            rets.add(line);
                        }
                    }
                }

                if (rets.size() > 0) {
                    ret = new String[rets.size()];
                    rets.toArray(ret);
                }
            }
        }
        return ret;
    }

    /**
     * Runs /system/bin/df and collects its standard output in 1024-byte reads until end of stream.
     * On any failure the text read so far is returned, possibly empty, which sdcardParser turns
     * into null. Once the process has started, the finally block closes its error stream and
     * destroys it whether or not reading succeeded.
     */
    public static String getDf() {

        StringBuilder ret = new StringBuilder();
        InputStream is = null;
        Process shell = null;
        try {
            String cmd[] = { "/system/bin/df" };
            ProcessBuilder pb = new ProcessBuilder(cmd);
            shell = pb.start();
            is = shell.getInputStream();

            byte[] buffer = new byte[1024];
            while (true) {
                int c = is.read(buffer);
                if (c == -1) {
                    break;
                }
                ret.append(new String(buffer, 0, c));
            }
            is.close();
            is = null;
        } catch (Throwable t) {
            t.printStackTrace();
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        } finally {
            if (shell != null) {
                try {
                    shell.getErrorStream().close();
                } catch (IOException e) {
                }
                shell.destroy();
            }
        }

        return ret.toString();
    }

    /**
     * 0 or 1 after onCreate; picks the title, the preference the confirm button writes and the
     * saved path that opens first.
     */
    private int levelType = DIR_DOWNLOAD_SELECT;

    private String title[] = { "自定义下载目录", "自定义缓存目录" };

    /**
     * History of visited paths for performBack; after each refresh its top matches the folder on
     * screen.
     */
    Stack<String> mStacks = new Stack<String>();
    /**
     * Breadcrumb list, cleared at the start of each reCreatePathLayout and ordered from browseDir
     * up to "/".
     */
    List<File> paths = new ArrayList<File>();

    /**
     * Shows the DirObj rows from refresh with two layouts; BACK rows keep their layout's own text
     * and only FOLDER rows get the folder name.
     */
    class DirAdapter extends BaseAdapter {

        private LayoutInflater mLayoutInflater;
        private ArrayList<DirObj> data;

        public HashSet<String> selectDir = new HashSet<String>();

        public DirAdapter(ArrayList<DirObj> d) {

            data = d;
            mLayoutInflater = LayoutInflater.from(DirSelectActivity.this);
        }

        public void setData(ArrayList<DirObj> d) {
            // Takes effect only when called on the thread whose id is 1; calls from other threads
            // are ignored without notice.
            if (Thread.currentThread().getId() == 1) {
                data = d;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {

            return data.size();
        }

        @Override
        public DirObj getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {

            // Every row reports id 0, so callers work from the position, as onItemClick does.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getItemViewType returns the DirObj type, so a recycled view always has the matching
            // layout and its Holder comes back from the tag.
            int type = getItemViewType(position);
            Holder holder;

            if (convertView == null) {

                int layoutres = 0;
                switch (type) {
                case BACK:
                    layoutres = R.layout.dir_back;
                    break;

                case FOLDER:
                    layoutres = R.layout.dir_item;
                    break;
                }

                convertView = mLayoutInflater.inflate(layoutres, null);

                holder = new Holder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            switch (type) {
            case FOLDER:
                holder.title.setText(getItem(position).folderName);
                break;
            }

            return convertView;
        }

        @Override
        public int getItemViewType(int position) {

            return getItem(position).type;
        }

        @Override
        public int getViewTypeCount() {

            // Row types must be below this count; BACK is 1 and FOLDER is 2, so 3 covers both.
            return 3;
        }
    }

    class Holder {
        View convertView;
        TextView title;
    }

    /**
     * One list row: path and folderName are null for the BACK row, and hold the canonical path and
     * plain name for folders.
     */
    public static class DirObj {
        public int type;
        public String path;
        public String folderName;

        public DirObj(int type, String path, String name) {
            this.type = type;
            this.path = path;
            this.folderName = name;

        }
    }

    /**
     * Position 0 is the BACK row and goes to the parent; a position p above 0 maps to dirs.get(p -
     * 1), so with dirs [a, b] tapping position 2 opens b. Both branches open the folder, but only
     * a folder with subfolders records the position in stack and clears selectDir. Exceptions such
     * as a failed canonical path are printed and ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position,
            long id) {

        try {

            if (position == 0) {
                // back
                back();
            } else if (dirs != null && position < dirs.size() + 1
                    && dirs.get(position - 1) != null
                    && dirs.get(position - 1).isDirectory()) {
                String path = dirs.get(position - 1).getCanonicalPath();
                String oldP = browseDir;

                // findDirs also sets browseDir to path, so the assignments below only repeat it.
                dirs = findDirs(path);
                if (dirs != null && dirs.size() > 0) {
                    lastPosition = 0;
                    stack.add(position);
                    browseDir = path;
                    adapter.selectDir.clear();
                    refresh();
                } else {
                    browseDir = path;
                    refresh();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The system back key retraces the mStacks history, while the BACK row climbs the file tree;
     * the activity closes only when performBack finds no earlier visit.
     */
    @Override
    public void onBackPressed() {

        if (performBack()) {
            // ok

        } else {
            super.onBackPressed();
        }
    }

    /**
     * Moves browseDir to its parent when both exist, and refresh then pushes the parent onto
     * mStacks. At "/" there is no parent, so it returns false and nothing changes. An empty static
     * stack throws, which is caught so lastPosition becomes 0.
     */
    boolean back() {
        boolean ret = false;

        File p = new File(browseDir);

        if (p.exists() && p.getParentFile() != null
                && p.getParentFile().exists()) {

            Object pos = null;

            try {
                pos = stack.pop();
            } catch (Exception e) {
            }
            if (pos != null) {

                try {
                    lastPosition = Integer.parseInt(String.valueOf(pos));
                } catch (Exception e) {
                }
            } else {
                lastPosition = 0;
            }

            try {
                browseDir = p.getParentFile().getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
            adapter.selectDir.clear();
            refresh();
            ret = true;
        }

        return ret;
    }
    
    /**
     * 注册外存广播监听
     */
    public void registerExternalStorageListener() {
        // Registers only once per instance; unmount or eject shows a toast and closes the
        // activity, while mount and scanner-finished broadcasts are received but do nothing.
        if(mUnmountReceiver == null) {
            mUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    
                    String action = intent.getAction();
                    if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
                            || action.equals(Intent.ACTION_MEDIA_EJECT)) {
                        ToastUtils.showLongToast(context, "SDcard已拔出");
                        DirSelectActivity.this.finish();
                    } else if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                    } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED
                            .equals(action)) {
    
                    }
                }
            };
            
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            // Media broadcasts carry a file URI, and a filter with no data scheme would not match
            // them.
            iFilter.addDataScheme("file");
            registerReceiver(mUnmountReceiver, iFilter);
        }        
    }
}
