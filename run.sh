#!/bin/bash
# The start: runs the widget API stand-in (stubs/) on a free local port, then the start class
# under Robolectric with orbis.hub pointed at it. Usage: ./run.sh [token]
set -e
cd "$(dirname "$0")"
PORT=$(python3 -c 'import socket; s = socket.socket(); s.bind(("127.0.0.1", 0)); print(s.getsockname()[1])')
java stubs/WidgetApi.java "$PORT" &
STUB=$!
trap 'kill $STUB' EXIT
until (exec 3<>/dev/tcp/127.0.0.1/"$PORT") 2>/dev/null; do sleep 0.2; done
mvn -q test -Dtest=OrbisStart -Dsurefire.failIfNoSpecifiedTests=false \
    -Dorbis.hub="http://127.0.0.1:$PORT/" -Dorbis.token="${1:-}"
