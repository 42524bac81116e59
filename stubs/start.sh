#!/usr/bin/env bash
# Starts the stand-ins for the app's outside services, each only when it does not already answer:
# PostgreSQL 15 + PostGIS (Debian's cluster 15/main, database "datefordate"), parse-server on
# http://localhost:1337/parse (replaces the hosted Parse backend; server.js) and the Last.fm
# artist.search stand-in on http://localhost:1338/2.0/ (lastfm/server.js); then loads the
# catalogue seed when it is missing (seed.js). Logs in stubs/logs/, pids in stubs/run/.
# Needs the Debian packages postgresql and postgresql-15-postgis-3, and node >= 20.18 with npm.
set -euo pipefail
cd "$(dirname "$0")"

PARSE_HEALTH=http://localhost:1337/parse/health
LASTFM_URL='http://localhost:1338/2.0/?method=artist.search&artist=a&format=json'

fail() { echo "stubs/start.sh: $*" >&2; exit 1; }
as_postgres() { (cd / && runuser -u postgres -- "$@"); }
sql() { as_postgres psql -X -q -v ON_ERROR_STOP=1 "$@"; }

command -v node >/dev/null && command -v npm >/dev/null && command -v curl >/dev/null \
    || fail "node, npm and curl are needed"
command -v pg_ctlcluster >/dev/null && [ -x /usr/lib/postgresql/15/bin/postgres ] \
    || fail "PostgreSQL 15 is missing: apt-get install -y postgresql postgresql-15-postgis-3"
[ -f /usr/share/postgresql/15/extension/postgis.control ] \
    || fail "PostGIS is missing: apt-get install -y postgresql-15-postgis-3"

[ -d node_modules ] || npm ci --no-audit --no-fund || fail "npm ci failed"
mkdir -p logs run files mail

# PostgreSQL: cluster, server, role, database, PostGIS.
pg_lsclusters -h | awk '$1 == "15" && $2 == "main"' | grep -q . || pg_createcluster 15 main
pg_lsclusters -h | awk '$1 == "15" && $2 == "main" {print $4}' | grep -q online \
    || pg_ctlcluster 15 main start || fail "PostgreSQL did not start"
sql -v role=datefordate -v password=datefordate <<'SQL'
SELECT format('CREATE ROLE %I LOGIN', :'role') WHERE NOT EXISTS
    (SELECT 1 FROM pg_roles WHERE rolname = :'role') \gexec
SELECT format('ALTER ROLE %I PASSWORD %L', :'role', :'password') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'role', :'role') WHERE NOT EXISTS
    (SELECT 1 FROM pg_database WHERE datname = :'role') \gexec
SQL
sql -d datefordate -c 'SET client_min_messages = warning' -c 'CREATE EXTENSION IF NOT EXISTS postgis'

# start NAME URL SCRIPT: runs SCRIPT detached unless URL answers, then waits for URL.
start() {
    local name=$1 url=$2 script=$3
    curl -sf -o /dev/null "$url" && return 0
    setsid nohup node "$script" >> "logs/$name.log" 2>&1 < /dev/null &
    echo $! > "run/$name.pid"
    for _ in $(seq 120); do
        curl -sf -o /dev/null "$url" && return 0
        kill -0 "$(cat "run/$name.pid")" 2>/dev/null || break
        sleep 0.5
    done
    tail -20 "logs/$name.log" >&2
    fail "$name did not answer at $url (log: stubs/logs/$name.log)"
}
start parse-server "$PARSE_HEALTH" server.js
start lastfm "$LASTFM_URL" lastfm/server.js

node seed.js >> logs/seed.log 2>&1 || { tail -20 logs/seed.log >&2; fail "seed failed"; }
echo "stubs ready: parse-server $PARSE_HEALTH, Last.fm stand-in http://localhost:1338/2.0/"
