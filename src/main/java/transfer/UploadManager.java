/*
 * Singleton driving one file upload, with setUploadInfo supplying the file and setConfig the
 * handshake reply. prepareUpload records the upload in DbManager and computes the chunks left.
 * buildUploadPacket reads each chunk, optionally compresses it and frames it. markChunkSent counts
 * down until isComplete, and finishUpload forces completion and stores the result. setConfig must
 * come before prepareUpload and buildUploadPacket.
 */
package transfer;

import android.content.Context;

import com.bmob.utils.BmobLog;

import compress.Compressor;

import db.DbManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import message.UploadFileRequest;
import model.HandshakeReply;

import protocol.SignType;

import util.ByteUtils;

public final class UploadManager {
	//单例
	private static volatile UploadManager instance;
	//单例锁
	private static Object lock = new Object();
	//上下文
	private Context context;
	//上传配置
	private HandshakeReply config;
	//文件上传信息
	private UploadFileRequest uploadInfo;
	//未完成上传块数
	private int remainingChunks;
	private RandomAccessFile file;
	
	
	/*
	 * 获取单例数据
	 */
	public static UploadManager getInstance(Context context){
		if(instance == null){
			synchronized(lock){
				if(instance == null){
					instance = new UploadManager();
				}
				instance.context = context;
			}
		}
		return instance;
	}

	
	public HandshakeReply getConfig() {
		return config;
	}

	public void setConfig(HandshakeReply config) {
		this.config = config;
	}

	public void setUploadInfo(UploadFileRequest uploadInfo) {
		this.uploadInfo = uploadInfo;
	}

	//获取上传文件路径
	private String getLocalPath() {
		// A missing or empty path yields null rather than an empty string.
		String local = null;
		if (uploadInfo!=null){
			String path = uploadInfo.getFilePath();
			if (path !=null&&!path.equals("")){
				local = path;
			}
		}
		return local;
	}
	
	//获取文件名
	public String getFileName() {
		String fileName = null;
		if (uploadInfo!=null){
			String name = uploadInfo.getFileName();
			if (name !=null&&!name.equals("")){
				fileName = name;
			}
		}
		return fileName;
	}

	//获取文件大小
	private long getFileSize(){
		return (uploadInfo != null) ? uploadInfo.getFileSize() : 0;
	}
	
	//获取上传处理方式
	private int getMode() {
		return (config != null) ? config.getMode() : 0;
	}
	
	public int getUploadedChunks(){
		return (config != null) ? config.getUploadedChunks() : 0;
	}
	
	//获取缓存大小
	private int getBufferSize() {
		return (config != null) ? config.getBufferSize() : 8192;
	}

	//获取当前完成读取的进度
	public int getProgress(int chunkIndex) {
		double progress = (1.0D * (chunkIndex * this
				.getBufferSize()) / this.getFileSize());
		if (chunkIndex + 1 == this.getChunkCount()) {
			progress = 1.0D;
		}
		return (int) (progress * 100);
	}
	
	//获取文件块数总数
	private int getChunkCount() {
		int chunk = 1;
		long size = this.getFileSize();
		int bufferSize = this.getBufferSize();
		if (size > bufferSize) {
			//完整块的数量
			chunk = (int) (size / bufferSize);
			//不足一块的剩余部分算作一块
			chunk += ((size % bufferSize) == 0) ? 0 : 1;
		}
		return chunk;
	}
	
	//准备上传：必要时添加上传记录并统计未完成的块数
	public void prepareUpload() {
		int chunkCount = getChunkCount();
		// Upload records are keyed by local path, and an existing record is not rewritten.
		boolean hasRecord = DbManager.getInstance(context).hasUpload(getLocalPath());

		if (!hasRecord) {
			DbManager.getInstance(context).insertUpload(uploadInfo, getBufferSize());
		}

		int uploadedLength = 0;
		int sign = config.getSign();

		// A NEW sign starts from zero, and RESUME takes the chunk count the handshake reports as
		// uploaded. Any other sign also starts from zero. For example, 3 chunks with 1 already
		// uploaded leaves 2.
		if (sign == SignType.NEW) {
			uploadedLength = 0;
		} else if (sign == SignType.RESUME) {
			uploadedLength = getUploadedChunks();
		}
		remainingChunks = chunkCount - uploadedLength;
	}

	
	//标记该块已上传
	public boolean markChunkSent(int index) {
		remainingChunks -= 1;

		return true;
	}

