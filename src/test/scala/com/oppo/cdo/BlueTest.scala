/*
 * These tests drive Blue.main in-process, feeding its standard input from a string and capturing
 * what it prints, and then check the files it leaves under the blue directory: config.json, the
 * scripts, logs and data folders, and rewritten copies of the input scripts. setUp deletes blue
 * and answers the first-start questions before each test, so no test depends on files another one
 * left. The run tests write their input scripts into the working directory, and the last assertion
 * executes a rewritten script with bash.
 */
package com.oppo.cdo

import java.io.{ByteArrayOutputStream, StringReader}

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import play.api.libs.json.Json

import scala.reflect.io.{Directory, File, Path}
import scala.sys.process._

object BlueTest {
  // Starts Blue with the given standard input and returns what it printed.
  def start(args: String*)(input: String = ""): String = {
    val out = new ByteArrayOutputStream()
    Console.withIn(new StringReader(input)) {
      Console.withOut(out)(Blue.main(args.toArray))
    }
    // Decoded as UTF-8 because the prompts contain Chinese text.
    out.toString("utf-8")
  }

  // A first start in an empty working directory, answering the three questions.
  def firstStart(): String = {
    // Removing blue makes Blue treat the start as a first one. The three input lines answer its
    // questions in order: an empty line, then "ab123", which is stored as "AB123", then
    // "ZhangSan", which is stored as "zhangsan".
    Directory("blue").deleteRecursively()
    start("logs")("\nab123\nZhangSan\n")
  }
}

class BlueTest {
  import BlueTest._

  /**
   * In the expected rewrite, the call before the export becomes the Spark2 variant and the call
   * after "spark3.1.2" becomes the Spark3 variant.
   */
  private val scriptText =
    """source ./common.sh
      |ExecuteHQLOnSparkUdf one
      |export ENGINE_VERSION=spark3.1.2
      |ExecuteHQLOnSparkUdf two
      |""".stripMargin

  @BeforeEach
  def setUp(): Unit = firstStart()

  @Test
  def firstStartWritesConfigAndLaterStartsReadIt(): Unit = {
    val output = firstStart()
    assertTrue(output.contains("请输入您的工号: "), output)
    val config = Json.parse(File("blue/config.json").slurp())
    assertEquals("AB123", (config \ "userid").as[String])
    assertEquals("zhangsan", (config \ "username").as[String])
    assertEquals(Path("blue").toAbsolute.normalize.path, (config \ "home").as[String])
    for (dir <- Seq("logs", "scripts", "data")) assertTrue(Path(s"blue/$dir").isDirectory, dir)
    assertEquals(File(getClass.getResource("/common.sh").getPath).slurp(), File("blue/scripts/common.sh").slurp())
    // A later start asks nothing: with no input a question would fail.
    assertEquals("logs\n", start("logs")())
  }

  @Test
  def packagedJarCopiesCommonOnFirstStart(): Unit = {
    def location(c: Class[_]) = c.getProtectionDomain.getCodeSource.getLocation
    // The jar tool packs the class directory that holds Env; !! throws if the command exits
    // non-zero.
    Seq("jar", "cf", "blue/blue.jar", "-C", location(classOf[Env]).getPath, ".").!!
    val jars = Array(File("blue/blue.jar").toURL, location(classOf[Option[_]]), location(classOf[Path]))
    // The parent is the platform loader, so the test classpath is hidden and Env and common.sh can
    // only come from blue.jar and the two Scala library locations.
    val loader = new java.net.URLClassLoader(jars, ClassLoader.getPlatformClassLoader)
    loader.loadClass("com.oppo.cdo.Env").getConstructor(classOf[String]).newInstance("blue/jar")
    assertEquals(File("blue/scripts/common.sh").slurp(), File("blue/jar/scripts/common.sh").slurp())
  }

  @Test
  def runRewritesEachScriptToCallThroughCommon(): Unit = {
    File("a.sh").writeAll(scriptText)
    File("b.sh").writeAll(scriptText)
    // This stub echoes its arguments; bash resolves ./common.sh against the working directory, so
    // the run at the end shows which calls reach it.
    File("common.sh").writeAll("ExecuteHQLOnSparkUdf() { echo \"hql $*\"; }\n")
    val home = Path("blue").toAbsolute.normalize.path
    val expected =
      s"""source ./common.sh
         |source $home/scripts/common.sh
         |BlueExecuteHQLOnSpark2Udf one
         |export ENGINE_VERSION=spark3.1.2
         |BlueExecuteHQLOnSpark3Udf two
         |""".stripMargin
    // Running twice checks that a repeated run gives the same files instead of adding to the
    // earlier output.
    for (_ <- 1 to 2) {
      start("a.sh,b.sh", "20220101~20220105", "3", "--heartbeat", "2")()
      assertEquals(expected, File("blue/scripts/a.sh").slurp())
      assertEquals(expected, File("blue/scripts/b.sh").slurp())
    }
    assertEquals("hql one\nhql two\n", Seq("bash", "blue/scripts/a.sh").!!)
  }

  @Test
  def runWithoutOptionsTakesThemFromConfig(): Unit = {
    File("a.sh").writeAll(scriptText)
    val args = Array("a.sh", "2022010100~2022010105", "2")
    // With no options given, start, mode and heartbeat come back as "now", "normal" and "0".
    val (argsMap, _) = new Parser().parseArgs(args)
    assertEquals(Seq("now", "normal", "0"), Seq("start", "mode", "heartbeat").map(argsMap))
    start(args: _*)()
    assertTrue(File("blue/scripts/a.sh").slurp().contains("BlueExecuteHQLOnSpark3Udf two"))
  }

  @Test
  def sampleDriverRunsBothSteps(): Unit = {
    // Places the sample script, taken from two directories up, in the working directory before the
    // driver runs.
    File("test-spark3.sh").writeAll(File("../../test-spark3.sh").slurp())
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(com.oppo.cdo.Test.main(Array()))
    val lines = out.toString("utf-8").split("\n").toList
    // Two headed steps, each closed by an 80-dash rule; the second prints "kill".
    assertEquals(List("1. 测试真实文件", "-" * 80, "2. 测试 kill 命令", "kill", "-" * 80), lines)
    assertTrue(File("blue/scripts/test-spark3.sh").slurp().contains("BlueExecuteHQLOnSpark2Udf \"select 1\""))
  }

  @Test
  def commandsPrintTheirNames(): Unit = {
    for (command <- Seq("logs", "kill", "info", "error")) assertEquals(command + "\n", start(command)())
  }
}
