/*
 * Turns command-line arguments plus a JSON config in ./blue into a flat settings map and a list of
 * date strings. parseArgs loads the config first, creating it interactively if absent. The words
 * kill, logs, info and error give fixed maps. Any other first argument goes through getRunArgs,
 * which splits positional arguments from "--" options, expands date ranges via parseDatetime and
 * caps the process count. Command-line options override config for start, mode and heartbeat,
 * while userid, username and home come from config in every case.
 */
package com.oppo.cdo

import org.joda.time.format.DateTimeFormat
import play.api.libs.json.{JsValue, Json}

import scala.collection.mutable.ListBuffer
import scala.io.{BufferedSource, StdIn}
import scala.reflect.io.{File, Path}

class Parser {

  /**
   * Upper bound on process_num; with fewer dates than this, the cap is the date count instead.
   */
  val MAX_PROC_NUM = 20

  private val DEFAULT_CONFIG: String =
    """{
      |    "userid": "%s",
      |    "username": "%s",
      |    "home" : "%s",
      |    "start": "now",
      |    "mode": "normal",
      |    "heartbeat": 0
      |}""".stripMargin

  /**
   * Reads ./blue/config.json if present; otherwise it prompts on stdin for a user id (uppercased)
   * and a name (lowercased), writes the filled template there and returns it parsed.
   */
  private def getConfigArgs: JsValue = {
    val cwd: Path  = Path(".")
    val home: Path = cwd / "blue"
    val file: File = File(home / "config.json")
    // The directory must exist before writeAll can create the file.
    home.createDirectory()
    if (file.exists) {
      val bufferedSource: BufferedSource = scala.io.Source.fromFile(file.path)
      val lines                          = bufferedSource.getLines.mkString
      bufferedSource.close
      Json.parse(lines)
    } else {
      print("请确认当前目录为您的工作目录 (按下enter确认，或者ctrl+c退出): ")
      StdIn.readLine()
      print("请输入您的工号: ")
      val userid: String = StdIn.readLine().toUpperCase()
      print("请输入您的名字拼音（全小写，无空格）: ")
      val username: String = StdIn.readLine().toLowerCase()
      val jsonConfig: String =
        DEFAULT_CONFIG.format(userid, username,
          home.toAbsolute.toString.replaceAll("./blue$", "blue"))
      file.writeAll(jsonConfig)
      Json.parse(jsonConfig)
    }
  }

  private def getRunArgs(rawArgs: Array[String]): (String, Map[String, String], Map[String, String], List[String]) = {
    val rawArgsString: String = rawArgs.mkString("#")

    val (requiredArgs: List[String], optionalArgs: List[String]) =
    if (rawArgsString.contains("#--")) {
      // Splitting only at the first "#--" keeps later options in the tail, and the removed "--" is
      // restored for the first flag, e.g. "a.sql D 4 --mode x" gives required [a.sql, D, 4] and
      // optional [--mode, x].
      val List(requiredArgs, optionalArgs) = rawArgsString.split("#--", 2).toList
      (requiredArgs.split("#").toList, ("--" + optionalArgs).split("#").toList)
    } else {
      (rawArgsString.split("#").toList, List())
    }

    val MIN_ARGS_LENGTH = 3
    // The first token is the script and the last is the process count, so everything between is
    // read as dates.
    if (requiredArgs.length < MIN_ARGS_LENGTH) {
      throw new Exception("ERROR: usage: blue <scripts> <dates> <process_num> [<config>]")
    }

    // Consumes flag/value pairs; an unknown flag, or a known flag with no value after it, reaches
    // the last case and throws.
    def updateOptions(optionMap : Map[String, String], optionalArgs: List[String]): Map[String, String] = {
      optionalArgs match {
        case Nil => optionMap
        case "--start" :: value :: tail =>
          updateOptions(optionMap ++ Map("start" -> value), tail)
        case "--mode" :: value :: tail =>
          updateOptions(optionMap ++ Map("mode" -> value), tail)
        case "--heartbeat" :: value :: tail =>
          updateOptions(optionMap ++ Map("heartbeat" -> value), tail)
        case "--args" :: value :: tail =>
          updateOptions(optionMap ++ Map("args" -> value), tail)
        case option :: tail => throw new Exception("ERROR: \"%s\" is not a valid option".format(option))
      }
    }

    val options = updateOptions(Map(), optionalArgs)
    val scripts: String = requiredArgs.head
    val dts: ListBuffer[String] = parseDatetime(requiredArgs.slice(1, requiredArgs.length - 1).mkString(" "))
    val rawProcessNum = requiredArgs.last.toInt
    val instanceNum = dts.length
    // With 30 dates and 25 requested this gives 20; with 5 dates and 8 requested it gives 5; with
    // 5 dates and 3 requested it gives 3.
    val processNum =
      if (MAX_PROC_NUM <= instanceNum) {
        if (rawProcessNum >= MAX_PROC_NUM) MAX_PROC_NUM else rawProcessNum
      } else (if (rawProcessNum > instanceNum) instanceNum else rawProcessNum)

    val inputArgsMap: Map[String, String] = Map(
      "scripts" -> scripts,
      "process_num" -> processNum.toString
    )

    ("run", inputArgsMap, options, dts.toList)
  }