	//判断文件是否上传完毕
	public boolean isComplete() {
		return (remainingChunks == 0);
	}
	
	//上传完成后重置上传标识
	public void finishUpload(String err) {
		// Zeroing the counter makes isComplete true even when chunks remain; err is passed on to
		// the stored record.
		remainingChunks = 0;
		DbManager.getInstance(
				this.context).completeUpload(getLocalPath(), err);
	}

	/**
	 * Opens the file on each call and clips len at end of file, so a 20000-byte file read at
	 * offset 16384 with len 8192 returns 3616 bytes. The loop stops early at end of stream and the
	 * array is shortened to what was read. Any exception closes the file and returns null.
	 */
	private byte[] readChunk(int offsets,int len){
		byte[] result = null;
		try{
			file = new RandomAccessFile(new File(getLocalPath()), "r");
			
			if (file == null)
				return null;
					
			long fileLen = file.length();
			if (len + offsets > fileLen)
				len = (int) (fileLen - offsets);
			
			result = new byte[len];
			
			int readLength = 0;
			int readByte = 0;
			synchronized (result) {
				file.seek(offsets);
				do {
					readByte = file.read(result,readLength,len - readLength);
					if (readByte <= 0) {
						break;
					}
					readLength += readByte;
				} while (len > readLength);
			}

			//实际读取长度不足时截断数组
			if (readLength != result.length) {
				int newlen = readLength;
				if (newlen < 0)
					throw new IllegalArgumentException(0 + " > " + readLength);
				final byte[] newbuff = new byte[newlen];
				System.arraycopy(result, 0, newbuff, 0, Math.min(result.length,
						newlen));
				result = newbuff;
			}
			file.close();
		}catch (Exception e) {
			if (file != null) {
				try {
					file.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
		return result;
	}
	
	//生成发送包并返回
	public byte[] buildUploadPacket(int index) {
		byte[] result = null;

		try {
			int bufSize = this.getBufferSize();
			// Chunk index times buffer size gives the byte offset, so index 2 with a buffer of
			// 8192 reads from 16384.
			byte[] content = readChunk(index * bufSize, bufSize);
			//查询压缩标识
			int compressMode = config.getCompressMode();

			// Compression mode 1 replaces the chunk with Compressor's output before its length is
			// taken.
			if (compressMode == 1) {// 表示要压缩
				ByteArrayInputStream input = new ByteArrayInputStream(content);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Compressor.compress(input,out);// 压缩数据
				content = out.toByteArray();
				out.flush();
				out.close();
				input.close();
			}

			int contentLength = content.length;
			// Packet layout: sign byte, then the chunk index encoded by mode 0 or 1, then the
			// chunk bytes. Any other mode leaves posInBytes null.
			byte sign = (byte) ((config != null) ? config.getSign() : 0);
			byte[] posInBytes = null;

			if (getMode() == 0) {
				posInBytes = ByteUtils.toShortBytes(index);
			} else if (getMode() == 1) {
				posInBytes = ByteUtils.toBytesLittleEndian(index);
			}

			int posInBytesLength = posInBytes.length;
			result = new byte[1 + posInBytesLength + contentLength];
			result[0] = sign;
			for (int i = 0; i < posInBytesLength; i++) {
				result[1 + i] = posInBytes[i];
			}
			for (int i = 0; i < contentLength; i++) {
				result[1 + posInBytesLength + i] = content[i];
			}

		} catch (Exception e) {
			BmobLog.i("createUploadContent  error:"+e.getMessage());
			// Any failure, including a null chunk from readChunk, is logged and rethrown as
			// IllegalStateException.
			throw new IllegalStateException(e.getMessage());
		}
		return result;
	}
}
