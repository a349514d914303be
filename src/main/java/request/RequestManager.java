/*
 * Keeps one process-wide list of pending requests so replies can be matched back to their
 * listeners by id and type. The new* factories take the next value of a static counter as the id,
 * construct the request and register it. The send* methods do the same and then write the built
 * payload to an open Connection. Lookups walk the list under the manager's lock; the upload and
 * download lookups compare against each request's attachment, which exists only after buildPayload
 * has run.
 */
package request;

import android.content.Context;

import com.bmob.btp.callback.CommandListener;
import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.btp.callback.SubmitListener;
import com.bmob.btp.callback.ThumbnailListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.btp.callback.VideoPlayListener;
import com.bmob.video.BmobSliceTask;

import java.util.ArrayList;
import java.util.List;

import net.Connection;
import message.ChunkInfo;
import message.DownloadFileRequest;
import message.EffectItem;
import message.LoginTask;
import message.TaskDataRequest;
import message.UploadFileRequest;

/**
 * 网络请求统一管理类 主要用来统一缓存和管理所有的请求
 * 
 */
public final class RequestManager {

    /**
     * Guarded by this manager's monitor: addRequest locks it explicitly, and the remove and find
     * methods are synchronized on it. A request stays in the list until removeRequest is called
     * with its id and type.
     */
    private final List<Request> requests = new ArrayList<Request>();
    /**
     * Static so that singleton creation can lock before any instance exists.
     */
    private static Object lock = new Object();
    /**
     * Shared source of ids. Each factory increments it before use, so the first request gets 1 and
     * the next gets 2.
     */
    private static int requestCounter = 0;
    private Context context;

    /**
     * volatile so that a thread skipping the lock sees a fully built instance.
     */
    private static volatile RequestManager instance = null;

    /**
     * Double-checked creation under lock. The context is stored only by callers that found no
     * instance at the outer check; once the instance exists, the argument is ignored and the first
     * Context stays.
     */
    public static RequestManager getInstance(Context context) {
        // 先检查实例是否存在，如果不存在才进入下面的同步块
        if (instance == null) {
            synchronized (lock) {
                // 再次检查实例是否存在，如果不存在才真的创建实例
                if (instance == null) {
                    instance = new RequestManager();
                }
                instance.context = context;
            }
        }
        return instance;
    }

    /**
     * 往请求缓存列表中增加可执行的请求
     * 
     */
    private Request addRequest(Request request) {
        // Uses the same monitor as the synchronized methods, so an add cannot happen in the middle
        // of a lookup's walk.
        synchronized (this) {
            requests.add(request);
        }
        return request;
    }

    /**
     * 从请求缓存列表中移除一个请求
     * 
     * @param id
     * @param type
     */
    public final synchronized void removeRequest(int id, protocol.RequestType type) {
        // Removes the first request with this id and type. When none matches, remove is given null
        // and no registered request is removed.
        Request req = findRequest(id, type);
        requests.remove(req);
    }

