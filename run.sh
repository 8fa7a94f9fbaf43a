#!/bin/sh
# Starts MP3 Tools in MicroEmulator's window. The memory card is run/.microemulator/filesystem/,
# with drives a/ and c/; put MP3 files there.
cd "$(dirname "$0")"
mvn -q -DskipTests package dependency:build-classpath -Dmdep.outputFile=target/classpath.txt || exit 1
card=run/.microemulator/filesystem
mkdir -p $card/a/mobile/audio $card/c/mobile/audio
# no sound card: ALSA's null device (stubs/asound.conf) lets the player run
[ -e /dev/snd ] || export ALSA_CONFIG_PATH="$PWD/stubs/asound.conf"
exec java -Duser.home="$PWD/run" -cp "$(cat target/classpath.txt):target/mp3tools-2.0.jar" \
  org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem --rms file MP3Tools