  private def parseDatetime(dts: String): ListBuffer[String] = {
    val dtsList: List[String] = dts.split("\\s+").toList
    // get dt type: day or hour
    val firstDate = dts.split("\\D+")(0)
    val dateType: String =
      if (firstDate.length == 8) "day"
      else "hour"
    val format: String =
      if (dateType == "day") "yyyyMMdd"
      else "yyyyMMddHH"
    val formatter = DateTimeFormat.forPattern(format)
    val res = ListBuffer[String]()

    for (dt <- dtsList) {
      if (dt.contains("~")) {
        val List(d0, d1) = dt.split("~").toList
        // Plain string comparison orders the endpoints because both use the same fixed-width digit
        // format; a descending range is walked backward.
        val reverse = d0 > d1
        var startDate = formatter.parseDateTime(d0)
        val endDate = formatter.parseDateTime(d1)
        // Emits start up to the step before end, then end is appended once, so equal endpoints
        // yield a single entry.
        while (if (reverse) endDate.isBefore(startDate) else startDate.isBefore(endDate)) {
          res += formatter.print(startDate)
          if (dateType == "day") {
            startDate = if (reverse) startDate.minusDays(1) else startDate.plusDays(1)
          } else if (dateType == "hour") {
            startDate = if (reverse) startDate.minusHours(1) else startDate.plusHours(1)
          }
        }
        res += formatter.print(endDate)
      } else {
        // Tokens without "~" pass through unparsed.
        res += dt
      }
    }

    res
  }

  def parseArgs(raw_args: Array[String]):
  (Map[String, String], List[String]) = {

    // The config is loaded, and possibly created interactively, before dispatch, even for kill,
    // logs, info and error.
    val configArgs: JsValue = getConfigArgs
    def getConfig(key: String): String = (configArgs \ key).as[String]
    def getArgsOrConfig(key: String, options: Map[String, String]): String =
      // An option wins; otherwise the config value is used as a string, or as its JSON text when
      // not a string, such as a numeric heartbeat.
      options.getOrElse(key, (configArgs \ key).asOpt[String].getOrElse((configArgs \ key).get.toString()))

    val (command, inputArgsMap, options, dts): (String, Map[String, String], Map[String, String], List[String]) =
    // An empty argument list falls to getRunArgs, which throws on too few arguments.
    raw_args.headOption.getOrElse("") match {
      case "kill" => ("kill", Map("command" -> "kill"), Map(), List())
      case "logs" => ("logs", Map("command" -> "logs"), Map(), List())
      case "info" => ("info", Map("command" -> "info"), Map(), List())
      case "error" => ("error", Map("command" -> "error"), Map(), List())
      case _ => getRunArgs(raw_args)
    }

    val requiredArgsMap: Map[String, String] = Map(
      "userid" -> getConfig("userid"),
      "username" -> getConfig("username"),
      "home" -> getConfig("home")
    )

    val argsMap: Map[String, String] = command match {
      case "kill" | "logs" | "info" | "error" => requiredArgsMap ++ inputArgsMap
      case "run" =>
        requiredArgsMap ++ Map(
          "command" -> "run",
          "scripts" -> inputArgsMap("scripts"),
          "process_num" -> inputArgsMap("process_num"),
          "start" -> getArgsOrConfig("start", options),
          "mode" -> getArgsOrConfig("mode", options),
          "heartbeat" -> getArgsOrConfig("heartbeat", options))
    }

    (argsMap, dts)

  }

}
