/*
 * Cycles through a list in order, wrapping past either end. An empty list, or any position outside
 * 0..count-1, gives ERROR_ILLEGAL_POSITION.
 */
package com.baidu.music.logic.playlist;

public class RepeatAllPostionGenerator implements IPlayPostionGenerator{

	@Override
	public int getNextSongPosition(int count, int current, boolean isforce) {
		int next = ERROR_ILLEGAL_POSITION;
		// An empty list or an out-of-range current is illegal; isforce is ignored.
		if (count > 0 && current >= 0 && current < count) {
			// E.g. with count 3, position 2 wraps to 0.
			next = current == count - 1 ? 0 : current +1;
		}
		return next;
	}

	@Override
	public int getPreSongPosition(int count, int current) {
		int previous = ERROR_ILLEGAL_POSITION;
		if (count > 0 && current >= 0 && current < count) {
			// E.g. with count 3, position 0 wraps to 2.
			previous = current == 0 ? count - 1 : current - 1;
		}
		return previous;
	}

	@Override
	public int recordListPosition(int count, int current) {
		return 0;
	}
	
}
