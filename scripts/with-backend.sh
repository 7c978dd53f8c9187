#!/usr/bin/env bash
# Builds and starts the backend replacement on loopback, runs Maven with the app pointed at it
# (-Dpriratra.backend), then stops the backend. Arguments go to Maven, e.g. `test`.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PRIRATRA_PORT:-8089}
mvn -q -B -f stubs/backend/pom.xml package
mkdir -p target
bash stubs/backend/run.sh "$port" > target/backend.log 2>&1 &
backend=$!
trap 'kill $backend 2>/dev/null || true' EXIT
for i in $(seq 150); do
  curl -s -o /dev/null "http://127.0.0.1:$port/" && break
  sleep 0.2
done
mvn -B "$@" -Dpriratra.backend="http://127.0.0.1:$port"
