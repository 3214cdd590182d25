#!/bin/bash
# Starts PostgreSQL on localhost:5432 (a cluster of its own in $PGDATA, made by initdb when none is
# there yet; Debian's postgresql package is installed when no server programs are found), creates the
# database with owner solravio/solravio and loads 001's schema and seed (001_solravio/src/main/sql/*.sql,
# in name order) turned into PostgreSQL's form: AUTO_INCREMENT columns become SERIAL, DATETIME becomes
# TIMESTAMP, backquoted names are double-quoted; after each file the id sequences move past the rows.
# The PostgreSQL tests read pg.url, pg.user and pg.password (default jdbc:postgresql://localhost:5432/solravio).
# Usage: scripts/pg.sh [database]   (default solravio; loads the schema into a fresh database)
set -e
DB=${1:-solravio}
DB_USER=solravio
DB_PASSWORD=solravio
PGDATA=${PGDATA:-/var/lib/postgresql/solravio}
cd "$(dirname "$0")/.."

if ! ls /usr/lib/postgresql/*/bin/initdb >/dev/null 2>&1; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
BIN=$(ls -d /usr/lib/postgresql/*/bin | tail -1)
as_pg() { su postgres -c "$*"; }
mkdir -p /var/run/postgresql && chown postgres:postgres /var/run/postgresql
if ! as_pg "$BIN/pg_isready -q -h localhost -p 5432"; then
    if [ ! -s "$PGDATA/PG_VERSION" ]; then
        mkdir -p "$PGDATA" && chown postgres:postgres "$PGDATA"
        as_pg "$BIN/initdb -D $PGDATA -U postgres --auth-local=peer --auth-host=scram-sha-256" >/dev/null
    fi
    as_pg "$BIN/pg_ctl -D $PGDATA -l $PGDATA/server.log -w -o '-c listen_addresses=localhost -p 5432' start" >/dev/null
fi
as_pg "psql -q -p 5432 -v ON_ERROR_STOP=1" <<EOF
DROP DATABASE IF EXISTS "$DB";
DO \$\$ BEGIN CREATE ROLE $DB_USER LOGIN PASSWORD '$DB_PASSWORD'; EXCEPTION WHEN duplicate_object THEN NULL; END \$\$;
CREATE DATABASE "$DB" OWNER $DB_USER ENCODING 'UTF8' TEMPLATE template0;
EOF
for f in 001_solravio/src/main/sql/*.sql; do
    [ -e "$f" ] || continue
    { sed -e 's/INT AUTO_INCREMENT PRIMARY KEY/SERIAL PRIMARY KEY/g' -e 's/DATETIME/TIMESTAMP/g' -e 's/`/"/g' "$f"
      cat <<'EOF'
DO $$ DECLARE t text; BEGIN
  FOR t IN SELECT table_name FROM information_schema.columns WHERE table_schema = 'public' AND column_default LIKE 'nextval%' LOOP
    EXECUTE format('SELECT setval(pg_get_serial_sequence(%L, ''id''), COALESCE(MAX(id), 0) + 1, false) FROM %I', t, t);
  END LOOP; END $$;
EOF
    } | PGPASSWORD=$DB_PASSWORD psql -q -h localhost -p 5432 -U $DB_USER -d "$DB" -v ON_ERROR_STOP=1
done
echo "PostgreSQL ready: database $DB, user $DB_USER"
