package com.dalnodor.internal.server

import java.io.File

object Die {
  val logger = org.slf4j.LoggerFactory.getLogger(getClass.getName)
  def licenseExit(e:Exception): Unit = {


    // Deletes RUNNING_PID from the working directory; this method does not exit the JVM.
    new File("RUNNING_PID").delete()

  }
}

object LicenseCheck {

  def init() = {}
}
