/*
 * Stand-in for the reactive UI library the project is written in (its maker's, not served by any
 * registry). Written from this project's callers alone: bindables with dependency tracking,
 * reactions, disposal scopes and event streams. Bindings propagate synchronously on the calling
 * thread; a reaction to a change made while the scheduler runs on the JavaFX thread waits for the
 * scheduler's end and then runs once, with the newest value.
 */
package simplefx

import javafx.beans.value.{ChangeListener, ObservableValue, WritableValue}
import javafx.collections.{ListChangeListener, ObservableList}

import scala.jdk.CollectionConverters._
import scala.language.implicitConversions

trait Disposer {
  def dispose(): Unit
}

object Disposer {
  def apply(f: => Any): Subscription = new Subscription {
    private var done = false
    def dispose(): Unit = if (!done) { done = true; f }
  }
}

/** What reacting hands back: it stops the reaction; as the last statement of a block it is dropped. */
trait Subscription extends Disposer

object Subscription {
  implicit def subscriptionToUnit(s: Subscription): Unit = ()
}

/** A disposer that its source holds for as long as it matters: a scope holds it weakly. */
trait WeakScoped extends Disposer

/** Collects the disposers created while it is the current scope. */
trait DetectDisposer {
  def add(d: Disposer): Unit
}

object DefaultDetectDisposer extends DetectDisposer {
  def add(d: Disposer): Unit = ()
}

class ScopeDisposer extends DetectDisposer with Disposer {
  /** Disposers, and weak references to the WeakScoped ones, so a scope keeps no source alive. */
  private var disposers = List.empty[AnyRef]
  private var count = 0
  private var purgeAt = 64
  private var disposed = false
  def add(d: Disposer): Unit = if (disposed) d.dispose() else {
    disposers ::= (d match { case w: WeakScoped => new java.lang.ref.WeakReference(w); case _ => d })
    count += 1
    if (count > purgeAt) {
      disposers = disposers.filter { case r: java.lang.ref.WeakReference[_] => r.get != null; case _ => true }
      count = disposers.size
      purgeAt = 2 * count + 64
    }
  }
  def dispose(): Unit = if (!disposed) {
    disposed = true
    val ds = disposers
    disposers = Nil
    ds.foreach {
      case r: java.lang.ref.WeakReference[_] => if (r.get != null) r.get.asInstanceOf[Disposer].dispose()
      case d: Disposer => d.dispose()
    }
  }
}

/** Receives the bindables read while it is the current getter. */
trait BindableGetter {
  def read(b: ROBindable[_]): Unit
}

object DefaultBindableGetter extends BindableGetter {
  def read(b: ROBindable[_]): Unit = ()
}

class CollectingGetter extends BindableGetter {
  val read = new java.util.LinkedHashSet[ROBindable[_]]()
  def read(b: ROBindable[_]): Unit = read.add(b)
}

case class BindableName(name: String)

object Reactive {
  private[simplefx] var getter: BindableGetter = DefaultBindableGetter
  private[simplefx] var scope: DetectDisposer = DefaultDetectDisposer

  def withGetter[T](g: BindableGetter)(f: => T): T = {
    val old = getter
    getter = g
    try f finally getter = old
  }

  def withDetectDisposer[T](d: DetectDisposer)(f: => T): T = {
    val old = scope
    scope = d
    try f finally scope = old
  }

  /** Runs f outside of any binding and scope: what a listener creates belongs to no run of another. */
  def outside[T](f: => T): T = withGetter(DefaultBindableGetter)(withDetectDisposer(DefaultDetectDisposer)(f))

  /** Registers a disposer with the current scope and hands it back. */
  def register(d: Subscription): Subscription = { scope.add(d); d }

  /** Evaluates f, collecting what it reads. */
  def track[T](f: => T): (T, List[ROBindable[_]]) = {
    val g = new CollectingGetter
    val r = withGetter(g)(f)
    (r, g.read.asScala.toList)
  }

