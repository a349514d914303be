/*
 * Checks ByteArrayPool. take returns the smallest pooled buffer that is long enough, or else a new
 * array of the exact length. Recycled buffers are evicted oldest first once their total exceeds
 * the pool size.
 */
package pool;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ByteArrayPoolTest {

	@Test
	public void takeReusesSmallestFittingBuffer() {
		ByteArrayPool pool = new ByteArrayPool(1000);
		assertEquals(64, pool.take(64).length);
		byte[] small = new byte[100], big = new byte[300];
		pool.recycle(big);
		pool.recycle(small);
		// 100 bytes are too short for 200, so the 300-byte buffer goes out; the 100-byte one then
		// serves 50, leaving the pool empty.
		assertSame(big, pool.take(200));
		assertSame(small, pool.take(50));
		assertNotSame(small, pool.take(50));
	}

	@Test
	public void evictionAndSizeRules() {
		// 先进先出淘汰：600 + 500 > 1000，淘汰 600
		ByteArrayPool pool = new ByteArrayPool(1000);
		byte[] a = new byte[600], b = new byte[500];
		pool.recycle(a);
		pool.recycle(b);
		// a was evicted and b's 500 bytes are too short for 550, so a new array is made.
		assertNotSame(a, pool.take(550));
		assertSame(b, pool.take(400));

		// 超过 maxSize 的不入池
		byte[] huge = new byte[1001];
		pool.recycle(huge);
		assertNotSame(huge, pool.take(1001));

		// take 从两个列表中都移除：之后的淘汰跳过已取出的
		byte[] c = new byte[400], d = new byte[450], e = new byte[700];
		pool.recycle(c);
		pool.recycle(d);
		assertSame(c, pool.take(400));
		pool.recycle(e);
		// After c is taken only d's 450 bytes remain; adding e makes 1150 > 1000, so d is evicted
		// and e's 700 bytes serve the request for 401.
		assertSame(e, pool.take(401));
		assertNotSame(d, pool.take(1));
	}
}
