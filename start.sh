#!/usr/bin/env bash
# Starts the stand-in server (stubs/server.py, its arguments passed on), then the app under Robolectric with a
# console that plays the web page: one bridge call a line on standard input.
set -euo pipefail
cd "$(dirname "$0")"
python3 stubs/server.py "$@" &
server=$!
trap 'kill $server' EXIT
# Maven itself gets no input: the calls reach the console as file descriptor 3
exec 3<&0
mvn -q -B test -Dtest=ConsoleExample -DforkCount=0 -Dsurefire.failIfNoSpecifiedTests=false \
    -Drobolectric.usePreinstrumentedJars=false -Dserver=http://127.0.0.1 -Dcalls=/dev/fd/3 </dev/null
