#!/usr/bin/env bash
# Builds the service and starts it with the stand-ins from stubs/. On the default backend
# (AUDITLOG_PUBLISHER unset or victorialogs) the VictoriaLogs replacement starts first, on VL_PORT.
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP=target/classes:$(cat target/classpath.txt)
export NORVETO_APPLICATION_NAME=${NORVETO_APPLICATION_NAME:-auditlog}
if [ "${AUDITLOG_PUBLISHER:-victorialogs}" = victorialogs ]; then
    export VL_PORT=${VL_PORT:-9428}
    export VL_INGEST_URL=${VL_INGEST_URL:-http://localhost:$VL_PORT}
    export VL_QUERY_URL=${VL_QUERY_URL:-http://localhost:$VL_PORT}
    "$JAVA_HOME/bin/java" -cp "$CP" victorialogs.VictoriaLogsServer &
    trap "kill $! 2>/dev/null" EXIT
fi
"$JAVA_HOME/bin/java" -cp "$CP" io.norveto.auditlog.Auditlog "$@"
