/*
 * Serves the shelf over HTTP from inside an Android service. start stores the listener in a static
 * field and starts the service. onStartCommand opens the NanoHTTPD server once and reports whether
 * it listens; onDestroy closes it and clears the listener. Requests run on NanoHTTPD's own threads
 * and read the listener anew each time, while deleteBook and onFileUploaded are posted to the main
 * looper. start must set the listener before requests arrive; with none, every request gets 503.
 */
package com.pelverix.nanohttpd;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.BaseEvent;
import com.core.sdk.core.Location;
import com.core.sdk.core.LogUtil;
import com.core.sdk.core.MessageHandListener;
import com.pelverix.service.SettingService;
import com.pelverix.util.PathUtil;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * Wi-Fi book transfer: while it runs, a browser on the same network opens http://DEVICE_IP:PORT/
 * and gets a page that lists the shelf's books, downloads or deletes them, and uploads book files,
 * which the listener imports. When started it sends SettingService.EVENT_WIFI_SERVICE_STARTED to
 * the listener, with extras "started" ("true"/"false") and "url".
 */
public class WifiUploadService extends Service {

    private static final String TAG = "WifiUploadService";

    /**
     * A fixed port used by both the server and the reported url. If something else already holds
     * it, start throws and the service stops itself.
     */
    static final int PORT = 8090;

    private static final String MIME_HTML = "text/html; charset=utf-8";
    private static final String MIME_JSON = "application/json; charset=utf-8";
    private static final String MIME_TEXT = "text/plain; charset=utf-8";

    /**
     * Static so start can hand it over before the service exists. Volatile so the request threads
     * see both the value set on the main thread and the null set in onDestroy.
     */
    private static volatile WifiUploadListener listener;

    /**
     * Bound to the main looper, so posted work runs on the UI thread whichever request thread
     * posts it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until a start succeeds and again after onDestroy. It is only touched from service
     * callbacks on the main thread.
     */
    private UploadServer server;

