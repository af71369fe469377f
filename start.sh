#!/usr/bin/env bash
# Starts the app for a person at the terminal: the hosts of stubs/start-hosts.sh on 127.0.0.1,
# then the real MainActivity with Robolectric as the host (src/test/java/com/lorderex/share/
# Launcher.java), which prints each screen and reads one command a line from standard input.
# ROUTER_VERSION=2 ./start.sh starts an FTP router (default 1, an SMB router).
# The app's own output and Robolectric's go to target/start.log.
set -eu
cd "$(dirname "$0")"
bash stubs/start-hosts.sh
H=${HOSTS_DIR:-/tmp/travel-router-hosts}
case $H in /*) ;; *) H=$PWD/$H ;; esac
mvn -q process-test-classes dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
echo "starting the app (its log: target/start.log)"
java -Drobolectric.usePreinstrumentedJars=false -Djcifs.resolveOrder=DNS -Dhosts.dir="$H" -Dfile.encoding=UTF-8 \
	-cp "target/test-classes:target/classes:target/aar/monitor/classes.jar:$(cat target/cp.txt)" \
	org.junit.runner.JUnitCore com.lorderex.share.Launcher 2>target/start.log || { tail -n 20 target/start.log; exit 1; }
