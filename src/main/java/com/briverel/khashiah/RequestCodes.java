package com.briverel.khashiah;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that no other PendingIntent of the app uses. */
public final class RequestCodes {
	private static final AtomicInteger last = new AtomicInteger(1000);

	private RequestCodes() {
	}

	public static int next() {
		return last.incrementAndGet();
	}
}
