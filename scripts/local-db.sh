#!/usr/bin/env bash
# Starts the PostgreSQL that the program uses, on 127.0.0.1:${PGPORT:-5432}, and makes its database:
# role "plusworkflow" (password "plusworkflow") owning database "plusworkflow". Installs PostgreSQL from
# Debian's packages when initdb/pg_ctl are missing. The cluster lives in ${PGDATA_DIR:-/tmp/plusworkflow-pg}
# and runs as the postgres user (initdb refuses root). Safe to run again: a running cluster is kept.
set -euo pipefail

PGPORT=${PGPORT:-5432}
PGDATA_DIR=${PGDATA_DIR:-/tmp/plusworkflow-pg}

find_bin() {
  for d in /usr/lib/postgresql/*/bin; do
    [ -x "$d/pg_ctl" ] && [ -x "$d/initdb" ] && { echo "$d"; return 0; }
  done
  if command -v pg_ctl >/dev/null && command -v initdb >/dev/null; then
    dirname "$(readlink -f "$(command -v pg_ctl)")"; return 0
  fi
  return 1
}

PGBIN=$(find_bin || true)
if [ -z "$PGBIN" ]; then
  SUDO=""; [ "$(id -u)" -ne 0 ] && SUDO=sudo
  $SUDO apt-get update && $SUDO apt-get install -y postgresql
  PGBIN=$(find_bin)
  # the package may start its own cluster on the same port: this script runs its own
  for c in /etc/postgresql/*/main; do [ -d "$c" ] && $SUDO pg_ctlcluster --force "$(basename "$(dirname "$c")")" main stop 2>/dev/null || true; done
fi

# root runs the server as the postgres user; any other user runs it as itself
as_pg() {
  if [ "$(id -u)" -eq 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}

mkdir -p "$PGDATA_DIR"
[ "$(id -u)" -eq 0 ] && chown postgres: "$PGDATA_DIR"
chmod 700 "$PGDATA_DIR"
if [ ! -f "$PGDATA_DIR/PG_VERSION" ]; then
  as_pg "$PGBIN/initdb" -D "$PGDATA_DIR" -U postgres -A trust -E UTF8 --locale=C.UTF-8 >/dev/null
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$PGDATA_DIR" status >/dev/null 2>&1; then
  as_pg "$PGBIN/pg_ctl" -D "$PGDATA_DIR" -l "$PGDATA_DIR/server.log" -w \
    -o "-c listen_addresses=127.0.0.1 -p $PGPORT -k /tmp" start
fi

psql_pg() { as_pg psql -h 127.0.0.1 -p "$PGPORT" -U postgres -v ON_ERROR_STOP=1 -qtA "$@"; }
if [ -z "$(psql_pg -d postgres -c "select 1 from pg_roles where rolname = 'plusworkflow'")" ]; then
  psql_pg -d postgres -c "create role plusworkflow login password 'plusworkflow'"
fi
if [ -z "$(psql_pg -d postgres -c "select 1 from pg_database where datname = 'plusworkflow'")" ]; then
  psql_pg -d postgres -c "create database plusworkflow owner plusworkflow encoding 'UTF8'"
fi
echo "PostgreSQL on 127.0.0.1:$PGPORT, database plusworkflow (data: $PGDATA_DIR)"
