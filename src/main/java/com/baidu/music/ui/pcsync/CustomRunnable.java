package com.baidu.music.ui.pcsync;

/**
 * A piece of work with a result, run through BaseSyncFragment.runInBox.
 */
public interface CustomRunnable<T> {
	T run();
}
