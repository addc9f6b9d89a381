/*
 * Picks songs in shuffled order so that each position plays once per round, and keeps a stack of
 * earlier positions for going back. getNextSongPosition pushes the current position, then draws
 * from an index array whose front part holds the unplayed positions. When that part runs out or
 * the list size changes, init starts a new round and clears the history. recordListPosition and
 * getPreSongPosition share templastIndex, a recorded position waiting to be pushed.
 */
package com.baidu.music.logic.playlist;

import com.baidu.music.common.utils.LogUtil;

import java.util.Random;
import java.util.Stack;

public class PlayRandomPositionGenerator implements IPlayPostionGenerator {
	private static final String TAG= "PlayRandomPositionGenerator";
    private Random mRandom = new Random();
    private int[]  mList;
    /**
     * Count of unplayed entries at the front of mList.
     */
    private int    mUnplayedNum;
    private Stack<Integer> lastindexStack = null;

    /**
     * -1 means no position is pending.
     */
    private int templastIndex = -1;

    public void init(int listSize) {
        if(lastindexStack != null)
            lastindexStack.clear();
        else lastindexStack = new Stack<Integer>();
        mUnplayedNum = listSize;
        mList        = new int[listSize];
        for (int i = 0; i < listSize; i++) {
            mList[i] = i;
        }
    }

    @Override
    public int getNextSongPosition(int listSize, int currentPos, boolean isforce) {
    	if(lastindexStack == null)
            lastindexStack = new Stack<Integer>();
    	//避免同一位置被重复推入堆栈
        if(!(lastindexStack.size() > 0 && lastindexStack.lastElement() == currentPos))
        {
        	lastindexStack.push(currentPos);
        } 
        // If this draw starts a new round, init clears the stack, which drops the position just
        // pushed.
        return getRandomPosition(listSize);
    }
    
    @Override
    public int getPreSongPosition(int listSize, int currentPos) {
         // With no history, position 0 is returned.
         int lastpos = 0;
         
         if(lastindexStack != null&&lastindexStack.size() != 0)
         {
             templastIndex = -1;
        	 // The popped position is not put back into the unplayed pool.
        	 lastpos = lastindexStack.pop();
	         return lastpos;
         } 
         else
         {
        	 return lastpos;
         }
        
    }

    private int getRandomPosition(int listSize) {
        int retIndex;
        if (listSize <= 0)
        {
        	return  ERROR_ILLEGAL_POSITION;
        }
        
        
        if (mList == null || mList.length != listSize || mUnplayedNum <=0) {
            init(listSize);
        }
        //产生随机数
        int randomIndex       = mRandom.nextInt(mUnplayedNum);
        //最后一个未播放的Index
        int lastUnplayedIndex = mUnplayedNum - 1;
        retIndex       = mList[randomIndex];
        //随机产生的播放位置和最后一个位置交换
        mList[randomIndex] = mList[lastUnplayedIndex];
        mList[lastUnplayedIndex] = retIndex;
        
        mUnplayedNum--;

        return retIndex;
    }

    public static void test() {
        PlayRandomPositionGenerator pg = new PlayRandomPositionGenerator();
        int listSize = 10;
        pg.init(listSize);
        // Twenty draws from 10 positions, so the log shows a full round and then part of a new
        // one.
        for (int i = 0; i < listSize+10; i++) {
            LogUtil.d(TAG, pg.getNextSongPosition(listSize, 0, false) + "");
        }
    }
    
	@Override
	public int recordListPosition(int listSize, int currentPos) 
	{
		// A second call pushes the position recorded before; record(5) then record(7) pushes 5 and
		// leaves 7 pending.
		if(templastIndex != -1)
        {
			if(lastindexStack == null)
                lastindexStack = new Stack<Integer>();
        	//避免同一位置被重复推入堆栈
            if(lastindexStack.size() > 0 && lastindexStack.lastElement() == currentPos)
            {
            	// On this path templastIndex keeps its old value and currentPos is not recorded.
            	return ERROR_ILLEGAL_POSITION;
            }
            else
            {
            	lastindexStack.push(templastIndex);
            	templastIndex = -1;
            } 
        } 
		
		templastIndex = currentPos;
		return 0;
	}
}
