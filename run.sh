#!/usr/bin/env bash
# Starts the MIDlet in MicroEmulator's window, its requests going to the card portal stand-in of
# stubs/ on a free port of this machine. Extra arguments go to the emulator after the MIDlet class,
# e.g. --propertiesjad small.jad. Under Xvfb: xvfb-run ./run.sh
set -euo pipefail
cd "$(dirname "$0")"
jar=target/cardportal-midlet-1.0.0.jar
if [ ! -f "$jar" ] || [ -n "$(find src pom.xml -newer "$jar" -print -quit)" ]; then
  mvn -B -q -DskipTests package
fi
if [ ! -f target/emulator.classpath ] || [ pom.xml -nt target/emulator.classpath ]; then
  mvn -B -q dependency:build-classpath -DincludeScope=compile -Dmdep.outputFile=target/emulator.classpath
fi

log=$(mktemp)
java stubs/PortalStub.java 0 stubs/portal-data.txt >"$log" 2>&1 &
portal=$!
trap 'kill $portal 2>/dev/null; rm -f "$log"' EXIT
until port=$(sed -n 's/^Portal stand-in listening on port //p' "$log") && [ -n "$port" ]; do
  kill -0 $portal 2>/dev/null || { cat "$log"; exit 1; }
  sleep 0.2
done

java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$port" \
  -cp "$(cat target/emulator.classpath):$jar:device" org.microemu.app.Main \
  --device org/microemu/device/default/phone.xml --quit com.dorladex.util.Midlet "$@"
