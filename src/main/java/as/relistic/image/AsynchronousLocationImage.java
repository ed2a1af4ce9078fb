/*
 * Uses the same queued, capped loading scheme as the network loader, but each job decodes a local
 * file path into a BitmapDrawable. add records the path and callback and starts jobs through
 * loadNext. A worker thread reads the file and posts the result to a Handler. The Handler caches
 * it as a soft reference, frees a slot, requeues a null result while the callback is registered,
 * notifies the callback, and starts the next job. The shared maps, queue and counter change only
 * on the Handler's thread, so callers must use a Looper thread.
 */
package as.relistic.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

/**
 * 异步加载本地的图片文件
 * 为了节约加载时间或者减少卡顿现象，采用异步方式加载图片，同时控制同时加载数量，减少卡顿现象。
 */
public class AsynchronousLocationImage {
	Queue<String> queueImageUrl;// 待加载的图片地址队列
	private HashMap<String, SoftReference<Drawable>> imageCache;// 目前已经加载好的图片，同时监测内存使用情况，在内存不足时回收引用

	private HashMap<String, ImageCallback> callbackCache;// 待加载的回调函数，当图片加载完毕之后进行回调

	/**
	 * Both constructors overwrite this through init, so the default constructor ends up with 5.
	 */
	private int maxLoadingCount = 1;
	private int loadingCount = 0;

	public AsynchronousLocationImage(int max) {
		init(max);
	}
	public AsynchronousLocationImage() {
		this.init(5);
	}

	private void init(int max) {
		this.maxLoadingCount = max;
		queueImageUrl = new LinkedList<String>();
		imageCache = new HashMap<String, SoftReference<Drawable>>();
		callbackCache = new HashMap<String, ImageCallback>();
	}

	/**
	 * 添加一项
	 * 
	 * @param imagePath
	 * @param callback
	 */
	public Drawable add(String imagePath, ImageCallback callback) {

		// Only the first callback given for a path is kept; repeat calls requeue the path when its
		// drawable is absent or has been reclaimed by the collector.
		if (!callbackCache.containsKey(imagePath)) {
			// 如果还没加载过，加入队列并记录回调函数
			queueImageUrl.offer(imagePath);
			callbackCache.put(imagePath, callback);
			imageCache.put(imagePath, new SoftReference<Drawable>(null));
		} else if (imageCache.containsKey(imagePath)) {
			// 已经加载完成的直接返回，否则重新加入队列
			SoftReference<Drawable> softReference = imageCache.get(imagePath);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
			queueImageUrl.offer(imagePath);
		}

		// 加载图片
		if (queueImageUrl.size() < maxLoadingCount) {
			while (queueImageUrl.size() > 0) {
				loadNext();
				if (loadingCount >= maxLoadingCount
						|| queueImageUrl.size() == 0) {
					break;
				}
			}
		} else {
			while (loadingCount < maxLoadingCount) {
				loadNext();
				if (loadingCount >= maxLoadingCount
						|| queueImageUrl.size() == 0) {
					break;
				}
			}
		}
		// A path that was just queued returns null here; the callback delivers the drawable later.
		return imageCache.get(imagePath).get();
	}

	private void loadNext() {
		String url = "";
		if (loadingCount < maxLoadingCount && queueImageUrl.size() != 0) {
			url = queueImageUrl.poll();
			if (url != null) {
				loadingCount++;
				loadDrawable(url, callbackCache.get(url));
			}
		}
	}

	/**
	 * 回调接口
	 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imagePath);
	}

	/**
	 * 异步加载图片
	 * 
	 * @param imagePath
	 *            图片路径
	 * @param imageCallback
	 *            图片加载完毕之后的回调处理
	 * @return 直接返回缓存缓存中的图片，或者不存在就异步加载，返回null
	 */
	public Drawable loadDrawable(final String imagePath,
			final ImageCallback imageCallback) {
		// 如果图片已经加载完毕，则直接返回
		if (imageCache.containsKey(imagePath)) {
			SoftReference<Drawable> softReference = imageCache.get(imagePath);
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}

		// Binding to the caller's Looper is what keeps cache and counter updates on the same
		// thread as add.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// 在主线程上添加缓存，与add、loadNext不会同时修改
				Drawable drawable = (Drawable) message.obj;
				imageCache.put(imagePath, new SoftReference<Drawable>(drawable));
				// 加载任务数量－1
				loadingCount--;
				// 读取失败重新添加到加载队列去
				if (drawable == null && callbackCache.containsKey(imagePath)) {
					queueImageUrl.offer(imagePath);
				}
				imageCallback.imageLoaded(drawable, imagePath);
				// 加载下一个图片
				loadNext();
			}
		};

		// 开启一个线程读取图片，并添加缓存
		new Thread() {
			@Override
			public void run() {
				Drawable drawable = loadImageFromUrl(imagePath);
				// 回调函数
				Message message = handler.obtainMessage(0, drawable);
				handler.sendMessage(message);
			}
		}.start();
		return null;
	}

	/**
	 * 根据一个本地文件路径得到一个drawable
	 * 
	 * @param imagePath
	 * @return
	 */
	public static Drawable loadImageFromUrl(String imagePath) {
		FileInputStream fis;
		BitmapDrawable bd = null;
		try {
			// Only a failure to open or read the file reaches the null return, which the handler
			// then retries while a callback is registered.
			fis = new FileInputStream(imagePath);
			Bitmap bm = BitmapFactory.decodeStream(fis);
			bd = new BitmapDrawable(bm);
			fis.close();
			return bd;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	public void pause() {
		pause(false);
	}
	/**
	 * Jobs already running still finish and call back; without force, their failures can requeue
	 * into the emptied queue.
	 */
	public void pause(boolean bforce) {
		// 清空待加载队列，正在加载的继续完成并回调
		queueImageUrl.clear();
		// 强制暂停时同时清除记录的回调函数
		if (bforce) {
			callbackCache.clear();
		}
	}

	public void destroy() {
		pause(true);
		// 清除已经加载好的图片
		imageCache.clear();
	}
}
