/*
 * Stand-in for the reactive UI library's entry point `simplefx.core` (its maker's, not served),
 * which `simplefx.all` names too. Written from this project's callers alone.
 */
package simplefx

import javafx.beans.value.ObservableValue
import javafx.collections.ObservableList
import simplefx.cores.statics.TimeImport

object core extends FXSurface {

  object BindableBuilder {
    def <<=[T](v: T): Bindable[T] = new VarBindable[T](v)
    def <<--[T](expr: => T): Bindable[T] = `<--`(expr)
  }

  // ---- types
  type Bindable[T] = simplefx.Bindable[T]
  type B[T] = simplefx.Bindable[T]
  type ROBindable[T] = simplefx.ROBindable[T]
  type ROB[T] = simplefx.ROBindable[T]
  type IBindable[T] = simplefx.Bindable[T]
  type IROBindable[T] = simplefx.ROBindable[T]
  type Disposer = simplefx.Disposer
  type Subscription = simplefx.Subscription
  implicit def futureToUnit(f: scala.concurrent.Future[_]): Unit = ()
  type EventLike[T] = simplefx.EventLike[T]
  type EventS[T] = simplefx.EventLike[T]
  type IEventEmitter[T] = simplefx.EventEmitter[T]
  type BindableName = simplefx.BindableName
  val BindableName = simplefx.BindableName
  type Time = TimeImport.Time
  type Double2 = (Double, Double)
  val DefaultBindableGetter = simplefx.DefaultBindableGetter
  val DefaultDetectDisposer = simplefx.DefaultDetectDisposer

  implicit object coreIsImported

  // ---- bindables
  def `:=`[T](v: T): Bindable[T] = new VarBindable[T](v)
  def `<--`[T](expr: => T): Bindable[T] = {
    val b = new VarBindable[T](null.asInstanceOf[T])
    b <-- expr
    b
  }
  /** Follows the bindable that expr yields; writes go to it. */
  def <*>[T](expr: => ROBindable[T]): Bindable[T] = new ProxyBindable[T](expr)
  def unwrapROB[T](expr: => ROBindable[T]): ROBindable[T] = new ProxyBindable[T](expr)
  /** What `@Bind` makes of its right-hand side: a bindable stays itself, a value becomes one. */
  def bindRHS[T](b: ROBindable[T]): Bindable[T] = b match {
    case b: simplefx.Bindable[T @unchecked] => b
    case ro => <*>(ro)
  }
  def bindRHS[T](v: T): Bindable[T] = new VarBindable[T](v)
  def bindRHS[T](v: Null): Bindable[T] = new VarBindable[T](null.asInstanceOf[T])

  /** Creates x outside of any binding and scope, so nothing around it owns what it creates. */
  def <<[T](x: => T): T = withGetter(DefaultBindableGetter)(withDetectDisposer(DefaultDetectDisposer)(x))
  /** A read-only bindable of the value of f. */
  def IROB[T](f: => T): ROBindable[T] = `<--`(f)
  type IROB[T] = simplefx.ROBindable[T]
  def withGetter[T](g: BindableGetter)(f: => T): T = Reactive.withGetter(g)(f)
  def withDetectDisposer[T](d: DetectDisposer)(f: => T): T = Reactive.withDetectDisposer(d)(f)

  /** The value x had when it was last read, as seen by the binding reading it. */
  def prev[T](x: => T): T = x

  // ---- reactions
  class When(cond: => Boolean) {
    private lazy val b = Reactive.withDetectDisposer(DefaultDetectDisposer)(`<--`(cond))
    /** Runs f each time cond turns true; what f creates is disposed when cond turns false. */
    def ==>(f: => Any): Subscription = b ==> { (v: Boolean) => if (v) f }
    def apply(f: => Any): Subscription = this ==> f
    /** Runs f each time cond turns true. */
    def -->(f: => Any): Subscription = b --> { (v: Boolean) => if (v) f }
  }
  def when(cond: => Boolean): When = new When(cond)

  class OnceWhen(cond: => Boolean) {
    /** Runs f once, as soon as cond is true, in the scope this was called in. */
    def -->(f: => Any): Subscription = {
      val outer = Reactive.scope
      var done = false
      var d: Subscription = null
      d = Reactive.autorun {
        if (!done && cond) {
          done = true
          Reactive.withGetter(DefaultBindableGetter)(Reactive.withDetectDisposer(outer)(f))
          if (d != null) d.dispose()
        }
      }
      if (done) d.dispose()
      d
    }
  }
  def onceWhen(cond: => Boolean): OnceWhen = new OnceWhen(cond)

