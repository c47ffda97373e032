/*
 * Asks the server which chapters of a book the account has bought, once the base task has supplied
 * an account at the NORMAL login level, and returns the ids as map keys with null values.
 */
package com.pelverix.task.online;

import android.accounts.Account;
import android.content.Context;

import com.core.sdk.utils.StringUtil;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.http.BookService;

import java.util.HashMap;
import java.util.List;

public class GetChapterIdListForAlreadyBoughtTask extends AccountAuthenticatedTask<HashMap<String, String>>{

	@Inject
	BookService bookService;
	
	String bookId;
	
	@Override
	protected HashMap<String, String> runTask(Account account)
			throws Exception {
		return fetchBoughtMap(account);
	}
	
	public GetChapterIdListForAlreadyBoughtTask(Context context, String bookId) {
		super(context);
		this.bookId=bookId;
	}

	protected HashMap<String, String> fetchBoughtMap(Account account) throws Exception
	{
	    // The account name is lowercased before it is sent as the login name.
	    String loginName=StringUtil.toLowerCase(account.name);
	    HashMap<String, String> ret=new HashMap<String, String>();
	    List<String> list=bookService.getBoughtChapterIdList(bookId, loginName);
	    if(list!=null&&list.size()>0)
	    {
	    	for(String item:list)
	    	{
	    		ret.put(item, null);
	    	}
	    }
		return ret;
	}
	
	@Override
	public CHECK_LOGIN_LEVEL getCheckLoginLevel() {
		return CHECK_LOGIN_LEVEL.NORMAL;
	}

}
