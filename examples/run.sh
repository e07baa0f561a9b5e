#!/usr/bin/env bash
# Builds the library and runs PanelExample in the server folder given (default: the current one).
set -euo pipefail
repo=$(cd "$(dirname "$0")/.." && pwd)
server=$(cd "${1:-.}" && pwd)
cd "$repo"
mvn -B -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cd "$server"
exec java -cp "$repo/target/classes:$(cat "$repo/target/classpath.txt")" "$repo/examples/PanelExample.java"
