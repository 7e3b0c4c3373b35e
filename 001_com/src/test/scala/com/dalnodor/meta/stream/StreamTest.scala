package com.dalnodor.meta.stream

import java.util.concurrent.ConcurrentLinkedQueue

import com.dalnodor.internal.communicator.{InstanceImpl, ViewImpl, ViewSnapshot}
import com.dalnodor.internal.config.ApplicationStarter
import com.dalnodor.internal.server.JProInitializer
import com.dalnodor.meta.tk.InputTest._
import com.dalnodor.starter.AllStages
import javafx.scene.control.TabPane
import javafx.scene.layout.VBox
import javafx.scene.shape.Circle
import javafx.scene.text.Text
import javafx.stage.Stage
import org.junit.jupiter.api.{BeforeAll, Test}
import p.Data.{Delete, ServerMessage, ServerMessageData}
import p.Delta
import p.Data.Input.{ClientInfo, ClientMessageInput}
import simplefx.core._

import scala.jdk.CollectionConverters._

object StreamTest {
  @BeforeAll def start(): Unit = JProInitializer.init()

  /** What the view's serializer emits from now on. */
  def tokens(v: ViewImpl): ConcurrentLinkedQueue[Delta] = {
    val q = new ConcurrentLinkedQueue[Delta]()
    inFX(v.deltaStream.subscribe(t => q.add(t)))
    q
  }
}

/** The streamed scene stays current as it changes after the first transfer. */
class StreamTest {
  import StreamTest._

  @Test def laterNodesStreamTheirChanges(): Unit = {
    val root = new VBox()
    val (_, v) = view(root)
    val sent = tokens(v)
    val text = new Text("first")
    inFX(root.getChildren.add(text))
    inFX(root.getChildren.add(new Text("second")))
    inFX(text.setText("changed-later"))
    eventually(sent.asScala.exists(_.toString.contains("changed-later")))
  }

  @Test def removedNodesAreDeleted(): Unit = {
    val root = new VBox(new Circle(5))
    val (_, v) = view(root)
    val sent = tokens(v)
    val id = inFX(v.serializer.serializer.loadNode(root.getChildren.get(0))).id
    inFX(root.getChildren.clear())
    val deadline = System.currentTimeMillis() + 15000
    while (!sent.contains(Delete(id))) {
      assert(System.currentTimeMillis() < deadline, "no Delete for the removed node")
      System.gc()
      Thread.sleep(100)
    }
  }

  @Test def snapshotsHoldTheScene(): Unit = {
    val app = ApplicationStarter.AppByMain("all", classOf[AllStages].getName, None, ApplicationStarter.NamedClassLoader("jpro"))
    val message = ViewSnapshot.getSnapshot(app, ClientMessageInput(List(ClientInfo())))
    val data = scala.concurrent.Await.result(message, scala.concurrent.duration.Duration(15, "s")).asInstanceOf[ServerMessageData]
    assert(data.result.isDefined, data)
  }

  /** A popup is streamed while it shows, and leaves the window's popups when hidden. */
  @Test def hiddenPopupsLeaveTheWindow(): Unit = {
    val (stage, _) = view(new VBox())
    val popup = inFX(new javafx.stage.Popup())
    inFX(popup.show(stage))
    eventually(Util.toExtWindow(stage).popups.contains(popup))
    inFX(popup.hide())
    eventually(Util.toExtWindow(stage).popups.isEmpty)
  }

  /** What the app sets going as its instance starts runs on: AllStages shows the other open stages. */
  @Test def startedAppKeepsRunning(): Unit = {
    view(new VBox())
    val stage = inFX(new Stage())
    inFX {
      val started = tryStartSchedulerStart()
      try new ViewImpl(new InstanceImpl("all", None, stage, (_, _) => new AllStages().start(stage), () => ()), ClientInfo()) {
        def send(p: ServerMessage): Unit = ()
      } finally tryStartSchedulerStop(started)
    }
    eventually(stage.getScene != null && !stage.getScene.getRoot.asInstanceOf[TabPane].getTabs.isEmpty)
  }
}
