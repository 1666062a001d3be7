/*
 * These tests call Parser.parseArgs directly, which returns a map of options and the expanded list
 * of dates. They check range expansion, the cap on process_num and the error messages.
 * BlueTest.firstStart runs before each test so that a fresh config exists.
 */
package com.oppo.cdo

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}

class ParserTest {
  private def parse(args: String*) = new Parser().parseArgs(args.toArray)
  /**
   * Wraps the date argument between "a.sh" and a process count of 1 and keeps only the date list.
   */
  private def dates(args: String*) = parse("a.sh" +: args :+ "1": _*)._2
  private def processNum(dateArg: String, requested: Int) = parse("a.sh", dateArg, requested.toString)._1("process_num").toInt
  private def error(args: String*) = assertThrows(classOf[Exception], () => parse(args: _*)).getMessage

  @BeforeEach
  def setUp(): Unit = BlueTest.firstStart()

  @Test
  def expandsDayAndHourRanges(): Unit = {
    // Day ranges cross a month end, 10-digit hour ranges cross midnight, a reversed range counts
    // down, and equal ends give one date.
    assertEquals(List("20220130", "20220131", "20220201"), dates("20220130~20220201"))
    assertEquals(List("2022010122", "2022010123", "2022010200"), dates("2022010122~2022010200"))
    assertEquals(List("20220103", "20220102", "20220101"), dates("20220103~20220101"))
    assertEquals(List("20220101"), dates("20220101~20220101"))
    assertEquals(List("20220105", "20220101", "20220102"), dates("20220105", "20220101~20220102"))
  }

  @Test
  def capsProcessNumAtDatesAndMaximum(): Unit = {
    // The cap is the smaller of the request and the date count, with 20 as the ceiling: 5 dates
    // and 8 requested give 5, while 30 dates and 25 requested give 20.
    assertEquals(5, processNum("20220101~20220105", 8))
    assertEquals(3, processNum("20220101~20220105", 3))
    assertEquals(20, processNum("20220101~20220130", 25))
  }

  @Test
  def refusesBadUsageAndOptions(): Unit = {
    // Fewer than three positional arguments give the usage message; an unknown option, or an
    // option with no value, is named in quotes.
    assertEquals("ERROR: usage: blue <scripts> <dates> <process_num> [<config>]", error("a.sh", "20220101"))
    assertEquals("ERROR: usage: blue <scripts> <dates> <process_num> [<config>]", error())
    assertEquals("ERROR: \"--color\" is not a valid option", error("a.sh", "20220101", "1", "--color", "red"))
    assertEquals("ERROR: \"--mode\" is not a valid option", error("a.sh", "20220101", "1", "--mode"))
  }
}
