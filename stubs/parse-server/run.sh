#!/usr/bin/env bash
# Installs from Debian what the build and the backend lack (aapt, framework-res, PostgreSQL + PostGIS),
# starts the app's backend on this machine (parse-server from npm) on a fresh database, runs the
# given command against it, then stops what it started.
# Usage (from anywhere): bash stubs/parse-server/run.sh mvn -B test
set -euo pipefail
here="$(cd "$(dirname "$0")" && pwd)"
caller="$(pwd)"

need=""
command -v pg_ctlcluster >/dev/null && ls /usr/share/postgresql/*/extension/postgis.control >/dev/null 2>&1 \
    || need="postgresql postgresql-15-postgis-3"
command -v aapt >/dev/null || need="$need aapt"
[ -f /usr/share/android-framework-res/framework-res.apk ] || need="$need android-framework-res"
if [ -n "$need" ]; then
    apt-get update -qq
    apt-get install -y -qq -o DPkg::Lock::Timeout=300 $need
fi

pg_version="$(ls /etc/postgresql | sort -V | tail -1)"
started_pg=0
if ! pg_ctlcluster "$pg_version" main status >/dev/null 2>&1; then
    pg_ctlcluster "$pg_version" main start
    started_pg=1
fi
for _ in $(seq 60); do pg_isready -q -h localhost && break; sleep 1; done

as_postgres() { (cd / && runuser -u postgres -- "$@"); }
as_postgres psql -q -c "DO \$\$ BEGIN IF NOT EXISTS (SELECT FROM pg_roles WHERE rolname = 'parse') THEN CREATE ROLE parse LOGIN PASSWORD 'parse'; END IF; END \$\$;"
as_postgres dropdb --if-exists parse
as_postgres createdb -O parse parse
as_postgres psql -q -d parse -c "CREATE EXTENSION IF NOT EXISTS postgis;"

cd "$here"
[ -d node_modules ] || npm ci --no-audit --no-fund
rm -rf files
node index.js > server.log 2>&1 &
server_pid=$!

stop() {
    kill "$server_pid" 2>/dev/null || true
    wait "$server_pid" 2>/dev/null || true
    if [ "$started_pg" = 1 ]; then pg_ctlcluster "$pg_version" main stop || true; fi
}
trap stop EXIT

for _ in $(seq 60); do
    if ! kill -0 "$server_pid" 2>/dev/null; then cat server.log; echo "parse-server did not start" >&2; exit 1; fi
    curl -sf http://localhost:1337/parse/health >/dev/null && break
    sleep 1
done
curl -sf http://localhost:1337/parse/health >/dev/null || { cat server.log; echo "parse-server did not answer" >&2; exit 1; }

cd "$caller"
"$@"
