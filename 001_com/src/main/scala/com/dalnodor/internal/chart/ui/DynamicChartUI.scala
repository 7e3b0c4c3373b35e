/*
 * Shared legend helpers: a 7-by-7 square filled with a series color, and a wrapping label styled
 * as chart text.
 */
package com.dalnodor.internal.chart.ui

import javafx.scene.control.Label
import javafx.scene.shape.Rectangle
import simplefx.all._

trait DynamicChartUI {
  def createColorIcon(color: Color): Rectangle = new Rectangle(7.0, 7.0) {
      this.fill = color
  }
      
  def createText(tex: String): Label = new Label {       
       this.text = tex       
       this.wrapText = true
       getStyleClass().add("chart-text")       
    }
}
