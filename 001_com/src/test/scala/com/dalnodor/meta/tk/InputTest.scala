package com.dalnodor.meta.tk

import java.util.concurrent.{CountDownLatch, TimeUnit}

import com.dalnodor.internal.communicator.{InstanceImpl, ViewImpl}
import com.dalnodor.internal.server.JProInitializer
import com.dalnodor.meta.stream.{Util, UtilImages}
import javafx.scene.canvas.Canvas
import javafx.scene.control.{Button, ScrollPane, TextField}
import javafx.scene.image.WritableImage
import javafx.scene.layout.{Pane, VBox}
import javafx.scene.paint.Color
import javafx.scene.{Parent, Scene}
import javafx.stage.Stage
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}
import p.Data.{DInsets, ServerMessage, TextInput}
import p.Data.Input._
import simplefx.core._

object InputTest {
  @BeforeAll def start(): Unit = JProInitializer.init()

  /** A shown stage with the root, and a view of it that takes the client's input. */
  def view(root: Parent): (Stage, ViewImpl) = inFX {
    val stage = new Stage()
    stage.setScene(new Scene(root, 300, 200))
    stage.show()
    val started = tryStartSchedulerStart()
    try {
      val instance = new InstanceImpl("input", None, stage, (_, _) => (), () => ())
      (stage, new ViewImpl(instance, ClientInfo()) { def send(p: ServerMessage): Unit = () })
    } finally tryStartSchedulerStop(started)
  }

  def send(view: ViewImpl, tokens: InputToken*): Unit = inFX(view.receiveInput(ClientMessageInput(tokens.toList)))

  def mouse(t: MouseEventType, x: Double, y: Double, pressed: Boolean): MouseEventToken =
    MouseEventToken(t, x, y, if (t == MouseMoved) MouseButtonNone else MouseButtonPrimary, false, false, false, false, false, pressed, false, false)

  def click(view: ViewImpl, x: Double, y: Double): Unit =
    send(view, mouse(MouseMoved, x, y, false), mouse(MousePressed, x, y, true), mouse(MouseReleased, x, y, false))

  /** A focused text field in a view, with the field's jproID. */
  def focusedField(): (Stage, ViewImpl, TextField, Int) = {
    val field = new TextField()
    val (stage, v) = view(new VBox(field))
    inFX(field.requestFocus())
    eventually(field.isFocused)
    (stage, v, field, inFX(Util.toExtNode(field).jproID))
  }

  def eventually(f: => Boolean): Unit = {
    val deadline = System.currentTimeMillis() + 10000
    while (!inFX(f)) { assertTrue(System.currentTimeMillis() < deadline, "not reached"); Thread.sleep(20) }
  }
}

class InputTest {
  import InputTest._

  @Test def clicksAndKeysReachTheControls(): Unit = {
    val pressed = new CountDownLatch(2)
    val button = new Button("Press")
    button.setOnAction(_ => pressed.countDown())
    val field = new TextField()
    field.setOnAction(_ => pressed.countDown())
    val (_, v) = view(new VBox(button, field))
    val b = inFX(button.localToScene(button.getLayoutBounds))
    click(v, b.getCenterX, b.getCenterY)
    val f = inFX(field.localToScene(field.getLayoutBounds))
    click(v, f.getCenterX, f.getCenterY)
    eventually(field.isFocused)
    send(v, KeyEventToken(KeyPressed, "", javafx.scene.input.KeyCode.ENTER.getCode, false, false, false, false))
    assertTrue(pressed.await(10, TimeUnit.SECONDS))
  }

  /** Text from the client replaces the field's text, unless the server changed it since. */
  @Test def textInputKeepsItsVersionRule(): Unit = {
    val (stage, v, field, id) = focusedField()
    val serverVersion = inFX(Util.toExtScene(stage.getScene).serverInputVersion._2)
    send(v, TextInputToken(TextInput("abc", (3, 3), id, (1, serverVersion))))
    eventually(field.getText == "abc")
    send(v, TextInputToken(TextInput("old", (3, 3), id, (2, serverVersion - 1))))
    Thread.sleep(300)
    assertEquals("abc", inFX(field.getText))
  }

  /** Two edits the client sends before the server answers, each with the version it last got, both land. */
  @Test def quickEditsBothLand(): Unit = {
    val (stage, v, field, id) = focusedField()
    val version = inFX(Util.toExtScene(stage.getScene).serverInputVersion)
    send(v, TextInputToken(TextInput("a", (1, 1), id, version)))
    send(v, TextInputToken(TextInput("ab", (2, 2), id, version)))
    eventually(field.getText == "ab")
  }

  @Test def scrollingScrollsAScrollPane(): Unit = {
    val content = new Pane()
    content.setPrefSize(200, 2000)
    val pane = new ScrollPane(content)
    val (_, v) = view(pane)
    // the client's size: the scene gets it, and the pane shows a part of its content
    send(v, ChangedSize(300, 200))
    eventually(pane.getViewportBounds.getHeight > 0 && pane.getViewportBounds.getHeight < 2000)
    send(v, mouse(MouseMoved, 100, 100, false), ScrollEventToken((0, -500), 100, 100, false, false, false, false))
    eventually(pane.getVvalue > 0)
  }

  @Test def windowTokensActOnOwnedStages(): Unit = {
    val (stage, v) = view(new VBox())
    val second = inFX {
      val s = new Stage()
      s.initOwner(stage)
      s.setScene(new Scene(new VBox(), 200, 150))
      s.setX(100); s.setY(100)
      s.show()
      s
    }
    val id = inFX(Util.toExtWindow(second).windowID)
    eventually(Util.toExtWindow(stage).windows.contains(second))
    send(v, WindowMove(id, 10, 20))
    eventually(second.getX == 110 && second.getY == 120)
    // Each edge moves its own side: the bottom grows the height, the left grows the width and
    // moves x so the right edge stays.
    send(v, WindowResize(id, DInsets(0, 0, 50, 0)))
    eventually(second.getHeight == 200)
    send(v, WindowResize(id, DInsets(0, 0, 0, 50)))
    eventually(second.getWidth == 250 && second.getX == 60)
    send(v, WindowClose(id))
    eventually(!second.isShowing)
  }

  @Test def canvasFramesAndImageUpdates(): Unit = {
    val canvas = new Canvas(100, 100)
    view(new VBox(canvas))
    inFX(canvas.getGraphicsContext2D.fillRect(0, 0, 10, 10))
    eventually(Util.toExtCanvas(canvas).frames.nonEmpty)
    // A later frame of the same size adds to the drawing that a view joining later receives.
    inFX(canvas.getGraphicsContext2D.fillRect(20, 20, 10, 10))
    eventually(Util.toExtCanvas(canvas).frames.size == 2)
    // A canvas in no scene is drawn on the server, as its snapshot shows.
    val loose = new Canvas(10, 10)
    val drawn = inFX { loose.getGraphicsContext2D.fillRect(0, 0, 10, 10); loose.snapshot(null, null) }
    assertEquals(Color.BLACK, drawn.getPixelReader.getColor(5, 5))

    val image = new WritableImage(4, 4)
    val ext = inFX(UtilImages.toExtImage(image))
    val before = inFX(ext.updateCounter)
    inFX(image.getPixelWriter.setColor(1, 1, Color.RED))
    eventually(ext.updateCounter > before)
  }
}
