/*
 * Pickles any value by writing an int tag for its kind and then its payload; read dispatches on
 * the same tag to rebuild it. A Product is written as its class name, arity and fields. Reading a
 * Product rebuilds it through a cached maker: the singleton of a Scala object, or the public
 * constructor with the most parameters. The order of the cases in write matters, because the first
 * matching case decides the tag. ModelPickler connects the pair to boopickle, and the implicit
 * vals expose it for the protocol's root types.
 */
package p

import boopickle.{Pickler, PickleState, UnpickleState}
import p.Data._

/**
 * The picklers of the protocol. `wtoken` writes any value of the protocol model (a case class or
 * case object of p.Data and what it holds) with its class name and fields, so every Token and
 * message pickles without a pickler of its own.
 */
object Dataimports {

  /**
   * The ints that write puts before each value and read switches on; the two must agree, so every
   * tag needs a distinct number.
   */
  private object Tag {
    final val Null = 0; final val Int = 1; final val Long = 2; final val Double = 3; final val Boolean = 4
    final val String = 5; final val Float = 6; final val List = 7; final val Some = 8; final val None = 9
    final val Map = 10; final val Set = 11; final val Bytes = 12; final val Array = 13; final val Product = 14
    final val Vector = 15
  }

  /** Writes v, with a tag saying what it is. */
  def write(v: Any)(implicit state: PickleState): Unit = {
    val enc = state.enc
    v match {
      // Type patterns never match null, so null needs its own case and its own tag.
      case null => enc.writeInt(Tag.Null)
      case x: Int => enc.writeInt(Tag.Int).writeInt(x)
      case x: Long => enc.writeInt(Tag.Long).writeLong(x)
      case x: Double => enc.writeInt(Tag.Double).writeDouble(x)
      case x: Boolean => enc.writeInt(Tag.Boolean).writeInt(if (x) 1 else 0)
      case x: String => enc.writeInt(Tag.String).writeString(x)
      case x: Float => enc.writeInt(Tag.Float).writeFloat(x)
      // Must come before Array[_], so byte arrays get the compact byte-array encoding instead of
      // one tagged value per element.
      case x: Array[Byte] => enc.writeInt(Tag.Bytes).writeByteArray(x)
      case x: Array[_] => enc.writeInt(Tag.Array).writeInt(x.length); x.foreach(write)
      case x: List[_] => enc.writeInt(Tag.List).writeInt(x.length); x.foreach(write)
      case x: Vector[_] => enc.writeInt(Tag.Vector).writeInt(x.length); x.foreach(write)
      // Some, None and List's cons cells are Products, so they must match here first. In the
      // Product case, read accepts only class names starting with "p." or "scala.Tuple".
      case Some(x) => enc.writeInt(Tag.Some); write(x)
      case scala.None => enc.writeInt(Tag.None)
      case x: scala.collection.Map[_, _] => enc.writeInt(Tag.Map).writeInt(x.size); x.foreach { case (k, e) => write(k); write(e) }
      case x: scala.collection.Set[_] => enc.writeInt(Tag.Set).writeInt(x.size); x.foreach(write)
      case x: Product =>
        // For example, a two-field case class writes tag 14, its class name, 2, and then both
        // fields, each recursively tagged.
        enc.writeInt(Tag.Product).writeString(x.getClass.getName).writeInt(x.productArity)
        x.productIterator.foreach(write)
      case other => throw new IllegalArgumentException("Can't pickle " + other.getClass.getName)
    }
  }

  /**
   * Caches, per class name, the function that rebuilds an instance. It is a concurrent map, and
   * computeIfAbsent builds each entry once per name.
   */
  private val constructors = new java.util.concurrent.ConcurrentHashMap[String, Array[AnyRef] => AnyRef]()

  /**
   * Rejects names outside the "p." and "scala.Tuple" prefixes. A class with a public MODULE$ field
   * is a Scala object: its instance is returned for any arguments. Otherwise the field count read
   * must match the widest constructor, or newInstance throws.
   */
  private def constructor(className: String): Array[AnyRef] => AnyRef = constructors.computeIfAbsent(className, { name =>
    val c = Class.forName(name, true, getClass.getClassLoader)
    if (!name.startsWith("p.") && !name.startsWith("scala.Tuple")) throw new IllegalArgumentException("Not a protocol class: " + name)
    val module = c.getFields.find(_.getName == "MODULE$")
    module match {
      case Some(f) => val o = f.get(null); (_: Array[AnyRef]) => o
      case None =>
        val ctor = c.getConstructors.maxBy(_.getParameterCount)
        (args: Array[AnyRef]) => ctor.newInstance(args: _*).asInstanceOf[AnyRef]
    }
  })

  /** Reads what write wrote. */
  def read()(implicit state: UnpickleState): Any = {
    val dec = state.dec
    def n(): Int = dec.readInt
    dec.readInt match {
      case Tag.Null => null
      case Tag.Int => dec.readInt
      case Tag.Long => dec.readLong
      case Tag.Double => dec.readDouble
      case Tag.Boolean => dec.readInt == 1
      case Tag.String => dec.readString
      case Tag.Float => dec.readFloat
      case Tag.Bytes => dec.readByteArray()
      case Tag.Array =>
        val items = List.fill(n())(read())
        // Every element null or a Token (and so an empty array) gives Array[Token]; anything else
        // gives Array[Any].
        if (items.forall(x => x == null || x.isInstanceOf[Token])) items.map(_.asInstanceOf[Token]).toArray[Token] else items.toArray[Any]
      case Tag.List => List.fill(n())(read())
      case Tag.Vector => Vector.fill(n())(read())
      case Tag.Some => Some(read())
      case Tag.None => scala.None
      // Each pair reads its key before its value; when a key repeats, the later value wins, and
      // Set likewise drops duplicates.
      case Tag.Map => Map(List.fill(n())((read(), read())): _*)
      case Tag.Set => Set(List.fill(n())(read()): _*)
      case Tag.Product =>
        val make = constructor(dec.readString)
        make(Array.fill(n())(read().asInstanceOf[AnyRef]))
      case other => throw new IllegalArgumentException("Unknown pickle tag " + other)
    }
  }

  /** A pickler for any type of the protocol model, through write and read. */
  class ModelPickler[A] extends Pickler[A] {
    def pickle(obj: A)(implicit state: PickleState): Unit = write(obj)
    def unpickle(implicit state: UnpickleState): A = read().asInstanceOf[A]
  }

  /**
   * All four picklers share one generic encoding, so any Token or message type nested inside these
   * roots needs no pickler of its own.
   */
  implicit val wtoken: Pickler[Token] = new ModelPickler[Token]
  implicit val loadNodePickler: Pickler[LoadNode] = new ModelPickler[LoadNode]
  implicit val serverMessagePickler: Pickler[ServerMessage] = new ModelPickler[ServerMessage]
  implicit val clientMessagePickler: Pickler[Input.ClientMessage] = new ModelPickler[Input.ClientMessage]
}
