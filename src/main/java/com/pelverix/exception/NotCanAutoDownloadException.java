/*
 * Reports that a chapter could not be downloaded automatically, pairing a result code with that
 * chapter; both values can be replaced after construction through the setters.
 */
package com.pelverix.exception;

import com.pelverix.model.OnLineChapterInfo;
import com.pelverix.task.online.DownloadOnLineFreeBookTask;

/**
 * Unchecked, so callers need not declare it. It carries a result code and the chapter it refers
 * to.
 */
public class NotCanAutoDownloadException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * 序列ID
     */
    public static long getVersion(){return 1L;}
    
    public NotCanAutoDownloadException(int resultCode,OnLineChapterInfo chapterInfo){
    	this.resultCode = resultCode;
    	this.chapterInfo = chapterInfo;
    }
    
    /**
     * RESULT_OK is only the initializer, and the single constructor always overwrites it with its
     * argument.
     */
    private int resultCode = DownloadOnLineFreeBookTask.RESULT_OK;
    
    public int getResultCode()
    {
        return resultCode;
    }

    public void setResultCode(int resultCode)
    {
        this.resultCode = resultCode;
    }

	public OnLineChapterInfo getChapterInfo()
	{
		return chapterInfo;
	}

	public void setChapterInfo(OnLineChapterInfo chapterInfo)
	{
		this.chapterInfo = chapterInfo;
	}
    
	/**
	 * This null initializer is declared last but runs before the constructor body, so the chapter
	 * passed to the constructor is the value that remains.
	 */
	private OnLineChapterInfo chapterInfo = null;
}
