/*
 * Stand-in for the reactive UI library's members of JavaFX lights (its maker's, not served); they
 * are part of simplefx.core.
 */
package simplefx.scene.effect

object Light
