package com.dalnodor.internal.server

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}

import client.StandInClient
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}
import p.Data._
import p.Data.Input._

object ServerTest {
  val port: Int = { val s = new java.net.ServerSocket(0); try s.getLocalPort finally s.close() }
  val host = s"127.0.0.1:$port"

  @BeforeAll def start(): Unit = {
    System.setProperty("http.port", port.toString)
    new Thread(() => JProStarter.main(Array())).start()
    val deadline = System.currentTimeMillis() + 60000
    while (System.currentTimeMillis() < deadline && (try { get("/"); false } catch { case _: java.io.IOException => true })) Thread.sleep(200)
  }

  def get(path: String, headers: (String, String)*): HttpResponse[String] = {
    val b = HttpRequest.newBuilder(URI.create(s"http://$host$path"))
    headers.foreach { case (k, v) => b.header(k, v) }
    HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString())
  }
}

class ServerTest {
  import ServerTest._

  /** The sample app streams its scene; a click and typed text come back as its new label. */
  @Test def streamsTheAppAndTakesInput(): Unit = {
    val c = new StandInClient(host, "sample")
    c.await(30) { case d: ServerMessageData if d.commands.exists(_.isInstanceOf[ServerInformations]) => d }
    c.awaitState(30)(c.texts.containsSlice(List("Hello")) && c.texts.contains("Copy"))
    val (fx, fy) = c.positionOf("")
    c.click(fx, fy)
    c.awaitState(10)(c.textInput.isDefined)
    c.typeText("abc")
    val (bx, by) = c.positionOf("Copy")
    c.click(bx, by)
    c.awaitState(10)(c.texts.head == "abc")
    c.await(10) { case d: ServerMessageData if d.commands.contains(SetCookie("copied", "abc")) => d }
  }

  @Test def unknownAppsAreRefused(): Unit = {
    val c = new StandInClient(host, "nothing")
    val exit = c.await(10) { case e: ServerMessageExit => e }
    assertEquals("App nothing does not exist!", exit.message)
  }

  @Test def statsNeedCredentials(): Unit = {
    assertEquals(401, get("/info/stats").statusCode)
    assertEquals(403, get("/api/stats").statusCode)
    assertEquals(404, get("/no/such/path").statusCode)
  }
}
