#!/usr/bin/env bash
# Starts the stand-in API server (stubs/server.py), runs the app from MainActivity under
# Robolectric and prints its first screen, then stops the server.
set -u
cd "$(dirname "$0")"
python3 stubs/server.py &
server=$!
trap 'kill $server' EXIT
for _ in $(seq 50); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  sleep 0.1
done
mvn -q -B test -Dtest=StartApp
