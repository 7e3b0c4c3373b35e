package com.dalnodor.internal.server

import java.io.{File, FileOutputStream}
import java.util.jar.{Attributes, JarOutputStream, Manifest}

import client.StandInClient
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test}

/** Its own JVM (the folder app's loader becomes the system class loader): an app in ./apps/<name>. */
object FolderAppTest {
  val folder = new File("apps/foldered")

  @BeforeAll def start(): Unit = {
    folder.mkdirs()
    val manifest = new Manifest()
    manifest.getMainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0")
    manifest.getMainAttributes.put(Attributes.Name.MAIN_CLASS, "sample.SampleApp")
    new JarOutputStream(new FileOutputStream(new File(folder, "app.jar")), manifest).close()
    ServerTest.start()
  }

  @AfterAll def cleanup(): Unit = {
    folder.listFiles().foreach(_.delete())
    folder.delete()
    folder.getParentFile.delete()
  }
}

class FolderAppTest {
  /** The jar's manifest names the main class, which the folder's loader finds with JavaFX and the web API. */
  @Test def startsTheAppTheFolderNames(): Unit = {
    val c = new StandInClient(ServerTest.host, "foldered")
    c.awaitState(30)(c.texts.contains("Copy"))
  }
}
