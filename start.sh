#!/bin/sh
# Starts the game in MicroEmulator's window. Build it first: mvn -B verify (or mvn -B package).
# The M3G stand-in jar goes on the emulator's own class path, since MicroEmulator refuses
# javax.* classes from the game jar.
cd "$(dirname "$0")/target" || exit 1
exec java -cp "$(cat microemulator.path):grub-1.0.0-m3g.jar" org.microemu.app.Main \
    --appclasspath grub-1.0.0.jar --propertiesjad grub-1.0.0.jad quaneVio.MainPRG "$@"
