/*
 * Runs the whole server inside the test JVM on a free port and drives it over HTTP and websockets,
 * with StandInClient connected to the sample app. The companion's start sets the port, admin
 * credentials and api key as system properties before launching JProStarter, then polls until the
 * port answers; other test classes reuse start and host. connect waits for the instance's
 * ServerInformations and for the scene, then returns the client, the instance ID and that
 * instance's WebAPI.
 */
package com.dalnodor.internal.server

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

import java.net.http.WebSocket
import java.util.concurrent.TimeUnit

import client.StandInClient
import com.dalnodor.{JSFileImpl, WebAPIImpl}
import com.dalnodor.internal.stats.ServerInfo
import com.dalnodor.webapi.server.{Request, Response, ServerAPI}
import simplefx.core.inFX
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}
import p.Data._
import p.Data.Input._

object ServerTest {
  /**
   * Binding port 0 lets the operating system pick a free port, which is closed again at once so
   * the server can bind it.
   */
  val port: Int = { val s = new java.net.ServerSocket(0); try s.getLocalPort finally s.close() }
  val host = s"127.0.0.1:$port"

  @BeforeAll def start(): Unit = {
    System.setProperty("http.port", port.toString)
    System.setProperty("jpro.adminUsername", "admin")
    System.setProperty("jpro.adminPassword", "secret")
    System.setProperty("jpro.apiKey", "key1")
    // Launched on its own thread so that start can go on to poll for readiness.
    new Thread(() => JProStarter.main(Array())).start()
    val deadline = System.currentTimeMillis() + 60000
    // get throws IOException until the server listens, and any answer, whatever its status, ends
    // the wait. After 60 s the loop stops without an error, leaving the tests to fail on their
    // own.
    while (System.currentTimeMillis() < deadline && (try { get("/"); false } catch { case _: java.io.IOException => true })) Thread.sleep(200)
  }

  def get(path: String, headers: (String, String)*): HttpResponse[String] = {
    val b = HttpRequest.newBuilder(URI.create(s"http://$host$path"))
    headers.foreach { case (k, v) => b.header(k, v) }
    HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString())
  }

  /** A client of the sample app, once its scene arrived, and the WebAPI of its instance. */
  def connect(query: String = ""): (StandInClient, String, com.dalnodor.WebAPIImpl.WebAPIImpl) = {
    val c = new StandInClient(host, "sample", query)
    // await skips every message that is not a ServerMessageData carrying ServerInformations, whose
    // first field is the instance ID.
    val id = c.await(30) { case d: ServerMessageData if d.commands.exists(_.isInstanceOf[ServerInformations]) =>
      d.commands.collectFirst { case ServerInformations(id, _) => id }.get }
    c.awaitState(30)(c.texts.contains("Copy"))
    // The ID leads to the live instance in ServerInfo, and through its stage to the WebAPI.
    val instance = ServerInfo.instances.find(_.instanceID == id).get
    (c, id, WebAPIImpl.getWebAPI(instance.stage).asInstanceOf[WebAPIImpl.WebAPIImpl])
  }
}

class ServerTest {
  import ServerTest._

  /** The sample app streams its scene; a click and typed text come back as its new label. */
  @Test def streamsTheAppAndTakesInput(): Unit = {
    val c = new StandInClient(host, "sample")
    c.await(30) { case d: ServerMessageData if d.commands.exists(_.isInstanceOf[ServerInformations]) => d }
    c.awaitState(30)(c.texts.containsSlice(List("Hello")) && c.texts.contains("Copy"))
    // The text node with empty text is the text field, and a click on it must make the server
    // report a focused text input.
    val (fx, fy) = c.positionOf("")
    c.click(fx, fy)
    c.awaitState(10)(c.textInput.isDefined)
    c.typeText("abc")
    c.awaitState(10)(c.texts.contains("abc"))
    val (bx, by) = c.positionOf("Copy")
    c.click(bx, by)
    // Clicking Copy makes "abc" the first text of the scene and sends a SetCookie with it.
    c.awaitState(10)(c.texts.head == "abc")
    c.await(10) { case d: ServerMessageData if d.commands.contains(SetCookie("copied", "abc")) => d }
  }

  /** Input sent right behind the ClientInfo, before the view exists, still reaches the app. */
  @Test def inputRightAfterTheClientInfo(): Unit = {
    val c = new StandInClient(host, "sample")
    // Sent straight after the ClientInfo that the constructor sends, before any server message has
    // arrived.
    c.input(ChangedSize(500, 350))
    val id = c.await(30) { case d: ServerMessageData if d.commands.exists(_.isInstanceOf[ServerInformations]) =>
      d.commands.collectFirst { case ServerInformations(id, _) => id }.get }
    val instance = ServerInfo.instances.find(_.instanceID == id).get
    // The scene width is read on the FX thread.
    c.awaitState(10)(inFX(instance.stage.getScene.getWidth) == 500)
  }

  @Test def unknownAppsAreRefused(): Unit = {
    val c = new StandInClient(host, "nothing")
    val exit = c.await(10) { case e: ServerMessageExit => e }
    assertEquals("App nothing does not exist!", exit.message)
  }

