/*
 * Singleton tracking one file download, driven by the file info and settings the caller sets.
 * These decide the target path inside the cache download directory, the chunk count and the packet
 * encoding. prepareDownload pre-sizes the target file and seeds pendingChunks from DbManager's
 * stored point. markChunkDone then counts chunks down until isComplete, and resetRecord records
 * the finished download. setFileInfo must come before the path and preparation methods.
 */
package transfer;

import android.content.Context;

import com.bmob.BmobPro;

import db.DbManager;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import message.DownloadFileRequest;
import model.DownloadConfig;

import util.ByteUtils;

public final class DownloadManager {
	//单例
	private static volatile DownloadManager instance;
	//单例锁
	private static Object lock = new Object();
	//上下文
	private Context context;
	//下载配置
	private DownloadConfig settings;
	//文件下载信息
	private DownloadFileRequest fileInfo;
	//未完成下载块数
	private int pendingChunks;
	//上次下载的块索引
	private int lastChunkIndex;
	
	
	/*
	 * 获取单例数据
	 */
	public static DownloadManager getInstance(Context context){
		// context is assigned only when the first check finds no instance; later calls get the
		// instance with the context it already holds.
		if(instance == null){
			synchronized(lock){
				if(instance == null){
					instance = new DownloadManager();
				}
				instance.context = context;
			}
		}
		return instance;
	}
	
	//获取上块索引
	public int getLastChunkIndex() {
		return lastChunkIndex;
	}
	//获取下载配置
	public DownloadConfig getSettings() {
		return settings;
	}
	

	public void setSettings(DownloadConfig settings) {
		this.settings = settings;
	}

	public void setFileInfo(DownloadFileRequest fileInfo) {
		this.fileInfo = fileInfo;
	}

	//获取文件下载文件路径
	public String getLocalPath() {
		String fileName = fileInfo.getFileName();
		String dir =BmobPro.getInstance(context).getCacheDownloadDir();
		File dest;
		try {
			dest = resolveInDir(dir, fileName);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
		return dest.getPath();
	}
	
	//在下载目录中定位文件，文件必须位于该目录之内
	private File resolveInDir(String dir, String fileName) throws IOException {
		// Both paths are canonicalized, so '..' segments are resolved before the prefix test. The
		// appended separator keeps a sibling such as a directory named cache2 from passing as
		// inside cache.
		String basePath = new File(dir, "").getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		File dest = new File(dir, fileName);
		if (!dest.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		return dest;
	}
	
	//获取文件大小
	private long getFileSize(){
		return (settings != null) ? settings.getFileSize() : 0;
	}
	
	//获取下载处理方式
	private int getMode() {
		return (settings != null) ? settings.getMode() : 0;
	}
	
	//获得已下载长度
	public int getDownloadedLength(){
		return queryDownloadedLength();
	}
	
	//获取缓存大小
	public  int getBufferSize() {
		return (settings != null) ? settings.getBufferSize()
				: 8192;
	}
	//获取文件类型
	public int getFileType(){
		return this.settings.getFileType();
	}
	
	//获取当前完成的进度
	public int getProgress(int downloadedChunkIndex) {
		// The multiplication is int arithmetic before the division. With buffer 8192 and size
		// 20000, index 1 gives 8192 / 20000 = 40, and index 2, the last of 3 chunks, is forced to
		// 100.
		double progress = (1.0D * (downloadedChunkIndex * this
				.getBufferSize()) / this.getFileSize());
		if (downloadedChunkIndex + 1 == this.getChunkCount()) {
			progress = 1.0D;
		}
		return (int) (progress * 100);
	}
	
	//获取文件块数总数
	private int getChunkCount() {
		int chunk = 1;
		long size = this.getFileSize();
		int bufferSize = this.getBufferSize();

		// Sizes up to one buffer, zero included, count as one chunk; 20000 bytes at 8192 give 2
		// full chunks plus 1 partial chunk, so 3.
		if (size > bufferSize) {
			chunk = (int) (size / bufferSize);
			chunk += ((size % bufferSize) == 0) ? 0 : 1;
		}

		return chunk;
	}
	
	//准备下载：必要时创建文件并统计未完成的块数
	public void prepareDownload() {
		String fileName = fileInfo.getFileName();
		String dir =BmobPro.getInstance(context).getCacheDownloadDir();
		RandomAccessFile randomAccessFile = null;
		try {
			File destFile = resolveInDir(dir, fileName);
			// An existing file is left as it is; a new one is set to the configured file size.
			if (!destFile.exists()){
				destFile.createNewFile();
				randomAccessFile = new RandomAccessFile(destFile,"rw");
				randomAccessFile.setLength(getFileSize());
				randomAccessFile.close();
			}
		}catch (Exception e) {
			throw new IllegalStateException(e.getMessage());
		}finally{
			if (randomAccessFile != null){
				try {
					randomAccessFile.close();
				} catch (IOException e) {	
				}
			}
		}

		int chunkCount = getChunkCount();
		int downloadedLength = 0;
		boolean hasRecord = DbManager
					.getInstance(this.context).hasDownload(
							this.fileInfo.getFileName());
		
		if (hasRecord) {
			downloadedLength = this.queryDownloadedLength();
			
		} else {
			DbManager.getInstance(
					this.context).insertDownload(this.fileInfo,
					this.settings);
		}

		// The stored download point is subtracted as a count of chunks already received.
		this.pendingChunks = chunkCount - downloadedLength;
	}
	
	//查询下载的长度
	private int queryDownloadedLength() {
		return DbManager
				.getInstance(this.context).getDownloadPoint(this.getLocalPath());
	}
	
	//更新进度
	public void  updateProgress(int progress){
		DbManager.getInstance(
				this.context).updateDownloadPoint(this.fileInfo.getFileName(),
				progress);
	}
	
	//标记该块已下载
	public  boolean markChunkDone(int index) {
		this.pendingChunks -= 1;
		this.lastChunkIndex = index;

		return true;
	}
	
	//判断文件是否下载完成
	public  boolean isComplete() {
		return (pendingChunks == 0);
	}
	
	//下载完成，更新下载记录
	public  void resetRecord() {
		
		DbManager
		.getInstance(this.context).markDownloaded(
				this.fileInfo.getFileName());
		
		DbManager
		.getInstance(this.context).setDownloadPath(
				this.fileInfo.getFileName(), this.getLocalPath());

	}
	
	//生成数据包
	public byte[] buildChunkPacket(int downloadedChunkIndex, int chunkLength) {

		byte[] result = null;
		// Packet layout: the chunk index cut to its low 8 bits, then the chunk length encoded by
		// mode 0 or 1. Any other mode leaves posInBytes null; the exception is swallowed and null
		// is returned.
		byte sign = (byte)(downloadedChunkIndex);
		try {
			byte[] posInBytes = null;

			if( getMode() == 0 ){
				posInBytes = ByteUtils.toShortBytes(chunkLength);
			}else if( getMode() == 1 ){
				posInBytes = ByteUtils.toBytesLittleEndian(chunkLength);
			}

			int posInBytesLength = posInBytes.length;
			result = new byte[1 + posInBytesLength];
			result[0] = sign;
			for (int i = 0; i < posInBytesLength; i++) {
				result[1 + i] = posInBytes[i];
			}

		} catch (Exception e) {

		}
		return result;
	}
}
