/*
 * Sorts byte arrays by ascending length; subtracting two non-negative lengths cannot overflow.
 */
package pool;

import java.util.Comparator;

/**
 * 按字节数组长度排序
 */
final class LengthComparator implements Comparator<byte[]> {

	@Override
	public int compare(byte[] a, byte[] b) {
		return a.length - b.length;
	}
}
