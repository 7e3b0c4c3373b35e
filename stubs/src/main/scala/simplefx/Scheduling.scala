/*
 * Stand-in for the reactive UI library's time and scheduling on the JavaFX thread (its maker's, not
 * served). Written from this project's callers alone.
 */
package simplefx

import java.util.concurrent.{CountDownLatch, Executors, ScheduledExecutorService, ThreadFactory, TimeUnit}

import javafx.animation.AnimationTimer
import javafx.application.Platform
import simplefx.cores.statics.TimeImport.Time

import scala.concurrent.{ExecutionContext, Future, Promise}

object Scheduling {
  /** Whether the scheduler runs; only read and written on the JavaFX thread. */
  @volatile private[simplefx] var running = false

  def isApplicationThread: Boolean = Platform.isFxApplicationThread

  def tryStartSchedulerStart(): Boolean = if (running) false else { running = true; true }
  /** Stops the scheduler if this caller started it, first running what waits for its end. */
  def tryStartSchedulerStop(started: Boolean): Unit = if (started) {
    if (isApplicationThread) try { while (!atEndTasks.isEmpty) Reactive.outside(atEndTasks.poll()()) } finally running = false
    else { running = false; if (!atEndTasks.isEmpty) Platform.runLater(() => inScheduler(())) }
  }

  private val atEndTasks = new java.util.ArrayDeque[() => Unit]()
  /** Whether reactions on this thread wait for the end of the running scheduler. */
  def deferring: Boolean = running && isApplicationThread
  /** Runs f when the running scheduler stops. */
  def atEnd(f: => Unit): Unit = atEndTasks.add(() => f)

  /** Runs f with the scheduler started, stopping it again only if this call started it. */
  def inScheduler[T](f: => T): T = {
    val started = tryStartSchedulerStart()
    try f finally tryStartSchedulerStop(started)
  }

  /** Runs f on the JavaFX thread and waits for its result. */
  def inFX[T](f: => T): T = {
    if (isApplicationThread) f
    else {
      val latch = new CountDownLatch(1)
      var result: Either[Throwable, T] = null
      Platform.runLater { () =>
        result = try Right(inScheduler(f)) catch { case t: Throwable => Left(t) }
        latch.countDown()
      }
      latch.await()
      result.fold(throw _, identity)
    }
  }

  /**
   * Queues f on the JavaFX thread. A call from another thread runs f with the scheduler started; a
   * call from the JavaFX thread just queues it.
   */
  def runLater(f: => Unit): Unit = {
    if (isApplicationThread) Platform.runLater(() => f)
    else Platform.runLater(() => inScheduler(f))
  }

  private val timer: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory {
    def newThread(r: Runnable): Thread = { val t = new Thread(r, "simplefx-timer"); t.setDaemon(true); t }
  })

  private def onFX(f: => Unit): Unit = Platform.runLater(() => inScheduler(f))

  /** Fires once, on the JavaFX thread, after t. */
  def in(t: Time): EventLike[Unit] = new EventLike[Unit] {
    def subscribe(f: Unit => Unit): Subscription = {
      @volatile var cancelled = false
      val future = timer.schedule((() => onFX(if (!cancelled) f(()))): Runnable, math.max(0L, t.nanos), TimeUnit.NANOSECONDS)
      Disposer { cancelled = true; future.cancel(false) }
    }
  }

  /** Fires every t, on the JavaFX thread. */
  def every(t: Time): EventLike[Unit] = new EventLike[Unit] {
    def subscribe(f: Unit => Unit): Subscription = {
      @volatile var cancelled = false
      val period = math.max(1000000L, t.nanos)
      val future = timer.scheduleAtFixedRate((() => onFX(if (!cancelled) f(()))): Runnable, period, period, TimeUnit.NANOSECONDS)
      Disposer { cancelled = true; future.cancel(false) }
    }
  }

  private def frames(once: Boolean): EventLike[Unit] = new EventLike[Unit] {
    def subscribe(f: Unit => Unit): Subscription = {
      @volatile var cancelled = false
      var animationTimer: AnimationTimer = null
      def start(): Unit = if (!cancelled) {
        animationTimer = new AnimationTimer {
          def handle(now: Long): Unit = {
            if (once) stop()
            if (!cancelled) inScheduler(f(()))
          }
        }
        animationTimer.start()
      }
      if (isApplicationThread) start() else Platform.runLater(() => start())
      Disposer { cancelled = true; if (animationTimer != null) animationTimer.stop() }
    }
  }

  /** Fires once at the next frame. */
  def nextFrame: EventLike[Unit] = frames(once = true)

  /** Fires at every frame. */
  def everyFrame: EventLike[Unit] = frames(once = false)

  /** Runs f at the next frame on the JavaFX thread. */
  def runAsAnimation(f: => Any): Unit = { Reactive.withDetectDisposer(DefaultDetectDisposer)(nextFrame --> { f; () }); () }

  /** The time of the current frame: it stays the same within one frame on the JavaFX thread. */
  @volatile private var frameTime: Time = new Time(0L)
  private var frameClock: AnimationTimer = null

  def systemTime(): Time = new Time(System.currentTimeMillis() * 1000000L + System.nanoTime() % 1000000L)

  def time(): Time = {
    if (!isApplicationThread) systemTime()
    else {
      if (frameClock == null) {
        frameClock = new AnimationTimer {
          def handle(now: Long): Unit = frameTime = systemTime()
        }
        frameClock.start()
        frameTime = systemTime()
      }
      frameTime
    }
  }

  /** Runs f on a background thread; the future completes on the JavaFX thread. */
  object FXFuture {
    def runBackground[T](f: () => T): Future[T] = {
      val p = Promise[T]()
      Future(f())(ExecutionContext.global).onComplete(r => onFX(p.complete(r)))(ExecutionContext.global)
      p.future
    }
  }

  /** Runs callbacks on the JavaFX thread. */
  val fxExecutionContext: ExecutionContext = new ExecutionContext {
    def execute(r: Runnable): Unit = if (isApplicationThread) r.run() else onFX(r.run())
    def reportFailure(t: Throwable): Unit = t.printStackTrace()
  }

  /** When set, a garbage collection is forced at that interval. */
  private var gcTimer: Disposer = null
  def forcedGC: Option[Time] = forcedGCValue
  private var forcedGCValue: Option[Time] = None
  def forcedGC_=(v: Option[Time]): Unit = {
    forcedGCValue = v
    if (gcTimer != null) gcTimer.dispose()
    gcTimer = v.map(t => Reactive.withDetectDisposer(DefaultDetectDisposer)(every(t) --> { System.gc() })).orNull
  }

  def sleep(t: Time): Unit = Thread.sleep(t.nanos / 1000000L, (t.nanos % 1000000L).toInt)
}
