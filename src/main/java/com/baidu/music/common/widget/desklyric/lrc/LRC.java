/*
 * Holds a parsed timed lyric as parallel arrays of line times and words, plus tag fields and a
 * static flag. getLine maps a time to the line whose interval (LRC_time[i], LRC_time[i+1]]
 * contains it. getOffset gives progress through that line in thousandths.
 */
package com.baidu.music.common.widget.desklyric.lrc;

public class LRC {
	public boolean isStatic = true;// 默认为静态歌词
	public String Title = "";
	public String Artist = "";
	public String Album = "";
	public String By = "";
	public long Offset = 0;
	public String Path = "";

	public String[] LRC_word = new String[0];
	public long[] LRC_time = new long[0];

	public LRC() {

	}

	public int getLine(long CurrentTime) {
		if (LRC_time != null && LRC_time.length > 0) {
			if (CurrentTime > LRC_time[LRC_time.length - 1]) {
				return LRC_time.length - 1;
			} else if (CurrentTime > LRC_time[0]) {
				for (int i = 1; i < LRC_time.length - 1; i++) {
					if (CurrentTime > LRC_time[i]
							&& CurrentTime <= LRC_time[i + 1]) {
						return i;
					}
				}
			}
		}

		return 0;
	}

	public int getOffset(long CurrentTime, int line, long line_time) {
		if (LRC_time != null) {
		//检查时间
			if (line >= (LRC_time.length - 1)) {
				// The last line uses line_time as its end; e.g. a start of 1000, an end of 3000
				// and a current time of 2000 give 500.
				if (CurrentTime > line_time || line_time == LRC_time[line]) {
					return 1000;
				}
				return (int) (1000 * (CurrentTime - LRC_time[line])
						/ (line_time - LRC_time[line]));
			}
			if (LRC_time[line + 1] == LRC_time[line]) {
				return 1000;
			}
			return (int) (1000 * (CurrentTime - LRC_time[line]) / (LRC_time[line + 1] - LRC_time[line]));
		}
		return 0;
	}
}
