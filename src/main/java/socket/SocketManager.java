/*
 * Keeps one shared client socket to a file server and checks it before work is done.
 * checkConnection decides whether a new connect and handshake is needed. requestHandshake opens
 * the connection and writes the handshake request, and a successful second handshake stores the
 * client in the static mSocket with this manager's message handler attached. The flag connected
 * records a successful handshake and configLoaded records a successful follow-up common request,
 * and both decide what later checkConnection calls do. The post methods run listener callbacks on
 * the Android main thread.
 */
package socket;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bmob.btp.callback.BaseListener;
import com.bmob.btp.callback.CommandListener;
import com.bmob.btp.callback.CommonListener;
import com.bmob.btp.callback.DownloadListener;
import com.bmob.btp.callback.LocalThumbnailListener;
import com.bmob.btp.callback.ShakeHandListener;
import com.bmob.btp.callback.UploadListener;
import com.bmob.utils.BmobLog;

import app.device.PrefStore;

import btp.BTPReceiveDataHandler;

import request.Request;
import request.RequestManager;

import protocol.StatusCode;

import net.Connection;
import net.SocketClient;
import net.SocketFactory;

import transport.MessageHandler;
import transport.ResponseCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SocketManager {

    /**
     * Static and volatile, so every instance shares it. It is written only in onTwoHands after a
     * successful handshake, and checkConnection reads it to confirm the connected flag still
     * holds.
     */
    public static volatile SocketClient mSocket;// 客户端socket
    /**
     * Set true after a successful handshake. Only checkConnection sets it back to false, when
     * mSocket is null or no longer open.
     */
    final AtomicBoolean connected = new AtomicBoolean(false);//是否socket连接
    /**
     * Never reset to false in this class. A later requireData call therefore repeats the handshake
     * only when connected has dropped.
     */
    private final AtomicBoolean configLoaded = new AtomicBoolean(false);//是否已获取服务器的基础信息标记
    /**
     * Attached to each client that completes the second handshake, so incoming messages reach this
     * manager.
     */
    MessageHandler handler = new SocketMessageHandler(this);

    /**
     * 建立socket连接并进行握手
     */
    private void requestHandshake(final Context context, final CommandListener listener) {

        // First-stage failures go straight to the caller. onTwoHands alone decides whether the
        // connection counts as established.
        final ShakeHandListener shakeListener = new ShakeHandListener() {
            @Override
            public void onOneHands(int errorcode, String errormsg) {
                listener.onError(errorcode, errormsg);
            }

            @Override
            public void onTwoHands(SocketClient socketClient, int errorcode, String errormsg) {
                if (errorcode == StatusCode.HANDSHAKE_OK.getValue()) {
                    // The shared client is stored before listener.onSuccess runs, so code reacting
                    // to success already sees mSocket set.
                    SocketManager.mSocket = socketClient;
                    socketClient.setHandler(handler);
                    listener.onSuccess(socketClient);
                } else {
                    // Clearing the stored host and port makes the next attempt fall back to the
                    // defaults read below.
                    PrefStore prefStore = new PrefStore(context);
                    prefStore.remove("extra_ip");
                    prefStore.remove("extra_port");
                    listener.onError(errorcode, errormsg);
                }
            }
        };

        PrefStore prefStore = new PrefStore(context);
        String host = prefStore.getValue("extra_ip", "file-server.example");
        // The port is kept as a string and converted with Integer.parseInt, so the stored value
        // must be a decimal integer.
        String port = prefStore.getValue("extra_port", String.valueOf(20007));

        // 连接socket并进行第一次握手
        SocketFactory.getInstance().connect(host, Integer.parseInt(port), new ResponseCallback() {
            @Override
            public void onComplete(Exception ex, Connection transport) {
                if (ex == null) {
                    // A pending handshake request is reused only when it is bound to this call's
                    // shakeListener, so each call in effect writes its own: another call's request
                    // would answer that call alone.
                    Request request = RequestManager.getInstance(context).findShakeHandRequest();
                    if (request == null || request.getListener() != shakeListener) {
                        request = RequestManager.getInstance(context).newShakeHandRequest(shakeListener);
                    }
                    transport.write(request.buildPayload());
                    // Incoming data on this connection is then parsed by a BTPReceiveDataHandler
                    // bound to the same client.
                    transport.setResponseHandler(new BTPReceiveDataHandler(context, (SocketClient) transport));
                } else {
                    // Connection failures are reported as CHANNEL_CLOSED on the main thread.
                    // Handshake failures instead call the listener directly, on whichever thread
                    // invokes the ShakeHandListener.
                    postError(listener, StatusCode.CHANNEL_CLOSED.getValue(), ex.getMessage());
                }
            }
        });
    }

    /**
     * 验证前期条件：是否存在socket连接，是否获取过配置信息
     *
     * @param requireData 是否需要获取最新的配置信息
     * @param listener    包含失败回调、以及可能的的成功回调
     */
    public void checkConnection(final Context context, final boolean requireData, final CommonListener listener) {
        //此处仅仅检测socket连接是否正常
        if (connected.get()) {
            // This recheck runs only when the flag is already true. For example, if the socket has
            // since closed, the flag becomes false and the branches below start a new handshake.
            if (mSocket == null || !mSocket.isOpen()) {
                BmobLog.i("----socket连接未建立---");
                connected.set(false);
            } else {
                BmobLog.i("----socket连接存在---");
                connected.set(true);
            }
        }
        if (requireData) {
            // Both conditions are needed here. For example, if connected is true but configLoaded
            // is false, a full handshake and sendCommon are repeated.
            if (!connected.get() || !configLoaded.get()) {
                BmobLog.i("---未建立socket连接或未获取过最新的基础配置信息---");
                requestHandshake(context, new CommandListener() {
                    @Override
                    public void onError(int errorcode, String errormsg) {
                        if (listener != null) {
                            listener.onError(errorcode, errormsg);
                        }
                    }

                    @Override
                    public void onSuccess(Object obj) {
                        BmobLog.i("---二次握手成功--");
                        // configLoaded is set only after sendCommon succeeds. A failed config
                        // request leaves it false, so the next requireData call starts over.
                        connected.set(true);
                        // 若是成功，则在握手成功之后，获取全局配置信息
                        RequestManager.getInstance(context).sendCommon((SocketClient) obj,
                                new CommonListener() {
                                    @Override
                                    public void onError(int errorcode, String errormsg) {
                                        if (listener != null) {
                                            listener.onError(errorcode, errormsg);
                                        }
                                    }

                                    @Override
                                    public void onSuccess() {
                                        BmobLog.i("---getdata0成功---");
                                        configLoaded.set(true);
                                        if (listener != null) {
                                            listener.onSuccess();
                                        }
                                    }
                                });
                    }
                });
            } else {
                BmobLog.i("---socket连接可用且已经获取过基础配置信息---");
                if (listener != null) {
                    listener.onSuccess();
                }
            }
        } else {
            // Without requireData only the connection matters, and configLoaded is ignored.
            if (connected.get()) {
                BmobLog.i("---socket连接可用---");
                if (listener != null) {
                    listener.onSuccess();
                }
            } else {
                BmobLog.i("---socket连接不可用---");
                requestHandshake(context, new CommandListener() {
                    @Override
                    public void onError(int errorcode, String errormsg) {
                        if (listener != null) {
                            listener.onError(errorcode, errormsg);
                        }
                    }

                    @Override
                    public void onSuccess(Object obj) {
                        // This path performs no config request, so configLoaded is left unchanged.
                        connected.set(true);
                        if (listener != null) {
                            listener.onSuccess();
                        }
                    }
                });
            }
        }
    }

    /**
     * Each call creates a new Handler on the main Looper and posts to it. The runnable runs later
     * on the main thread, never synchronously inside this call.
     */
    public void postResponse(Runnable r) {
        //采用handler机制
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(r);
    }

    /**
     * A null listener is allowed. The check runs inside the posted runnable, so nothing is called
     * on it.
     */
    public void postError(final BaseListener listener, final int errorcode, final String errormsg) {
        postResponse(new Runnable() {
            @Override
            public void run() {
                if (listener != null)
                    listener.onError(errorcode, errormsg);
            }
        });
    }

    public void postUploadSuccess(final UploadListener listener, final String filename, final String fileurl) {
        postResponse(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // Progress is reported as 100 before onSuccess, so listeners receive a final
                    // progress value even if none arrived earlier.
                    listener.onProgress(100);
                    listener.onSuccess(filename, fileurl);
                }
            }
        });

    }

    public void postDownloadSuccess(final DownloadListener listener, final String filename) {
        postResponse(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    // Unlike the upload case, success is reported before the final progress of
                    // 100.
                    listener.onSuccess(filename);
                    listener.onProgress(filename, 100);
                }
            }
        });

    }

    /**
     * Only onSuccess is posted, and no progress callback is sent.
     */
    public void postThumbnailSuccess(final LocalThumbnailListener listener, final String thumbnailPath) {
        postResponse(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSuccess(thumbnailPath);
                }
            }
        });

    }
}
