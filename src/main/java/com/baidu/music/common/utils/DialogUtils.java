/*
 * Builds the app's dialogs as static factories. Each factory takes a base Dialog from
 * createDialog, createDialog2, createDialogOld or createWrapDialog, inflates a layout resource,
 * fills its title and message views, and attaches the caller's click listeners to the confirm,
 * cancel, check or list views before setting the layout as content. Callers receive the dialog
 * unshown and are responsible for showing and dismissing it. Two static fields are shared across
 * calls: mChooseBitRateAdapter holds the list adapter of the latest choose dialog, and
 * sDeleteCheck carries the delete checkbox state from dialog creation through toggling to the
 * confirm click.
 */
package com.baidu.music.common.utils;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.music.logic.preference.PreferencesController;
import com.baidu.music.ui.online.adapter.DownloadCheckListAdapter;
import com.baidu.music.ui.setting.adapter.SettingAudioQualityAdapter;
import com.ixderex.mp3.oemc.android.R;
import com.ixderex.mp3.oemc.android.TingApplication;

import java.util.List;

public class DialogUtils {

    /**
     * Replaced by every call to getChooseBitRateDialog or getChooseDialog, so it only ever refers
     * to the list of the most recently built choose dialog; it stays null until one of them has
     * run.
     */
    public static BaseAdapter mChooseBitRateAdapter = null;
    /**
     * One flag shared by both delete dialogs: it is seeded from a preference when the dialog is
     * built, flipped by the checkbox row, and written back on confirm. Because it is static,
     * building a second delete dialog overwrites the state of any earlier one.
     */
    public static boolean sDeleteCheck = false;

