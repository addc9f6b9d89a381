/*
 * Computes playlist positions for single-song repeat mode. An unforced next keeps the current
 * position, while a forced next or a previous step moves one place and wraps at either end. An
 * empty list or an out-of-range position returns ERROR_ILLEGAL_POSITION.
 */
package com.baidu.music.logic.playlist;

/**
 * RepeatSinglePostionGenerator 封装了单曲循环后的方法。
 */
public class RepeatSinglePostionGenerator implements IPlayPostionGenerator {

    @Override
    public int getNextSongPosition(int listSize, int currentPos, boolean isForce) {
        if (isForce) {
            return getNextSongPosition(listSize, currentPos);
        } else {
            return getCurrentPosition(listSize, currentPos);
        }
    }

    @Override
    public int getPreSongPosition(int listSize, int currentPos) {
        if (listSize <= 0 || currentPos < 0 || currentPos >= listSize)
            return ERROR_ILLEGAL_POSITION;
        // Stepping back from the first song wraps to the last. For example, position 0 in a list
        // of 5 gives 4.
        return currentPos == 0 ? (listSize - 1) : (currentPos - 1);
    }

    private int getCurrentPosition(int listSize, int currentPos) {
        if (listSize <= 0 || currentPos < 0 || currentPos >= listSize) {
            return ERROR_ILLEGAL_POSITION;
        } else {
            return currentPos;
        }
    }

    public int getNextSongPosition(int listSize, int currentPos) {
        if (listSize <= 0 || currentPos < 0 || currentPos >= listSize) {
            return ERROR_ILLEGAL_POSITION;
        } else {
            // The last index wraps to 0. For example, with a size of 5, position 4 gives 0 and
            // position 2 gives 3.
            return currentPos == listSize - 1 ? 0 : currentPos + 1;
        }
    }

    /**
     * list的Cursor的起始位置是0
     */
    @Override
    public int recordListPosition(int listSize, int pos) {
        // Ignores both arguments and always reports 0.
        return 0;
    }

}
