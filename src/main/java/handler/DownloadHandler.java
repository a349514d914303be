/*
 * handle checks the status first. A handshake reply stores the download settings from its JSON. A
 * chunk is written at its offset in the local file, recorded in DownloadManager and acknowledged.
 * On completion or a bad status, the handler marks itself finished and removes its request from
 * RequestManager; a parse exception only posts PARSE_ERROR.
 */
package handler;

import android.content.Context;

import com.bmob.btp.callback.DownloadListener;
import com.bmob.utils.BmobLog;

import app.packet.BinaryPacket;
import app.packet.Packet;

import java.io.RandomAccessFile;
import java.util.Arrays;

import message.DownloadFileRequest;

import model.DownloadConfig;

import org.json.JSONObject;

import protocol.RequestType;
import protocol.StatusCode;

import request.Request;
import request.RequestManager;

import transfer.DownloadManager;

import net.Connection;

import util.ByteUtils;

/**
 * 处理下载返回数据包的handler: 与上传相反, 服务端在握手返回后依次发送各分片,
 * 客户端写入本地文件并对每个分片回复确认包
 */
public class DownloadHandler extends BaseHandler {

	/**
	 * Replaced by each handled request, so getCommand and getType reflect the latest packet.
	 */
	private Packet packet;

	@Override
	public final int getCommand() {
		return packet.getCommand();
	}

	@Override
	public final RequestType getType() {
		return packet.getType();
	}

	@Override
	public final void handle(Context context, Connection channel, Request req) {
		packet = req.getPacket();
		final DownloadListener listener = (DownloadListener) req.getListener();
		DownloadManager manager = DownloadManager.getInstance(context);
		try {
			// 负载: 0-1 状态码, 2 标志(0为握手返回), 然后是JSON或分片
			byte[] payload = packet.getPayload();
			// The two-byte status is offset by 30000 before lookup, so a raw value of 5 becomes
			// 30005.
			int code = ByteUtils.bytesToInt(Arrays.copyOfRange(payload, 0, 2)) + 30000;
			StatusCode state = StatusCode.fromCode(code);
			if (state != StatusCode.SUCCESS) {
				BmobLog.i("CommandDownload-->状态码错误：" + code);
				postError(listener, code, StatusCode.getMessage(state));
				finish(context);
				return;
			}
			if (payload[2] == 0) {// 下载握手返回的文件配置
				String json = ByteUtils.bytesToString(Arrays.copyOfRange(payload, 3, payload.length));
				BmobLog.i("CommandDownload-->接收到的文件握手返回：" + json);
				manager.setSettings(new DownloadConfig(new JSONObject(json)));
				manager.setFileInfo((DownloadFileRequest) req.getAttachment());
				manager.prepareDownload();
				return;
			}
			// 分片: 3 分片标志, 然后分片位置(模式0为2字节, 模式1为4字节), 然后内容
			int stepLength = (manager.getSettings().getMode() == 1) ? 4 : 2;
			int index = ByteUtils.bytesToInt(Arrays.copyOfRange(payload, 4, 4 + stepLength));
			byte[] content = Arrays.copyOfRange(payload, 4 + stepLength, payload.length);
			final String localPath = manager.getLocalPath();
			RandomAccessFile file = new RandomAccessFile(localPath, "rw");
			try {
				// The long multiply avoids int overflow: index 40000 with a 65536-byte buffer is
				// past 2^31.
				file.seek((long) index * manager.getBufferSize());
				file.write(content);
			} finally {
				file.close();
			}
			manager.markChunkDone(index);
			// Progress is given the count index + 1, so chunk 9 reports 10.
			manager.updateProgress(index + 1);
			// 确认包: 分片序号(1字节)和收到的长度
			channel.write(new BinaryPacket((short) getCommand(), getType(),
					manager.buildChunkPacket(index, content.length)).toByteBuffer());
			// The acknowledgement is written before completion is checked, so the last chunk is
			// confirmed too.
			if (manager.isComplete()) {
				manager.resetRecord();
				postDownloadSuccess(listener, localPath);
				finish(context);
			} else {
				final int percent = manager.getProgress(index);
				postResponse(new Runnable() {
					@Override
					public void run() {
						listener.onProgress(localPath, percent);
					}
				});
			}
		} catch (Exception e) {
			// Unlike a bad status, a parse error does not call finish, so the request stays
			// registered.
			BmobLog.i("CommandDownload-->解析数据包错误：" + e);
			postError(listener, StatusCode.PARSE_ERROR.getValue(), e.getMessage());
		}
	}

	private void finish(Context context) {
		finished = true;
		RequestManager.getInstance(context).removeRequest(getCommand(), getType());
	}

	@Override
	public final boolean isFinished() {
		return finished;
	}

	@Override
	public final void reset() {
	}

	@Override
	public final void clear() {
	}
}
