#!/usr/bin/env bash
# Starts the stand-in server with VystormVeins: bash start.sh [--no-core]
# Type console commands such as "vveins status"; "stop" (or the end of input) ends it.
set -euo pipefail
cd "$(dirname "$0")"
if [ -z "${JAVA_HOME:-}" ]; then JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1); export JAVA_HOME; fi
if [ ! -f plugin/target/vystormveins-1.0.0.jar ] || [ ! -f stubs/target/stubs-1.0.0.jar ]; then
  mvn -B -q -DskipTests package >&2
fi
mvn -B -q -pl stubs dependency:build-classpath -Dmdep.outputFile="$PWD/stubs/target/classpath.txt" >&2
exec "$JAVA_HOME/bin/java" -cp "stubs/target/stubs-1.0.0.jar:$(cat stubs/target/classpath.txt)" org.bukkit.Start "$@" \
  plugin/target/vystormveins-1.0.0.jar "${SERVER_FOLDER:-server}"
