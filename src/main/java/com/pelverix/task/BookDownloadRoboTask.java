/*
 * Runs a book download as a background Task: it fetches and stores the book's key, works out the
 * file name and format from the book URL, and writes the book's JSON to disk. It then downloads
 * into a "_bak" temp file, trying backup routes if the primary URL fails, and moves that file to
 * the final path. Afterwards, prepareBookFile unzips or converts the file, SettingService handles
 * the book, and a VIP status upload may follow. The fields savePath and lastProgress are shared by
 * downloadBook, writeResponseToFile and publishProgress, so downloadBook must set savePath before
 * any write. Static helpers fetch keys with retries and queue the event that starts this task.
 */
package com.pelverix.task;

import android.text.TextUtils;

import com.core.sdk.core.LogUtil;
import com.core.sdk.core.MessageSendListener;
import com.core.sdk.task.IWatcherCallback;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskEvent;
import com.core.sdk.task.TaskService;
import com.core.sdk.utils.GsonUtil;
import com.core.sdk.utils.HttpUtil;
import com.core.sdk.utils.IOUtil;
import com.core.sdk.utils.OKHttpUtil;
import com.core.sdk.utils.StringUtil;
import com.google.gson.reflect.TypeToken;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import com.pelverix.exception.InvalidKeyException;
import com.pelverix.http.BookService;
import com.pelverix.http.HttpService;
import com.pelverix.model.Book;
import com.pelverix.model.ConfigInfo;
import com.pelverix.model.NewKeyModel;
import com.pelverix.model.Result;
import com.pelverix.model.VipInfo;
import com.pelverix.service.SettingService;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ShareRefrenceUtil;
import com.pelverix.util.old.CreatContent;
import com.pelverix.util.old.UnZipFile;
import com.pelverix.util.old.Utilities;
import com.pelverix.util.old.YLEncryption;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;

public class BookDownloadRoboTask extends Task {
    private static final String logTag = BookDownloadRoboTask.class.getSimpleName();

    /**
     * Set by downloadBook from the last segment of the book URL before savePath is built from it.
     */
    private String fileName = "";
    /**
     * Stays null until downloadBook joins the book directory and fileName; while it is null,
     * writeResponseToFile writes nothing and returns false.
     */
    private String savePath = null;

    // 下载进度
    int lastProgress = 0;

    @Override
    protected Object doInBackground() throws Exception {
        return downloadBook();
    }