  /**
   * Runs f now and again whenever something it read changes. Each run has its own scope, disposed
   * before the next run and on disposal.
   */
  def autorun(f: => Any): Subscription = {
    var subs = List.empty[Disposer]
    var runScope: ScopeDisposer = null
    var disposed = false
    var running = false
    var again = false
    def run(): Unit = if (!disposed) {
      if (running) again = true
      else {
        running = true
        try {
          do {
            again = false
            subs.foreach(_.dispose())
            if (runScope != null) runScope.dispose()
            runScope = new ScopeDisposer
            val (_, deps) = withDetectDisposer(runScope)(track(f))
            subs = deps.map(_.subscribe(() => run()))
          } while (again && !disposed)
        } finally running = false
      }
    }
    run()
    register(Disposer {
      disposed = true
      subs.foreach(_.dispose())
      if (runScope != null) runScope.dispose()
    })
  }
}

/** A reaction that takes the value: a function literal becomes one, and so does a function value. */
abstract class Reaction[-T] {
  def apply(t: T): Unit
}
object Reaction {
  implicit def fromFunction[T](f: T => Unit): Reaction[T] = new Reaction[T] { def apply(t: T): Unit = f(t) }
  /** A block run on each event; it also makes the block form the choice where both forms would fit. */
  implicit def fromBlock(f: => Unit): Reaction[Any] = new Reaction[Any] { def apply(t: Any): Unit = f }
}

/** Something that can be subscribed to: a value that changes or a stream of events. */
trait EventLike[+T] {
  /** Calls f with each event; the returned disposer stops that. */
  def subscribe(f: T => Unit): Subscription

  def -->(f: Reaction[T]): Subscription = Reactive.register(subscribe(f(_)))
  /** A block, run on each event. */
  def -->(f: => Unit): Subscription = this --> ((_: T) => f)
  def -->(f: => Unit, name: String): Subscription = this --> f

  /** Runs f for each event inside a scope that is disposed with the next event. */
  def ==>(f: Reaction[T]): Subscription = {
    var runScope = new ScopeDisposer
    val d = subscribe { v =>
      runScope.dispose()
      runScope = new ScopeDisposer
      Reactive.withDetectDisposer(runScope)(f(v))
    }
    Reactive.register(Disposer { d.dispose(); runScope.dispose() })
  }
  def ==>(f: => Unit): Subscription = this ==> ((_: T) => f)
}

class EventEmitter[T] extends EventLike[T] {
  private var listeners = Vector.empty[T => Unit]
  def subscribe(f: T => Unit): Subscription = {
    listeners :+= f
    Disposer { listeners = listeners.filterNot(_ eq f) }
  }
  def emit(x: T): Unit = Reactive.outside(listeners.foreach(_(x)))
}

/**
 * A value that can be read with dependency tracking and listened to. Listeners are called after
 * each change of the value.
 */
abstract class ROBindable[+T] extends EventLike[T] {

  /** A listener; it is its own disposer, held by this bindable while it listens. */
  private[simplefx] final class Listener(val f: () => Unit) extends Subscription with WeakScoped {
    var live = true
    def dispose(): Unit = if (live) {
      live = false
      listeners = listeners.filterNot(_ eq this)
      if (listeners.isEmpty) lastListenerRemoved()
    }
  }
  private var listeners = Vector.empty[Listener]

  def getSilent(): T
  def get(): T = { Reactive.getter.read(this); getSilent() }
  def apply(): T = get()
  def v: T = get()

  protected def firstListenerAdded(): Unit = ()
  protected def lastListenerRemoved(): Unit = ()

  private[simplefx] def subscribe(f: () => Unit): Listener = {
    if (listeners.isEmpty) firstListenerAdded()
    val l = new Listener(f)
    listeners :+= l
    l
  }
  protected def fireChanged(): Unit = Reactive.outside(listeners.foreach(l => if (l.live) l.f()))

  /** Calls f with each later value; while the scheduler runs, once at its end with the newest. */
  private def reaction(f: Reaction[T]): Subscription = {
    var queued = false
    lazy val l: Listener = subscribe { () =>
      if (!Scheduling.deferring) f(getSilent())
      else if (!queued) {
        queued = true
        Scheduling.atEnd { queued = false; if (l.live) f(getSilent()) }
      }
    }
    l
  }

  /** Listens to changes only. */
  def subscribe(f: T => Unit): Subscription = subscribe(() => f(getSilent()))

  /** Called with the current value now and with every later value. */
  override def -->(f: Reaction[T]): Subscription = {
    val d = reaction(f)
    f(getSilent())
    Reactive.register(d)
  }

