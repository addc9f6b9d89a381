package com.baidu.music.common.widget.clickwheel;

import java.util.ArrayList;
import java.util.List;

/**
 * Position of the surround dial. The position ("nick") is the knob's angle in degrees from the
 * top, clockwise positive, from MIN_NICK (-135, lower left) to MAX_NICK (135, lower right). The
 * level is that sweep cut into MAX_LEVEL steps: level = round((nick + 135) * 19 / 270), so -135
 * is level 0, 0 (top) is level 10 and 135 is level 19.
 */
public class WheelModel {

    public interface Listener {
        /** The dial moved; nicksChanged is the change of angle, in degrees. */
        void onDialPositionChanged(WheelModel sender, int nicksChanged);
    }

    public static final int MIN_NICK = -135;
    public static final int MAX_NICK = 135;
    public static final int MAX_LEVEL = 19;

    private final List<Listener> mListeners = new ArrayList<Listener>();
    private int mCurrentNick = MAX_NICK;

    public void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeAllListeners() {
        mListeners.clear();
    }

    public int getCurrentNick() {
        return mCurrentNick;
    }

    public int getCurrentLevel() {
        return levelOf(mCurrentNick);
    }

    /** Moves the dial (clamped to the sweep) and tells the listeners when it moved. */
    public void setCurrentNick(int nick) {
        nick = Math.max(MIN_NICK, Math.min(MAX_NICK, nick));
        int changed = nick - mCurrentNick;
        if (changed == 0) {
            return;
        }
        mCurrentNick = nick;
        for (Listener listener : new ArrayList<Listener>(mListeners)) {
            listener.onDialPositionChanged(this, changed);
        }
    }

    public static int levelOf(int nick) {
        nick = Math.max(MIN_NICK, Math.min(MAX_NICK, nick));
        return Math.round((nick - MIN_NICK) * (float) MAX_LEVEL / (MAX_NICK - MIN_NICK));
    }
}
