#!/bin/bash
# Sample input of Test.main: one Spark2 call, then one after the spark3 export.
source ./common.sh

ExecuteHQLOnSparkUdf "select 1"
export ENGINE_VERSION=spark3.1.2
ExecuteHQLOnSparkUdf "select 2"