    /**
     * 从请求缓存列表中获取一个请求 如果在整个缓存池中都不存在，则返回空
     * 
     * @param id
     * @param type
     * @return Request
     */
    public final synchronized Request findRequest(int id, protocol.RequestType type) {
        // An empty list returns null without looping.
        if (requests != null && requests.size() > 0) {
            int len = requests.size();
            for (int i = 0; i < len; i++) {
                Request r = requests.get(i);
                // Both id and type must match, and the earliest registered match wins.
                if (r.getId() == id && r.getType() == type) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * 判断握手请求是否已存在
     * 
     * @return
     */
    public final synchronized Request findShakeHandRequest() {
        if (requests != null && requests.size() > 0) {
            int len = requests.size();
            for (int i = 0; i < len; i++) {
                Request r = requests.get(i);
                // Returns the earliest HANDSHAKE request still registered, or null if there is
                // none.
                if (r.getType() == protocol.RequestType.HANDSHAKE) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * 判断登录请求是否已存在
     * 
     * @return
     */
    public final synchronized Request findLoginRequest() {
        if (requests != null && requests.size() > 0) {
            int len = requests.size();
            for (int i = 0; i < len; i++) {
                Request r = requests.get(i);
                // Returns the earliest LOGIN request still registered, or null.
                if (r.getType() == protocol.RequestType.LOGIN) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * 判断上传请求是否已存在
     * 
     * @param filePath
     * @param fileSize
     * @return Request
     */
    public final synchronized Request findUploadRequest(String filePath, long fileSize) {
        if (requests != null && requests.size() > 0) {
            int len = requests.size();
            for (int i = 0; i < len; i++) {
                Request r = requests.get(i);
                if (r.getType() == protocol.RequestType.UPLOAD) {
                    // The attachment is set only in UploadRequest.buildPayload, so a registered
                    // upload that has not been built yet is never matched. Both the path and the
                    // exact size must agree.
                    UploadFileRequest upload = (UploadFileRequest) r.getAttachment();
                    if (upload != null && filePath.equals(upload.getFilePath())
                            && fileSize == upload.getFileSize()) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    public final synchronized Request findDownloadRequest(String fileName) {
        if (requests != null && requests.size() > 0) {
            int len = requests.size();
            for (int i = 0; i < len; i++) {
                Request r = requests.get(i);
                if (r.getType() == protocol.RequestType.DOWNLOAD) {
                    // Matching is on file name alone, using the attachment set in
                    // DownloadRequest.buildPayload.
                    DownloadFileRequest download = (DownloadFileRequest) r.getAttachment();
                    if (download != null && fileName.equals(download.getFileName())) {
                        return r;
                    }
                }
            }
        }
        return null;
    }

    /**
     * 新建握手请求对象
     * 
     * @param listener
     * @return Request
     */
    public final Request newShakeHandRequest(ShakeHandListener listener) {
        // Requests from these factories are registered but not sent; the caller must build the
        // payload and write it.
        requestCounter++;
        Request r = new ShakeHandRequest(context, requestCounter, listener);
        return this.addRequest(r);
    }

    /**
     * 新建登录请求对象
     * 
     * @return Request
     */
    public final Request newLoginRequest(LoginTask account, ShakeHandListener listener) {
        requestCounter++;
        Request r = new LoginRequest(context, requestCounter, account, listener);
        return this.addRequest(r);
    }

    /**
     * 新建上传请求对象
     * 
     * @param filePath
     * @param listener
     * @return Request
     */
    public final Request newUploadRequest(String filePath, UploadListener listener) {
        requestCounter++;
        Request r = new UploadRequest(context, requestCounter, filePath, listener);
        return this.addRequest(r);
    }

    /**
     * 新建下载请求对象
     * 
     * @param fileName
     * @param listener
     * @return Request
     */
    public final Request newDownloadRequest(String fileName, DownloadListener listener) {
        requestCounter++;
        Request r = new DownloadRequest(context, requestCounter, fileName, listener);
        return this.addRequest(r);
    }

    /**
     * 新建心跳请求对象
     * 
     * @return Request
     */
    public final Request newHeartbeatRequest() {
        requestCounter++;
        // Each heartbeat is added to the list like any other request, so it stays there until
        // removeRequest is called for its id and HEARTBEAT type.
        Request r = new HeartbeatRequest(context, requestCounter);
        return this.addRequest(r);
    }

    /**
     * 通用命令请求
     * 
     * @param listener
     * @return
     */
    public final Request newCommonRequest(CommonListener listener) {
        requestCounter++;
        Request r = new CommonRequest(requestCounter, listener);
        return this.addRequest(r);
    }

    public final Request newThumbnailRequest(String fileName, int fileType,
            ThumbnailListener listener) {
        requestCounter++;
        Request r = new ThumbnailRequest(requestCounter, fileName, fileType, listener);
        return this.addRequest(r);
    }

    public final Request newSliceTaskRequest(BmobSliceTask sliceTask, SubmitListener listener) {
        requestCounter++;
        Request r = new SliceTaskRequest(requestCounter, sliceTask, listener);
        return this.addRequest(r);
    }

    public final Request newVideoPlayRequest(String fileName, VideoPlayListener listener) {
        requestCounter++;
        Request r = new VideoPlayRequest(requestCounter, fileName, listener);
        return this.addRequest(r);
    }

    /**
     * 请求命令数据
     * 
     * @param info
     * @param listener
     * @return
     */
    public final Request newDataRequest(TaskDataRequest info, CommonListener listener) {
        requestCounter++;
        Request r = new DataRequest(requestCounter, info, listener);
        return this.addRequest(r);
    }

    /**
     * 发送一般请求
     * 
     * @param socket
     * @param listener
     */
    public final void sendCommon(Connection socket, CommonListener listener) {
        // When the socket is null or closed nothing happens: no id is used, nothing is registered
        // and the listener is never called.
        if (socket != null && socket.isOpen()) {
            Request request = newCommonRequest(listener);
            // The request is registered before the write, so a reply can already find it by id.
            socket.write(request.buildPayload());
        }
    }

    /**
     * 发送一般命令
     * 
     * @param socket
     * @param listener
     */
    public final void sendCommand(Connection socket, CommandListener listener) {
        if (socket != null && socket.isOpen()) {
            requestCounter++;
            // CommandRequest has no factory method, so the counter is incremented and the request
            // registered inline, in the same order the factories use.
            Request request = addRequest(new CommandRequest(requestCounter, listener));
            socket.write(request.buildPayload());
        }
    }

    public final void sendChunks(Connection socket, ChunkInfo info, List<EffectItem> chunks,
            CommonListener listener) {
        if (socket != null && socket.isOpen()) {
            requestCounter++;
            // Chunk requests are likewise registered before their payload is built and written.
            Request request = addRequest(new ChunkRequest(requestCounter, info, chunks, listener));
            socket.write(request.buildPayload());
        }
    }

}
