package com.oppo.cdo

import java.nio.file.Files
import scala.reflect.io.{File, Path}
import scala.reflect.io.Path.string2path

class Env(home: String) {
  val blueHome = Path(home)
  val logs = blueHome / "logs"
  val scripts = blueHome / "scripts"
  val data = blueHome / "data"
  val requiredPaths = List(blueHome, logs, scripts, data)

  // Create directory if need
  for (path <- requiredPaths if !path.exists) path.createDirectory()

  // Shared script, copied from the bundled template when missing
  val commonFile = File(blueHome / "scripts" / "common.sh")
  val commonTemplate = getClass.getResource("/common.sh")

  // Runs after the directory loop, so scripts exists when the copy writes there. The template is
  // read as a stream, which also works when it sits inside a packaged jar.
  if (!commonFile.exists) { val in = commonTemplate.openStream(); try Files.copy(in, commonFile.jfile.toPath) finally in.close() }
}
