/*
 * Pools byte arrays for reuse up to a total byte budget. Each pooled array appears in two lists:
 * one sorted by length for best-fit lookup, and one in insertion order for evicting the oldest
 * first. Every method locks on the instance. The running total always equals the summed lengths of
 * the pooled arrays.
 */
package pool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 处理字节数组对象池的地方
 *
 */
public final class ByteArrayPool {

	private static Comparator<byte[]> sizeOrder = new LengthComparator();

	private List<byte[]> insertionOrder; // 插入的顺序
	private List<byte[]> sortedBuffers; // 按长度排序的数据缓冲队列
	private int totalSize;//字节数组总的尺寸
	private final int maxSize; //最大的尺寸


	public ByteArrayPool(int maxSize) {
		this.insertionOrder = new LinkedList<byte[]>();
		this.sortedBuffers = new ArrayList<byte[]>(64);
		this.totalSize = 0;
		this.maxSize = maxSize;
	}

    /**
     * 从缓冲对象池中获取一个字节数组对象.若没有则新建
     *
     * @param byteSize 字节数组中长度
     * @return 返回的处理结果
     */
	public final byte[] take(int byteSize) {
        byte[] buf;
        synchronized (this) {
            for (int i = 0; i < sortedBuffers.size(); i++) {
                buf = sortedBuffers.get(i);
                // The list is scanned from shortest upward, so the first match is the smallest
                // array that fits. With pooled lengths 64, 128 and 256, a request for 100 returns
                // the 128-byte array, unchanged and longer than asked.
                if (buf.length >= byteSize) {
                    totalSize -= buf.length;
                    sortedBuffers.remove(i);
                    insertionOrder.remove(buf);
                    return buf;
                }
            }
            buf = new byte[byteSize];
        }
        return buf;
    }

    /**
     * 字节数组对象代表的空间将被回收
     *
     * @param buffer 传入的字节数组
     */
	public final void recycle(byte[] buffer) {
		synchronized (this) {
			if (buffer == null) {
				return;
			}
			// A single array longer than the whole budget is dropped rather than pooled.
			if (buffer.length > maxSize) {
				return;
			}
			insertionOrder.add(buffer);
			int pos = Collections.binarySearch(sortedBuffers, buffer, sizeOrder);
            if (pos < 0) {
                // binarySearch returns −(insertion point)−1 when no equal element exists. With
                // lengths [64, 256] and an array of 128, it returns −2, which converts to position
                // 1.
                pos = -pos - 1;
            }

			sortedBuffers.add(pos, buffer);
			totalSize += buffer.length;
			trim();
		}
	}

    /**
     * 当存储对象池中的尺寸大于最大尺寸时，需要执行裁剪工作
     */
	private void trim() {
		synchronized (this) {
            // The oldest arrays are evicted first. With a budget of 1000 holding an older 600-byte
            // array, adding 500 makes 1100, so the 600-byte array is removed and the total drops
            // to 500.
            while (totalSize > maxSize) {
                byte[] buffer = insertionOrder.remove(0);
                sortedBuffers.remove(buffer);
                totalSize -= buffer.length;
            }
        }
	}

}
