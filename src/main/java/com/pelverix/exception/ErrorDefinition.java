/*
 * Lists the kinds of server-call failure, each tied to a fixed integer code, and ServerException
 * carries one of these values. Codes 0 to 21 follow declaration order, while the catch-all entry
 * for other exceptions stands apart at 1000.
 */
package com.pelverix.exception;

/**
 * 标准错误定义
 */
public enum ErrorDefinition {
	
	/**
	 * 用户注册
	 */
	ERR_BY_RegisterByTel(0),
	
	/**
	 * 发送验证码
	 */
	ERR_BY_SendValidCode(1),
	
	/**
	 * 验证用户
	 */
	ERR_BY_ValidateUser_IReader(2),
	/**
	 * These three validate-user entries belong to one operation and differ only by login source,
	 * with codes 2 to 4.
	 */
	ERR_BY_ValidateUser_QQ(3),
	ERR_BY_ValidateUser_SINA(4),
	
	/**
	 * 通过用户ID同步用户的金币余额
	 */
	ERR_BY_SyncUserGoldForUserID(5),
	
	/**
	 * 处理金币兑换包月
	 */
	ERR_BY_UserGoldConvertFreeRead(6),
	
	/**
	 * Paypal充值
	 */
	ERR_BY_PaypalHandler(7),
	
	/**
	 * 获取用户信息
	 */
	ERR_BY_GetUserVip(8),
	
	/**
	 * 分类
	 */
	ERR_BY_GetAllCategories(9),
	
	/**
	 * 获取用户书籍
	 */
	ERR_BY_getAllUserReadBooksByBookID(10),
	
	/**
	 * 获取最新章节信息
	 */
	ERR_BY_GetNewChapterInfoByBookID(11),
	
	/**
	 * 	ShareSDK验证
	 */
	ERR_BY_ValidateCodeByShareSDK(12),
	
		
	  /**
     * 获取我的书架列表
     */
	ERR_BY_GetMyBooks (13),
	
	/**
	 * 系列
	 */
	ERR_BY_getSeries (14),
	/**
	 * hotkeys
	 */
	ERR_BY_hotkeys(15),
    
    
    /**
     * 获取最新书评列表
     */
    ERR_BY_GetNewComments (16),
    
    /**
	 * 统计专区,标签下的专辑 浏览数
	 */
	ERR_BY_AddTagPageView(17),
    
    /**
	 * 添加书籍浏览数
	 */
	ERR_BY_AddBookPageView(18),
	/**
	 * 更新阅读进度
	 */
	ERR_BY_UpdateProgress(19),

    ERR_BY_purchaseChapter(20),
	
	ERR_BY_payRequest(21),
	/**
	 * 其他错误
	 */
	ERR_BY_OTHER_EXCEPTION(1000);
	
	
   /**
    * Package-private with no getter, so only code in com.pelverix.exception can read the code.
    */
   int code;
	
	private ErrorDefinition(int code){
		this.code=code;
	}

}
