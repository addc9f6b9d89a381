package com.baidu.music.logic.playlist;

public class RepeatAllPostionGenerator implements IPlayPostionGenerator{

	@Override
	public int getNextSongPosition(int count, int current, boolean isforce) {
		int next = -1;
		// Returns -1 for an empty list or an out-of-range current; isforce is ignored.
		if (count > 0 && current >= 0 && current < count) {
			// Wraps at both ends; with count 3, next of 2 is 0 and previous of 0 is 2.
			next = current == count - 1 ? 0 : current +1;
		}
		return next;
	}

	@Override
	public int getPreSongPosition(int count, int current) {
		int next = -1;
		if (count > 0 && current >= 0 && current < count) {
			next = current == 0 ? count - 1 : current - 1;
		}
		return next;
	}

	@Override
	public int recordListPosition(int count, int current) {
		return 0;
	}
	
}
