/*
 * Exercises the two asynchronous image loaders: one fetches over HTTP from a local server, the
 * other reads files from a temporary folder. Each test passes loaded as the callback, which
 * records the drawable and the current server request count. await polls the main looper until
 * that key arrives. The tests check that add returns null while a load is pending and the cached
 * drawable afterwards. They also check that one worker loads in order, that pause stops queued
 * loads, that a failed load calls back with null, and that destroy empties the cache.
 */
package as.relistic.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Drawables delivered to the callback, keyed by the URL or path passed to add; a null value
	 * marks a failed load.
	 */
	private final Map<String, Drawable> loaded = new HashMap<String, Drawable>();
	/**
	 * Snapshot of requests when each callback ran; for the first image a count of 1 shows the
	 * second had not yet been fetched, proving one-at-a-time loading.
	 */
	private final Map<String, Integer> requestsAtCallback = new HashMap<String, Integer>();
	private final AtomicInteger requests = new AtomicInteger();
	private HttpServer server;

	private static byte[] png(int size) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", out);
		return out.toByteArray();
	}

	private void loaded(Drawable drawable, String key) {
		loaded.put(key, drawable);
		requestsAtCallback.put(key, requests.get());
	}

	// 等待加载线程结束，在主线程上处理回调
	private void await(String key) throws InterruptedException {
		// Polls up to 500 times at 10 ms, about five seconds, idling the main looper each turn so
		// callbacks posted by the worker run on this thread.
		for (int i = 0; i < 500 && !loaded.containsKey(key); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(key, loaded.containsKey(key));
	}

	// 失败的图片会重新排队：等重试结束后清空队列
	private void settle(Runnable pause) throws InterruptedException {
		Thread.sleep(100);
		pause.run();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		if (server != null) {
			server.stop(0);
		}
	}

	@Test
	public void webImagesLoadOneAtATimeAndPause() throws Exception {
		final byte[] small = png(4), large = png(6);
		// Port 0 lets the system choose a free port, which is read back when building base.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			// Only /a.png (4 px wide) and /b.png (6 px wide) exist; any other path, such as
			// /missing.png, gets a 404 with no body.
			byte[] body = path.equals("/a.png") ? small : path.equals("/b.png") ? large : null;
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) {
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		// One worker, so queued images are fetched strictly one after another.
		final AsynchronousImage loader = new AsynchronousImage(1);
		AsynchronousImage.ImageCallback callback = this::loaded;

		assertNull(loader.add(base + "/a.png", callback));
		assertNull(loader.add(base + "/b.png", callback));
		await(base + "/a.png");
		assertEquals(1, (int) requestsAtCallback.get(base + "/a.png"));
		assertEquals(4, loaded.get(base + "/a.png").getIntrinsicWidth());
		await(base + "/b.png");
		assertEquals(6, loaded.get(base + "/b.png").getIntrinsicWidth());
		// Adding an already loaded URL returns the cached drawable at once, the same instance the
		// callback received.
		assertSame(loaded.get(base + "/a.png"), loader.add(base + "/a.png", callback));

		// The ?2 query makes new cache keys, while the server matches on path only and serves the
		// same images.
		loader.add(base + "/a.png?2", callback);
		loader.add(base + "/b.png?2", callback);
		loader.pause();
		await(base + "/a.png?2");
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		// Three requests in all: a, b, then a?2; b?2 never reached the server because of the
		// pause.
		assertEquals(3, requests.get());
		assertFalse(loaded.containsKey(base + "/b.png?2"));
		// Adding the paused URL again gets it fetched and delivered.
		loader.add(base + "/b.png?2", callback);
		await(base + "/b.png?2");
		assertEquals(6, loaded.get(base + "/b.png?2").getIntrinsicWidth());

		loader.add(base + "/missing.png", callback);
		await(base + "/missing.png");
		// A 404 reaches the callback as a null drawable.
		assertNull(loaded.get(base + "/missing.png"));
		settle(loader::pause);

		loaded.clear();
		loader.add(base + "/missing.png", callback);
		// Destroying right after add still lets the pending failed load call back before the test
		// drains the retries.
		loader.destroy();
		await(base + "/missing.png");
		settle(() -> { });
	}

	@Test
	public void localImagesLoadAndDestroyEmptiesCache() throws Exception {
		File a = folder.newFile("a.png"), b = folder.newFile("b.png");
		Files.write(a.toPath(), png(4));
		Files.write(b.toPath(), png(6));
		final AsynchronousLocationImage loader = new AsynchronousLocationImage(1);
		AsynchronousLocationImage.ImageCallback callback = this::loaded;

		assertNull(loader.add(a.getPath(), callback));
		assertNull(loader.add(b.getPath(), callback));
		// Pausing right after both adds still lets the first file finish on the single worker,
		// while the second stays unloaded.
		loader.pause();
		await(a.getPath());
		settle(() -> { });
		assertFalse(loaded.containsKey(b.getPath()));
		assertEquals(4, loaded.get(a.getPath()).getIntrinsicWidth());
		// The second file was never cached, so re-adding returns null and loads it.
		assertNull(loader.add(b.getPath(), callback));
		await(b.getPath());
		assertEquals(6, loaded.get(b.getPath()).getIntrinsicWidth());
		assertSame(loaded.get(a.getPath()), loader.add(a.getPath(), callback));

		loader.destroy();
		loaded.clear();
		// After destroy the cache is empty, so the first file returns null again and is reloaded
		// from disk.
		assertNull(loader.add(a.getPath(), callback));
		await(a.getPath());
		assertEquals(4, loaded.get(a.getPath()).getIntrinsicWidth());

		String missing = new File(folder.getRoot(), "missing.png").getPath();
		loader.add(missing, callback);
		await(missing);
		// A missing file also calls back with a null drawable.
		assertNull(loaded.get(missing));
		settle(loader::pause);

		loaded.clear();
		loader.add(missing, callback);
		loader.destroy();
		await(missing);
		settle(() -> { });
	}
}