    /**
     * Expects the Book under the "data" param. Each step throws on failure, so no later step runs.
     * On success, the same Book, now updated with key, format, status and group, is the task
     * result.
     */
    protected Book downloadBook() throws Exception {
        Book book = (Book) (getParams().get("data"));
        book.setBookFrom(1);
        String bookURL = book.getBookURL();
        // 取得书籍Key
        String bookKey = fetchBookKey(book);
        // fetchBookKey already throws when no key is obtained, so this only covers an empty
        // return.
        if (StringUtil.isEmpty(bookKey)) {
            throw new Exception("密钥下载失败");
        }
        // 保存书籍密钥
        book.setBookKey2(YLEncryption.encrypt(bookKey));
        // 书籍下载地址
        String requestUrl = HttpService.getBookDownloadUrl(bookURL);
        LogUtil.e(logTag, "(2)requestUrl=" + requestUrl);
        // 待下载的书籍名
        fileName = StringUtil.getFileName(bookURL);
        // A URL with no usable last segment, or one ending in "null", stops the task before
        // anything is written.
        if (TextUtils.isEmpty(fileName) || fileName.equalsIgnoreCase("null")) {
            throw new IllegalArgumentException("bookUrl:[" + bookURL + "] invalid");
        }
        // 根据文件后缀设置书籍格式
        String fileSuffix = IOUtil.getFileSuffix(fileName);
        if (fileSuffix != null) {
            fileSuffix = fileSuffix.toLowerCase().trim();
            String lowerCaseFileSuffix = StringUtil.toLowerCase(fileSuffix);
            // 去掉所有的空格
            lowerCaseFileSuffix = lowerCaseFileSuffix.replace(" ", "");
            // Matching uses contains in the order txt, epub, pdf, so a suffix like "txt2" counts
            // as TXT. A suffix matching none leaves the book's format unchanged.
            if (lowerCaseFileSuffix.contains("txt")) {
                book.setBookFormat(Book.BookType.TXT.name());
            } else if (lowerCaseFileSuffix.contains("epub")) {
                book.setBookFormat(Book.BookType.EPUB.name());
            } else if (lowerCaseFileSuffix.contains("pdf")) {
                book.setBookFormat(Book.BookType.PDF.name());
            }
        }
        // 保存地址
        String saveDir = PathUtil.getBookDir();
        IOUtil.mkDir(saveDir);//创建目录
        savePath = saveDir + fileName;
        // Taking the canonical parent of a child of saveDir gives the canonical book directory,
        // e.g. "/books/" + "_" yields "/books". Comparing it with the save file's canonical parent
        // rejects any name whose path does not resolve directly inside that directory, such as one
        // containing "../".
        File expectedDir = new File(saveDir + "_").getCanonicalFile().getParentFile();
        File saveFile = new File(savePath).getCanonicalFile();
        if (expectedDir == null || !expectedDir.equals(saveFile.getParentFile())) {
            throw new IllegalArgumentException("bookUrl:[" + bookURL + "] invalid");
        }
        LogUtil.e(logTag, "(3)lastSavePath=" + savePath);
        // 下载完成备份路径
        String tempSavePath = savePath + "_bak";
        LogUtil.e(logTag, "(4)tempSavePath=" + tempSavePath);
        // 下载中状态
        book.setDownloadTime(System.currentTimeMillis());
        book.setDownloadStatus(1);

        // 每次下书时,把当前的书籍信息序列化到磁盘文件
        String bookDesc = book.getBookDesc();
        try {
            // The description is cleared only while the JSON is written and is restored in
            // finally, so the returned Book keeps it. A failed JSON write is ignored and the
            // download goes on.
            book.setBookDesc("");//去掉较占用内存的简介字段
            String bookJsonStr = GsonUtil.getGson().toJson(book);
            String bookJsonFileName = PathUtil.getBookJsonPath(bookURL);
            IOUtil.saveFileForText(bookJsonFileName, bookJsonStr);

        } catch (Exception e) {

        } finally {
            book.setBookDesc(bookDesc);
        }

        // 下载图书
        Map<String, String> headerParams = HttpService.getCommonParams();
        // The same params, including bookID, go with the primary attempt and every backup attempt.
        headerParams.put("bookID", book.getBookID());
        downloadWithRetry(requestUrl, headerParams, bookURL, tempSavePath);

        LogUtil.e(logTag, "(8)downloadFinished=true");
        //下载完成，准备图书文件
        String unzipPath = prepareBookFile(book);
        LogUtil.e(logTag, "(9)unzip finished,unzipPath=" + unzipPath);
        book.setGroupId(-1);
        // 下载完成，处理书籍信息
        SettingService.handleDownloadedBook(book, getSender());
        LogUtil.e(logTag, "(10)书籍目录信息处理成功..");
        // 如果是VIP书籍,且下载成功,上传用户ID,书籍ID到服务器
        VipInfo vipInfo = ShareRefrenceUtil.getVipInfo();
        // The upload happens only for a VIP book when stored VIP info exists and has free time
        // above zero.
        if (book.isVip() && vipInfo != null && vipInfo.getVipFreeTime() > 0) {
            BookService bookService = new BookService();
            bookService.uploadVipBookStatus(book.getBookID(), vipInfo.getUserID(), "Finish", null);
        }

        return book;
    }

