/*
 * Reassembles commands from a connection's frames, each command being a two-byte length field
 * followed by that many bytes: a two-byte id, a one-byte request type and the payload. handle
 * walks each frame, reading length fields and passing spans to processPacket. processPacket either
 * delivers a whole command or parks the partial bytes in receiveBuffer so the next frame can
 * finish them. A whole command is attached to the stored or a new Request and passed to the
 * handler the dispatcher returns for that address, id and type. Finished handlers are removed from
 * the dispatcher.
 */
package btp;

import android.content.Context;

import com.bmob.utils.BmobLog;

import app.packet.BinaryPacket;

import dispatch.Dispatcher;
import dispatch.DispatcherProvider;

import handler.CommandHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import net.Connection;
import net.Frame;

import protocol.RequestType;

import request.Request;
import request.RequestManager;

import transport.DataHandler;

import util.ByteUtils;

/**协议栈接收处理类
 */
public final class BTPReceiveDataHandler implements DataHandler {
	
    /**
     * Scratch pair for the length field, reused by every call rather than allocated per command.
     */
    private final byte[] headerBytes = new byte[2];
	/** 接收报文缓冲
	 */
	private final ReceiveBuffer receiveBuffer = new ReceiveBuffer();
	//处理调度器
	private final Dispatcher dispatcher = DispatcherProvider.get();
	//连接
	private Connection mSocket;
	private Context context;
	
	/**创建接收数据的处理类
	 */
	public BTPReceiveDataHandler(Context context, Connection socket) {
		super();
		this.mSocket = socket;
		this.context = context;
		store = RequestManager
				.getInstance(context);
	}
	
	//存储器
	private RequestManager store;

	/**
	 * len counts the frame bytes not yet consumed, and doneLen is recomputed as their offset on
	 * each pass. The loop ends when those bytes run out or when processPacket returns 0 after
	 * buffering a partial command.
	 */
	@Override
	public void handle(final Frame frame) {	
		//剩余待处理的长度
		int len;
		
		try {
			byte[] content;
			//接收到内容长度
			int contentLen;
			//已处理内容长度
			int doneLen;
			
			//获取流信息(即远程地址主机和端口)
			final InetSocketAddress address  = mSocket.getRemoteAddress();
			//地址添加到集合中
			dispatcher.register(address,mSocket);
			//获取报文帧字节组
			content = frame.getData();
			//报文总长度
			contentLen = content.length;
			
			//剩余待处理的长度
			len = contentLen;
			doneLen = 0;
			
			//循环处理接收到的数据
			while (len > 0) {
				//接收缓存中未完成命令的字节数
				int bufferedLen;
				//命令长度
				int commandLength;
				//本次处理在报文中的偏移量
				doneLen = contentLen - len;

				//接收缓存中有未完成的命令
				if ((bufferedLen = receiveBuffer
						.getBufferedLength()) > 0) {
					//接收缓存中只有一个字节
					if (bufferedLen == 1) {
						//缓存中的字节
						this.headerBytes[0] = receiveBuffer
								.getBuffered()[0];
						//新数据的第一个字节
						this.headerBytes[1] = content[0];
						//命令长度
						commandLength = ByteUtils.toShort(this.headerBytes);
						//保存命令长度
						receiveBuffer.setCommandLength(commandLength);
						//处理报文帧
						len = this.processPacket(address, len, bufferedLen,
								commandLength, doneLen, content);
						continue;
                    }

                    //缓存中至少两个字节，读取已保存的命令长度
					if ((commandLength = receiveBuffer
							.getCommandLength()) <= 0) {
						//命令长度的第一个字节
						this.headerBytes[0] = receiveBuffer
								.getBuffered()[0];
						//命令长度的第二个字节
						this.headerBytes[1] = receiveBuffer
								.getBuffered()[1];
						//获取命令长度
						commandLength = ByteUtils.toShort(this.headerBytes);
						//保存命令长度
						receiveBuffer.setCommandLength(commandLength);
					}
					//处理报文帧，content：新接收到的数据
					len = this.processPacket(address, len, bufferedLen,
							commandLength, doneLen, content);
					continue;
				}

				//接收缓存为空
				if (len < 2) {
					//不足两个字节，保存剩余长度
					receiveBuffer.setBufferedLength(len);
					//剩余的一个字节写入接收缓存
					receiveBuffer.setBuffered(new byte[] { content[doneLen] });
					// A lone trailing byte is half a length field; the next frame supplies the
					// other half through the bufferedLen == 1 branch.
					return;
				}
				//命令长度的第一个字节
				this.headerBytes[0] = content[doneLen];
				//命令长度的第二个字节
				this.headerBytes[1] = content[doneLen+1];
				commandLength = ByteUtils.toShort(this.headerBytes);// 获取命令长度
				len = this.processPacket(address, len, 0, commandLength,
						doneLen, content);
			}
		} catch (final Exception e) {
			// Any exception ends processing of the rest of this frame and is only logged.
			BmobLog.i("BTPReceiveDataHandler 异常："+e.getMessage());
		}
		
	}