  /**
   * Runs f once the current update is done (at the end of the running scheduler, else after the
   * running JavaFX task), and again whenever something it read changes.
   */
  def updated(f: => Any): Subscription = {
    var disposed = false
    var run: Disposer = null
    val d = Reactive.register(Disposer { disposed = true; if (run != null) run.dispose() })
    def start(): Unit =
      if (!disposed) run = Reactive.withDetectDisposer(DefaultDetectDisposer)(Scheduling.inScheduler(Reactive.autorun(f)))
    if (Scheduling.deferring) Scheduling.atEnd(start()) else javafx.application.Platform.runLater(() => start())
    d
  }

  /** Runs f when the current scope is disposed. */
  def onDispose(f: => Any): Subscription = Reactive.register(Disposer(f))
  def DetectedDisposer(f: => Any): Subscription = onDispose(f)

  def createEventEmitter[T](): IEventEmitter[T] = new EventEmitter[T]

  // ---- time and scheduling
  val nanosecond: Time = TimeImport.nanosecond
  val millisecond: Time = TimeImport.millisecond
  val second: Time = TimeImport.second
  val minute: Time = TimeImport.minute
  val hour: Time = TimeImport.hour
  implicit def TimeDouble(x: Double): TimeImport.TimeDouble = new TimeImport.TimeDouble(x)
  implicit def TimeInt(x: Int): TimeImport.TimeInt = new TimeImport.TimeInt(x)
  implicit def TimeLong(x: Long): TimeImport.TimeLong = new TimeImport.TimeLong(x)
  /** `10.s --> {...}` runs the block once after that time. */
  implicit class TimeEvent(private val t: Time) {
    def -->(f: => Any): Subscription = Scheduling.in(t) --> { f; () }
  }

  def time(): Time = Scheduling.time()
  def systemTime(): Time = Scheduling.systemTime()
  def in(t: Time): EventLike[Unit] = Scheduling.in(t)
  def every(t: Time): EventLike[Unit] = Scheduling.every(t)
  def nextFrame: EventLike[Unit] = Scheduling.nextFrame
  def everyFrame: EventLike[Unit] = Scheduling.everyFrame
  def runAsAnimation(f: => Any): Unit = Scheduling.runAsAnimation(f)
  def inFX[T](f: => T): T = Scheduling.inFX(f)
  def runLater(f: => Unit): Unit = Scheduling.runLater(f)
  def isApplicationThread: Boolean = Scheduling.isApplicationThread
  def schedulerIsRunning: Boolean = Scheduling.running
  def tryStartSchedulerStart(): Boolean = Scheduling.tryStartSchedulerStart()
  def tryStartSchedulerStop(started: Boolean): Unit = Scheduling.tryStartSchedulerStop(started)
  def sleep(t: Time): Unit = Scheduling.sleep(t)
  val FXFuture = Scheduling.FXFuture
  implicit val fxExecutionContext: scala.concurrent.ExecutionContext = Scheduling.fxExecutionContext
  def forcedGC: Option[Time] = Scheduling.forcedGC
  def forcedGC_=(v: Option[Time]): Unit = Scheduling.forcedGC = v

  object ConfigLogger {
    /** Bindings evaluated for longer than this are logged. */
    var logBindingsAfter: Time = 999999 * hour
  }

  class CoreLogger {
    private val logger = org.slf4j.LoggerFactory.getLogger("simplefx")
    def logException(t: Throwable): Unit = logger.error("Exception in the JavaFX application: ", t)
  }
  private val coreLogger = new CoreLogger
  def getLogger(): CoreLogger = coreLogger

  // ---- conversions between JavaFX values and bindables
  implicit def booleanValueToBindable(p: ObservableValue[java.lang.Boolean]): Bindable[Boolean] = FXBindable.boolean(p)
  implicit def doubleValueToBindable(p: javafx.beans.value.ObservableDoubleValue): Bindable[Double] = FXBindable.double(p)
  implicit def intValueToBindable(p: javafx.beans.value.ObservableIntegerValue): Bindable[Int] = FXBindable.int(p)
  implicit def longValueToBindable(p: javafx.beans.value.ObservableLongValue): Bindable[Long] = FXBindable.long(p)
  implicit def objectValueToBindable[T](p: javafx.beans.value.ObservableObjectValue[T]): Bindable[T] = FXBindable(p)
  implicit def listToBindable[T](l: ObservableList[T]): Bindable[List[T]] = FXBindable.list(l)

