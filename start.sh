#!/usr/bin/env bash
# Starts the backend stand-in (stubs/api-server.js) and the app under Robolectric from its launcher intent
# (src/test/java/com/syveza/app/StartApp.kt), prints the texts on its first screen and writes target/start.png where native graphics load.
cd "$(dirname "$0")"
graphics=""
[ "$(uname -m)" = x86_64 ] && graphics="-Drobolectric.graphicsMode=NATIVE"
exec mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "-Dstart.args=$graphics"
