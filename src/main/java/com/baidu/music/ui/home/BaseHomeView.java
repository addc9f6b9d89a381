/*
 * Abstract FrameLayout base for home views. Every constructor runs the subclass's onCreateView,
 * and release routes to onRelease, with each step logged under the subclass's simple name. The
 * start, stop, resume and pause hooks only log, and callers must invoke them on visibility
 * changes.
 */
package com.baidu.music.ui.home;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.baidu.music.common.utils.LogUtil;

public abstract class BaseHomeView extends FrameLayout {

	private static final boolean DEBUG_LIFECYCLE = true;

	private void logLifecycle(final String message) {
		if (DEBUG_LIFECYCLE) {
			LogUtil.i(this.getClass().getSimpleName(), message);
		}
	}

	/**
	 * onCreateView runs inside the superclass constructor, before subclass field initializers have
	 * been assigned.
	 */
	public BaseHomeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initializeViews(context, attrs);
	}

	public BaseHomeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initializeViews(context, attrs);
	}

	public BaseHomeView(Context context) {
		super(context);
		initializeViews(context, null);
	}

	/**
	 * Final, so the log line always comes before the subclass cleanup.
	 */
	public final void release() {
		logLifecycle("onRelease()");
		onRelease();
	}

	private void initializeViews(Context context, AttributeSet attrs) {
		logLifecycle("onCreateView()");
		onCreateView(context, attrs);
	}

	// 必需在子类实现的接口
	protected abstract void onCreateView(Context context, AttributeSet attrs);

	protected abstract void onRelease();

	// 可下copy到子类去实现的生命周期
	// 当界面从不可见到可见时，必需调用start
	protected void onStart() {
		logLifecycle("onStart()");
	}

	// 当界面从可见到不可见时，必需调用Stop
	protected void onStop() {
		logLifecycle("onStop()");
	}

	// 当界面从不可见到可见时，必需调用resume
	protected void onResume() {
		logLifecycle("onResume()");
	}

	// 当界面从可见到不可见时，必需调用pause
	protected void onPause() {
		logLifecycle("onPause()");
	}
};
