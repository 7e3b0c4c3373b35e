/*
 * Checks that API.JVM loads the JVM11 implementation and that canvas frames reach the callback set
 * with setCanvasUpdatePeer. The companion starts the JavaFX platform once and offers onFX, which
 * runs a block on the FX thread and returns its value or rethrows its exception. ReflectionAccess
 * reads the private field current of Canvas.
 */
package com.dalnodor.internal.jvmabstraction

import java.util.concurrent.{CountDownLatch, TimeUnit}

import javafx.application.Platform
import javafx.scene.canvas.Canvas
import javafx.scene.input.KeyCode
import javafx.scene.{Group, Scene}
import javafx.stage.Stage
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}

object JVM11Test {
  @BeforeAll def startFX(): Unit = {
    val started = new CountDownLatch(1)
    // IllegalStateException means the platform already runs in this JVM, so the latch is released
    // anyway.
    try Platform.startup(() => started.countDown())
    catch { case _: IllegalStateException => started.countDown() }
    started.await(10, TimeUnit.SECONDS)
  }

  def onFX[T](f: => T): T = {
    var result: Either[Throwable, T] = null
    val done = new CountDownLatch(1)
    Platform.runLater { () =>
      // The Throwable is caught so it can be rethrown on the test thread. If the block does not
      // finish within 10 s, the assertion fails.
      result = try Right(f) catch { case t: Throwable => Left(t) }
      done.countDown()
    }
    assertTrue(done.await(10, TimeUnit.SECONDS))
    result.fold(throw _, identity)
  }
}

class JVM11Test {
  import JVM11Test.onFX

  @Test def loadsTheImplementationByName(): Unit = {
    assertEquals("com.dalnodor.internal.jvmabstraction.JVM11", API.JVM.getClass.getName)
    assertEquals(KeyCode.A.getCode, API.JVM.getKeycodeCode(KeyCode.A))
  }

  /** Canvas frames reach the callback; false drops the frame, true keeps Canvas' own peer update. */
  @Test def canvasFramesReachTheCallback(): Unit = {
    val frames = new java.util.concurrent.LinkedBlockingQueue[(Canvas, Int, Int)]()
    var keep = false
    // The callback reads keep on each call, so it refuses frames until keep becomes true.
    API.JVM.setCanvasUpdatePeer((canvas, bytes, objs) => { frames.put((canvas, bytes.length, objs.length)); keep })
    val canvas = onFX {
      val canvas = new Canvas(100, 50)
      val stage = new Stage()
      stage.setScene(new Scene(new Group(canvas)))
      stage.show()
      canvas.getGraphicsContext2D.fillRect(0, 0, 10, 10)
      canvas
    }
    val (c, bytes, _) = frames.poll(10, TimeUnit.SECONDS)
    assertSame(canvas, c)
    assertTrue(bytes > 0)
    // After the callback returned false, the canvas's current field is null.
    assertNull(onFX(ReflectionAccess.current(canvas)), "a refused frame is dropped")

    // With keep set, the next drawing call must produce another frame.
    keep = true
    onFX(canvas.getGraphicsContext2D.strokeLine(0, 0, 5, 5))
    assertNotNull(frames.poll(10, TimeUnit.SECONDS))
  }
}

object ReflectionAccess {
  def current(c: Canvas): AnyRef = {
    val f = classOf[Canvas].getDeclaredField("current")
    f.setAccessible(true)
    f.get(c)
  }
}
