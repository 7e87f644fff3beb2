#!/bin/bash
# Starts GarmeDor on the Equinox runtime that `mvn package` assembles in com.garmedor.product.application/target/runtime.
# Program arguments (files or folders to compare, -title1=..., -script=..., -mi, -nomru) are passed through;
# relative paths resolve against the current folder. Settings and state go to $GARMEDOR_DATA
# (default ~/.garmedor). Under Xvfb: xvfb-run -a -s "-screen 0 1280x800x24" ./garmedor.sh a.txt b.txt
set -e
RT=$(cd "$(dirname "$0")/com.garmedor.product.application/target/runtime" && pwd)
if [ -z "$JAVA_HOME" ]; then JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -1); fi
JAVA=${JAVA_HOME:+$JAVA_HOME/bin/}java
DATA=${GARMEDOR_DATA:-$HOME/.garmedor}
mkdir -p "$DATA"
# Stand-ins for the online services and the licence server (stubs/online-server, data in $DATA/online-server);
# one that already runs on the port is reused. The stand-in started here ends with the program.
ST=$(dirname "$0")/stubs; SP=${GARMEDOR_STUB_PORT:-47230}; U=http://127.0.0.1:$SP; L=http://127.0.0.1:$((SP+1))
"$JAVA" -cp "$ST/online-server/target/classes:$ST/licence-server/target/classes" stub.online.OnlineServer $SP "$DATA/online-server" >>"$DATA/online-server.log" 2>&1 &
STUB=$!; trap 'kill $STUB 2>/dev/null || true' EXIT
# Exits with the program's status; status 23 (a restart, Settings > General > Restart Now) starts it again.
while :; do
  "$JAVA" --enable-native-access=ALL-UNNAMED -Dgarmedor.update.url=$U -Dgarmedor.feedback.url=$U -Dgarmedor.registration.url=$U \
  -Djava.util.logging.SimpleFormatter.format='%1$tF %1$tT %4$s %3$s - %5$s%6$s%n' \
  -Dgarmedor.promo.url=$U -Ddw.welcome.tutorialsUrl=$U/embed/tutorials -Dgarmedor.licensing.redeemUrl=$L/api/licensing/v1/redeem \
  -Dgarmedor.licensing.statusUrl=$L/api/licensing/v1/status -Dgarmedor.licensing.legacyStatusUrl=$L/api/license/status -Ddw.samples="$RT/samples" -Dpolyglot.engine.WarnInterpreterOnly=false -Dosgi.sharedConfiguration.area=file:"$RT"/configuration/ -Dosgi.framework=file:$(ls "$RT"/plugins/org.eclipse.osgi-*.jar) \
  -jar "$(ls "$RT"/plugins/org.eclipse.equinox.launcher-*.jar)" -install "$RT" -configuration "file:$DATA/configuration/" \
  -data "$DATA/workspace" -consoleLog "-pwd=$PWD" "$@" && RC=0 || RC=$?
  [ $RC -eq 23 ] || exit $RC
done