    /**
     * 得到书的key，并验证保存。
     *
     * @param book
     * @return
     * @throws Exception
     */
    public static String fetchBookKey(Book book) throws Exception {
        // Makes one call to requestBookKey and, if that threw anything other than
        // InvalidKeyException, up to five more. An InvalidKeyException at any point is rethrown at
        // once. The first successful call returns its key, so at most six requests are made.
        String bookKey = null;
        Exception firstException = null;
        try {
            bookKey = requestBookKey(book);
        } catch (Exception e) {
            e.printStackTrace();
            firstException = e;
            bookKey = null;
        }
        // requestBookKey throws rather than return a short key, so any value reaching here already
        // has at least 100 characters after trimming.
        if (firstException == null && (bookKey != null && bookKey.trim().length() > 0)) {
            return bookKey;
        } else if (firstException instanceof InvalidKeyException) {
            throw firstException;
        } else {
            Exception lastException = null;
            int executeCount = 0;
            do {
                try {
                    bookKey = requestBookKey(book);
                } catch (Exception e) {
                    executeCount++;
                    // 如果书的密钥不存在就不尝试了,抛出异常
                    e.printStackTrace();
                    if (e instanceof InvalidKeyException) {//为空说明 服务器也没有
                        lastException = e;
                        break;
                    }
                    // executeCount counts failures only. continue jumps to the always-true loop
                    // test, so the fifth non-key failure is the one thrown.
                    if (executeCount < 5) {//尝试5次
                        continue;
                    } else {
                        lastException = e;
                    }
                }
                if (lastException != null) {
                    throw lastException;
                }
                return bookKey;
            } while (true);
            throw lastException;
        }
    }

    public static String requestBookKey(Book book) throws Exception {
        // Posts the common params plus bookID to the GetCover2 API and reads the response body as
        // a string.
        String bookKeyURL = HttpService.getApiUrl("GetCover2");
        HttpPost httpPost = new HttpPost(bookKeyURL);
        httpPost.setHeader("User-Agent", "books by ExampleReader");
        List<BasicNameValuePair> params = HttpService.getCommonParamList();
        params.add(new BasicNameValuePair("bookID", book.getBookID()));

        httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000);