	/**
	 * 对接收到的数据进行处理
	 * 
	 * @param address 
	 *            地址信息
	 * @param newLen
	 * 			剩余待处理的数据长度
	 * @param bufferedLen
	 *            接收缓存中已有的字节数
	 * @param commandLength
	 *            命令长度
	 * @param doneLen
	 *            新的偏移量
	 * @param content
	 *            报文帧
	 * @return 处理后剩余的长度
	 */
	private int processPacket(final SocketAddress address,
			final int newLen, final int bufferedLen, final int commandLength,
			int doneLen, final byte[] content) {
		// Enough bytes are on hand when buffered plus unread bytes cover both header and body. A
		// 9-byte frame whose length field reads 7 yields one command and returns 9 + 0 - 7 - 2 =
		// 0, while a 5-byte frame with the same length field is buffered whole.
		if ((newLen + bufferedLen) >= (commandLength + 2)) {
			//限定长度=接收到命令长度
			final byte[] bytes = new byte[commandLength];
			// 拼装需要的命令包
			int i;
			//如果接收缓存中有命令数据，读取数据缓存到bytes数组中
			if (bufferedLen > 2) {
				//接收缓冲区未处理内容
				final byte[] remain = receiveBuffer.getBuffered();
				
				// Buffered bytes past the 2-byte header are body bytes already received. With
				// bufferedLen 5 and commandLength 7, three come from the buffer and 7 - 5 + 2 = 4
				// come from content at doneLen.
				for (i=0;i< (bufferedLen- 2);i++){
					bytes[i] = remain[i+2];
				}
				//拼装剩余的数据（接收长度-接收缓冲区已写入命令衍生数据字节）
				for (i=0;i<(commandLength- bufferedLen + 2);i++){
					bytes[i+bufferedLen-2] = content[i+doneLen];
				}

			} else {
				//以接收到命令的长度为限定
				for (i=0;i<commandLength;i++){
					// With bufferedLen 0, 1 or 2, there are still 2 - bufferedLen header bytes in
					// content ahead of the body, so reading starts that far past doneLen.
					bytes[i] = content[i+doneLen+2-bufferedLen];
				}
			}
			//读取命令id
			final byte[] idBytes = new byte[2];
			idBytes[0] = bytes[0];
			idBytes[1] = bytes[1];
			short commandID = ByteUtils.toShort(idBytes);
			BmobLog.i("接收到的ID："+commandID);
			// A commandLength below 3 leaves no room for id and type, so the payload array size
			// goes negative and handle's catch absorbs the exception.
			byte commandType = bytes[2];
			//获取命令值
			BmobLog.i("接收到的commandType："+commandType);
			//新接收到的命令数据
			byte[] realBytes = new byte[bytes.length - 2 - 1];
			//请求命令的内容从bytes[3]开始
			for(i=0;i<(bytes.length - 2 - 1);i++){
				realBytes[i] = bytes[i+3];
			}
			//根据id、命令类型和内容生成命令
			BinaryPacket cmd = new BinaryPacket(commandID,RequestType.fromByte(commandType), realBytes);
			//从调度器获取该命令的处理类
			CommandHandler handler = dispatcher.getHandler(address,commandID, RequestType.fromByte(commandType));
			//存储器中获取命令
			Request req = store.findRequest(commandID, RequestType.fromByte(commandType));
			// The stored request for this id and type is reused when RequestManager has one, so
			// the new packet joins it; otherwise a new Request is built.
			if (req == null) {//存储器中没有该命令时创建新的请求
				req = new Request(commandID, RequestType.fromByte(commandType), null);
			}
			//请求命令中新增数据
			req.setPacket(cmd);
			//交给处理类处理
			handler.handle(context,mSocket, req);
			//命令完成后移除
			if(handler.isFinished()){
				BmobLog.i("========================从处理队列中清除该命令===============================");
				//从dispatcher中的调度集合中删除
				dispatcher.remove(address, handler.getId());
				handler.clear();
			}
			//清空接收缓存
			receiveBuffer.clear();
			return newLen + bufferedLen - commandLength - 2;
			
			
		} else {// 保存不完整的命令
			//获取剩余的字节长度
			final byte[] pending = new byte[newLen+ bufferedLen];
			//如果接收缓存中有数据，先读取缓存中的数据
			if (bufferedLen > 0) {
				final byte[] remain = receiveBuffer.getBuffered();
				
				for (int i = 0; i < bufferedLen; i++){
					pending[i] = remain[i];
				}
				
			}
			//拼装剩余的数据（接收长度-接收缓冲区已写入命令衍生数据字节）
			for (int i = 0; i < newLen; i++){
				pending[i + bufferedLen] = content[i+doneLen];
			}
			
			receiveBuffer.setBuffered(pending);
			receiveBuffer.setBufferedLength(pending.length);
			// Returning 0 ends handle's loop; the next frame resumes from this buffered prefix,
			// header included.
			return 0;
		}
	}

}
