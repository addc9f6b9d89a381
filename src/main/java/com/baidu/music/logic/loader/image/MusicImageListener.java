package com.baidu.music.logic.loader.image;

/**
 * Notified when a load task finishes; type identifies which task completed.
 */
public interface MusicImageListener {
    
    /**
     * 
     * @param type return the listener's task type.
     */
    abstract public void onImageLoadComplete(int type);
    
}
