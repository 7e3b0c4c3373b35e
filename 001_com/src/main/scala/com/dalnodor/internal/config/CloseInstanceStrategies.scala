/*
 * Groups the three optional close strategy levels: short, medium and long.
 */
package com.dalnodor.internal.config

case class CloseInstanceStrategies(short: Option[CloseInstanceStrategy], medium: Option[CloseInstanceStrategy], long: Option[CloseInstanceStrategy])
