/*
 * Stand-in for the reactive UI library (its maker's, not served): `simplefx.all` is the same
 * object as `simplefx.core`, so both imports can stand side by side.
 */
package object simplefx {
  val all: core.type = core
}
