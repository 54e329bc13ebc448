#!/usr/bin/env bash
# Starts the stand-in (stubs/) on 127.0.0.1:18080, runs the app in Robolectric (RunApp), stops the stand-in.
# Extra arguments go to Maven, e.g. ./run.sh -Damilia.login=parent@example.com:amilia123
set -e
cd "$(dirname "$0")"
mvn -B -q -f stubs/pom.xml compile exec:java & stub=$!
trap 'kill $stub; wait $stub || :' EXIT
for i in $(seq 120); do (exec 3<>/dev/tcp/127.0.0.1/18080) 2>/dev/null && break; sleep 1; done
mvn -B test -Dtest=RunApp -Dsurefire.useFile=false "$@"
