/*
 * Shows a rename dialog for a local playlist and writes the new name straight into the playlist
 * table through the content resolver. showLocalListRenameDialog builds the view and wires three
 * parts: a length warning, an OK handler that validates the name, checks for duplicates with
 * LocalPlaylistController and updates the row, and a cancel handler. Both buttons close through
 * dismissLocalListRenameDialog, which releases the one dialog held in mLocalListRenameDialog. The
 * callback runs only after a rename is written.
 */
package com.baidu.music.ui.home;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.music.common.utils.DialogUtils;
import com.baidu.music.common.utils.MusicUtils;
import com.baidu.music.logic.database.TingMp3DB;
import com.baidu.music.logic.local.LocalPlaylistController;
import com.baidu.music.logic.observer.OnItemActionCallback;
import com.ixderex.mp3.oemc.android.R;

/**
 * 我的歌单项目中本地歌单列表中的弹出Dialog等交互组件
 */
public final class MusicHomeLocalListHelper {

    private Context mContext;

    /**
     * Holds one dialog; a second call to showLocalListRenameDialog replaces this reference.
     */
    private Dialog mLocalListRenameDialog;

    private LayoutInflater mInflater;

    public MusicHomeLocalListHelper(Context context) {
        this.mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    /**
     * Nulling the field makes repeated dismiss calls do nothing.
     */
    private void dismissLocalListRenameDialog() {
        if (mLocalListRenameDialog != null) {
            mLocalListRenameDialog.dismiss();
            mLocalListRenameDialog = null;
        }
    }

    public void showLocalListRenameDialog(final int playlistId, final String name, final OnItemActionCallback callback) {
        // A null or blank current name opens no dialog at all.
        if(name == null || name.trim().length() == 0) {
            return;
        }

        View view = mInflater.inflate(R.layout.layout_rename_playlist, null);
        final EditText playlistNameEdit = (EditText) view.findViewById(R.id.rename_playlist);
        playlistNameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String oldString = s.toString();
                // Warns once the trimmed text passes 40 characters but neither truncates the input
                // nor blocks OK.
                if (oldString.trim().length() > 40) {
                    MusicUtils.showToast(mContext, "歌单最多输入40个字符");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        TextView okBtn = (TextView) view.findViewById(R.id.rename_create);
        okBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String newName = playlistNameEdit.getText().toString();
                // An empty or whitespace-only name shows a toast and leaves the dialog open.
                if (newName == null || newName.trim().length() == 0) {
                    MusicUtils.showToast(mContext, "歌单名字不能为空");
                    return;
                }
                // An exact match closes without a database write or callback; a name differing
                // only in spaces counts as new and is stored untrimmed.
                if (name.equals(newName)) {
                    dismissLocalListRenameDialog();
                    return;
                }

                LocalPlaylistController controller = new LocalPlaylistController(mContext);
                ContentResolver resolver = mContext.getContentResolver();
                // A non-negative id means another playlist already has this name; the toast shows
                // and the dialog stays open.
                int existingId = controller.idForplaylist(newName);
                if (existingId >= 0) {
                    MusicUtils.showToast(mContext, mContext.getResources().getString(R.string.playlist_exist));
                    return;
                } else {
                    // change name
                    ContentValues values = new ContentValues(1);
                    values.put("name", newName);
                    final String whereclause = "_id=?";
                    // The id is turned into a decimal string for the ? placeholder, for example 7
                    // becomes "7".
                    final String[] whereArgs = { Long.valueOf(playlistId).toString() };
                    final Uri uri = TingMp3DB.PlaylistColumns.getContentUri();
                    resolver.update(uri, values, whereclause, whereArgs);
                }
                // Reached only after an update, so the dialog closes and the callback fires then;
                // after the "already exists" toast the dialog stays open.
                dismissLocalListRenameDialog();
                if (callback != null) {
                    // Fires whatever row count update returned, passing 0 and two nulls.
                    callback.onItemAction(0, null, null);
                }
            }
        });

        TextView cancelBtn = (TextView) view.findViewById(R.id.rename_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissLocalListRenameDialog();
            }
        });

        // The field is set before show so the buttons can dismiss it; the text is prefilled with
        // the current name and the cursor placed at its end, so "Rock" gives selection 4.
        mLocalListRenameDialog = DialogUtils.createDialog(mContext);
        mLocalListRenameDialog.setContentView(view);
        playlistNameEdit.setText(name);
        playlistNameEdit.setSelection(name.length());
        mLocalListRenameDialog.show();
    }

}