  @Test def statsNeedCredentials(): Unit = {
    // Without credentials, stats answers 401. The api endpoint answers 403 both with no key and
    // with a wrong one.
    assertEquals(401, get("/info/stats").statusCode)
    assertEquals(403, get("/api/stats").statusCode)
    assertEquals(403, get("/api/stats?apiKey=wrong").statusCode)
    // Basic authentication built from the admin name and password that start set.
    val auth = "Basic " + java.util.Base64.getEncoder.encodeToString("admin:secret".getBytes)
    assertTrue(get("/info/stats", "Authorization" -> auth).body.contains("\"instancesCreated\""))
    assertEquals(200, get("/api/stats?apiKey=key1").statusCode)
  }

  @Test def appsAnswerRequests(): Unit = {
    val handler: java.util.function.Function[Request, Response] =
      // Any other path gets Response.empty(), which the controller turns into 404.
      r => if (r.path == "/hello") Response(200, "text/plain", ("hi " + r.query("name").head).getBytes) else Response.empty()
    ServerAPI.getServerAPI().addRequestHandler(handler)
    assertEquals("hi you", get("/hello?name=you").body)
    assertEquals(404, get("/other").statusCode)
    ServerAPI.getServerAPI().removeRequestHandler(handler)
    assertEquals(404, get("/hello?name=you").statusCode)
  }

  @Test def wrongFirstFrameCloses(): Unit = {
    val closed = new java.util.concurrent.CountDownLatch(1)
    // The first frame is neither the client hash nor DESKTOP_CLIENT. The listener only counts the
    // close, and the test waits up to 10 s for it.
    HttpClient.newHttpClient().newWebSocketBuilder().buildAsync(URI.create(s"ws://$host/app/sample/ws"), new WebSocket.Listener {
      override def onClose(ws: WebSocket, code: Int, reason: String) = { closed.countDown(); null }
    }).join().sendBinary(java.nio.ByteBuffer.wrap("not-the-hash".getBytes), true)
    assertTrue(closed.await(10, TimeUnit.SECONDS))
  }

  @Test def filesGoBothWays(): Unit = {
    val (c, _, api) = connect()
    val file = java.io.File.createTempFile("public", ".txt")
    java.nio.file.Files.writeString(file.toPath, "public content")
    // createPublicFile runs on the FX thread and returns the path the resource route serves.
    val path = inFX(api.createPublicFile(file.toURI.toURL))
    assertEquals("public content", get(path).body)
    // Once the file's entry is cleaned up, the same path answers 404.
    WebAPIImpl.cleanup(file.toURI.normalize().toASCIIString.toLowerCase)
    assertEquals(404, get(path).statusCode)

    // Creating the JSFile makes the server send UploadFile. POSTing to /upload/<id> then completes
    // the file's future with a temporary copy and sets progress to 1.0.
    val jsFile = inFX(api.createJSFile("blob:x", "up.txt", 3).asInstanceOf[JSFileImpl])
    val uploaded = jsFile.getUploadedFileFuture
    c.await(10) { case d: ServerMessageData if d.commands.exists(_.isInstanceOf[UploadFile]) => d }
    val post = HttpRequest.newBuilder(URI.create(s"http://$host/upload/${jsFile.id}")).POST(HttpRequest.BodyPublishers.ofString("abc")).build()
    assertEquals(200, HttpClient.newHttpClient().send(post, HttpResponse.BodyHandlers.ofString()).statusCode)
    assertEquals("abc", java.nio.file.Files.readString(uploaded.get(10, TimeUnit.SECONDS).toPath))
    assertEquals(1.0, inFX(jsFile.progress))
  }

  @Test def scriptResultsAndReconnecting(): Unit = {
    val (c, id, api) = connect()
    // The script is sent as a DefaultCommandReturn with an id. The client's CommandResult carrying
    // that id and "2" completes the future.
    val result = api.executeScriptWithFuture("1 + 1")
    val cmd = c.await(10) { case d: ServerMessageData if d.commands.exists(_.isInstanceOf[DefaultCommandReturn]) =>
      d.commands.collectFirst { case x: DefaultCommandReturn => x }.get }
    assertEquals("1 + 1", cmd.code)
    c.input(CommandResult(cmd.id, "2"))
    assertEquals("2", result.get(10, TimeUnit.SECONDS))

    val instance = ServerInfo.instances.find(_.instanceID == id).get
    assertTrue(inFX(instance.dataSent) > 0)
    // Closing the socket removes the view but keeps the instance. Connecting with instanceID
    // attaches exactly one new view to that same instance.
    c.socket.sendClose(WebSocket.NORMAL_CLOSURE, "bye").join()
    c.awaitState(10)(inFX(instance.views.isEmpty))
    val (again, sameID, _) = connect("instanceID=" + id)
    assertEquals(id, sameID)
    assertEquals(1, inFX(instance.views.size))
    again.close(shared.SharedUtil.CloseReason.tabClosed)
  }
}
