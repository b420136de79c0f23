#!/usr/bin/env bash
# Runs the scanning applet CUFWebScan in its host example com.talrarex.applets.WebScanHost:
#   bash scripts/webscan-host.sh SETTINGS.properties JSESSIONID [scan|scanners]
# The applet uploads to the settings' sURL with the session cookie of a logged-in user (JSESSIONID, as the
# browser had it).
# The applet reaches its page through the browser plug-in's JSObject.getWindow(Applet); the plug-in's
# JSObject (stubs/applet-host, a stand-in) is patched over the JDK's jdk.jsobject module here.
# The scanner is the TWAIN stand-in: WEBSCAN_JAVA_OPTS="-Dtwain.standin.images=page1.png:page2.png".
# Needs a display (on a machine without one: xvfb-run bash scripts/webscan-host.sh ...).
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/classes/com/talrarex/applets/WebScanHost.class ] || mvn -B -q compile
mkdir -p target/applet-host
javac -nowarn -d target/applet-host --add-modules java.desktop,jdk.jsobject \
    --patch-module jdk.jsobject=stubs/applet-host --add-reads jdk.jsobject=java.desktop \
    stubs/applet-host/netscape/javascript/JSObject.java 2>/dev/null
[ -f target/applet-host.cp ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/applet-host.cp >/dev/null
exec java --patch-module jdk.jsobject=target/applet-host --add-reads jdk.jsobject=java.desktop \
    --add-modules jdk.jsobject ${WEBSCAN_JAVA_OPTS:-} \
    -cp "target/classes:$(cat target/applet-host.cp)" com.talrarex.applets.WebScanHost "$@"