    /** Starts the service for listener, or tells it the address again when it already runs. */
    public static void start(WifiUploadListener l, Context context) {
        // Set before startService, so the listener is in place when onStartCommand sends the
        // started event.
        listener = l;
        context.startService(new Intent(context, WifiUploadService.class));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WifiUploadService.class));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A started service, not a bound one: returning null means clients cannot bind.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Read on every start command, so a repeat start reports the current address even while
        // the server already runs.
        String ip = getWifiAddress();
        // Without Wi-Fi the server is never created, so server stays null and the failure path
        // below runs.
        if (server == null && ip != null) {
            UploadServer s = new UploadServer();
            try {
                // The second argument makes NanoHTTPD's threads daemons, so they do not keep the
                // process alive.
                s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
                // Assigned only after start returns, so a failed bind leaves server null and
                // started false.
                server = s;
            } catch (IOException e) {
                LogUtil.e(TAG, "server start failed", e);
            }
        }
        boolean started = server != null;
        // On failure the url is null and started is "false".
        sendStartedEvent(started, started ? "http://" + ip + ":" + PORT : null);
        if (!started) {
            // Stops at once when nothing listens, so a failed start leaves no idle service behind.
            stopSelf();
        }
        // Not sticky: if the process is killed, the system does not restart the service, which
        // would then have no listener anyway.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (server != null) {
            // Stopping closes the server socket, freeing the port for the next start.
            server.stop();
            server = null;
        }
        // Cleared after the server stops. A request already running keeps the copy it read at the
        // top of serve.
        listener = null;
        super.onDestroy();
    }

    /** The device's address on the Wi-Fi network, or null when it has none. */
    private String getWifiAddress() {
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getIpAddress gives 0 when there is no address. The int holds the first octet in its
        // lowest byte.
        int ip = wm.getConnectionInfo().getIpAddress();
        if (ip == 0) {
            return null;
        }
        // Lowest byte first: for example, 0x0100000A gives 10.0.0.1. The & 0xff after each shift
        // drops the sign bits that >> brings in, so an octet above 127 still prints correctly.
        return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
    }

    private void sendStartedEvent(boolean started, String url) {
        // Read once into a local, since onDestroy may clear the field at any time.
        WifiUploadListener l = listener;
        // A MessageHandListener gets the event addressed to its own location. Any other listener,
        // including null, makes it go to Location.any.
        Location to = l instanceof MessageHandListener ? ((MessageHandListener) l).getLocation() : Location.any;
        BaseEvent e = new BaseEvent(to, SettingService.EVENT_WIFI_SERVICE_STARTED);
        e.getExtra().put("started", String.valueOf(started));
        // Receivers get a null url whenever started is "false".
        e.getExtra().put("url", url);
        ((BaseApplication) getApplication()).sendEvent(e);
    }

    private class UploadServer extends NanoHTTPD {

        UploadServer() {
            // Only records the port; the socket is opened later by start.
            super(PORT);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Read once per request, so a listener cleared mid-request cannot cause a null
            // dereference further down.
            WifiUploadListener l = listener;
            if (l == null) {
                return newFixedLengthResponse(Response.Status.SERVICE_UNAVAILABLE, MIME_TEXT, "服务已关闭");
            }
            String uri = session.getUri();
            // /delete and /upload change the shelf, so they answer only to POST; a GET to either
            // falls through to 404. /, /books and /download answer any method.
            boolean post = session.getMethod() == Method.POST;
            try {
                if ("/".equals(uri)) {
                    // PAGE is a constant, so this route does no per-request work; the page then
                    // fetches /books on its own.
                    return newFixedLengthResponse(Response.Status.OK, MIME_HTML, PAGE);
                } else if ("/books".equals(uri)) {
                    String json = l.getBookListJson();
                    // A null list becomes "[]", so the page's JSON.parse still gets an empty
                    // array.
                    return newFixedLengthResponse(Response.Status.OK, MIME_JSON, json == null ? "[]" : json);
                } else if ("/download".equals(uri)) {
                    return download(l, param(session, "id"));
                } else if ("/delete".equals(uri) && post) {
                    return delete(l, param(session, "id"));
                } else if ("/upload".equals(uri) && post) {
                    return upload(l, session);
                }
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_TEXT, "not found");
            } catch (Exception e) {
                LogUtil.e(TAG, "serve " + uri + " failed", e);
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_TEXT, "服务器错误");
            }
        }

        private Response download(WifiUploadListener l, String bookId) throws IOException {
            // A missing id and a book without a file both end in 404.
            String path = bookId == null ? null : l.getBookPath(bookId);
            if (path == null) {
                return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_TEXT, "书籍文件不存在");
            }
            File file = new File(path);
            // file.length() becomes the Content-Length. A path whose file has gone makes
            // FileInputStream throw, and serve turns that into 500.
            Response r = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new FileInputStream(file), file.length());
            // URLEncoder turns spaces into +, form style, while the filename* header form needs
            // percent-encoding, hence the replace. For example, "my book.txt" is sent as
            // my%20book.txt.
            String name = URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
            r.addHeader("Content-Disposition", "attachment; filename*=UTF-8''" + name);
            return r;
        }

        private Response delete(final WifiUploadListener l, final String bookId) {
            if (bookId == null) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_TEXT, "缺少书籍编号");
            }
            // The delete runs later on the UI thread and the reply does not wait for it. That is
            // why the page reloads the list after a second.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.deleteBook(bookId);
                }
            });
            // "ok" only means the delete was queued, not that the book existed.
            return newFixedLengthResponse(Response.Status.OK, MIME_TEXT, "ok");
        }

        /**
         * Takes the multipart field "file". The name is the query's "name" (the page sends it
         * percent-encoded, so any language survives), else the file name the form gave.
         */
        private Response upload(final WifiUploadListener l, IHTTPSession session) throws Exception {
            Map<String, String> files = new HashMap<String, String>();
            // parseBody saves each uploaded part to a temp file and maps the field name to that
            // path. It also fills the parameters read just below, including the form's file name
            // under "file".
            session.parseBody(files);
            String tmpPath = files.get("file");
            String name = param(session, "name");
            if (name == null) {
                name = param(session, "file");
            }
            // only the last part: a name may not lead out of the import folder
            name = name == null ? "" : new File(name).getName();
            // Answers 400 when no part named file arrived or no usable name is left.
            if (tmpPath == null || name.length() == 0) {
                return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_TEXT, "没有收到文件");
            }
            // NanoHTTPD deletes its temp file after the response, so the book is copied out first
            final File dest = new File(PathUtil.getImportDir(), name);
            // A file of the same name already in the import folder is overwritten.
            FileUtils.copyFile(new File(tmpPath), dest);
            // Copied into a final local so the posted Runnable can capture it, since name was
            // reassigned above.
            final String fileName = name;
            // The import itself runs later on the UI thread, so the 200 reply only confirms the
            // copy.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    l.onFileUploaded(fileName, dest.getAbsolutePath());
                }
            });
            return newFixedLengthResponse(Response.Status.OK, MIME_TEXT, "ok");
        }

        private String param(IHTTPSession session, String key) {
            // getParameters maps each key to all of its values. The first value wins, and an
            // absent or empty list gives null.
            List<String> values = session.getParameters().get(key);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    /**
     * The page expects each book object from getBookListJson to have bookId, bookTitle,
     * bookAuthor, bookFormat and bookSize; bookSize is shown in MB, so 3145728 shows as 3.00MB.
     * Cells are filled with textContent, so book fields are never parsed as HTML. upload sends the
     * chosen files one at a time, each waiting for the previous reply, and stops at the first
     * failure. After a delete or a finished batch, the page reloads the list a second later,
     * because the shelf changes on the UI thread afterwards.
     */
    private static final String PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
            + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>WIFI传书</title>"
            + "<style>body{font-family:sans-serif;margin:16px}table{border-collapse:collapse;width:100%}"
            + "td,th{border-bottom:1px solid #ddd;padding:6px;text-align:left}a{margin-right:12px}</style></head><body>"
            + "<h2>WIFI传书</h2>"
            + "<p>选择电脑上的书籍文件(TXT、EPUB、PDF)上传到手机书架。传书时请勿关闭手机上的传书窗口。</p>"
            + "<input type=\"file\" id=\"file\" multiple> <button onclick=\"upload()\">上传</button> <span id=\"status\"></span>"
            + "<h3>书架上的书籍</h3><table><thead><tr><th>书名</th><th>作者</th><th>格式</th><th>大小</th><th></th></tr></thead>"
            + "<tbody id=\"books\"></tbody></table>"
            + "<script>"
            + "function cell(tr,text){var td=document.createElement('td');td.textContent=text==null?'':text;tr.appendChild(td);return td;}"
            + "function load(){var x=new XMLHttpRequest();x.open('GET','/books');x.onload=function(){"
            + "var list=JSON.parse(x.responseText||'[]')||[];var body=document.getElementById('books');body.innerHTML='';"
            + "if(list.length==0){var tr=document.createElement('tr');cell(tr,'书架上还没有书籍');body.appendChild(tr);}"
            + "list.forEach(function(b){var tr=document.createElement('tr');cell(tr,b.bookTitle);cell(tr,b.bookAuthor);cell(tr,b.bookFormat);cell(tr,b.bookSize>0?(b.bookSize/1048576).toFixed(2)+'MB':'');"
            + "var td=cell(tr,'');var d=document.createElement('a');d.textContent='下载';d.href='/download?id='+encodeURIComponent(b.bookId);td.appendChild(d);"
            + "var r=document.createElement('a');r.textContent='删除';r.href='#';r.onclick=function(){del(b.bookId);return false;};td.appendChild(r);"
            + "body.appendChild(tr);});};x.send();}"
            + "function del(id){if(!confirm('确定删除此书吗？'))return;var x=new XMLHttpRequest();"
            + "x.open('POST','/delete?id='+encodeURIComponent(id));x.onload=function(){setTimeout(load,1000);};x.send();}"
            + "function status(t){document.getElementById('status').textContent=t;}"
            + "function upload(){var files=document.getElementById('file').files;var i=0;"
            + "function next(){if(i>=files.length){status(files.length?'上传完成':'请先选择文件');setTimeout(load,1000);return;}"
            + "var f=files[i++];var fd=new FormData();fd.append('file',f);var x=new XMLHttpRequest();"
            + "x.open('POST','/upload?name='+encodeURIComponent(f.name));"
            + "x.upload.onprogress=function(e){if(e.lengthComputable)status('正在上传 '+f.name+' '+Math.round(e.loaded*100/e.total)+'%');};"
            + "x.onload=function(){if(x.status!=200){status(f.name+' 上传失败');return;}next();};"
            + "x.onerror=function(){status(f.name+' 上传失败');};x.send(fd);}"
            + "next();}"
            + "load();"
            + "</script></body></html>";
}
