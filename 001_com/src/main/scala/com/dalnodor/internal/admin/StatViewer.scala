/*
 * Builds a JavaFX statistics window: a scrollable two-column grid of live charts for CPU/RAM, data
 * traffic, application and connection figures, instance counts and memory. Each chart gets its
 * series from MonitoredData and is passed the first entry of MonitoredData.dataModel.frequencies.
 * Running the object launches JavaFX with the StatViewer class, whose start method begins
 * sampling, mixes AppClass into a SimpleFXAppObject on the primary stage, and shows it.
 */
package com.dalnodor.internal.admin

import de.lanrodex.util.stat.ChartFactory
import simplefx.all._
import simplefx.application.impl.{SimpleFXAppFactory, SimpleFXAppObject, SimpleFXApplication}
import javafx.application.Application
import javafx.stage.Stage

import com.dalnodor.internal.chart.model.MonitoredData
import com.dalnodor.internal.config.Config

object StatViewer extends SimpleFXAppFactory with App {

  // As the App body this runs from main; launch blocks until the JavaFX application exits, and it
  // creates a StatViewer instance to call start.
  Application.launch(classOf[StatViewer])

  trait AppClass {
    // The self-type lets the scene assignment below reach the SimpleFXAppObject that this trait is
    // mixed into.
    self: SimpleFXAppObject =>

    val gridPane = new GridPane {
      getStyleClass.add("statviewer_background")

      setPadding(new Insets(10))
      setAlignment(Pos.CENTER)

      // Two equal halves; charts given a column span of 2 fill a whole row, the rest sit side by
      // side.
      getColumnConstraints.addAll(
        new ColumnConstraints { this.percentWidth = 50 },
        new ColumnConstraints { this.percentWidth = 50 }
      )
    }

    val scrollPane = new ScrollPane {
      this.content = gridPane
      this.fitToHeight = true
      this.fitToWidth = true
    }

    // CPU/RAM
    gridPane.add(
      ChartFactory.createDynamicAreaChart("CPU/RAM usage", stacked = false, MonitoredData.ramCpuSeries(), MonitoredData.dataModel.frequencies.head, subTitle = "in %", tooltip = "Overview of the server's CPU & RAM usage"), 0, 0, 2, 1
    )

    // Network
    gridPane.add(
      ChartFactory.createDynamicAreaChart("Data Usage", stacked = true, MonitoredData.dataUsageSeries.series, MonitoredData.dataModel.frequencies.head, subTitle = "in kB/s", tooltip = "Overview of the server's datatraffic"), 0, 1
    )
    gridPane.add(
      ChartFactory.createDynamicAreaChart("Application infos", stacked = false, MonitoredData.appsInfoSeries(), MonitoredData.dataModel.frequencies.head), 1, 1
    )
    // The arguments are column, row, column span and row span, so this chart covers both columns
    // of row 2.
    gridPane.add(
      ChartFactory.createDynamicLineChart("Connection infos", MonitoredData.frameJitterLatencySeries(), MonitoredData.dataModel.frequencies.head), 0, 2, 2, 1
    )


    // Instances
    gridPane.add(
      ChartFactory.createDynamicAreaChart("Total Instances", stacked = true, MonitoredData.instanceSeries.series, MonitoredData.dataModel.frequencies.head), 0, 3
    )
    gridPane.add(
      ChartFactory.createDynamicAreaChart("Instances", stacked = true, MonitoredData.instanceUserActiveSeries.series, MonitoredData.dataModel.frequencies.head, "currently used"), 1, 3
    )

    // Memory
    gridPane.add(
      ChartFactory.createDynamicAreaChart("Memory usage", stacked = false, MonitoredData.memorySeries(), MonitoredData.dataModel.frequencies.head, subTitle = "in kB", tooltip = "Overview of the server's heap and non-heap RAM usage"), 0, 4, 2, 1
    )


    // The scene is taller than the grid usually fits, so the scroll pane provides vertical
    // scrolling.
    scene = new Scene(scrollPane, 1200, 2100, Color.WHITE) {
      this.stylesheets = List(getClass.getResource("/charts.css").toExternalForm)
    }
  }

  /**
   * Unlike start, this places the content on a new Stage instead of the primary one.
   */
  def createApp: SimpleFXAppObject with AppClass = new SimpleFXAppObject(new Stage) with AppClass

}

class StatViewer extends Application with SimpleFXApplication {
  override def start(x: Stage): Unit = {
    // Samples this JVM's statistics when the viewer runs on its own; the server has started them already.
    MonitoredData.start(Config.JPRO.trackStatistics)
    val app = new SimpleFXAppObject(x) with StatViewer.AppClass
    if (app.showStage) x.show()
  }
}
