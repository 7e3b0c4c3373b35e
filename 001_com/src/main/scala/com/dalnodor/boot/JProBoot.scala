package com.dalnodor.boot

/** Where applications are loaded from: the class path of this JVM unless a launcher sets another loader. */
object JProBoot {
  @volatile var appClassloader: ClassLoader = ClassLoader.getSystemClassLoader
}
