#!/usr/bin/env bash
# Runs the process map applet GraphProcess, or with "gantt" the Gantt chart applet GantChart, in its host
# example com.talrarex.applets.GraphProcessHost:
#   bash scripts/graph-host.sh CONTEXT_URL PROCESS_ID ACTIVITY_ID JSESSIONID [map|gantt]
# e.g. bash scripts/graph-host.sh http://localhost:8080/plusworkflow 101_sample_sample_process <activity id> <session id>
# The applet reads the process map from CONTEXT_URL/GetDrawImage.do (the chart from GetProcessHistory.do) with the
# session cookie of a logged-in user (JSESSIONID, as the browser had it). Needs a display (on a machine without one: xvfb-run bash scripts/graph-host.sh ...).
set -euo pipefail
cd "$(dirname "$0")/.."
[ -f target/classes/com/talrarex/applets/GraphProcessHost.class ] || mvn -B -q compile
[ -f target/applet-host.cp ] || mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/applet-host.cp >/dev/null
exec java -cp "target/classes:$(cat target/applet-host.cp)" com.talrarex.applets.GraphProcessHost "$@"
