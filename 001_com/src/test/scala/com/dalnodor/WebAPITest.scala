/*
 * Tests a stage's WebAPI on the FX thread: scripts are queued as deferred commands, and results or
 * errors sent back by id complete their futures. The tests also check cookies taken from and sent
 * to the client, and the server API's request handlers. Each test starts from registeredStage,
 * which creates an InstanceImpl for a new stage and then registers it under "id1" with the cookie
 * a=1.
 */
package com.dalnodor

import java.util.concurrent.{ExecutionException, TimeUnit}

import com.dalnodor.internal.communicator.InstanceImpl
import com.dalnodor.internal.server.JProInitializer
import com.dalnodor.webapi.WebAPI
import com.dalnodor.webapi.server.{Request, Response}
import javafx.stage.Stage
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}
import p.Data
import p.Data.Input.ClientInfo
import simplefx.core._

object WebAPITest {
  /**
   * JUnit runs this once before any test in the class, so the server is initialized before stages
   * and instances are built.
   */
  @BeforeAll def start(): Unit = JProInitializer.init()

  /** A stage registered as an application's, with an instance but no view yet. */
  def registeredStage(): (Stage, WebAPIImpl.WebAPIImpl) = inFX {
    val stage = new Stage()
    val started = tryStartSchedulerStart()
    // The finally passes tryStartSchedulerStart's result back to tryStartSchedulerStop, even if
    // the constructor throws.
    try new InstanceImpl("test", None, stage, (_, _) => (), () => ()) finally tryStartSchedulerStop(started)
    WebAPIImpl.registerApplication("id1", None, stage, ClientInfo(cookies = "a=1"))
    (stage, WebAPIImpl.getWebAPI(stage).asInstanceOf[WebAPIImpl.WebAPIImpl])
  }
}

class WebAPITest {
  import WebAPITest._

  @Test def scriptsAndResults(): Unit = {
    val (stage, api) = registeredStage()
    assertSame(api, WebAPI.getWebAPI(stage))
    api.executeScript("alert(1)")
    // deferedCommands is read on the FX thread; this command carries the id that lastID reports
    // right after the call.
    assertEquals(Data.DefaultCommand(api.lastID, "alert(1)"), inFX(api.deferedCommands.head))

    val ok = api.js.eval("1 + 1")
    // Answering with lastID completes the future of the eval just issued; an unanswered one would
    // make the 5 s get time out.
    api.setCommandResult(api.lastID, "2")
    ok.future.get(5, TimeUnit.SECONDS)
    val failing = api.js.eval("nope()")
    api.setCommandResultError(api.lastID, "ReferenceError")
    val e = assertThrows(classOf[ExecutionException], () => failing.future.get(5, TimeUnit.SECONDS))
    // The error text sent by the client becomes the message of the ExecutionException's cause.
    assertEquals("ReferenceError", e.getCause.getMessage)
    val withFuture = api.executeScriptWithFuture("nope()")
    api.setCommandResultError(api.lastID, "ReferenceError")
    assertThrows(classOf[ExecutionException], () => withFuture.get(5, TimeUnit.SECONDS))
  }

  /** Before any view joined, the instance's info reads no nodes. */
  @Test def instanceInfoWithoutAView(): Unit = {
    val (_, api) = registeredStage()
    assertEquals(0, inFX(api.getInstanceInfo()).getNodesCreated)
  }

  @Test def cookiesFollowTheClient(): Unit = {
    val (_, api) = registeredStage()
    assertEquals("1", api.getCookies().get("a"))
    inFX(api.updateCookies("b=x=y; c=2"))
    // Only the first '=' splits a pair, so b maps to "x=y". The update replaces the earlier
    // cookies, so a=1 is gone.
    assertEquals(java.util.Map.of("b", "x=y", "c", "2"), api.getCookies())
    api.setCookie("d", "4")
    assertEquals(Data.SetCookie("d", "4"), inFX(api.deferedCommands.head))
  }

  @Test def newestHandlerAnswers(): Unit = {
    val request = Request("GET", "/x", Map(), Map(), Array())
    val empty: java.util.function.Function[Request, Response] = _ => Response.empty()
    val first: java.util.function.Function[Request, Response] = _ => Response(200, "text/plain", "first".getBytes)
    val second: java.util.function.Function[Request, Response] = _ => Response(200, "text/plain", "second".getBytes)
    // Handlers added later are asked first, and one answering empty passes to the next; empty,
    // added last, is skipped and second answers.
    ServerAPIImpl.addRequestHandler(first)
    ServerAPIImpl.addRequestHandler(second)
    ServerAPIImpl.addRequestHandler(empty)
    assertEquals("second", new String(ServerAPIImpl.handleRequest(request).body))
    ServerAPIImpl.removeRequestHandler(second)
    assertEquals("first", new String(ServerAPIImpl.handleRequest(request).body))
    ServerAPIImpl.removeRequestHandler(first)
    // With both answering handlers gone, only empty is left, so the result is empty.
    assertTrue(ServerAPIImpl.handleRequest(request).isEmpty)
  }
}
