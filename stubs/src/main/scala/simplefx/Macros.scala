/*
 * Stand-in for the reactive UI library's macro annotations (its maker's, not served). They expand
 * as the hand-expanded members in this project show: a bindable `xBindable` with the getter `x`
 * and the setter `x_=` for `@Bind`/`@bindable`, and an extension class with a memoized conversion
 * `toX` for `@Extend`/`@extension`.
 */
package simplefx

import scala.reflect.macros.whitebox

object Macros {

  def bind(c: whitebox.Context)(annottees: c.Expr[Any]*): c.Expr[Any] = expandBind(c)(annottees, getter = false)

  def bindGetter(c: whitebox.Context)(annottees: c.Expr[Any]*): c.Expr[Any] = expandBind(c)(annottees, getter = true)

  /**
   * `getter = false`: the right-hand side is the initial value, or the bindable itself when it is
   * one. `getter = true`: the right-hand side is bound with `<--`.
   */
  private def expandBind(c: whitebox.Context)(annottees: Seq[c.Expr[Any]], getter: Boolean): c.Expr[Any] = {
    import c.universe._
    annottees.map(_.tree).toList match {
      case ValDef(mods, name, tpt, rhs) :: Nil =>
        val kept = Seq(Flag.PRIVATE, Flag.PROTECTED, Flag.OVERRIDE, Flag.FINAL).filter(mods.hasFlag)
        val flags = kept.foldLeft(NoFlags)(_ | _)
        val m = Modifiers(flags, mods.privateWithin, Nil)
        val lazyMods = Modifiers(flags | Flag.LAZY, mods.privateWithin, Nil)
        val bindableName = TermName(name.decodedName.toString + "Bindable")
        val setterName = TermName(name.decodedName.toString + "_=").encodedName.toTermName
        val core = q"_root_.simplefx.core"
        val init =
          if (getter) { if (tpt.isEmpty) q"$core.<--($rhs)" else q"$core.<--[$tpt]($rhs)" }
          else { if (tpt.isEmpty) q"$core.bindRHS($rhs)" else q"$core.bindRHS[$tpt]($rhs)" }
        val wrapped = q"$core.withGetter($core.DefaultBindableGetter)($core.withDetectDisposer($core.DefaultDetectDisposer)($init))"
        val bindableDef =
          if (tpt.isEmpty) q"$lazyMods val $bindableName = $wrapped"
          else q"$lazyMods val $bindableName: _root_.simplefx.Bindable[$tpt] = $wrapped"
        val getterDef =
          if (tpt.isEmpty) q"$m def $name = $bindableName.v"
          else q"$m def $name: $tpt = $bindableName.v"
        val setterDef = q"$m def $setterName(value: $bindableName.tt): Unit = $bindableName.set(value)"
        c.Expr[Any](q"$bindableDef; $getterDef; $setterDef")
      case other =>
        c.abort(c.enclosingPosition, "@Bind applies to a val or var, not to " + other.map(_.getClass.getSimpleName))
    }
  }

  /**
   * `@Extend final class X(x: T) { ... }` keeps the class, adds `extended` (x itself) to it and adds
   * beside it `implicit def toX(x: T): X`, which creates one X per object and keeps it in the
   * object's extension map (where X puts itself as it starts).
   */
  def extend(c: whitebox.Context)(annottees: c.Expr[Any]*): c.Expr[Any] = {
    import c.universe._
    annottees.map(_.tree).toList match {
      case ClassDef(mods, name, tparams, Template(parents, self, body)) :: rest =>
        val ctor = body.collectFirst { case d @ DefDef(_, termNames.CONSTRUCTOR, _, List(List(p)), _, _) => p }
          .getOrElse(c.abort(c.enclosingPosition, "@Extend needs a class with one constructor parameter"))
        val paramName = ctor.name
        val paramType = ctor.tpt
        val hasExtended = body.exists { case d: DefDef => d.name == TermName("extended"); case _ => false }
        val extendedDef = q"private def extended: $paramType = $paramName"
        val marker = TermName("extensionMarker" + name.decodedName.toString)
        val conv = TermName("to" + name.decodedName.toString)
        val core = q"_root_.simplefx.core"
        // The extension registers itself before its body runs, so that what the body does on x
        // finds this extension instead of creating another.
        val register = q"$core.extensionMapOf($paramName).put($marker, this)"
        val ctorIndex = body.indexWhere { case d: DefDef => d.name == termNames.CONSTRUCTOR; case _ => false }
        val (head, rest0) = body.splitAt(ctorIndex + 1)
        val newBody = head ++ (register :: rest0) ++ (if (hasExtended) Nil else List(extendedDef))
        val cls = ClassDef(mods, name, tparams, Template(parents, self, newBody))
        c.Expr[Any](q"""
          $cls
          ..$rest
          private final val $marker: AnyRef = new AnyRef
          implicit final def $conv(fresh: $paramType): $name = {
            val map = $core.extensionMapOf(fresh)
            val existing = map.get($marker)
            if (existing != null) existing.asInstanceOf[$name]
            else {
              val extension = $core.withGetter($core.DefaultBindableGetter)($core.withDetectDisposer($core.DefaultDetectDisposer)(new $name(fresh)))
              map.put($marker, extension)
              extension
            }
          }
        """)
      case other =>
        c.abort(c.enclosingPosition, "@Extend applies to a class")
    }
  }
}
