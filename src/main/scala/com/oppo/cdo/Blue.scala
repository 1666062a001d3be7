/*
 * Parses the arguments, prepares the home directory layout, then dispatches on the command; only
 * "run" does work, by creating a Task.
 */
package com.oppo.cdo

object Blue {
  def main(args: Array[String]): Unit = {
    val parser = new Parser()
    val (argsMap, dts) = parser.parseArgs(args)

    val home = argsMap("home")
    // Constructing Env creates the home subdirectories and common.sh before any command runs.
    val env = new Env(home)

    // A command other than these five throws a MatchError.
    argsMap("command") match {
      case "run" =>
        val task = new Task(argsMap)
        task.create()
      case "logs" =>
        println("logs")
      case "kill" =>
        println("kill")
      case "info" =>
        println("info")
      case "error" =>
        println("error")
    }
  }
}
