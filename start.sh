#!/bin/sh
# Starts the game in MicroEmulator's window. Build it first: mvn -B verify (or mvn -B package).
# The M3G stand-in jar goes on the emulator's own class path, since MicroEmulator refuses
# javax.* classes from the game jar. A machine with no sound card gets the sound device stand-in.
cd "$(dirname "$0")" || exit 1
[ -e /dev/snd ] || export ALSA_CONFIG_PATH="$(pwd)/stubs/asound.conf"
cd target || exit 1
exec java -cp "$(cat microemulator.path):grub-1.0.0-m3g.jar" org.microemu.app.Main \
    --appclasspath grub-1.0.0.jar --propertiesjad grub-1.0.0.jad quaneVio.MainPRG "$@"
