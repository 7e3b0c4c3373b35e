/*
 * Stand-in for the memory-leak helper library the project imports (its maker's, not served): the
 * two calls the project makes, done with real weak and phantom references.
 */
package one.jpro.jmemorybuddy

import java.lang.ref.{PhantomReference, ReferenceQueue, WeakReference}

object CleanupDetector {
  private val queue = new ReferenceQueue[AnyRef]()
  private val pending = java.util.concurrent.ConcurrentHashMap.newKeySet[Watch]()

  private class Watch(obj: AnyRef, val onCleanup: Runnable) extends PhantomReference[AnyRef](obj, queue)

  private val thread = new Thread(() => {
    while (true) {
      val watch = queue.remove().asInstanceOf[Watch]
      pending.remove(watch)
      try watch.onCleanup.run() catch { case t: Throwable => t.printStackTrace() }
    }
  }, "cleanup-detector")
  thread.setDaemon(true)
  thread.start()

  /** Runs r once obj has been garbage collected. */
  def onCleanup(obj: AnyRef, r: Runnable): Unit = pending.add(new Watch(obj, r))
}

object JMemoryBuddyLive {
  private val logger = org.slf4j.LoggerFactory.getLogger(getClass)
  private val timer = java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r =>
    val t = new Thread(r, "collectable-check"); t.setDaemon(true); t
  }

  /** Notes that obj should now be collected, and warns if it is still in memory a minute later. */
  def markCollectable(name: String, obj: AnyRef): Unit = {
    val ref = new WeakReference[AnyRef](obj)
    timer.schedule((() => {
      System.gc()
      if (ref.get != null) logger.warn(s"$name was not collected a minute after it was marked collectable")
    }): Runnable, 1, java.util.concurrent.TimeUnit.MINUTES)
  }
}
