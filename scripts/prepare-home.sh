#!/usr/bin/env bash
# Prepares the start with `mvn jetty:run`: the database (scripts/local-db.sh) and the home directory
# home/ (config/database.properties points at PostgreSQL on 127.0.0.1; logs/ and temp/ are made at start; the XPDL
# repository config/repository/external with the shipped sample package).
# The Jetty plugin in pom.xml passes -Dplusworkflow.home=home; another home directory can be named with
# PLUSWORKFLOW_HOME or -Dplusworkflow.home=DIR, after copying home/config there.
set -euo pipefail
cd "$(dirname "$0")/.."
bash scripts/local-db.sh
# the XPDL repository is <RootDirectoryPath>/repository/external, RootDirectoryPath being home/config: the package
# administration lists it and loads a package's new version from it, so the shipped sample package stands there
mkdir -p home/config home/logs home/temp home/bundles/xpdl home/bundles/custom home/config/repository/external
[ -e home/config/repository/external/sample.xpdl ] || cp src/main/resources/xpdl/sample.xpdl home/config/repository/external/
echo "home directory: $(pwd)/home"
