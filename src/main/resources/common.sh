#!/bin/bash
# Bundled template, copied into <home>/scripts. Task sources it right after a script's own
# common.sh line, which defines ExecuteHQLOnSparkUdf; the rewritten calls hand on to it.

BlueExecuteHQLOnSpark2Udf() {
  ExecuteHQLOnSparkUdf "$@"
}

BlueExecuteHQLOnSpark3Udf() {
  ExecuteHQLOnSparkUdf "$@"
}
