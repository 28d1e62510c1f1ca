#!/bin/sh
# Builds the game and starts it in MicroEmulator's window (320x240 device) with the stand-ins it needs:
# the ranking server stand-in on 127.0.0.1:8016 and the silent sound device. Without a display,
# the window opens on a virtual X server (Xvfb) at DISPLAY=:99.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package
if [ -z "$DISPLAY" ]; then
    export DISPLAY=:99
    Xvfb :99 -screen 0 800x600x24 >/dev/null 2>&1 &
    sleep 1
    echo "window on DISPLAY=:99"
fi
export ALSA_CONFIG_PATH="$PWD/device/alsa-null.conf"
java -cp target/classes RankingServer 8016 &
server=$!
trap 'kill $server' EXIT
java -cp target/dependency/microemulator.jar:device org.microemu.app.Main --device 320x240/device.xml --appclasspath target/project16-1.0.jar _Project --propertiesjad src/main/resources/META-INF/MANIFEST.MF
