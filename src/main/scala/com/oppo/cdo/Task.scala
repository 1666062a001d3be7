/*
 * Rewrites each comma-separated script from the argument map into a copy under home/scripts, and
 * create() runs this. A line matching the common.sh source pattern is kept and followed by a
 * source of this home's common.sh. Other lines have a UDF class name renamed to a Spark2 or Spark3
 * variant, depending on whether the engine-version export line came earlier.
 */
package com.oppo.cdo

import java.io.OutputStreamWriter
import scala.io.Source
import scala.reflect.io.{File, Path}

class Task(argsMap: Map[String, String]) {
  val userid: String = argsMap("userid")
  val home: String = argsMap("home")
  val homePath: Path = Path(home)
  val commonFile: File = File(homePath / "scripts" / "common.sh")
  val scripts: String = argsMap("scripts")
  /**
   * A missing key makes argsMap throw, and a non-numeric value makes toInt throw, so construction
   * fails.
   */
  val process_num: Int = argsMap("process_num").toInt
  val mode: String = argsMap("mode")
  val start: String = argsMap("start")
  val heartbeat: Int = argsMap("heartbeat").toInt

  // TODO 设计 task_id 的生成机制
  private def createTaskId(): Unit = {

  }

  private def createTempScript(): Unit = {
    // TODO 支持嵌套脚本解析, 即解析出来的脚本如果继续包含脚本, 则需要进一步解析
    scripts.split(",").foreach(script => {
      val scriptFile = File(script)
      val basename = scriptFile.name // >>> xxxx.sh
      val scriptTempFile = File(homePath / "scripts" / basename)
      // Deleting first means the append-mode writer starts from an empty file, so reruns do not
      // stack content.
      scriptTempFile.delete()
      val writer: OutputStreamWriter = scriptTempFile.writer(append = true, codec = "utf-8")
      val scriptContent = Source.fromFile(script)

      val patternCommon = """(source .*?common.sh)""".r
      var flag = false
      for (line <- scriptContent.getLines()) {
        line match {
          case patternCommon(i) => writer.write(s"${i}\n" + s"source ${commonFile.path}\n")
          case i if i.contains("export ENGINE_VERSION=spark3.1.2") =>
            flag = true
            writer.write(s"${i}\n")
          case i if flag =>
            writer.write(s"${i.replace("ExecuteHQLOnSparkUdf", "BlueExecuteHQLOnSpark3Udf")}\n")
          case i if !flag =>
            writer.write(s"${i.replace("ExecuteHQLOnSparkUdf", "BlueExecuteHQLOnSpark2Udf")}\n")
          case _ => writer.write(s"${line}\n")
        }
      }
      writer.flush()
      writer.close()
      scriptContent.close()
    })
  }

  def create(): Unit = {
    createTempScript()
  }
}
