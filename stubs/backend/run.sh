#!/bin/sh
# Starts the stand-in for the app's backend (and for SMS, mail and Google's directions/static-map
# web APIs) in the foreground on 127.0.0.1; it is not the real service. Usage: run.sh [port]
# (default 8089). Builds first when the build is missing or older than its sources.
set -e
dir=$(cd "$(dirname "$0")" && pwd)
main="$dir/target/classes/com/priratra/backend/BackendServer.class"
if [ ! -f "$main" ] || [ ! -d "$dir/target/lib" ] || [ -n "$(find "$dir/src" "$dir/data" "$dir/pom.xml" -newer "$main" | head -1)" ]; then
    mvn -q -B -f "$dir/pom.xml" package && touch "$main"
fi
exec java -cp "$dir/target/classes:$dir/target/lib/*" com.priratra.backend.BackendServer "${1:-8089}"
