package com.dalnodor.meta.stream

import java.util.concurrent.ConcurrentLinkedQueue

import com.dalnodor.internal.communicator.{InstanceImpl, ViewImpl, ViewSnapshot}
import com.dalnodor.internal.config.ApplicationStarter
import com.dalnodor.internal.server.JProInitializer
import com.dalnodor.meta.tk.InputTest._
import com.dalnodor.starter.AllStages
import javafx.geometry.Insets
import javafx.scene.control.TabPane
import javafx.scene.layout.VBox
import javafx.scene.shape.Circle
import javafx.scene.text.{Text, TextFlow}
import javafx.stage.Stage
import org.junit.jupiter.api.Assertions._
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

  /** A view that sends nothing fails its snapshot after 10 s, and its instance is disposed. */
  @Test def silentSnapshotsEndTheirInstance(): Unit = {
    val stage = inFX(new Stage())
    val instance = inFX {
      val started = tryStartSchedulerStart()
      try new InstanceImpl("silent", None, stage, (_, _) => (), () => ()) finally tryStartSchedulerStop(started)
    }
    val message = ViewSnapshot.getSnapshot(instance, ClientMessageInput(List(ClientInfo())))
    try {
      val e = assertThrows(classOf[Exception], () => scala.concurrent.Await.result(message, scala.concurrent.duration.Duration(20, "s")))
      assertEquals("getSnapshot timed out after 10 seconds.", e.getMessage)
      eventually(instance.isDisposed)
    } finally inFX(stage.close()) // left shown without a scene, it broke the rendering of later tests
  }

  /** A text in a TextFlow is placed right of the flow's left padding and below its top padding. */
  @Test def textFlowRunsKeepThePadding(): Unit = {
    val text = new Text("run")
    val flow = new TextFlow(text)
    flow.setPadding(new Insets(10, 30, 0, 5))
    view(flow)
    val ext = inFX(Util.toExtText(text))
    eventually(ext.textRuns.nonEmpty && ext.textRuns.head.location ==
      ((ext.usedRuns.head.getLocation.x + 5.0, ext.usedRuns.head.getLocation.y + 10.0)))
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
