/*
 * Stand-in for the reactive UI library's macro annotations (its maker's, not served). They live in
 * package scala so that every file sees them whichever of simplefx.core and simplefx.all it
 * imports: with both imported, an annotation found through both is not expanded.
 */
package scala

import scala.annotation.StaticAnnotation
import scala.language.experimental.macros
import simplefx.Macros

class Bind extends StaticAnnotation { def macroTransform(annottees: Any*): Any = macro Macros.bind }
class bindable extends StaticAnnotation { def macroTransform(annottees: Any*): Any = macro Macros.bind }
object bindable {
  /** `bindable(1, "name") <<= v` makes a variable, `<<-- expr` a binding. */
  def apply[T](n: Int, name: String): simplefx.core.BindableBuilder.type = simplefx.core.BindableBuilder
  class getter extends StaticAnnotation { def macroTransform(annottees: Any*): Any = macro Macros.bindGetter }
}
class Extend extends StaticAnnotation { def macroTransform(annottees: Any*): Any = macro Macros.extend }
class extension extends StaticAnnotation { def macroTransform(annottees: Any*): Any = macro Macros.extend }
