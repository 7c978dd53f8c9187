#!/usr/bin/env bash
# Starts (building it if needed) the backend replacement on loopback, runs Maven with the app pointed at it
# (-Dpriratra.backend), then stops the backend. Arguments go to Maven, e.g. `test`.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PRIRATRA_PORT:-8089}
log=${PRIRATRA_BACKEND_LOG:-target/backend.log}
mkdir -p "$(dirname "$log")"
bash stubs/backend/run.sh "$port" > "$log" 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null || true' EXIT
# run.sh builds the backend first when its build is missing or stale
until curl -s -o /dev/null "http://127.0.0.1:$port/"; do
  kill -0 $backend 2>/dev/null || { cat "$log"; exit 1; }
  sleep 0.5
done
mvn -B "$@" -Dpriratra.backend="http://127.0.0.1:$port"
