#!/bin/sh
# Starts the app the way its host does, Robolectric being the host here: VinylApplication, then
# MainActivity (src/test/kotlin/.../AppLauncher.kt), with the Discogs and Gemini stand-ins of stubs/
# running on this machine and the base-URL settings pointed at them. Leaves a screenshot of the
# first screen and its texts in app/target/start/.
set -eu
cd "$(dirname "$0")/.."
python3 stubs/discogs_stub.py 8089 localhost & discogs=$!
python3 stubs/gemini_stub.py 8090 localhost & gemini=$!
trap 'kill $discogs $gemini' EXIT
mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
  -Dsolvavex.discogs.url=http://localhost:8089/ -Dsolvavex.gemini.url=http://localhost:8090/
