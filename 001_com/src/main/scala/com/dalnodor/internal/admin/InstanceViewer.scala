/*
 * Holds one row of instance details for an admin table, exposing each constructor value through a
 * get-prefixed method; the values stay fixed once the row is built.
 */
package com.dalnodor.internal.admin

import com.dalnodor.internal.stats.InstanceState
import simplefx.all._
import simplefx.core.Time

class TableData(appName: String,
                id: String,
                start: Time,
                end: Time,
                state: InstanceState,
                viewCount: Int,
                button: Button) {
  def getAppName = appName
  def getId = id
  def getStart = start
  def getEnd = end
  def getState = state
  def getViewCount = viewCount
  def getButton = button
}
