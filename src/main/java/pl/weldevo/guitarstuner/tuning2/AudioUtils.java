/*
 * Shared helpers for audio work: fixed buffer sizes, a worker thread count, power-of-two
 * arithmetic, and one cached thread pool whose threads print any uncaught exception. Work goes in
 * through submit, and awaitAll blocks on the returned futures in order.
 */
package pl.weldevo.guitarstuner.tuning2;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

class AudioUtils {
	private static final ExecutorService executor;
	private static int bufferSize, largeBufferSize, threadCount;
	
	static {
		bufferSize = 8192;
		// 8192 times 8, which is 65536.
		largeBufferSize = 8192 * 8;
		
		// Rounded down to a power of two, so 6 processors give 4. The pool below is cached and
		// grows on demand, so this count is only returned by getThreadCount and does not limit the
		// pool.
		threadCount = floorPowerOfTwo(countCpus());
		ThreadFactory threadFactory = new HandlerThreadFactory(new PrintingExceptionHandler());
        executor = Executors.newCachedThreadPool(threadFactory);
	}
	
	private static int countCpus() {
		return Runtime.getRuntime().availableProcessors();
	}
	
	public static int getThreadCount() {
		return threadCount;
	}
	
	public static int getBufferSize() {
		return bufferSize;
	}
	
	public static int getLargeBufferSize() {
		return largeBufferSize;
	}
	
	public static int nextPowerOfTwo(final int x){
		if(x<1){
			throw new IllegalArgumentException("x must be greater or equal 1");
		}
		int i = x;
		// x & (x-1) clears the lowest set bit and is zero only for a power of two, which is
		// returned unchanged.
		if( (i&(i-1) ) == 0){
			return i;
		}
		// Copies the highest set bit into every lower bit, so adding one gives the next power. For
		// example, 5 (101) becomes 111, then 8.
		i |= (i >>> 1);
		i |= (i >>> 2);
		i |= (i >>> 4);
		i |= (i >>> 8);
		i |= (i >>> 16);
		return i + 1;
	}
	
	private static int floorPowerOfTwo(final int x){
		if(x<1){
			throw new IllegalArgumentException("x must be greater or equal 1");
		}
		// Takes log base 2 through natural logs and floors it. For example, 12 gives about 3.58,
		// floored to 3, so the result is 8.
		final double power = Math.floor(Math.log(x)/Math.log(2));
		return (int) Math.pow(2, power);
	}
	
	public static Future<?> submit(Runnable runnable){
		return executor.submit(runnable);
	}
	
	// Waits for the futures in order; stops at the first one that fails.
	public static void awaitAll(final Future<?>[] futures){
		for (Future<?> future : futures) {
			try {
				// get blocks until each task ends, so later futures are checked only after earlier
				// ones finish.
				future.get();
			} catch (ExecutionException e) {
				e.printStackTrace();
				break;
			} catch (InterruptedException e) {
				e.printStackTrace();
				// Restores the interrupt flag so the caller can still see the interruption.
				Thread.currentThread().interrupt();
				break;
			}
		}
	}
	
	public static boolean isPowerOfTwo(final int x){
		if(x <= 0){
			return false;
		}else{
			return (x & (x - 1)) == 0;
		}
	}
	
	/**
	 * Wraps the default thread factory so every pool thread gets the shared exception handler.
	 */
	private static class HandlerThreadFactory implements ThreadFactory{
		private final static ThreadFactory defaultFactory = Executors.defaultThreadFactory();
		private final Thread.UncaughtExceptionHandler handler;
		
		HandlerThreadFactory(Thread.UncaughtExceptionHandler handler){
			this.handler = handler;
		}
		
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = defaultFactory.newThread(r);
			thread.setUncaughtExceptionHandler(handler);
			return thread;
		}
	}
	
	private static class PrintingExceptionHandler implements Thread.UncaughtExceptionHandler{
		@Override
		public void uncaughtException(Thread t, Throwable e) {
			e.printStackTrace();
		}
	}
}