    /**
     * Gives a plain themed dialog with the share layout as content; no listeners are attached
     * here, so the caller has to find the layout's views and wire them itself.
     */
    public static Dialog getShareDialog(Context context) {
        Dialog dialog = createDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_share, null);
        dialog.setContentView(view);
        return dialog;
    }
    
    /**
     * The check view's state is not tracked here; the caller's checkdListener is the only thing
     * told about clicks on it. The cancel label is forced to the quit_quxiao string while the
     * confirm view keeps the text from its layout.
     */
    public static Dialog getMessageDialogForCheckDontShowAgain(Context aContext, String aTitle,
            String message, View.OnClickListener checkdListener, View.OnClickListener confirmListener,
            View.OnClickListener cancelListener) {
        // createDialogOld casts the context to Activity, so this method fails with a
        // ClassCastException when given any other Context.
        Dialog dialog = createDialogOld(aContext);
        View view = LayoutInflater.from(aContext).inflate(R.layout.layout_dialog_checkbox, null);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_text_title);
        titleView.setText(aTitle);
        TextView messageView = (TextView) view.findViewById(R.id.dialog_text_message);
        messageView.setText(message);

        TextView confirmView = (TextView) view.findViewById(R.id.dialog_text_save);
        confirmView.setOnClickListener(confirmListener);
        TextView cancelView = (TextView) view.findViewById(R.id.dialog_text_cancel);
        cancelView.setText(R.string.quit_quxiao);
        cancelView.setOnClickListener(cancelListener);
        View checkBox = view.findViewById(R.id.dialog_check);
        checkBox.setOnClickListener(checkdListener);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Creates a CustomDialog-themed dialog with no title bar whose window wraps its content in
     * both directions. The context must be an Activity because of the cast below. The title
     * feature is requested here, before any content exists, since Window.requestFeature throws
     * once content has been set; callers therefore call setContentView only after this returns.
     */
    public static Dialog createDialogOld(Context aContext) {
        Dialog dialog = new Dialog(aContext, R.style.CustomDialog);
        WindowManager manager = ((Activity) aContext).getWindowManager();
        Display display = manager.getDefaultDisplay();
        @SuppressWarnings("unused")
        int width = display.getWidth();
        @SuppressWarnings("unused")
        int height = display.getHeight();
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setAttributes(layoutParams);
        // WRAP_CONTENT for both sizes lets the inflated layout decide the dialog's width and
        // height instead of the theme.
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }
    
    /**
     * Builds a list-only dialog: rows come from aItems through DialogListAdapter with hints off,
     * and item taps go straight to aListener. The save view is hidden so cancel is the only
     * button; neither path dismisses the dialog here, so the listeners must do it.
     */
    public static Dialog getListDialog(Context aContext, String aTitle,
            List<ItemData> aItems, AdapterView.OnItemClickListener aListener, View.OnClickListener cancelListener) {
        Dialog dialog = createDialog(aContext);
        View view = LayoutInflater.from(aContext).inflate(R.layout.layout_dialog_list, null);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_list_title);
        titleView.setText(aTitle);

        ListView listView = (ListView) view.findViewById(R.id.dialog_list);
        BaseAdapter adapter = new DialogListAdapter(aContext,
                R.layout.layout_dialog_list_item, R.id.dialog_list_item_text,
                aItems);
        listView.setAdapter(adapter);
        // A cache color hint of 0 is transparent, which stops ListView from filling the rows with
        // a solid color while it scrolls over the dialog background.
        listView.setCacheColorHint(0);
        listView.setOnItemClickListener(aListener);
        View v = view.findViewById(R.id.dialog_text_save);
        v.setVisibility(View.GONE);
        TextView cancelView = (TextView) view.findViewById(R.id.dialog_text_cancel);
        cancelView.setOnClickListener(cancelListener);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Builds the exit confirmation dialog and stretches it across the screen. Display size is read
     * through getSystemService, so unlike createDialogOld any Context works.
     */
    public static Dialog showExitWifiShareDialog(Context aContext, View.OnClickListener cancelListener,
            View.OnClickListener confirmListener) {
        Dialog dialog = createDialog(aContext);
        View view = LayoutInflater.from(aContext).inflate(R.layout.pcsync_exit_dialog, null);
        TextView cancelView = (TextView) view.findViewById(R.id.dialog_text_cancel);
        cancelView.setOnClickListener(cancelListener);
        TextView confirmView = (TextView) view
                .findViewById(R.id.dialog_text_save);
        confirmView.setOnClickListener(confirmListener);
        dialog.setContentView(view);

        WindowManager wm = (WindowManager) aContext
                .getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();
        int width = wm.getDefaultDisplay().getWidth();

        Window win = dialog.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        // x and y are offsets applied relative to the window's gravity. For example, on a
        // 1080x1920 display this sets width 1080 and a y offset of 1920, which makes the dialog
        // fill the width and pushes it down by the full screen height.
        lp.x = 0;
        lp.y = height;
        lp.width = width;
        win.setAttributes(lp);

        return dialog;
    }

    /**
     * Bitrate download dialog: the path settings row is made visible, and the rows use a
     * DownloadCheckListAdapter that is also stored in mChooseBitRateAdapter, where the item and
     * confirm listeners can reach it. The window gets the same full-width, bottom-offset sizing as
     * the exit dialog.
     */
    public static Dialog getChooseBitRateDialog(Context aContext, String aTitle,
            List<ItemData> aItems, AdapterView.OnItemClickListener aListener, View.OnClickListener cancelListener,
            View.OnClickListener confirmListener) {
        Dialog dialog = createDialog(aContext);
        View view = LayoutInflater.from(aContext).inflate(R.layout.ui_layout_dialog_download_list, null);
        View pathSettingView = view.findViewById(R.id.path_set_layout);
        pathSettingView.setVisibility(View.VISIBLE);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_list_title);
        titleView.setText(aTitle);
                
        ListView listView = (ListView) view.findViewById(R.id.dialog_list);
        mChooseBitRateAdapter = new DownloadCheckListAdapter(aContext,
                R.layout.ui_layout_dialog_list_item, R.id.dialog_list_item_text,
                aItems,true);
        listView.setAdapter(mChooseBitRateAdapter);
        listView.setCacheColorHint(0);
        // Turning text filtering off keeps typed keys from filtering the rows while the list has
        // focus.
        listView.setTextFilterEnabled(false);
        listView.setOnItemClickListener(aListener);
        
        TextView cancelView = (TextView) view.findViewById(R.id.dialog_text_cancel);
        cancelView.setOnClickListener(cancelListener);
        TextView confirmView = (TextView) view.findViewById(R.id.dialog_text_save);
        confirmView.setOnClickListener(confirmListener);
        dialog.setContentView(view);
        
        WindowManager wm = (WindowManager) aContext
                .getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();
        int width = wm.getDefaultDisplay().getWidth();

        Window win = dialog.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.x = 0;
        lp.y = height;
        lp.width = width;
        win.setAttributes(lp);
        return dialog;
    }

    /**
     * Single-choice list of plain strings with row position pre-checked; aListener receives taps,
     * and confirm and cancel are wired independently.
     */
    public static Dialog getListSingleChoiceDialog(Context aContext, String aTitle,
            String[] aString,int position, AdapterView.OnItemClickListener aListener, View.OnClickListener confirmListener,
            View.OnClickListener cancelListener) {
        Dialog dialog = createDialog(aContext);
        View view = LayoutInflater.from(aContext).inflate(R.layout.layout_dialog_list, null);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_list_title);
        titleView.setText(aTitle);
        
        ListView listView = (ListView) view.findViewById(R.id.dialog_list);
        // ArrayAdapter given only a layout resource needs that layout's root to be a TextView
        // (here presumably a checkable one for the circle marker), otherwise it throws when rows
        // are created.
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(aContext,R.layout.circle_choice_layout,aString);
        listView.setAdapter(listAdapter);
        // Must come before setItemChecked, because ListView ignores setItemChecked while the
        // choice mode is CHOICE_MODE_NONE.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(aListener);
        listView.setItemChecked(position, true);

        TextView confirmView = (TextView) view.findViewById(R.id.dialog_text_save);
        confirmView.setOnClickListener(confirmListener);
        TextView cancelView = (TextView) view.findViewById(R.id.dialog_text_cancel);
        cancelView.setOnClickListener(cancelListener);
        dialog.setContentView(view);

        return dialog;
    }
    
    /**
     * Identical to getListSingleChoiceDialog except that it inflates layout_fixed_dialog_list,
     * which supplies the fixed list height; all other steps match line for line.
     */
    public static Dialog getListSingleChoiceDialogOfFixedHeight(Context aContext, String aTitle,
            String[] aString,int position, AdapterView.OnItemClickListener aListener, View.OnClickListener confirmListener,
            View.OnClickListener cancelListener) {
        Dialog dialog = createDialog(aContext);
        View view = LayoutInflater.from(aContext).inflate(R.layout.layout_fixed_dialog_list, null);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_list_title);
        titleView.setText(aTitle);
        
        ListView listView = (ListView) view.findViewById(R.id.dialog_list);
        ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(aContext,R.layout.circle_choice_layout,aString);
        listView.setAdapter(listAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(aListener);
        listView.setItemChecked(position, true);

        TextView confirmView = (TextView) view.findViewById(R.id.dialog_text_save);
        confirmView.setOnClickListener(confirmListener);
        TextView cancelView = (TextView) view.findViewById(R.id.dialog_text_cancel);
        cancelView.setOnClickListener(cancelListener);
        dialog.setContentView(view);

        return dialog;
    }

    /**
     * Generic two-button message dialog. The title doubles as a switch: when it equals the
     * login_tip string exactly, the confirm button is relabelled with the login string.
     */
    public static Dialog getMessageDialog(Context aContext, String aTitle,
            String message, View.OnClickListener confirmListener,
            View.OnClickListener cancelListener) {
        Dialog dialog = createDialog(aContext);
        View view = LayoutInflater.from(aContext).inflate(
                R.layout.layout_dialog_text, null);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_text_title);
        titleView.setText(aTitle);
        TextView messageView = (TextView) view.findViewById(R.id.dialog_text_message);
        messageView.setText(message);

        TextView confirmView = (TextView) view.findViewById(R.id.dialog_text_save);
        confirmView.setOnClickListener(confirmListener);
        
        // Both strings come from the application context rather than aContext, and equals is
        // called on aTitle, so a null title throws a NullPointerException.
        String loginMsg = TingApplication.getAppContext()
                .getString(R.string.login_tip);
        if (aTitle.equals(loginMsg)) {
            confirmView.setText(TingApplication.getAppContext().getString(R.string.login));
        }
        TextView cancelView = (TextView) view.findViewById(R.id.dialog_text_cancel);
        cancelView.setOnClickListener(cancelListener);
        dialog.setContentView(view);
        return posBottom(aContext,dialog);
    }
    
    /**
     * Delete-style dialog whose checkbox is bound to the favourites-list delete preference. The
     * checkbox only displays sDeleteCheck; the row click flips the flag, and confirm persists it
     * and then calls confirmListener. Cancel persists nothing, so a toggle made before cancelling
     * is lost. confirmListener must not be null, since the wrapper calls it unconditionally.
     */
    public static Dialog getMessageDialogWithCheckbox(Context aContext, String aTitle,
            String message, String checkText, final View.OnClickListener confirmListener,
            View.OnClickListener cancelListener) {
        Dialog dialog = DialogUtils.createDialog(aContext);
        View view = LayoutInflater.from(aContext).inflate(
                R.layout.ui_layout_delete_dialog, null);
        TextView titleView = (TextView) view
                .findViewById(R.id.dialog_text_title);
        titleView.setText(aTitle);
        TextView messageView = (TextView) view
                .findViewById(R.id.dialog_text_message);
        messageView.setText(message);

        View deletefilecheckLayout = null;
        final CheckedTextView checkbox = (CheckedTextView) view
                .findViewById(R.id.deletefilecheck);
        TextView checkTextView = (TextView) view.findViewById(R.id.deletetext);
        checkTextView.setText(checkText);
        // Reloading the preference on every build discards any value left in the shared flag by a
        // previously cancelled dialog.
        sDeleteCheck = PreferencesController.getPreferences(
                TingApplication.getAppContext()).getFavListDeleteCheck();
        checkbox.setChecked(sDeleteCheck);
        deletefilecheckLayout = view
                .findViewById(R.id.deletefilecheckLayout);
        // The click target is the whole row layout, not the checkbox itself, so tapping either the
        // box or its label flips the flag.
        deletefilecheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sDeleteCheck = !sDeleteCheck;
                checkbox.setChecked(sDeleteCheck);
            }
        });
        TextView confirmView = (TextView) view.findViewById(R.id.dialog_text_save);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is written before the caller's listener runs, so that listener
                // sees sDeleteCheck and the stored value already in agreement.
                PreferencesController sp = PreferencesController
                        .getPreferences(TingApplication.getAppContext());
                sp.setFavListDeleteCheck(sDeleteCheck);

                confirmListener.onClick(v);
            }
        });
        TextView cancelView = (TextView) view.findViewById(R.id.dialog_text_cancel);
        cancelView.setOnClickListener(cancelListener);
        dialog.setContentView(view);
        return dialog;
    }
    
    /**
     * Convenience overload that always shows the delete-file checkbox row (needCheck true).
     */
    public static Dialog getDeleteMessageDialog(Context aContext, String aTitle,
            String message, View.OnClickListener confirmListener,
            View.OnClickListener cancelListener) {
        return getDeleteMessageDialog(aContext, aTitle, message, confirmListener, cancelListener, true);
    }
    
    /**
     * Same flow as getMessageDialogWithCheckbox but bound to the file-delete preference, plus the
     * login-title relabelling. With needCheck false the row is hidden, yet sDeleteCheck is still
     * seeded from the preference and written back unchanged on confirm, so callers reading the
     * flag get the stored value.
     */
    public static Dialog getDeleteMessageDialog(Context aContext, String aTitle,
            String message, View.OnClickListener confirmListener,
            View.OnClickListener cancelListener, boolean needCheck) {
        Dialog dialog = createDialog(aContext);
        View view = LayoutInflater.from(aContext).inflate(
                R.layout.ui_layout_delete_dialog, null);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_text_title);
        titleView.setText(aTitle);
        TextView messageView = (TextView) view.findViewById(R.id.dialog_text_message);
        messageView.setText(message);

        View deletefilecheckLayout = view.findViewById(R.id.deletefilecheckLayout);
        final CheckedTextView checkbox = (CheckedTextView) view
                .findViewById(R.id.deletefilecheck);
        sDeleteCheck = PreferencesController.getPreferences(
                TingApplication.getAppContext()).getFileDeleteCheck();
        checkbox.setChecked(sDeleteCheck);
        // Only visibility depends on needCheck; the toggle listener below is attached either way,
        // but a GONE row cannot be tapped.
        if (needCheck) {
            deletefilecheckLayout.setVisibility(View.VISIBLE);
            
        } else {
            deletefilecheckLayout.setVisibility(View.GONE);
        }
        deletefilecheckLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sDeleteCheck = !sDeleteCheck;
                checkbox.setChecked(sDeleteCheck);
            }
        });

        TextView confirmView = (TextView) view.findViewById(R.id.dialog_text_save);
        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PreferencesController sp = PreferencesController
                        .getPreferences(TingApplication.getAppContext());
                sp.setFileDeleteCheck(sDeleteCheck);
                confirmListener.onClick(v);
            }
        });
        // Same exact-match login check as getMessageDialog; a null aTitle throws here too.
        String loginMsg = TingApplication.getAppContext()
                .getString(R.string.login_tip);
        if (aTitle.equals(loginMsg)) {
            confirmView.setText(TingApplication.getAppContext().getString(R.string.login));
        }
        TextView cancelView = (TextView) view.findViewById(R.id.dialog_text_cancel);
        cancelView.setOnClickListener(cancelListener);
        dialog.setContentView(view);
        return dialog;
    }
    
    /**
     * Message dialog with caller-supplied button labels. It is built on createDialog2, so aContext
     * must be an Activity.
     */
    public static Dialog getMessageDialog2(Context aContext, String aTitle,
            String message, String confirmText, String cancelText, 
            View.OnClickListener confirmListener, View.OnClickListener cancelListener) {
        Dialog dialog = createDialog2(aContext);
        View view = LayoutInflater.from(aContext).inflate(
                R.layout.layout_dialog_text, null);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_text_title);
        titleView.setText(aTitle);
        TextView messageView = (TextView) view.findViewById(R.id.dialog_text_message);
        messageView.setText(message);

        TextView confirmView = (TextView) view.findViewById(R.id.dialog_text_save);
        confirmView.setText(confirmText);
        confirmView.setOnClickListener(confirmListener);
        TextView cancelView = (TextView) view.findViewById(R.id.dialog_text_cancel);
        cancelView.setText(cancelText);
        cancelView.setOnClickListener(cancelListener);
        dialog.setContentView(view);
       return dialog;
    }
    
    /**
     * Dialog with a single close view, keeping that view's label from the layout; cancelListener
     * is its only action.
     */
    public static Dialog getMessageOnlyCloseDialog(Activity aActivity, String aTitle,
            String message,  View.OnClickListener cancelListener) {
        Dialog dialog = createWrapDialog(aActivity);
        View view = LayoutInflater.from(aActivity).inflate(
                R.layout.layout_dialog_text_onlyclosebutton, null);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_text_title);
        titleView.setText(aTitle);
        TextView messageView = (TextView) view.findViewById(R.id.dialog_text_message);
        messageView.setText(message);
        TextView cancelView = (TextView) view.findViewById(R.id.dialog_text_cancel);
        cancelView.setOnClickListener(cancelListener);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Song push popup using the IphoneDialogWithDim theme: tapping the tips area fires
     * Downloadlistener and the close image fires Closelistener, with no default dismiss on either.
     */
    public static Dialog getSongPushMessageDialog(Context activity, String aTitle,
            View.OnClickListener Downloadlistener, View.OnClickListener Closelistener) {
        Dialog dialog = new Dialog(activity, R.style.IphoneDialogWithDim);
        View view = LayoutInflater.from(activity).inflate(
                R.layout.layout_dialog_songpush_text, null);
        TextView titleView = (TextView) view.findViewById(R.id.popup_tip_text);
        titleView.setText(aTitle);
        View tips = view.findViewById(R.id.show_tips);
        tips.setOnClickListener(Downloadlistener);
        ImageView close = (ImageView) view.findViewById(R.id.popup_tip_close);
        close.setOnClickListener(Closelistener);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Returns null for a null activity instead of building anything, so callers of this overload
     * must check the result.
     */
    public static Dialog getMessageOnlyCloseDialog(Activity aActivity, String aTitle,
            String message, String closemessage,  View.OnClickListener cancelListener) {
        if( null == aActivity  ){
            return null;
        }
        // The cast selects the Context overload; without it, an Activity argument would resolve
        // back to this same method and recurse without end.
        return getMessageOnlyCloseDialog((Context)aActivity, aTitle,
                message, closemessage,  cancelListener);
    }
    
    /**
     * Builds the close-only dialog with the close view's label taken from closemessage; it accepts
     * any Context because createWrapDialog does no Activity cast.
     */
    public static Dialog getMessageOnlyCloseDialog(Context context, String aTitle,
            String message, String closemessage,  View.OnClickListener cancelListener) {
        Dialog dialog = createWrapDialog(context);
        View view = LayoutInflater.from(context).inflate(
                R.layout.layout_dialog_text_onlyclosebutton, null);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_text_title);
        titleView.setText(aTitle);
        TextView messageView = (TextView) view.findViewById(R.id.dialog_text_message);
        messageView.setText(message);
        TextView cancelView = (TextView) view.findViewById(R.id.dialog_text_cancel);
        cancelView.setText(closemessage);
        cancelView.setOnClickListener(cancelListener);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Updates the message of a dialog already built by one of these factories; if the dialog's
     * content has no dialog_text_message view the call does nothing.
     */
    public static void setDialogMessage(Dialog dialog, String message) {
        TextView messageView = (TextView) dialog.findViewById(R.id.dialog_text_message);
        if (messageView != null) {
            messageView.setText(message);
        }
            
    }
    
    /**
     * Base for most builders here: a dialog with the IphoneDialog theme and no other window
     * changes, so its size and placement come from the theme unless a caller adjusts the window.
     */
    public static Dialog createDialog(Context aContext) {
        return new Dialog(aContext, R.style.IphoneDialog);
    }
    
    /**
     * Same as createDialog but with the lyric picture theme; nothing else is configured.
     */
    public static Dialog createLyricPicDialog(Context aContext) {
        return new Dialog(aContext, R.style.IphoneDialogLyricPic);
    }
    
    /**
     * Like createDialogOld but with the IphoneDialog theme, and it keeps the width already in the
     * window attributes while forcing height to WRAP_CONTENT. Requires an Activity context and
     * must run before content is set, for the same reasons.
     */
    public static Dialog createDialog2(Context aContext) {
        Dialog dialog = new Dialog(aContext, R.style.IphoneDialog);
        WindowManager manager = ((Activity) aContext).getWindowManager();
        Display display = manager.getDefaultDisplay();
        @SuppressWarnings("unused")
        int width = display.getWidth();
        @SuppressWarnings("unused")
        int height = display.getHeight();
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        window.setLayout(layoutParams.width, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    /**
     * Currently produces the same dialog as createDialog; the close-only dialogs get their base
     * from here.
     */
    public static Dialog createWrapDialog(Context aContext) {
        return new Dialog(aContext, R.style.IphoneDialog);
    }
    
    /**
     * Returns an indeterminate platform ProgressDialog with the default theme, not IphoneDialog;
     * it is neither cancelled nor shown here.
     */
    public static ProgressDialog getLoadingDialog(Context aContext, String aTitle,
            String message) {
        ProgressDialog dialog = new ProgressDialog(aContext);
        dialog.setTitle(aTitle);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        return dialog;
    }

    /**
     * Variant of the bitrate dialog with the path settings row hidden and rows drawn by
     * SettingAudioQualityAdapter. It also overwrites mChooseBitRateAdapter, so only the latest of
     * the two choose dialogs is reachable through that field.
     */
    public static Dialog getChooseDialog(Context aContext, String aTitle,
            List<ItemData> aItems, AdapterView.OnItemClickListener aListener, View.OnClickListener cancelListener,
            View.OnClickListener confirmListener) {
        Dialog dialog = createDialog(aContext);
        View view = LayoutInflater.from(aContext).inflate(R.layout.ui_layout_dialog_download_list, null);
        View pathSettingView = view.findViewById(R.id.path_set_layout);
        pathSettingView.setVisibility(View.GONE);
        TextView titleView = (TextView) view.findViewById(R.id.dialog_list_title);
        titleView.setText(aTitle);
        ListView listView = (ListView) view.findViewById(R.id.dialog_list);
        mChooseBitRateAdapter = new SettingAudioQualityAdapter(aContext,
                R.layout.ui_layout_dialog_setting_audio_quality_item, R.id.dialog_list_item_text,
                aItems, true);
        listView.setAdapter(mChooseBitRateAdapter);
        listView.setCacheColorHint(0);
        listView.setTextFilterEnabled(false);
        listView.setOnItemClickListener(aListener);
        TextView cancelView = (TextView) view.findViewById(R.id.dialog_text_cancel);
        cancelView.setOnClickListener(cancelListener);
        TextView confirmView = (TextView) view.findViewById(R.id.dialog_text_save);
        confirmView.setOnClickListener(confirmListener);
        dialog.setContentView(view);
        
        WindowManager wm = (WindowManager) aContext
                .getSystemService(Context.WINDOW_SERVICE);
        int height = wm.getDefaultDisplay().getHeight();
        int width = wm.getDefaultDisplay().getWidth();

        Window win = dialog.getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.x = 0;
        lp.y = height;
        lp.width = width;
        win.setAttributes(lp);

        return dialog;
    }

   public static Dialog posBottom(Context aContext, Dialog dialog) {
        WindowManager wm = (WindowManager) aContext
                .getSystemService(Context.WINDOW_SERVICE);
        return dialog;
    }

   /**
    * Row adapter for getListDialog: each ItemData supplies an icon resource, a title and an
    * optional hint.
    */
   static class DialogListAdapter extends ArrayAdapter<ItemData> {
        private Context mContext;
        /**
         * Row layout inflated for new rows; the same id is handed to ArrayAdapter, but getView
         * below does its own inflation.
         */
        int mLayoutID;
        int mNowPlayingPos = -1;
        private List<ItemData> mDatas;
        /**
         * When true, every row shows its hint; the value is fixed at construction, so all rows of
         * one adapter behave alike.
         */
        boolean mDisplayHint = false;
        LayoutInflater inflater;

        public DialogListAdapter(Context context, int resource, int textViewResourceId,
                List<ItemData> datas) {
            super(context, resource, textViewResourceId, datas);
            mContext = context;
            mLayoutID = resource;
            mDatas = datas;
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        public DialogListAdapter(Context context, int resource, int textViewResourceId,
                List<ItemData> datas,boolean displayHint) {
            super(context, resource, textViewResourceId, datas);
            mContext = context;
            mLayoutID = resource;
            mDatas = datas;
            inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mDisplayHint = displayHint;
        }

        /**
         * Uses the view-holder pattern: a new row inflates mLayoutID and caches its three child
         * views in the tag, and a recycled row reuses them. Because recycled rows carry the
         * previous item's state, every per-item setting below is written on each call.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // position runs from 0 to getCount() minus 1, which is the size of the list shared
            // with ArrayAdapter.
            final ItemData item = mDatas.get(position);

            if (convertView == null) {
                // Inflated without a parent, so the root's layout_* attributes from the XML are
                // not applied and ListView supplies its own layout parameters.
                convertView = inflater.inflate(mLayoutID, null);

                holder = new ViewHolder();
                holder.mIcon = (ImageView) convertView
                        .findViewById(R.id.dialog_list_item_icon);
                holder.mText = (TextView) convertView
                        .findViewById(R.id.dialog_list_item_text);
                holder.mTextHint = (TextView) convertView
                        .findViewById(R.id.dialog_list_item_text_hint);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Resource ids are never 0, so 0 means the item has no icon. Both branches set
            // visibility because a recycled row may still show an icon from an earlier item.
            if (item.mIcon != 0) {
                holder.mIcon.setVisibility(View.VISIBLE);
                holder.mIcon.setImageResource(item.mIcon);
            } else {
                holder.mIcon.setVisibility(View.GONE);
            }
            holder.mText.setText(item.mTitle);
            
            // Hint visibility is only set when hints are on; since the flag is the same for every
            // row, recycled rows never need it reset.
            if (mDisplayHint) {
                holder.mTextHint.setText(item.mHint);
                holder.mTextHint.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Cached child views of one row, stored as the row's tag so that findViewById runs only
         * once per inflated row.
         */
        static class ViewHolder {
            public ImageView mIcon;
            public TextView mText,mTextHint;
        }

    }
}
