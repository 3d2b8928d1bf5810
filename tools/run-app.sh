#!/usr/bin/env bash
# Starts the app (SplashActivity under Robolectric) against the wallet server's replacement in stubs/.
# Commands come from APP_COMMANDS (';'-separated) or, without it, from standard input (see AppDriver.run).
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test >&2
repo=${MAVEN_REPO:-$HOME/.m2/repository}
exec java --add-opens=java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true \
  -Drobolectric.dependency.dir="$repo/org/robolectric/android-all/15-robolectric-14663667-2" \
  -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" com.garnelin.mypayzambia.AppLauncher
