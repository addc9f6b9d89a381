/*
 * Steps through a list in order, one position at a time, with no wrap-around. Moving past the last
 * song reports the end, and moving back from the first reports the start. For listSize 3, next of
 * 1 is 2, next of 2 is ERROR_REACH_END, and previous of 0 is ERROR_START_POSITION.
 */
package com.baidu.music.logic.playlist;

public class PlayAllPositionGenerator implements IPlayPostionGenerator {
	@Override
	public int getNextSongPosition(int listSize, int currentPos, boolean isforce) {
		if (listSize <= 0 || currentPos < 0 || currentPos >= listSize)
			return  ERROR_ILLEGAL_POSITION;
		else if (currentPos == listSize - 1) {
			return ERROR_REACH_END;
		} else {
			return currentPos + 1;
		}
	}

	@Override
	public int getPreSongPosition(int listSize, int currentPos) {
		if (listSize <= 0 || currentPos < 0 || currentPos >= listSize)
			return  ERROR_ILLEGAL_POSITION;
		else if (currentPos == 0) {
			return ERROR_START_POSITION;
		}else {
			return currentPos -1;
		}
	}

    @Override
    public int recordListPosition(int listSize, int currentPos) {
        // Sequential order keeps no history, so nothing is recorded.
        return 0;
    }
}
