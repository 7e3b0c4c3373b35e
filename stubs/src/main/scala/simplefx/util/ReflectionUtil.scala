/*
 * Stand-in for the reactive UI library's reflection helpers (its maker's, not served): dynamic
 * access to private fields and methods, and calls by class name. Written from the callers alone.
 */
package simplefx.util

import java.lang.reflect.{Field, InvocationTargetException, Method, Modifier}

import scala.language.{dynamics, implicitConversions}

class ReflectionUtil(loader: ClassLoader) {
  def loadClass(name: String): Class[_] = Class.forName(name, true, loader)

  /** A new instance of the named class, made with its no-argument constructor. */
  def callNew(className: String): AnyRef = {
    val c = loadClass(className).getDeclaredConstructor()
    c.setAccessible(true)
    ReflectionUtil.unwrap(c.newInstance().asInstanceOf[AnyRef])
  }

  /** Calls the named static method with the given arguments. */
  def callStatic(className: String, method: String, args: Any*): Any =
    ReflectionUtil.invoke(loadClass(className), null, method, args)
}

/** Holds the conversion of a reflected value to the type its caller expects, found through the type. */
object ReflectedValue {
  type Value <: AnyRef
  implicit def fromReflected[T](x: Value): T = x.asInstanceOf[T]
}

object ReflectionUtil {
  /**
   * What a dynamic access yields: the value itself, typed so that it can be cast, matched, reached
   * into again or converted to the type the caller expects.
   */
  type Reflected = ReflectedValue.Value

  /** Lets a type parameter that nothing determines default to D. */
  trait DefaultsTo[T, D]
  object DefaultsTo extends DefaultsToLow {
    implicit def default[D]: DefaultsTo[D, D] = null
  }
  trait DefaultsToLow {
    implicit def overrideDefault[T, D]: DefaultsTo[T, D] = null
  }

  private def unwrap[T](f: => T): T = try f catch { case e: InvocationTargetException => throw e.getCause }

  private def hierarchy(c: Class[_]): Iterator[Class[_]] = Iterator.iterate[Class[_]](c)(_.getSuperclass).takeWhile(_ != null)

  private def boxed(c: Class[_]): Class[_] = if (!c.isPrimitive) c else c match {
    case java.lang.Integer.TYPE => classOf[java.lang.Integer]
    case java.lang.Double.TYPE => classOf[java.lang.Double]
    case java.lang.Boolean.TYPE => classOf[java.lang.Boolean]
    case java.lang.Long.TYPE => classOf[java.lang.Long]
    case java.lang.Float.TYPE => classOf[java.lang.Float]
    case java.lang.Short.TYPE => classOf[java.lang.Short]
    case java.lang.Byte.TYPE => classOf[java.lang.Byte]
    case java.lang.Character.TYPE => classOf[java.lang.Character]
    case _ => classOf[java.lang.Void]
  }

  private def fits(m: Method, args: Seq[Any]): Boolean =
    m.getParameterCount == args.length && m.getParameterTypes.zip(args).forall {
      case (p, null) => !p.isPrimitive
      case (p, a) => boxed(p).isInstance(a)
    }

  def findMethod(c: Class[_], name: String, args: Seq[Any]): Method = {
    val candidates = hierarchy(c).flatMap(_.getDeclaredMethods.iterator).filter(m => m.getName == name && fits(m, args))
    if (!candidates.hasNext) throw new NoSuchMethodException(s"${c.getName}.$name with ${args.length} arguments")
    val m = candidates.next()
    m.setAccessible(true)
    m
  }

  /** All declared fields, with those that Java 12+ hides from getDeclaredFields (e.g. ClassLoader's). */
  private def declaredFields(c: Class[_]): Iterator[Field] = c.getDeclaredFields.iterator ++ {
    val all = classOf[Class[_]].getDeclaredMethod("getDeclaredFields0", java.lang.Boolean.TYPE)
    all.setAccessible(true)
    all.invoke(c, java.lang.Boolean.FALSE).asInstanceOf[Array[Field]].iterator
  }

  def findField(c: Class[_], name: String): Field = {
    val f = hierarchy(c).flatMap(declaredFields).find(_.getName == name)
      .getOrElse(throw new NoSuchFieldException(c.getName + "." + name))
    f.setAccessible(true)
    f
  }

  private lazy val unsafe: sun.misc.Unsafe = {
    val f = classOf[sun.misc.Unsafe].getDeclaredField("theUnsafe")
    f.setAccessible(true)
    f.get(null).asInstanceOf[sun.misc.Unsafe]
  }

  /** Sets a field of target, or a static one; Java 17 refuses Field.set on a static final field. */
  def setField(f: Field, target: Any, value: Any): Unit =
    if (!Modifier.isStatic(f.getModifiers)) f.set(target, value)
    else if (!Modifier.isFinal(f.getModifiers)) f.set(null, value)
    else unsafe.putObjectVolatile(unsafe.staticFieldBase(f), unsafe.staticFieldOffset(f), value)

  def invoke(c: Class[_], target: Any, name: String, args: Seq[Any]): Any =
    unwrap(findMethod(c, name, args).invoke(target, args.map(_.asInstanceOf[AnyRef]): _*))

  /** Sets the named static field of the named class. */
  def updateStatic(className: String, field: String, value: Any): Unit =
    setField(findField(Class.forName(className), field), null, value)

  /** Dynamic access to the fields and methods of target, whatever their visibility. */
  class Reflector(target: Any) extends Dynamic {
    private def cls = target.getClass
    def selectDynamic[T](name: String)(implicit d: DefaultsTo[T, Reflected]): T = {
      val f = findField(cls, name)
      f.get(if (Modifier.isStatic(f.getModifiers)) null else target).asInstanceOf[T]
    }
    def updateDynamic(name: String)(value: Any): Unit = {
      setField(findField(cls, name), target, value)
    }
    def applyDynamic(name: String)(args: Any*): Reflected =
      invoke(cls, target, name, args).asInstanceOf[Reflected]
  }

  implicit class HelperReflection(private val x: Any) {
    def useReflection(): Reflector = new Reflector(x)
  }
}
