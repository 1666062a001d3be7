/*
 * Runs Blue.main once per sample argument array, numbering each run with the shared counter and
 * printing a separator line.
 */
package com.oppo.cdo

object Test {

  var num = 0

  def run(info: String, args: Array[String]): Unit = {
    num += 1
    println(f"${num}. ${info}")
    Blue.main(args)
    println("-" * 80)
  }

  def main(args: Array[String]): Unit = {

    run("测试真实文件", Array(
      "test-spark3.sh",
      "20220101~20220103",
      "2"
    ))

    run("测试 kill 命令", Array(
      "kill", "6093"
    ))

  }

}
