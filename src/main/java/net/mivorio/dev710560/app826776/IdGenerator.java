package net.mivorio.dev710560.app826776;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other, so that PendingIntents are never reused. */
public final class IdGenerator
{
	private static final AtomicInteger lastId = new AtomicInteger();

	private IdGenerator()
	{
	}

	public static int nextId()
	{
		return lastId.incrementAndGet();
	}
}
