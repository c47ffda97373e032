/*
 * Uploads local reading progress for the signed-in account and merges the server's reply back into
 * local storage. syncProgress turns each read record that belongs to a store book into an
 * UpdateProgressParam. A store book is one that is not imported and whose ID differs from its MD5
 * ID. Those params are saved as pending and then sent with the last sync time and the account
 * password. When the upload happens, it stamps a new sync time and overwrites local records the
 * server reports as at least as far along. It then returns every stored param for the user in
 * reversed order.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.core.sdk.utils.DateUtil;
import com.core.sdk.utils.StringUtil;
import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.BookDao;
import com.pelverix.db.ProgressSyncDateDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.db.UpdateProgressParamDao;
import com.pelverix.db.UserDao;
import com.pelverix.http.UserService;
import com.pelverix.model.Book;
import com.pelverix.model.ProgressSyncDate;
import com.pelverix.model.UpdateProgressParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateProgressTask extends AccountAuthenticatedTask{

    @Override
    protected Object runTask(Account currentAccount) throws Exception{
        return syncProgress(currentAccount);
    }

    @Inject
    ReadRecordDao readRecordDao;
    @Inject
    BookDao bookDao;
    @Inject
    UpdateProgressParamDao progressParamDao;
    @Inject
    ProgressSyncDateDao progressSyncDateDao;
    @Inject
    UserDao userDao;
    @Inject
    UserService userService;

    /**
     * Set only after an upload happens, and left empty when the task returns early for missing
     * credentials; exposed through getLastSyncDate.
     */
    private  String lastSyncDate="";


    public UpdateProgressTask(Context context) {
        super(context);
    }


    protected List<UpdateProgressParam> syncProgress(Account currentAccount) throws Exception{
        String name=currentAccount.name;
        List<ReadRecord> recordList=readRecordDao.getAllRecords();
        List<UpdateProgressParam> uploadList=new ArrayList<UpdateProgressParam>();
        for (ReadRecord r:recordList){
            if(r==null)
                continue;
            String bid=r.getBookId();
            if(bid==null||bid.trim().length()==0)
                continue;

            Book  book=null;
            try{
                // A lookup failure is logged and treated like a missing book, so one bad record
                // does not stop the batch.
                book = bookDao.getBookById(bid);
            }catch (Exception e){
                e.printStackTrace();
            }
            if(book==null)
                continue;

            // Imported books, and books whose ID equals their MD5 ID, stay local and are never
            // uploaded.
            if (book.isImportedBook()||book.getBookID().equalsIgnoreCase(book.getMd5BookId()))
                continue;

            UpdateProgressParam uppa=new UpdateProgressParam(r.getBookId(),r.getChapter(),r.getPerInChapter(),r.getTotalPercent(),r.getLastReadTime());
            uppa.setBookTitle(book.getBookTitle());
            uppa.setBookAuthor(book.getBookAuthor());
            uppa.setBookCoverURL(book.getBookCoverURL());
            uppa.setEbookURL(book.getBookURL());
            uppa.setBookSize(book.getBookSize());
            uppa.setBookScore((int)book.getBookScore());
            uppa.setBookid(book.getBookID());
            uploadList.add(uppa);
        }

        // 保存本地待同步的进度
        for (UpdateProgressParam up:uploadList){
            // The key is book ID followed by account name, e.g. book "b1" for user "u" gives
            // "b1u", so there is one key per book and user.
            up.setSid(up.getBookid()+name);
            up.setUserId(name);
            progressParamDao.saveParam(up);
        }

        // 获取最后一次同步成功的时间
        ProgressSyncDate lastSyncDateInfo=progressSyncDateDao.getSyncDate(name);
        String lastUpdateDate=lastSyncDateInfo.getLastUpdateDate();

        // The pending params are already saved at this point, so missing credentials still leave
        // them stored locally but skip the upload and return null.
        if(StringUtil.isEmpty(name)||StringUtil.isEmpty(getAccountPassword())){
            return null;
        }
        List<UpdateProgressParam> result=userService.uploadProgress(uploadList,name,lastUpdateDate,getAccountPassword());
        // 记录本次同步时间
        lastSyncDateInfo.setLastUpdateDate(DateUtil.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss"));
        lastSyncDate=lastSyncDateInfo.getLastUpdateDate();
        // 保存上传进度的时间
        progressSyncDateDao.saveSyncDate(lastSyncDateInfo);

        if(result!=null&&result.size()>0){
            Collections.reverse(result);
            // Only the keys are used; they mark which book IDs already have a local record.
            Map<String,Object> localBookIds=new HashMap<String, Object>();
            for(ReadRecord readRecord:recordList){
                readRecord.setUserId(name);
                localBookIds.put(readRecord.getBookId(),null);
            }

            for (UpdateProgressParam upp:result){

                try {
                    ReadRecord rr=null;
                    boolean contains=localBookIds.containsKey(upp.getBookid());

                    // A book with no local record gets a fresh record from createRecord; otherwise
                    // it is reloaded from the DAO so the comparison uses the stored percent.
                    if(!contains){
                        rr= ReadRecord.createRecord(upp.getBookid());
                    }else{
                        rr=readRecordDao.getRecord(upp.getBookid());
                    }

                    int oldP=rr.getTotalPercent();
                    int newP=upp.getTotalPercent();
                    // The server wins ties. Local 40 against server 40 overwrites, while local 60
                    // against server 40 keeps the local record. Either way the server param is
                    // stored below.
                    if(oldP<=newP){
                        rr.setBookId(upp.getBookid());
                        rr.setChapter(upp.getChapter());
                        rr.setUserId(name);
                        rr.setTotalPercent(-1);
                        rr.setTotalPercent(upp.getTotalPercent());
                        rr.setPerInChapter(upp.getPerInChapter());
                        readRecordDao.saveRecord(rr);
                    }
                    upp.setSid(upp.getBookid()+name);
                    upp.setUserId(name);
                    progressParamDao.saveParam(upp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        // The result is the full stored param list for this user, not only the server reply,
        // reversed from DAO order.
        result=progressParamDao.getParamsByUser(name);

        Collections.reverse(result);
        return result;
    }

    public String getLastSyncDate() {
        return lastSyncDate;
    }

    @Override
    public CHECK_LOGIN_LEVEL getCheckLoginLevel() {
        return CHECK_LOGIN_LEVEL.NORMAL;
    }


}
