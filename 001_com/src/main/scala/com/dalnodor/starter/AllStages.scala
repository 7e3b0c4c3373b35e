/*
 * Shows each open window of the program as a tab in a bottom-side tab pane inside a main window
 * titled "StageOverview". The object launches the Application, whose start builds the app object,
 * logs and rethrows any failure, and shows the stage if the app asks. Converting a Stage to
 * ExtStage creates one cached extension per stage, which adds that stage to a bindable list once
 * it is showing. That list maps to tabs bound into the tab pane, and a per-frame scan of the
 * showing windows performs those conversions.
 */
package com.dalnodor.starter

import simplefx.core._
import simplefx.all._
import simplefx.experimental._
import javafx.application.Application
import scala.collection.JavaConverters._
import com.dalnodor.webapi.StageView
import javafx.scene.Scene
import com.dalnodor.internal.jvmabstraction.API
import simplefx.application.impl.{SimpleFXAppObject, SimpleFXAppFactory, SimpleFXApplication}

class AllStages extends Application with SimpleFXApplication {

  override def start(x: Stage): Unit = {
    val app = try {
      val sched = tryStartSchedulerStart
      // The finally block stops the scheduler only if it was started, and does so even when
      // construction throws.
      try new SimpleFXAppObject(x) with AllStages.AppClass
      finally if (sched) tryStartSchedulerStop(sched)
    } catch {
      // The failure is logged and then rethrown, so a broken start still aborts.
      case e: Throwable =>
        getLogger.logException(e)
        throw e
    }
    if (app.showStage) x.show()
  }
}

object AllStages extends SimpleFXAppFactory with App {

  Application.launch(classOf[AllStages])

  trait AppClass { this: SimpleFXAppObject ⇒

    // requires the simplefx core import
    implicitly[coreIsImported.type]

    val MainStage = stage
    MainStage.title = "StageOverview"

    lazy val stagesToShowBindable: B[List[Stage]] = :=(List.empty[Stage])
    def stagesToShow: List[Stage] = stagesToShowBindable.v
    def stagesToShow_=(value: stagesToShowBindable.tt): Unit = stagesToShowBindable.set(value, "AllStages.scala:17")

    lazy val tabsBindable: ROB[List[Tab]] = <--(stagesToShow.map(_.tab)).toROB
    def tabs: List[Tab] = tabsBindable.v

    /**
     * Just an ExtensionMethod for [[Stage]]
     */
    final class ExtStage(x: Stage) {
      assert(x ne null)
      private def extended = x

      when(x.showing) ==> {
        stagesToShowBindable <++ x
      }

      // intentionally does nothing
      def activateWindow = {}

      lazy val tabBindable: ROB[Tab] = :=(new Tab {
        this.content = new StageView(x)
        // A null or blank title such as "  " gives the tab the text "stage".
        this.textBindable <-- (x.title match {
          case x if x != null && !x.trim.isEmpty => x
          case _ => "stage"
        })
      }).toROB
      def tab: Tab = tabBindable.v
    }

    private[this] final val extensionMarker = new Object
    /**
     * The extension is stored under a private marker, so each stage gets one ExtStage and
     * registers its showing handler only once.
     */
    implicit final def toExtStage(fresh: Stage): ExtStage = {
      val map = fresh.extensionMap
      map.get(extensionMarker) match {
        case null =>
          val ext = <<(new ExtStage(fresh))
          map.put(extensionMarker, ext)
          ext
        case v => v.asInstanceOf[ExtStage]
      }
    }

    lazy val tabPaneBindable: ROB[TabPane] = :=(new TabPane {
      this.side = Side.BOTTOM
      this.tabsBindable <-- AppClass.this.tabs
    }).toROB
    def tabPane: TabPane = tabPaneBindable.v

    // Calling activateWindow does nothing by itself, but the implicit conversion it forces
    // registers the stage. Windows sharing the main title are skipped.
    everyFrame --> {
      val openWindows = API.JVM.getAllWindows.asScala.toList.filter(_.showing)
      (openWindows foreach {
        case MainStage ⇒
        case stage: Stage if stage.title != MainStage.title ⇒
          stage.activateWindow
        case other ⇒
      })
    }

    scene = new Scene(tabPane, 500, 500)
    MainStage.show
  }
  def createApp = new SimpleFXAppObject(new Stage) with AppClass

}
