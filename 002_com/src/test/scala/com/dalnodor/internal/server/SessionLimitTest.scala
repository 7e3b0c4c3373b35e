package com.dalnodor.internal.server

import client.StandInClient
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeAll, Test}
import p.Data.ServerMessageExit

/** Its own JVM: a server that allows no session. */
object SessionLimitTest {
  @BeforeAll def start(): Unit = {
    System.setProperty("jpro.maxSessions", "0")
    ServerTest.start()
  }
}

class SessionLimitTest {
  /** Every refusal reaches the client before the socket closes. */
  @Test def refusesSessionsPastTheLimit(): Unit = for (_ <- 1 to 10) {
    val c = new StandInClient(ServerTest.host, "sample")
    val exit = c.await(30) { case e: ServerMessageExit => e }
    assertEquals("error-initialization", exit.reason)
    assertTrue(exit.message.startsWith("Max number connections reached"))
  }
}
