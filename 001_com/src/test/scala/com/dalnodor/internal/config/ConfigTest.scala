/*
 * Tests how Config resolves app definitions and how close strategies are parsed and applied.
 * Definitions come from HOCON, where an entry is either a bare main-class string or a block with
 * class and classloader. They also come from folders under ./apps, whose jars carry a manifest.
 * getAppDef takes the app name and the request's parameters. Close strategies come in a short and
 * a long tier, chosen by how long the instance has run.
 */
package com.dalnodor.internal.config

import java.io.File
import java.time.{Duration, Instant}
import java.util.jar.{Attributes, JarOutputStream, Manifest}

import com.dalnodor.internal.config.ApplicationStarter._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ConfigTest {
  /**
   * Demo is the short form: a string that is the main class. other is the block form, with its own
   * classloader.
   */
  private val config = Config.configFromString("""Demo = "a.Main", other { class = "b.Main", classloader = "jpro" }""")

  @Test def appDefinitions(): Unit = {
    // "DEMO" finds the entry Demo, stored as "demo", with the "system" classloader when none is
    // named.
    assertEquals(Some(AppByMain("demo", "a.Main", None, NamedClassLoader("system"), None, false)), config.getAppDef("DEMO", Map()))
    // newInstanceID becomes the instance id, and singleton "true" sets the last flag.
    assertEquals(Some(AppByMain("other", "b.Main", None, NamedClassLoader("jpro"), Some("n1"), true)),
      config.getAppDef("other", Map("newInstanceID" -> "n1", "singleton" -> "true")))
    assertEquals(None, config.getAppDef("missing", Map()))
    // a numeric instanceID names an instance, with the app as fallback; another id is ignored
    assertEquals(Some(AppByID("123", config.getAppDef("demo", Map()))), config.getAppDef("demo", Map("instanceID" -> "123")))
    assertEquals(config.getAppDef("demo", Map()), config.getAppDef("demo", Map("instanceID" -> "x1")))
  }

  /** A folder ./apps/<name> is an app whose jars' manifests name the main class. */
  @Test def folderApps(): Unit = {
    // The path is relative to the working directory; the finally below removes the jar and both
    // folders again.
    val dir = new File("apps/folderapp")
    dir.mkdirs()
    val manifest = new Manifest()
    manifest.getMainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0")
    manifest.getMainAttributes.put(Attributes.Name.MAIN_CLASS, "sample.Main")
    new JarOutputStream(new java.io.FileOutputStream(new File(dir, "app.jar")), manifest).close()
    try {
      // The expected definition names the class "from-manifest", not the manifest's sample.Main,
      // and loads from the app's folder.
      assertEquals(Some(AppByMain("folderapp", "from-manifest", Some("from-manifest"), DirectoryClassLoader(new File("./apps/folderapp")), None, false)),
        Config.configFromMap(Map.empty).getAppDef("folderapp", Map()))
      val loader = getLoader(DirectoryClassLoader(new File("./apps/folderapp")))
      assertTrue(loader.getResources("META-INF/MANIFEST.MF").hasMoreElements)
    } finally {
      new File(dir, "app.jar").delete(); dir.delete(); new File("apps").delete()
    }
  }

  @Test def closeStrategies(): Unit = {
    val s = CloseInstanceStrategyAPI.parseStrategies(com.typesafe.config.ConfigFactory.parseString(
      """x { short { until = 60, closeOnTabCloseAfter = 10, closeOnDisconnectAfter = 20, closeOnAFKAfter = -1, closeOnBackgroundAfter = -1 }
           long { closeOnTabCloseAfter = 100, closeOnDisconnectAfter = 5, closeOnAFKAfter = 300, closeOnBackgroundAfter = 0 } }"""), "x")
    CloseInstanceStrategyAPI.validateStrategies(s)
    assertEquals(s.short.get, CloseInstanceStrategyAPI.pickStrategy(s, Duration.ofSeconds(59)))
    // until = 60 is exclusive: 59 s picks short, 60 s picks long.
    assertEquals(s.long.get, CloseInstanceStrategyAPI.pickStrategy(s, Duration.ofSeconds(60)))
    val start = Instant.ofEpochSecond(1000)
    // tab closed at 30 s (short: +10) and disconnected at 100 s (long: +5): the tab wins
    assertEquals(Some((start.plusSeconds(40), "tab-closed")), CloseInstanceStrategyAPI.getInstanceAliveInstant(s, start,
      Some(start.plusSeconds(30)), Some(start.plusSeconds(100)), None, None))
    // afk is off in the short tier
    assertEquals(None, CloseInstanceStrategyAPI.getInstanceAliveInstant(s, start, None, None, Some(start.plusSeconds(5)), None))
    // Validation fails with an AssertionError when neither tier is set.
    assertThrows(classOf[AssertionError], () => CloseInstanceStrategyAPI.validateStrategies(CloseInstanceStrategies(None, None, None)))
  }
}
