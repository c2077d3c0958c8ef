#!/usr/bin/env bash
# Builds the MIDlet, starts the stand-in score server (stubs/) and the game in MicroEmulator.
# Without a display it runs under Xvfb (xvfb-run).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
java stubs/ScoreServer.java 8090 &
server=$!
trap 'kill $server' EXIT
start=(java -cp "$(cat target/host.classpath)" org.microemu.app.Main
       --appclasspath target/pinball.jar z.playw.pinball.PMIDlet --propertiesjad pinball.jad)
if [ -n "$DISPLAY" ]; then "${start[@]}"; else xvfb-run -a "${start[@]}"; fi
