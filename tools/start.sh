#!/usr/bin/env bash
# Start the app under Robolectric and walk through it (see README "Start the app"):
#   tools/start.sh [steps...]     steps: tap:<id>  tap:"<text>"  tap:@<x>,<y> (dp)  text:<text>  type:<id|tag|label>=<text>  scroll:<id or text>  swipe:left|right|up|down  web:<field>=<value>&...  open:<link>  push:<key>=<value>&...  notification:<title or text>  back
# Builds first (mvn test-compile); START_BUILD=0 skips the build when nothing changed.
# START_DEBUGGABLE=1: a development (debuggable) build; START_QUALIFIERS: laid over the phone's screen
# (a tablet: sw800dp-w800dp-h1280dp-mdpi).
set -euo pipefail
cd "$(dirname "$0")/.."
if [ "${START_BUILD:-1}" != 0 ]; then
    echo "start: building (mvn test-compile) ..." >&2
    if ! log=$(mvn -q -B -Dstyle.color=never test-compile 2>&1); then echo "$log" >&2; exit 1; fi
fi
mkdir -p target/start
cp_file=target/start/classpath.txt
if [ ! -s "$cp_file" ] || [ pom.xml -nt "$cp_file" ]; then
    mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -DexcludeTypes=aar -Dmdep.outputFile="$cp_file"
fi
exec java -Xmx4g -Drobolectric.usePreinstrumentedJars=false \
    -cp "target/test-classes:target/classes:$(cat "$cp_file")" start.StartAppKt "$@"
