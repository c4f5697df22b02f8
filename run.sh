#!/bin/sh
# Builds the game and starts it in MicroEmulator 2.0.4 with the stand-ins' jar beside it.
# Where there is no display: xvfb-run -a ./run.sh. JVM options (such as the score server's
# -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8088) go in EMU_OPTS.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/emu.cp -Dmdep.includeScope=test
exec java $EMU_OPTS -cp "$(cat game/target/emu.cp)" org.microemu.app.Main --appclassloader delegating game/target/gazila03.jar
