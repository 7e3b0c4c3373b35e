package com.dalnodor.internal.server

import com.dalnodor.webapi.WebAPI
import com.dalnodor.webapi.server.ServerAPI
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class JProInitializerTest {
  /** Every start-up step runs in a headless JVM, and the web and server APIs are registered. */
  @Test def initRunsEveryStep(): Unit = {
    JProInitializer.init()
    assertTrue(JProInitializer.executed)
    assertTrue(JProInitializer.success)
    assertNotNull(ServerAPI.getServerAPI())
    assertNotNull(WebAPI.getServerInfo())
  }
}
