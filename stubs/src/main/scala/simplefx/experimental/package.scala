/*
 * Stand-in for the reactive UI library's experimental part (its maker's, not served); what the
 * callers use of it is in simplefx.core.
 */
package simplefx

package object experimental
