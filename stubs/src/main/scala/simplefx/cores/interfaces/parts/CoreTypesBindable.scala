/*
 * Stand-in for the reactive UI library's bindable type names (its maker's, not served).
 */
package simplefx.cores.interfaces.parts

object CoreTypesBindable {
  type IROBindable[T] = simplefx.ROBindable[T]
  type IBindable[T] = simplefx.Bindable[T]
}
