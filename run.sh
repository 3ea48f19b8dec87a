#!/usr/bin/env bash
# Runs telvinix.Job as `flink run` does, on a local Flink 0.10.1 JobManager made of
# Flink's own classes from the Maven dependencies. Arguments: key=value ... (see README).
set -u
cd "$(dirname "$0")"
JAR=target/telvinix-0.1.jar
[ -f "$JAR" ] || mvn -q -B -DskipTests package || exit 1
[ -f target/classpath.txt ] || mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
CP="$JAR:$(cat target/classpath.txt)"
export FLINK_CONF_DIR=conf

java -Dlog4j.configuration=file:conf/log4j.properties -cp "$CP" org.apache.flink.runtime.jobmanager.JobManager --configDir conf --executionMode local > target/jobmanager.log 2>&1 &
JM=$!
trap 'kill $JM 2>/dev/null; wait $JM 2>/dev/null' EXIT
for _ in $(seq 60); do
  grep -q "Registered TaskManager" target/jobmanager.log && break
  kill -0 $JM 2>/dev/null || { cat target/jobmanager.log; exit 1; }
  sleep 1
done

java -cp "$CP" org.apache.flink.client.CliFrontend run -c telvinix.Job "$JAR" "$@"
