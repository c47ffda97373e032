package com.pelverix.exception;

import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.task.online.DownloadOnLineFreeBookTask;

/**
 * Unchecked, so callers need not declare it. It carries a start index and the chapter it refers
 * to.
 */
public class NotCanAutoDownloadException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * 序列ID
     */
    public static long getVersion(){return 1L;}
    
    public NotCanAutoDownloadException(int startIndex,OnLineChapterInfo chapterInfo){
    	this.startIndex = startIndex;
    	this.chapterInfo = chapterInfo;
    }
    
    /**
     * The only constructor always overwrites this initial value.
     */
    private int startIndex = DownloadOnLineFreeBookTask.RESULT_OK;
    
    public int getStartIndex()
    {
        return startIndex;
    }

    public void setStartIndex(int startIndex)
    {
        this.startIndex = startIndex;
    }

	public OnLineChapterInfo getChapterInfo()
	{
		return chapterInfo;
	}

	public void setChapterInfo(OnLineChapterInfo chapterInfo)
	{
		this.chapterInfo = chapterInfo;
	}
    
	private OnLineChapterInfo chapterInfo = null;
}
