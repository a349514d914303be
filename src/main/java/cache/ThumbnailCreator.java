/*
 * Builds a thumbnail from an image file in two calls: resize loads the file, scales or crops it
 * into the held bitmap and returns the same object, then save writes that bitmap through
 * CommonUtils. The held bitmap is the state shared between them, so resize must run before save.
 * Errors reach the listener, and the save result is wrapped in a ThumbnailCallback; both are
 * posted to the main looper, whatever thread made the call. If scaling runs out of memory, the
 * file is decoded again with a sample size worked out from its bounds.
 */
package cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bmob.btp.callback.LocalThumbnailListener;
import com.bmob.utils.CommonUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import protocol.StatusCode;

public final class ThumbnailCreator {

	private String path;
	/**
	 * Working bitmap: set by resize, replaced by each newer result after the old one is recycled,
	 * and read by save; it stays null until a load succeeds.
	 */
	private Bitmap mBitmap;
	LocalThumbnailListener listener;

	private ThumbnailCreator(String filePath, LocalThumbnailListener listener) {
		this.listener = listener;
		this.path = filePath;
	}

	public static ThumbnailCreator create(String filepath,
			LocalThumbnailListener listener) {
		return new ThumbnailCreator(filepath, listener);
	}

	/*
	 * 尺寸缩放 
	 * * onlyWidth，是否已宽度为主
	 * scaleType==1 等比例缩放
	 * scaleType==2 根据大边缩放
	 * scaleType==3 根据小边缩放
	 * scaleType==4 根据宽度限制缩放（如果是竖屏图片就宽度一定要小于等于width，如果是横屏，图片的高度就必须要小于等于height）
	 * scaleType==5 根据宽高限制缩放(图片只需要宽度和高度中的某个值小于等于限定值即可)
	 * scaleType==6 剪裁缩放(把图片裁切到所需要的尺寸)
	 **/
	public ThumbnailCreator resize(boolean onlyWidth, int scaleType,
			int width, int height) {
		Bitmap newBitmap = null;
		Bitmap bitmap = CommonUtils.loadBitmap(path);
		if (bitmap != null) {
			// The loaded bitmap is recycled right after copying, so from here on only mBitmap
			// holds the pixels.
			mBitmap = bitmap.copy(bitmap.getConfig(), true);
			recycle(bitmap);//释放资源
			if (scaleType < 6) { //6为裁剪缩放，其余为缩放
				int bmpWidth = mBitmap.getWidth();
				int bmpHeight = mBitmap.getHeight();
				int desireWidth = 0;
				int desireHeight = 0;
				switch (scaleType) {
				case 1:// 等比例缩放
					desireWidth = width;
					// Example: an 800x600 image with width 200 gives desireHeight 200/800*600 =
					// 150, so the result is 200x150.
					desireHeight = (int) ((float) width / bmpWidth * bmpHeight);
					break;
				case 2:// 根据大边缩放
					// With onlyWidth set, the width argument becomes the target height and height
					// is ignored.
					if (onlyWidth) {
						desireHeight = width;
						desireWidth = (int) ((float) width / bmpHeight * bmpWidth);
					} else {
						desireHeight = height;
						desireWidth = (int) ((float) height / bmpHeight * bmpWidth);
					}
					break;
				case 3:// 根据小边缩放
					if (bmpWidth >= bmpHeight) {
						desireWidth = width;
						desireHeight = (int) ((float) width / bmpWidth * bmpHeight);
					} else {
						if (onlyWidth) {
							desireHeight = width;
							desireWidth = (int) ((float) width / bmpHeight * bmpWidth);
						} else {
							desireHeight = height;
							desireWidth = (int) ((float) height / bmpHeight * bmpWidth);
						}
					}
					break;
				case 4:// 根据宽度缩放
					if (bmpWidth >= bmpHeight) {
						if (onlyWidth) {
							desireHeight = width;
							desireWidth = (int) ((float) width / bmpHeight * bmpWidth);
						} else {
							desireHeight = height;
							desireWidth = (int) ((float) height / bmpHeight * bmpWidth);
						}
					} else {
						desireWidth = width;
						desireHeight = (int) ((float) width / bmpWidth * bmpHeight);
					}
					break;
				case 5:// 根据宽高限制大小
					// Example: 800x600 into 200x200 gives rates 4 and 3; width overshoots more, so
					// width is pinned at 200 and height becomes 150.
					float rateWidth = (float) bmpWidth / width;
					float rateHeight = (float) bmpHeight / height;
					if (rateWidth > rateHeight) {
						desireWidth = width;
						desireHeight = (int) ((float) width / bmpWidth * bmpHeight);
					} else {
						desireHeight = height;
						desireWidth = (int) ((float) height / bmpHeight * bmpWidth);
					}
					break;

				default:
					break;
				}
				try {
					// OPTIONS_RECYCLE_INPUT lets the platform recycle mBitmap once the thumbnail
					// exists; the result is centered and cropped to exactly desireWidth by
					// desireHeight.
					newBitmap = ThumbnailUtils.extractThumbnail(mBitmap,
							desireWidth, desireHeight,
							ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				} catch (OutOfMemoryError e) {
					// The fallback decodes the file again instead of scaling the copy in memory,
					// so its size only approximates the request, and it may be null.
					newBitmap = decodeSampled(path, desireWidth, desireHeight);
				}
			} else {
				Canvas canvas = new Canvas();
				Paint paint = new Paint();
				paint.setDither(false);
				paint.setFilterBitmap(true);
				Rect src = new Rect();
				Rect dst = new Rect();
				int bmpWidth = mBitmap.getWidth();
				int bmpHeight = mBitmap.getHeight();
				canvas.setDrawFilter(new PaintFlagsDrawFilter(
						Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
				// 图片需要剪裁
				if (width < bmpWidth && height < bmpHeight) {
					// Both target sides are smaller, so the image is first scaled by its shorter
					// side: 800x600 into 200x200 uses 200/600 and becomes 266x200.
					float rate = 0.0f;
					if (bmpWidth < bmpHeight) {
						rate = (float) width / bmpWidth;
					} else {
						rate = (float) height / bmpHeight;
					}
					Bitmap scaledBitmap = Bitmap.createScaledBitmap(mBitmap,
							(int) (bmpWidth * rate), (int) (bmpHeight * rate),
							true);
					recycle(mBitmap);
					mBitmap = scaledBitmap;
					bmpWidth = mBitmap.getWidth();
					bmpHeight = mBitmap.getHeight();
				}

				// The image fits inside the target, so it is centered on a transparent canvas;
				// 100x80 in 200x200 is drawn at left 50, top 60.
				if (bmpWidth <= width && bmpHeight <= height) {
					newBitmap = Bitmap.createBitmap(width, height,
							Bitmap.Config.ARGB_8888);
					canvas.setBitmap(newBitmap);
					canvas.drawColor(Color.TRANSPARENT);
					int left = (width - bmpWidth) / 2;
					int top = (height - bmpHeight) / 2;
					canvas.drawBitmap(mBitmap, left, top, paint);
				} else {
					Bitmap.Config config = null;
					if (mBitmap.getConfig() != null) {
						config = mBitmap.getConfig();
					} else {
						config = Bitmap.Config.ARGB_8888;
					}
					newBitmap = Bitmap.createBitmap(width, height, config);
					canvas.setBitmap(newBitmap);
					canvas.drawColor(Color.TRANSPARENT);

					// One side still overflows, so a centered strip of the source is taken: for
					// 266x200 into 200x200, src spans x 33 to 233 and dst fills the whole 200x200.
					if (bmpWidth > width) {
						int left = (bmpWidth - width) / 2;
						src.set(left, 0, left + width, bmpHeight);
						int top = (height - bmpHeight) / 2;
						dst.set(0, top, width, height - top);
					} else {
						int top = (bmpHeight - height) / 2;
						src.set(0, top, bmpWidth, top + height);
						int left = (width - bmpWidth) / 2;
						dst.set(left, 0, width - left, height);
					}
					canvas.drawBitmap(mBitmap, src, dst, paint);
				}
			}
			// newBitmap is null only when the sampled decode also failed; mBitmap is then kept.
			if (newBitmap != null) {
				recycle(mBitmap);
				mBitmap = newBitmap;
			}
		} else {
			notifyError(StatusCode.DEFAULT_ERROR.getValue(),
					StatusCode.getMessage(StatusCode.DEFAULT_ERROR));
		}
		return this;
	}

	public void save(Context context, String filename, int quality) {
		if (mBitmap != null) {
			String path = CommonUtils.saveBitmap(context, filename, mBitmap, quality);
			// The path returned by saveBitmap is paired with this creator and posted to the main
			// thread.
			postResponse(new ThumbnailCallback(this, path));
		} else {
			notifyError(StatusCode.DEFAULT_ERROR.getValue(),
					StatusCode.getMessage(StatusCode.DEFAULT_ERROR));
		}
	}

	private static void recycle(Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle();
		}
	}

	private static void postResponse(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	private void notifyError(final int code, final String errmessage) {
		ThumbnailCreator.postResponse(new Runnable() {
			public void run() {
				if (listener != null) // 验证
					listener.onError(code, errmessage);
			}
		});
	}

	private Bitmap decodeSampled(String filePath, int reqWidth, int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight and allocates no pixels.
		options.inJustDecodeBounds = true;

		options.inPurgeable = true;
		options.inInputShareable = true;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeFile(filePath, options);

		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		// The second pass reuses the same options, so the sample size and config apply; the stream
		// it opens is closed in finally.
		options.inJustDecodeBounds = false;
		FileInputStream is = null;
		File file = new File(filePath);
		try {
			is = new FileInputStream(file);
			return BitmapFactory.decodeFileDescriptor(is.getFD(), null,
					options);
		} catch (IOException e) {
		} catch (OutOfMemoryError e) {
			Log.e("Bmob", "Unable to decode file " + filePath
					+ ". OutOfMemoryError.", e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// Ignore
				}
			}
		}
		// Reached after an IOException or OutOfMemoryError.
		return null;
	}

	private static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Example: 4000x3000 with a request of 200x150 starts at round(3000/150) = 20; 12,000,000
		// / 400 = 30,000 pixels is under the cap 200*150*2 = 60,000, so 20 is kept.
		if (width > reqWidth || height > reqHeight) {
			if (width > height) {
				inSampleSize = Math.round((float) height
						/ (float) reqHeight);
			} else {
				inSampleSize = Math
						.round((float) width / (float) reqWidth);
			}

			final float totalPixels = width * height;
			final float totalReqPixelsCap = reqWidth * reqHeight * 2;
			// Raises the sample size until the decoded pixel count is at most twice the requested
			// area, which matters for elongated images where the short-side ratio still leaves too
			// many pixels.
			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}

		return inSampleSize;
	}
}