        String bookKey = (String) HttpUtil.execute(httpPost, String.class);
        // A null key, or one shorter than 100 characters after trimming, is treated as absent and
        // raised as InvalidKeyException, which ends fetchBookKey's retries.
        if (bookKey == null || bookKey.trim().length() < 100) {
            String tmpMsg = "book key[" + bookKey + "] Invalid";
            throw new InvalidKeyException(tmpMsg);
        }
        // 保存书籍密钥
        boolean ok = Utilities.saveBookKey(bookKey, book.getBookURL());
        // The key is stored under the book URL before it is returned. A failed store throws a
        // plain Exception, which fetchBookKey may retry.
        if (!ok) {
            throw new Exception("book key save failed!");
        }
        return bookKey;
    }

    private String prepareBookFile(Book book) throws Exception {
        // The unzip directory is created before the format is checked, so it exists for every
        // type, and its path is returned to the caller.
        String unzipPath = PathUtil.getBookUnzipPath(book);
        createDirectory(unzipPath);
        // EPUB and PDF downloads are unpacked from savePath, TXT goes to CreatContent, and PDFV2
        // is kept as downloaded. Any other type fails the task even though the file is already
        // saved.
        if (book.getBookType() == Book.BookType.EPUB || book.getBookType() == Book.BookType.PDF) {// epub
            UnZipFile.unzip(savePath, unzipPath);
        } else if (book.getBookType() == Book.BookType.TXT) {
            convertTxtBook(savePath, book);
            // 支持PDF v2.0
        } else if (book.getBookType() == Book.BookType.PDFV2) {
            // PDF v2.0 无需处理
        } else {
            throw new RuntimeException("未受支持的书籍格式");
        }
        return unzipPath;
    }

    public static void convertTxtBook(String downloadFilePath, Book book) throws Exception {
        // Only logs the path CreatContent returns; the caller gets nothing back.
        String newTempTxtPath = CreatContent.createTxtContent(downloadFilePath, book);
        LogUtil.e(logTag, "newTempTxtPath=" + newTempTxtPath);
    }

    // 创建一个目录
    public static void createDirectory(String directory) throws Exception {
        File file = new File(directory);
        try {
            // forceMkdir also creates missing parent directories. Its IOException is rethrown with
            // the directory and the error message.
            FileUtils.forceMkdir(file);
        } catch (IOException e) {
            throw new Exception("解压目录" + directory + "创建失败!,ErrMsg=" + BaseRoboAsyncTask.getErrorMessage(e));
        }
    }

    private static boolean isCancellation(Exception e) {
        // Returns false for null, so downloadWithRetry can pass the still-null exception of a
        // successful attempt.
        boolean flag = false;
        if (e instanceof java.util.concurrent.CancellationException) {
            flag = true;
        }
        return flag;
    }

    private void downloadWithRetry(String reqUrl, Map<String, String> headerParams, String bookUrl, String tempSavePath) throws Exception {
        // downloadToFile either returns true or throws, so downloadFinished stays false only after
        // an exception. A cancellation is rethrown, while any other failure just moves on to the
        // backup routes.
        boolean downloadFinished = false;
        // 如果是取消操作，那么应该直接抛出异常终止操作
        try {
            downloadFinished = downloadToFile(reqUrl, headerParams, tempSavePath);
        } catch (Exception e) {
            e.printStackTrace();
            if (isCancellation(e)) {
                throw e;
            }
        }
        // 如果下载失败那么就采用重试机制
        if (!downloadFinished) {
            // Defaults used when no ConfigInfo is loaded: a ";"-separated route list, a domain,
            // and a ":"-separated setting whose third field is the number of passes over the list.
            String backupDomainList = "d:50;d:30;d:20;r81;r25;r46;r56;r55";
            String userDomain = "download.example";
            String downloadingInfo = "5:2:2";
            ConfigInfo cfInfo = SupperApplication.getConfigInfo();
            if (cfInfo != null) {
                backupDomainList = cfInfo.getDownloadurlprefix();
                userDomain = cfInfo.getDomain();
                downloadingInfo = cfInfo.getDownloadingInfo();
            }
            String[] backupDomains = backupDomainList.split(";");
            String[] contfigLines = downloadingInfo.split(":");
            // Only the third field is read, e.g. "5:2:2" gives 2 passes; the first two fields are
            // not used here.
            int repeateCount = Integer.valueOf(contfigLines[2]);
            // Gathers the "name:percent" routes that share the weighted pick.
            List<String> percentLines=new ArrayList<String>();
            for (String s:backupDomains){
                if(s.contains(":")){
                    percentLines.add(s);
                }
            }
            // Total attempts are routes times passes, e.g. eight routes with 2 passes allow 16
            // backup tries.
            repeateCount = backupDomains.length * repeateCount;
            int index = 0;
            String str = null;
            String protcal = null;
            do {
                protcal = null;
                // index walks the list in order and wraps at its length, so each pass visits every
                // token.
                str = backupDomains[index %backupDomains.length];
                str=str.toLowerCase();
                if(!str.contains(":") ){
                    protcal=str;
                }else {
                    if(str.contains(":")){//百分比线路类型
                        //主要是为了找到随机数，落在的线路
                        int roll = new Random().nextInt(100)+1;
                        int percentSum=0;
                        for(String s:percentLines){
                            String[] line=s.split(":");
                            String percent=line[1];
                            String name=line[0];
                            percentSum+=Integer.valueOf(percent);
                            if(roll<=percentSum){
                                protcal=name;
                                break;
                            }
                        }
                    }

                    // A roll above the summed percents, e.g. 95 against 80, matches nothing, so
                    // the token's own name is used.
                    if (protcal == null) {
                        protcal = str.split(":")[0];
                    }
                }
                // The chosen route name and the configured domain build a backup URL for the same
                // book URL.
                String newRequestUrl = HttpService.getBackupDownloadUrl(bookUrl, protcal, userDomain);
                LogUtil.e(logTag, "newRequestUrl=" + newRequestUrl);
                boolean isOK = false;
                Exception e = null;
                try {
                    isOK = downloadToFile(newRequestUrl, headerParams, tempSavePath);
                } catch (Exception ex) {
                    LogUtil.e(logTag, "第(" + (index + 1) + ")次重试失败!");
                    e = ex;
                }

                // Only a cancellation ends the loop early. Any other exception just moves on to
                // the next index.
                if (isCancellation(e)) {// 如果是取消操作，那么应该直接抛出异常终止操作
                    LogUtil.e(logTag, "用户已取消当前任务");
                    throw e;
                } else if (isOK) {
                    LogUtil.e(logTag, "第(" + (index + 1) + ")次重试成功!");
                    return;
                }
            } while ((++index) < repeateCount);

            // 下载失败
            String msg = "已经重试了(" + index + ")次，仍然失败。请稍候再试。";
            LogUtil.e(logTag, msg);
            throw new Exception(msg);
        }
    }

    /**
     * 下载图书到文件
     *
     */
    private boolean downloadToFile(String requestUrl, Map<String, String> headerParams, String tempSavePath) throws Exception {
        FileOutputStream fos = null;
        boolean writeFinished = false;
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "ExampleApp by Example Studio");
        // The size of an existing temp file sets a Range header, so a partial download resumes;
        // e.g. 1000 bytes on disk asks for "bytes=1000-".
        int lastCurrentCount = Long.valueOf(IOUtil.getFileSize(tempSavePath)).intValue();
        if (lastCurrentCount > 0) {
            headers.put("Range", "bytes=" + lastCurrentCount + "-");
        }
        Request okReq = OKHttpUtil.buildRequest(requestUrl, HttpUtil.Method.GET, headerParams, headers);
        Response okeResp = OKHttpUtil.execute(okReq, null);
        if (okeResp == null) {
            throw new Exception("http response is null");
        }
        int statusCode = okeResp.code();
        int receivedLength = 0;
        // A 200 sends the whole file, so the old partial copy is discarded. A 206 appends and
        // counts the bytes already on disk as received.
        if (statusCode == 200) {// 200 OK
            IOUtil.delete(tempSavePath);
            fos = new FileOutputStream(tempSavePath);
        } else if (statusCode == 206) {
            fos = new FileOutputStream(tempSavePath, true);
            receivedLength = lastCurrentCount;
        } else if (statusCode == 416) {
            // 请求范围不符合要求
            IOUtil.delete(tempSavePath);// 重置
        } else {
            // 其他情况
            IOUtil.delete(tempSavePath);
        }

		/* 执行真正的写操作 */
        if (fos != null) {
            // writeResponseToFile returns false only when savePath is null, and that case is
            // turned into an exception here.
            writeFinished = writeResponseToFile(okeResp, fos, receivedLength, tempSavePath);
            if (!writeFinished) {
                throw new RuntimeException("Download the unfinished");
            }
        } else {
            // Nothing is written: the body is closed, so the connection is not held.
            okeResp.body().close();
            throw new Exception("saveDataToFile() fos is null," + "responseCode=" + statusCode);
        }
        writeFinished = true;
        return writeFinished;
    }

    /**
     * 下载文件输出到本地文件
     *
     * @param response
     * @param fos
     * @param start
     * @param tempSavePath
     * @return
     * @throws Exception
     */
    private boolean writeResponseToFile(Response response, FileOutputStream fos, long start, String tempSavePath) throws Exception {
        // Streams the body into fos in 4096-byte reads and reports progress. When the byte count
        // is complete, it moves the temp file onto savePath. Both streams are closed in finally on
        // every path.
        boolean writeFinished = false;
        if (savePath == null) {
            return writeFinished;
        }

        boolean isCanceled = false;
        ResponseBody responseBody = response.body();
        if (responseBody == null) {
            throw new IllegalArgumentException("saveDataToFile() HTTP body is null");
        }
        InputStream ins = responseBody.byteStream();
        if (ins == null) {
            throw new IllegalArgumentException("saveDataToFile() HTTP InputStream may not be null");
        }
        long current = start;
        if (current <= 0) {
            current = 0;
        }
        // The Content-Length header is the fallback when the body reports no length.
        long total = responseBody.contentLength();
        if (total <= 0) {
            String contentLengthHeaderValue = response.header("Content-Length");
            if (contentLengthHeaderValue != null && contentLengthHeaderValue.trim().length() > 0) {
                total = Long.valueOf(contentLengthHeaderValue.trim());
            }
        }
        // For a 206, the body length covers only the remaining bytes, so the bytes on disk are
        // added; e.g. 1000 on disk plus a 4000-byte body gives a total of 5000.
        total += current;
        byte[] buf = new byte[4096];
        int length = -1;
        try {
            while ((length = ins.read(buf, 0, buf.length)) != -1) {
                // Status is checked after each read and before that chunk is written, so the chunk
                // is dropped. The temp file is kept, and a later download can resume from it.
                if ((getStatus() == Status.CANCELED) || (getStatus() == Status.ERROR_STOPED)) {// 任务已被取消了或采取了终止任务的操作
                    isCanceled = true;
                    break;
                }
                fos.write(buf, 0, length);
                fos.flush();
                current += length;// 记录已接收的数目
                publishProgress(current, total);// 发布消息
            }
            publishProgress(current, total);// 更新进度信息
            // Closing and nulling fos before the rename leaves nothing of it for the finally block
            // to close.
            fos.close();
            fos = null;
            if (isCanceled) {
                throw new CancellationException("任务" + getName() + "已取消。");
            }
            writeFinished = true;
            // Only an exact match of received and expected bytes counts as complete. Any other
            // count deletes both files, so the next attempt starts from zero.
            if (current == total) {// 全部写入成功，网络传输未发生异常
                // 重命名文件
                try {
                    // An old copy at savePath is removed first because FileUtils.moveFile fails
                    // when the target exists. A failed removal is ignored and then shows up as a
                    // move failure.
                    File file = new File(savePath);
                    if (file.exists()) {
                        FileUtils.forceDelete(file);
                    }
                } catch (IOException e) {
                }

                try {
                    FileUtils.moveFile(new File(tempSavePath), new File(savePath));
                } catch (IOException ioe) {
                    // A failed move deletes both the target and the temp file before rethrowing.
                    FileUtils.deleteQuietly(new File(savePath));
                    FileUtils.deleteQuietly(new File(tempSavePath));
                    throw ioe;
                }
            } else {// 网络传输异常
                IOUtil.delete(savePath);
                IOUtil.delete(tempSavePath);
                throw new Exception("下载失败,数据包不完整。" + "receivedLength=" + current + "," + "total=" + total);
            }
        } catch (Exception e) {
            throw e;
        } finally { // 释放系统资源
            HttpUtil.closeFileOutPutStream(fos);
            HttpUtil.closeInputStream(ins);
        }
        return writeFinished;
    }

    // 更新下载进度
    private void publishProgress(long current, long total) {
        // Turns the counts into a whole percent, e.g. 2500 of 5000 gives 50. setProgress is called
        // only when that percent differs from lastProgress, so writes inside the same percent send
        // nothing. Because lastProgress starts at 0, a 0% reading is never sent.
        Progress progress = new Progress();
        progress.setCurrent(Long.valueOf(current).intValue());
        progress.setTotal(Long.valueOf(total).intValue());
        int scale = (int) (progress.getCurrent() * 100.0 / progress.getTotal());
        progress.setScale(scale);
        if (scale != lastProgress) {
            lastProgress = scale;
            setProgress(progress);// 下载任务进度更新
        }
    }

    public static NewKeyModel fetchKeyModel(Book book, String filenameRaw) throws Exception {
        // Same retry scheme as fetchBookKey around requestKeyModelByFileName: one call, then up to
        // five more unless an InvalidKeyException ends it. A non-null result is returned at once.
        NewKeyModel kmForSrv = null;
        Exception expInKeySrv = null;
        try {
            kmForSrv = requestKeyModelByFileName(book, filenameRaw);
        } catch (Exception e) {
            e.printStackTrace();
            expInKeySrv = e;
            kmForSrv = null;
        }
        if ((kmForSrv == null)) {
            if ((expInKeySrv instanceof InvalidKeyException)) {
                throw expInKeySrv;
            } else {
                Exception lastExp = null;
                int repCount = 0;
                do {
                    try {
                        kmForSrv = requestKeyModelByFileName(book, filenameRaw);
                    } catch (Exception e) {
                        e.printStackTrace();
                        repCount++;
                        if ((e instanceof InvalidKeyException)) {
                            lastExp = e;
                            break;
                        } else if (repCount < 5) {
                            continue;
                        } else {
                            lastExp = e;
                        }
                    }
                    if (lastExp != null) {
                        throw lastExp;
                    } else {
                        return kmForSrv;
                    }
                } while (true);
                throw lastExp;

            }
        } else {
            return kmForSrv;
        }
    }

    /**
     * 根据文件名获取书籍key并验证保存
     */
    private static NewKeyModel requestKeyModelByFileName(Book book, String filenameRaw) throws Exception {
        // Posts the common params plus the raw file name to GetKeyByFileName and parses a Result
        // whose returnJSON holds the NewKeyModel.
        String bookKeyURL = HttpService.getApiUrl("GetKeyByFileName");
        HttpPost httpPost = new HttpPost(bookKeyURL);
        httpPost.setHeader("User-Agent", "books by ExampleReader");
        List<BasicNameValuePair> params = HttpService.getCommonParamList();
        params.add(new BasicNameValuePair("bookfilename", filenameRaw));

        httpPost.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000);
        Type tp = new TypeToken<Result<NewKeyModel>>() {
        }.getType();
        NewKeyModel newKeyModel = null;
        String keyStr = null;
        // Any failure of the call or the parse is swallowed here and ends as InvalidKeyException
        // below. So fetchKeyModel retries only the other errors thrown by this method, such as a
        // failed key save.
        try {
            Result<Object> httpRs = (Result<Object>) HttpUtil.execute(httpPost, tp);
            newKeyModel = httpRs != null ? (NewKeyModel) (httpRs.getReturnJSON()) : null;
            keyStr = newKeyModel != null ? newKeyModel.getKey() : null;
        } catch (Exception e) {
            e.printStackTrace();
            keyStr = null;
        }
        if ((keyStr == null) || (keyStr.trim().length() < 100)) {
            String tmpMsg = "book key[" + keyStr + "] Invalid by filename:" + filenameRaw;
            throw new InvalidKeyException(tmpMsg);
        }
        // The key is saved under the book URL, not under the file name it was looked up by.
        boolean ok = Utilities.saveBookKey(keyStr, book.getBookURL());
        if (!ok) {
            throw new Exception("book key can't saved by fileName:" + filenameRaw);
        }
        return newKeyModel;
    }

    /**
     * 发送下载消息
     *
     * @param bookDownloader
     * @param watcher
     * @param book
     * @param <T>
     */
    public static <T> void sendDownloadEvent(MessageSendListener bookDownloader, IWatcherCallback<T> watcher, Book book) {
        // Builds an event keyed by book ID and titled with the book title, naming this class as
        // the task to run. The book goes in under "data", the key downloadBook reads.
        TaskEvent taskEvent = new TaskEvent(TaskService.LOCATION);
        taskEvent.setTaskId(book.getBookID());
        taskEvent.setTaskName(book.getBookTitle());
        taskEvent.setClazz(BookDownloadRoboTask.class);
        taskEvent.setOperatorFlags(22);
        taskEvent.setTaskFlags(4);
        HashMap<String, Serializable> params = new HashMap<String, Serializable>();
        // A clone is passed, so the task sets fields on a Book object separate from the caller's.
        params.put("data", book.clone());
        taskEvent.setParams(params);
        taskEvent.setMaxRetryCount(0);// 失败不重试
        taskEvent.setWatcher(watcher);// 监控
        bookDownloader.sendEvent(taskEvent);
    }


}
