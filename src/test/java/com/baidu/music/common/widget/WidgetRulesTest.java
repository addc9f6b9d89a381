/*
 * Runs the list and player widgets under Robolectric, sizing and laying them out, then feeding
 * them taps and drags made by the event helper. Each test hosts its views in the activity made in
 * setUp and records what the widget reports through its listeners in local lists or one-element
 * arrays, asserting on those afterward. Helpers build the shared fixtures: rows and items of fixed
 * pixel heights, so that every position in the assertions can be worked out from the sizes. Some
 * tests idle the main looper after setting content, so that pending layout runs before any touch
 * is sent.
 */
package com.baidu.music.common.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.music.common.widget.cell.CellPullRefreshFooter;
import com.baidu.music.common.widget.dragsortlistview.DragSortListView;
import com.baidu.music.common.widget.mergeadapter.MergeAdapter;
import com.baidu.music.common.widget.popup.PopupMenuController;
import com.baidu.music.common.widget.waterfall.StaggeredGridView;
import com.baidu.music.logic.playlist.PlayingListManager;
import com.baidu.music.logic.model.LyricDecodingInfo;
import com.ixderex.mp3.oemc.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Rules the list screens rest on: merged adapter positions and view types, the index bar's
 * letter under a touch, drag-and-drop reordering, menu entries reporting their ids, and the
 * waterfall grid's placing and its push past the end that loads more, and the lyric drag that
 * seeks to the line brought to the middle, and the play mode button's image for each mode.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetRulesTest {

    /**
     * Replaced before every test, so no views or listeners carry over between tests; it is the
     * context for new views and the window they are shown in.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so content set on it later
        // is attached to a visible window.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Two rows of view type position % 2. */
    private static class TwoTypeAdapter extends BaseAdapter {
        /**
         * Kept mutable and visible so the merge test can append a row and then notify.
         */
        final List<String> items = new ArrayList<String>(Arrays.asList("a0", "a1", "a2"));

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            // Must cover every value getItemViewType can return; position % 2 only yields 0 and 1.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            return position % 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view for every call, ignoring convertView; tests here compare items and types,
            // not recycled views.
            TextView view = new TextView(parent.getContext());
            view.setText(items.get(position));
            return view;
        }
    }

    @Test
    public void mergeAdapterMapsPositionsAndTypesToItsPieces() {
        TwoTypeAdapter first = new TwoTypeAdapter();
        View header = new View(activity);
        ArrayAdapter<String> second = new ArrayAdapter<String>(activity,
                android.R.layout.simple_list_item_1, new String[] {"b0", "b1"});
        MergeAdapter merge = new MergeAdapter();
        // Order sets the merged positions: this adapter's rows take 0 to 2, the header 3, and the
        // ArrayAdapter 4 and 5, so the count is 3 + 1 + 2 = 6.
        merge.addAdapter(first);
        merge.addView(header);
        merge.addAdapter(second);

        assertEquals(6, merge.getCount());
        // Two types from the first piece, one for the added view, and one from the ArrayAdapter's
        // single type: 2 + 1 + 1 = 4.
        assertEquals(4, merge.getViewTypeCount());
        assertEquals("a2", merge.getItem(2));
        assertEquals("b0", merge.getItem(4));
        assertEquals("b1", merge.getItem(5));
        // Types: the first piece keeps 0 and 1, the view gets 2, the second piece starts at 3.
        assertEquals(1, merge.getItemViewType(1));
        // Merged position 2 is the first piece's row 2, and 2 % 2 = 0, so its type passes through
        // unchanged.
        assertEquals(0, merge.getItemViewType(2));
        assertEquals(2, merge.getItemViewType(3));
        // Position 5 is the ArrayAdapter's row 1; its own type 0 is shifted by the 3 types before
        // it.
        assertEquals(3, merge.getItemViewType(5));
        // An added view is its own, disabled row.
        assertSame(header, merge.getView(3, null, new FrameLayout(activity)));
        assertFalse(merge.isEnabled(3));
        assertTrue(merge.isEnabled(4));

        // A one-element array, because the anonymous observer can only change a final local's
        // contents.
        final int[] changes = {0};
        merge.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Growing the first piece and notifying it must reach the merge's observer once; the
        // header then sits at 4 and b0 moves from 4 to 5, with 3 + 1 + 1 + 2 = 7 rows.
        first.items.add("a3");
        first.notifyDataSetChanged();
        assertEquals(1, changes[0]);
        assertEquals(7, merge.getCount());
        assertEquals("b0", merge.getItem(5));
    }

    /**
     * Down time and event time are both now, with meta state 0; only the action and coordinates
     * matter to the widgets under test.
     */
    private static MotionEvent event(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void alphabetIndexBarPicksTheLetterUnderTheTouch() {
        AlphabetIndexBar bar = new AlphabetIndexBar(activity);
        bar.initialization(Arrays.asList("A", "B", "C", "D", "E"));
        // Exact specs fix the bar at 40 by 500 px, so the height per letter comes out as 500 / 5 =
        // 100 px.
        bar.measure(View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, 40, 500);
        final List<String> changes = new ArrayList<String>();
        final List<String> touches = new ArrayList<String>();
        bar.registerCallback(new AlphabetIndexBar.OnAlphabetIndexBar() {
            @Override
            public void onIndexBarTouch(AlphabetIndexView view, MotionEvent event) {
                touches.add(view.getTagText());
            }

            @Override
            public void onIndexChange(AlphabetIndexView view) {
                changes.add(view.getTagText());
            }
        });

        // 500 px for 5 letters: 100 px each.
        bar.onTouch(event(MotionEvent.ACTION_DOWN, 10, 250));
        // y = 299 is still inside C's band of 200 to 300, so the move reports a touch but no
        // change; this is why touches has C twice while changes has it once.
        bar.onTouch(event(MotionEvent.ACTION_MOVE, 10, 299));
        // 30 / 100 falls in band 0, which is A.
        bar.onTouch(event(MotionEvent.ACTION_MOVE, 10, 30));
        // Past the bottom stays on the last letter.
        bar.onTouch(event(MotionEvent.ACTION_MOVE, 10, 900));

        // A touch is reported for each event, a change only when the letter differs from the last
        // one.
        assertEquals(Arrays.asList("C", "C", "A", "E"), touches);
        assertEquals(Arrays.asList("C", "A", "E"), changes);
    }

    /**
     * Rows are 100 px tall with no divider in an 800 px list, so row i spans i * 100 to (i + 1) *
     * 100 and six rows fit without scrolling.
     */
    private DragSortListView showList(int rows) {
        DragSortListView list = new DragSortListView(activity);
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < rows; i++) {
            items.add("row " + i);
        }
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 100));
                return view;
            }
        });
        list.setDividerHeight(0);
        activity.setContentView(list, new ViewGroup.LayoutParams(400, 800));
        // Runs the layout passes queued by setContentView, so the rows have their bounds before
        // touches arrive.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    @Test
    public void dragSortListViewDropsTheGrippedRowWhereTheFingerLifts() {
        DragSortListView list = showList(6);
        final List<int[]> drops = new ArrayList<int[]>();
        list.setDropListener(new DragSortListView.DropListener() {
            @Override
            public void drop(int from, int to) {
                drops.add(new int[] {from, to});
            }
        });
        // Ten pixels in from the right edge; the test's own comments treat the right end of a row
        // as its grip.
        int gripX = list.getWidth() - 10;

        // Row 1 (100..200) gripped at its right end, lifted over row 4 (400..500).
        list.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, gripX, 150));
        // The finger passes through row 3 on the way to row 4 rather than jumping straight there.
        list.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, gripX, 300));
        list.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, gripX, 450));
        list.dispatchTouchEvent(event(MotionEvent.ACTION_UP, gripX, 450));
        // Upwards from row 5 to above the first row: the first row.
        list.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, gripX, 550));
        list.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, gripX, 200));
        // The lift is 40 px above the list's top, which the test expects to land on row 0.
        list.dispatchTouchEvent(event(MotionEvent.ACTION_UP, gripX, -40));
        // A touch off the grip does not drag.
        list.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 20, 150));
        list.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 20, 450));
        list.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 20, 450));

        // Only the two grip drags report a drop; the third gesture adds none.
        assertEquals(2, drops.size());
        assertEquals(1, drops.get(0)[0]);
        assertEquals(4, drops.get(0)[1]);
        assertEquals(5, drops.get(1)[0]);
        assertEquals(0, drops.get(1)[1]);
        // Every row is shown in its place again.
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(View.VISIBLE, list.getChildAt(i).getVisibility());
            assertEquals(0f, list.getChildAt(i).getTranslationY(), 0f);
        }
    }

    @Test
    public void popupMenuReportsTheTappedEntrysIdAndPosition() {
        // The anchor is attached to the activity's window and laid out, so the popup has somewhere
        // to show.
        View anchor = new View(activity);
        activity.setContentView(anchor, new ViewGroup.LayoutParams(100, 40));
        shadowOf(Looper.getMainLooper()).idle();
        final List<int[]> picks = new ArrayList<int[]>();
        PopupMenuController pmc = new PopupMenuController(activity, new PopupMenuController.Callback() {
            @Override
            public void onPopupMenuItemSelected(PopupMenuController controller, int position, int menuId) {
                picks.add(new int[] {position, menuId});
            }
        });
        // Entries can be given as a string resource or as plain text; the extra false on the third
        // makes it disabled.
        pmc.addMenuItem(101, R.string.popup_item_rename, 0);
        pmc.addMenuItem(117, "pause", 0);
        pmc.addMenuItem(110, R.string.popup_item_clear, 0, false);
        pmc.showPopup(anchor);

        // The application shadow keeps the most recently shown popup window, which the controller
        // does not expose.
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(window.isShowing());
        // The content view's children are the entries in the order they were added.
        ViewGroup items = (ViewGroup) window.getContentView();
        assertEquals(3, items.getChildCount());
        // The disabled entry takes no tap.
        items.getChildAt(2).performClick();
        assertTrue(picks.isEmpty());
        // Index 1 is the "pause" entry, so the callback gets position 1 and id 117.
        items.getChildAt(1).performClick();

        assertEquals(1, picks.size());
        assertEquals(1, picks.get(0)[0]);
        assertEquals(117, picks.get(0)[1]);
        // Picking an entry also dismisses the popup.
        assertFalse(window.isShowing());
    }

    /**
     * Each item is a blank view whose grid layout params carry its height, and getItem returns
     * that height, so the grid's placing can be predicted from the numbers alone.
     */
    private static BaseAdapter fixedHeights(final int... heights) {
        return new BaseAdapter() {
            @Override
            public int getCount() {
                return heights.length;
            }

            @Override
            public Object getItem(int position) {
                return heights[position];
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = new View(parent.getContext());
                view.setLayoutParams(new StaggeredGridView.LayoutParams(heights[position]));
                return view;
            }
        };
    }

    @Test
    public void staggeredGridFillsTheShortestColumnAndAPushPastTheEndLoadsMore() {
        StaggeredGridView grid = new StaggeredGridView(activity);
        // The 100 px header is why the first items start at top 100.
        grid.addHeader(new View(activity), 100);
        CellPullRefreshFooter footer = (CellPullRefreshFooter) activity.getLayoutInflater()
                .inflate(R.layout.cell_pull_up_refresh, null);
        grid.setFooter(footer);
        // The same footer view is set as the refresh footer and added with a height of 120 px.
        grid.addFooter(footer, 120);
        final int[] refreshes = {0};
        grid.setOnRefreshCompleteListener(new StaggeredGridView.OnRefreshCompleteListener() {
            @Override
            public void onRefresh() {
                refreshes[0]++;
            }
        });
        // Trace with both columns at 100: item 0 (300) ties and goes left, 100 to 400; item 1
        // (100) goes right, 100 to 200; items 2 and 3 stay right, ending at 300 and 400; item 4
        // (200) ties at 400 and goes left to 600; item 5 (50) goes right, 400 to 450.
        grid.setAdapter(fixedHeights(300, 100, 100, 100, 200, 50), true, true);
        activity.setContentView(grid, new ViewGroup.LayoutParams(400, 800));
        shadowOf(Looper.getMainLooper()).idle();

        // Items start under the 100 px header; each goes under the shorter column (the left on a tie).
        assertEquals(Arrays.asList(0, 1, 1, 1, 0, 1), toList(grid.getRestoreOffset(), 6));
        assertEquals(Arrays.asList(100, 100, 200, 300, 400, 400), toList(grid.getmItemTops(), 6));
        assertEquals(Arrays.asList(400, 200, 300, 400, 600, 450), toList(grid.getmItemBottoms(), 6));

        // All content (header, items to 600, footer to 720) fits: pushing up goes past the end.
        pushUp(grid);
        // One push fires one refresh and leaves the footer in the refreshing state until
        // refershComplete is called.
        assertEquals(1, refreshes[0]);
        assertEquals(StaggeredGridView.FOOT_STATE_REFRESHING, grid.getFootRefreshState());
        grid.refershComplete();
        assertEquals(StaggeredGridView.FOOT_STATE_PULL, grid.getFootRefreshState());

        // With nothing more to load, a push asks for nothing.
        grid.setFootRefreshStateNothing();
        pushUp(grid);
        assertEquals(1, refreshes[0]);
        assertEquals(StaggeredGridView.FOOT_STATE_NOTHING, grid.getFootRefreshState());
    }

    @Test
    public void staggeredGridDragShowsTheItemsFurtherDown() {
        StaggeredGridView grid = new StaggeredGridView(activity);
        grid.addHeader(new View(activity), 100);
        int[] heights = new int[20];
        // Twenty 200 px items make ten rows of two below the header: 100 + 2000 = 2100 px, far
        // taller than the 800 px grid.
        Arrays.fill(heights, 200);
        grid.setAdapter(fixedHeights(heights), true, true);
        final List<int[]> scrolls = new ArrayList<int[]>();
        grid.setOnScrollListener(new StaggeredGridView.OnScrollListener() {
            @Override
            public void onScroll(int oldOffset, int offset, int firstVisiblePositon) {
                scrolls.add(new int[] {oldOffset, offset, firstVisiblePositon});
            }
        });
        activity.setContentView(grid, new ViewGroup.LayoutParams(400, 800));
        shadowOf(Looper.getMainLooper()).idle();

        grid.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 700));
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 600));
        // A 100 px move is enough to start dragging.
        assertEquals(StaggeredGridView.TOUCH_MODE_DRAGGING, grid.getTocuMode());
        // From y = 700 to y = -300 is 1000 px, so the content moves up by exactly that amount.
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 200, -300));
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 200, -300));

        // 1000 px down: rows of two 200 px items from 100, so row 4 (positions 8, 9) is the first
        // still in view.
        assertEquals(-1000, grid.getOffset());
        // Row k spans 100 + 200k to 300 + 200k; after -1000, row 3 ends at -100 and row 4 spans
        // -100 to 100, still partly in view, so its first item (8) is first.
        assertEquals(8, grid.getFirstPosition());
        int[] last = scrolls.get(scrolls.size() - 1);
        assertEquals(-1000, last[1]);
        assertEquals(8, last[2]);
        // The grid moves content by code too, without telling the listener.
        int told = scrolls.size();
        // -1000 + 960 = -40: the header now spans -40 to 60, and row 0 starts at 60, so position 0
        // is first again.
        grid.offsetChildren(1000 - 40, false);
        assertEquals(-40, grid.getOffset());
        assertEquals(0, grid.getFirstPosition());
        assertEquals(told, scrolls.size());
    }

    /**
     * Drags upward 400 px in two moves and lifts, enough to pull past the end of content that
     * already fits the grid.
     */
    private static void pushUp(StaggeredGridView grid) {
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 700));
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 600));
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 300));
        grid.dispatchTouchEvent(event(MotionEvent.ACTION_UP, 200, 300));
    }

    /**
     * Copies only the first count entries, since the grid's arrays may be longer than the number
     * of items.
     */
    private static List<Integer> toList(int[] values, int count) {
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < count; i++) {
            list.add(values[i]);
        }
        return list;
    }

    @Test
    public void lyricDragSeeksToTheLineBroughtToTheMiddle() {
        LyricView view = new LyricView(activity);
        LyricDecodingInfo info = new LyricDecodingInfo();
        // Each line gets a start and an end time in milliseconds; line i runs from i * 1000 to (i
        // + 1) * 1000.
        info.setInfo(new String[] {"one", "two", "three", "four", "five"},
                new long[] {0, 1000, 2000, 3000, 4000}, new long[] {1000, 2000, 3000, 4000, 5000});
        view.setLyricDecoder(info);
        // 20 px text: lines are 34 px apart.
        view.setLyricFont(20, 0xFFFFFFFF, 20, 0xFF667780);
        view.setIsLoadingLyric(true);
        view.updateLyric(4);
        activity.setContentView(view, new ViewGroup.LayoutParams(400, 600));
        shadowOf(Looper.getMainLooper()).idle();
        // Called after the looper idle above, once the view has been laid out at 400 by 600.
        view.updateLyricIndex(false, 0, 0, 5000);
        final List<String> calls = new ArrayList<String>();
        view.setOnMoveListener(new LyricView.OnMoveListener() {
            @Override
            public void onMoveStart() {
                calls.add("start");
            }

            @Override
            public void onMoving() {
            }

            @Override
            public void onMoveEnd(long toTime) {
                calls.add("end " + toTime);
            }
        });

        // 68 px up is two lines: the third line comes to the middle.
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 300));
        // 300 to 232 is 68 px upward, twice the 34 px line spacing; the third line starts at 2000
        // ms, hence "end 2000".
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 250));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 232));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 200, 232));
        // Dragging far down past the first line stops at it.
        view.onTouchEvent(event(MotionEvent.ACTION_DOWN, 200, 100));
        view.onTouchEvent(event(MotionEvent.ACTION_MOVE, 200, 400));
        view.onTouchEvent(event(MotionEvent.ACTION_UP, 200, 500));

        // onMoving adds nothing, so only starts and ends appear, paired per gesture.
        assertEquals(Arrays.asList("start", "end 2000", "start", "end 0"), calls);
    }

    @Test
    public void playModeButtonShowsTheImageOfEachMode() {
        PlayerModeButton button = new PlayerModeButton(activity);
        // The drawable's shadow records which resource it came from; before any mode is set, the
        // button shows the order image.
        assertEquals(R.drawable.bt_playing_mode_order, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.setCurrentMode(PlayingListManager.PLAY_MODE_SINGLE_REPEAT);
        assertEquals(R.drawable.bt_playing_mode_singlecycle, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.setCurrentMode(PlayingListManager.PLAY_MODE_RANDOM);
        assertEquals(R.drawable.bt_playing_mode_shuffle, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
