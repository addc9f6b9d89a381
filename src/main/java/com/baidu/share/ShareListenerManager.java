/*
 * Keeps the registered IShareListener objects without duplicates and passes each ShareModel to
 * every one of them; all access to the list is synchronized on the list itself.
 */
package com.baidu.share;

import java.util.ArrayList;

public class ShareListenerManager {
	private ArrayList listeners = new ArrayList();

	ShareListenerManager() {
	}

	/**
	 * 清除监听
	 */
	void clear() {
		synchronized (listeners) {
			listeners.clear();
		}
	}

	/**
	 * 分发消息
	 * @param model
	 */
	void notifyListeners(ShareModel model) {
		if (model != null && listeners != null) {
			synchronized (listeners) {
				// Iterate a copy, so a listener that adds or removes listeners from its callback
				// (the reentrant lock allows this on the same thread) cannot disturb the loop.
				ArrayList snapshot = new ArrayList(listeners);
				int count = snapshot.size();
				for (int i = 0; i < count; i += 1) {
					((IShareListener) snapshot.get(i)).onShareEvent(model);
				}
			}
		}
	}

	/**
	 * 新增监听
	 * @param listener IShareListener类型的值 监听 的值
	 * @return boolean类型的值
	 */
	boolean addListener(IShareListener listener) {
		if (listener != null) {
			synchronized (listeners) {
				// A null or already registered listener is not added, and false is returned.
				if (!listeners.contains(listener)) {
					return listeners.add(listener);
				}
			}
		}
		return false;
	}

	/**
	 * 移除监听
	 * @param listener IShareListener类型的值 监听 的值
	 * @return boolean类型的值
	 */
	boolean removeListener(IShareListener listener) {
		if (listener == null) {
			return false;
		}
		synchronized (listeners) {
			return listeners.remove(listener);
		}
	}
}