  /** Called with every later value only. */
  def -->*(f: Reaction[T]): Subscription = Reactive.register(reaction(f))
  def -->*(f: => Unit): Subscription = this -->* ((_: T) => f)

  /** Runs f with the current and every later value, each run in its own scope. */
  override def ==>(f: Reaction[T]): Subscription = {
    var runScope = new ScopeDisposer
    def run(v: T): Unit = {
      runScope.dispose()
      runScope = new ScopeDisposer
      Reactive.withDetectDisposer(runScope)(f(v))
    }
    val d = subscribe(run _)
    run(getSilent())
    Reactive.register(Disposer { d.dispose(); runScope.dispose() })
  }

  def toROB: ROBindable[T] = this

  override def toString: String = s"Bindable(${getSilent()})"
}

/** A bindable that can be written and bound to an expression. */
abstract class Bindable[T] extends ROBindable[T] {
  type tt = T
  protected def write(v: T): Unit

  private var binding: Subscription = null

  def set(v: T): Unit = write(v)
  def set(v: T, name: String): Unit = write(v)
  def update(v: T): Unit = write(v)
  def :=(v: T): Unit = write(v)
  def <<=(v: T): this.type = { write(v); this }

  /** Keeps this bindable equal to expr, re-evaluated whenever what it reads changes. */
  def <--(expr: => T): Subscription = {
    if (binding != null) binding.dispose()
    binding = Reactive.withDetectDisposer(DefaultDetectDisposer)(Reactive.autorun(write(expr)))
    binding
  }
  def <--(f: () => T)(implicit d: DummyImplicit): Subscription = this <-- f()
  def <<--(expr: => T): this.type = { this <-- expr; this }

  /** Adds an element to a bindable list; the current scope's end takes it out again. */
  def <++[A](x: A)(implicit ev: List[A] =:= T): Unit = {
    val l = getSilent().asInstanceOf[List[A]]
    if (!l.contains(x)) write(ev(l :+ x))
    Reactive.register(Disposer {
      val now = getSilent().asInstanceOf[List[A]]
      if (now.contains(x)) write(ev(now.filterNot(_ == x)))
    })
  }

  def toBindable: Bindable[T] = this
}

/** A plain variable. */
class VarBindable[T](init: T) extends Bindable[T] {
  private var value = init
  def getSilent(): T = value
  protected def write(v: T): Unit = if (value != v) { value = v; fireChanged() }
}

/** A bindable over a JavaFX observable value, converting between the two value types. */
class FXBindable[A, T](val observable: ObservableValue[A], to: A => T, from: T => A) extends Bindable[T] {
  private val listener: ChangeListener[A] = (_, _, _) => fireChanged()
  def getSilent(): T = to(observable.getValue)
  protected def write(v: T): Unit = observable match {
    case w: WritableValue[A @unchecked] => w.setValue(from(v))
    case _ => throw new UnsupportedOperationException("read-only: " + observable)
  }
  override protected def firstListenerAdded(): Unit = observable.addListener(listener)
  override protected def lastListenerRemoved(): Unit = observable.removeListener(listener)
}

/** A bindable over an observable list, seen as an immutable list. */
class FXListBindable[T](val list: ObservableList[T]) extends Bindable[List[T]] {
  private val listener: ListChangeListener[T] = _ => fireChanged()
  def getSilent(): List[T] = list.asScala.toList
  protected def write(v: List[T]): Unit = if (getSilent() != v) list.setAll(v.asJava)
  override protected def firstListenerAdded(): Unit = list.addListener(listener)
  override protected def lastListenerRemoved(): Unit = list.removeListener(listener)
}

/** Follows whichever bindable expr yields; writes go to that bindable. */
class ProxyBindable[T](expr: => ROBindable[T]) extends Bindable[T] {
  private val inner = new VarBindable[T](null.asInstanceOf[T])
  Reactive.withDetectDisposer(DefaultDetectDisposer)(Reactive.autorun(inner.set(expr.get)))
  inner.subscribe(() => fireChanged())
  def getSilent(): T = inner.getSilent()
  protected def write(v: T): Unit = Reactive.withGetter(DefaultBindableGetter)(expr) match {
    case b: Bindable[T @unchecked] => b.set(v)
    case other => throw new UnsupportedOperationException("read-only: " + other)
  }
}

