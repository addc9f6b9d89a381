/*
 * Shows a grid of category names in a dialog and passes a tapped name to onItemSelectLitener. The
 * constructor sets the content view and wires up the grid, the cancel button and the outer layout,
 * so these views exist before setData installs a GridAdapter and records which name is selected.
 * Each cell hides its right separator at the end of a row and its bottom separator on the last
 * row, with numOfLine as the column count. A tap reaches the listener only when one is set and the
 * network is available, and the listener gets the dialog to close.
 */
package com.baidu.music.ui.online.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.baidu.music.common.utils.LogUtil;
import com.baidu.music.common.utils.NetworkHelpers;
import com.baidu.music.common.utils.ToastUtils;
import com.ixderex.mp3.oemc.android.R;

import java.util.List;

public class PlaylistCategorySelectDialog extends Dialog implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    private int layoutId;
    Button cancel;
    GridView mGridView;
    View layout;
    /**
     * Columns per row; it must be non-zero, because GridAdapter and its getView divide by it and
     * take remainders.
     */
    private int numOfLine;
    onItemSelectLitener onItemSelectLitener;
    /**
     * Set by setData and compared with each cell's text to mark that cell as selected.
     */
    String mSelectStr = "";

    public interface onItemSelectLitener {
        void onItemSelect(int pos, String data, View itemView, Dialog dialog);
    }

    public PlaylistCategorySelectDialog(Context context, int layoutId,
            int numOfLine) {
        super(context, R.style.IphoneDialog);
        this.layoutId = layoutId;
        this.numOfLine = numOfLine;
        this.setCanceledOnTouchOutside(true);
        this.setContentView(this.layoutId);
        mGridView = (GridView) findViewById(R.id.gridview);
        layout = findViewById(R.id.layout);
        cancel = (Button)findViewById(R.id.cancel);
        mGridView.setOnItemClickListener(this);
        cancel.setOnClickListener(this);
        // Any touch on the outer layout dismisses the dialog, and returning false leaves the event
        // to any other handlers.
        layout.setOnTouchListener(new View.OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(isShowing()) {
                    dismiss();
                }
                return false;
            }
        });
    }

    /**
     * select must not be null, because getView calls equals on it for every cell.
     */
    public void setData(List<String> category, String select) {
        GridAdapter adapter = new GridAdapter(category);
        mGridView.setAdapter(adapter);
        mSelectStr = select;
    }

    public void setOnItemSelectLitener(onItemSelectLitener l) {
        onItemSelectLitener = l;
    }

    class GridAdapter extends BaseAdapter {
        List<String> data;
        int linecount;

        public GridAdapter(List<String> data) {
            super();
            this.data = data;
            // For example, 7 names with 3 per row give 7 / 3 + 1 = 3 rows.
            int count = this.data.size();
            // number of rows, counting a partly filled last row once
            linecount = count / numOfLine + (count % numOfLine == 0 ? 0 : 1);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Holder h;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(
                        R.layout.cell_category_select, null);
                h = new Holder(convertView);
                convertView.setTag(h);
            } else {
                h = (Holder) convertView.getTag();
            }
            // With 3 per row, positions 2, 5 and 8 end a row and lose their right separator.
            if ((position + 1) % numOfLine == 0) {
                h.line.setVisibility(View.GONE);
            } else {
                h.line.setVisibility(View.VISIBLE);
            }
            
            LogUtil.d("dalen", linecount+","+(position/3+1));
            // The row index is position / numOfLine, so with 7 names and 3 per row, position 6 is
            // on row 3, which is the last row, and hides its bottom separator, while positions 3
            // to 5 keep theirs.
            if (position/numOfLine + 1 == linecount) {
            	h.bottom_line.setVisibility(View.GONE);
            }else {
            	h.bottom_line.setVisibility(View.VISIBLE);
            }
            
            String str = getItem(position).toString();
            // Selection is set on every bind, so a recycled cell drops a highlight left over from
            // another name.
            h.title.setSelected(mSelectStr.equals(str));
            h.title.setText(getItem(position).toString());

            return convertView;
        }

        class Holder {
            public View convertView;
            public TextView title;
            public View line,bottom_line;

            public Holder(View convertView) {
                this.convertView = convertView;
                title = (TextView) convertView.findViewById(R.id.title);
                line = convertView.findViewById(R.id.line);
                bottom_line = convertView.findViewById(R.id.bottom_line);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Taps are ignored while no listener is set; without a network connection a toast is shown
        // and the listener is not called.
        if (null != onItemSelectLitener) {
            if(!NetworkHelpers.isNetworkAvailable(getContext())) {
                
                ToastUtils.showLongToast(getContext(), getContext().getString(R.string.online_network_connect_error));
            } else {
                // The name is read back from the grid's adapter, and the dialog itself is handed
                // to the listener, since this method does not dismiss it.
                String item = (String) ((Adapter) (parent.getAdapter()))
                        .getItem(position);
                onItemSelectLitener.onItemSelect(position, item, view, this);
            }
        }
    }

    /**
     * Only the cancel button registers this handler, so any click that arrives here closes the
     * dialog.
     */
    @Override
    public void onClick(View v) {
        dismiss();
    }
}