  /** How `.toBindable` turns a value of type A into a bindable of T. */
  trait ToBindable[-A, T] { def apply(a: A): Bindable[T] }
  trait ToBindableLow {
    implicit def constant[T]: ToBindable[T, T] = v => new VarBindable[T](v)
  }
  trait ToBindableMid extends ToBindableLow {
    implicit def observable[T]: ToBindable[ObservableValue[T], T] = FXBindable(_)
  }
  object ToBindable extends ToBindableMid {
    implicit val boolean: ToBindable[javafx.beans.value.ObservableBooleanValue, Boolean] = FXBindable.boolean(_)
    implicit val double: ToBindable[javafx.beans.value.ObservableDoubleValue, Double] = FXBindable.double(_)
    implicit val int: ToBindable[javafx.beans.value.ObservableIntegerValue, Int] = FXBindable.int(_)
    implicit val long: ToBindable[javafx.beans.value.ObservableLongValue, Long] = FXBindable.long(_)
    implicit def list[T]: ToBindable[ObservableList[T], List[T]] = FXBindable.list(_)
  }
  implicit class ToBindableOps[A](private val a: A) {
    def toBindable[T](implicit c: ToBindable[A, T]): Bindable[T] = c(a)
  }

  // ---- tuples as vectors
  implicit class Double2Ops(private val a: (Double, Double)) {
    def +(b: (Double, Double)): (Double, Double) = (a._1 + b._1, a._2 + b._2)
    def -(b: (Double, Double)): (Double, Double) = (a._1 - b._1, a._2 - b._2)
    def *(d: Double): (Double, Double) = (a._1 * d, a._2 * d)
    def unary_- : (Double, Double) = (-a._1, -a._2)
    def x: Double = a._1
    def y: Double = a._2
  }
  /** b bounded by lo and hi, per component. */
  def minmax(lo: Double2, b: Double2, hi: Double2): Double2 =
    (math.min(math.max(b._1, lo._1), hi._1), math.min(math.max(b._2, lo._2), hi._2))
  /** The larger of each component. */
  def maxi(a: Double2, b: Double2): Double2 = (math.max(a._1, b._1), math.max(a._2, b._2))
  def average[T](xs: Seq[T])(implicit n: Numeric[T]): Double = if (xs.isEmpty) 0.0 else n.toDouble(xs.sum) / xs.size

  // ---- random values
  trait RandomGenerator[T] { def apply(r: java.util.Random): T }
  object RandomGenerator {
    implicit val randomInt: RandomGenerator[Int] = _.nextInt()
    implicit val randomLong: RandomGenerator[Long] = _.nextLong()
  }
  private val randomSource = new java.util.Random()
  def random[T](implicit g: RandomGenerator[T]): T = g(randomSource)

  // ---- extension maps: state kept per object
  trait allowsExtension {
    lazy val extensionMap: java.util.Map[AnyRef, AnyRef] = new java.util.HashMap[AnyRef, AnyRef]()
  }
  private val extensionKey = new AnyRef
  private def propertiesMap(props: javafx.collections.ObservableMap[AnyRef, AnyRef]): java.util.Map[AnyRef, AnyRef] = {
    val existing = props.get(extensionKey)
    if (existing != null) existing.asInstanceOf[java.util.Map[AnyRef, AnyRef]]
    else {
      val map = new java.util.HashMap[AnyRef, AnyRef]()
      props.put(extensionKey, map)
      map
    }
  }
  implicit class NodeAllowsExtension(x: javafx.scene.Node) { def extensionMap: java.util.Map[AnyRef, AnyRef] = propertiesMap(x.getProperties) }
  implicit class SceneAllowsExtension(x: javafx.scene.Scene) { def extensionMap: java.util.Map[AnyRef, AnyRef] = propertiesMap(x.getProperties) }
  implicit class WindowAllowsExtension(x: javafx.stage.Window) { def extensionMap: java.util.Map[AnyRef, AnyRef] = propertiesMap(x.getProperties) }
  /** The extension map of any object: its own where it has one, else one kept beside it. */
  def extensionMapOf(x: Any): java.util.Map[AnyRef, AnyRef] = x match {
    case n: javafx.scene.Node => n.extensionMap
    case s: javafx.scene.Scene => s.extensionMap
    case w: javafx.stage.Window => w.extensionMap
    case a: allowsExtension => a.extensionMap
    case other => simplefx.macros.Extension.mapOf(other.asInstanceOf[AnyRef])
  }
}