/** A bindable seen through a conversion both ways. */
class MappedBindable[A, B](source: Bindable[A], to: A => B, from: B => A) extends Bindable[B] {
  private var sub: Disposer = null
  def getSilent(): B = to(source.getSilent())
  protected def write(v: B): Unit = source.set(from(v))
  override protected def firstListenerAdded(): Unit = sub = source.subscribe(() => fireChanged())
  override protected def lastListenerRemoved(): Unit = sub.dispose()
}

/** Two bindables as one value, e.g. width and height as wh. */
class PairBindable[A, B](a: Bindable[A], b: Bindable[B]) extends Bindable[(A, B)] {
  private var subs = List.empty[Disposer]
  def getSilent(): (A, B) = (a.getSilent(), b.getSilent())
  protected def write(v: (A, B)): Unit = { a.set(v._1); b.set(v._2) }
  override protected def firstListenerAdded(): Unit = subs = List(a, b).map(_.subscribe(() => fireChanged()))
  override protected def lastListenerRemoved(): Unit = subs.foreach(_.dispose())
}

/** Three bindables as one value, e.g. x, y and z as xyz. */
class TripleBindable[A, B, C](a: Bindable[A], b: Bindable[B], c: Bindable[C]) extends Bindable[(A, B, C)] {
  private var subs = List.empty[Disposer]
  def getSilent(): (A, B, C) = (a.getSilent(), b.getSilent(), c.getSilent())
  protected def write(v: (A, B, C)): Unit = { a.set(v._1); b.set(v._2); c.set(v._3) }
  override protected def firstListenerAdded(): Unit = subs = List(a, b, c).map(_.subscribe(() => fireChanged()))
  override protected def lastListenerRemoved(): Unit = subs.foreach(_.dispose())
}

object FXBindable {
  /** Compares observables by identity (lists compare by content); a bindable keeps its key alive. */
  private final class Key(o: AnyRef) {
    val ref = new java.lang.ref.WeakReference[AnyRef](o)
    private val hash = System.identityHashCode(o)
    override def hashCode: Int = hash
    override def equals(other: Any): Boolean = other match {
      case k: Key => (k eq this) || (k.ref.get != null && (k.ref.get eq ref.get))
      case _ => false
    }
  }
  private val cache = new java.util.WeakHashMap[Key, java.lang.ref.WeakReference[Bindable[_]]]()
  private val keys = new java.util.WeakHashMap[Bindable[_], Key]()

  /** One bindable per observable, so listeners and identities are shared. */
  def memo[B <: Bindable[_]](o: AnyRef)(make: => B): B = cache.synchronized {
    val probe = new Key(o)
    val ref = cache.get(probe)
    val existing = if (ref == null) null else ref.get
    if (existing != null) existing.asInstanceOf[B]
    else {
      val b = make
      cache.put(probe, new java.lang.ref.WeakReference[Bindable[_]](b))
      keys.put(b, probe)
      b
    }
  }

  def apply[T](o: ObservableValue[T]): Bindable[T] = memo(o)(new FXBindable[T, T](o, identity, identity))
  def double(o: ObservableValue[Number]): Bindable[Double] =
    memo(o)(new FXBindable[Number, Double](o, n => if (n == null) 0.0 else n.doubleValue, d => d))
  def int(o: ObservableValue[Number]): Bindable[Int] =
    memo(o)(new FXBindable[Number, Int](o, n => if (n == null) 0 else n.intValue, i => i))
  def long(o: ObservableValue[Number]): Bindable[Long] =
    memo(o)(new FXBindable[Number, Long](o, n => if (n == null) 0L else n.longValue, l => l))
  def boolean(o: ObservableValue[java.lang.Boolean]): Bindable[Boolean] =
    memo(o)(new FXBindable[java.lang.Boolean, Boolean](o, b => b != null && b.booleanValue, b => b))
  def list[T](l: ObservableList[T]): Bindable[List[T]] = memo(l)(new FXListBindable[T](l))

  /** Counts the changes of a transform. */
  def transformChanges(t: javafx.scene.transform.Transform): Bindable[Int] = memo(t) {
    val count = new VarBindable[Int](0)
    t.addEventHandler(javafx.scene.transform.TransformChangedEvent.TRANSFORM_CHANGED,
      (_: javafx.scene.transform.TransformChangedEvent) => count.set(count.getSilent() + 1))
    count
  }
}
