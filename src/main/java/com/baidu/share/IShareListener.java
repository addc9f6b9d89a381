/*
 * Receives each share packet as a ShareModel.
 */
package com.baidu.share;

/**
 * 分享数据的监听
 */
public interface IShareListener {
    void onShareEvent(ShareModel model);
}
