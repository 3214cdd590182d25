#!/bin/bash
# Installs MariaDB from Debian's packages when missing, starts it on localhost, creates the database
# and its user, and loads 001's schema and seed (001_solravio/src/main/sql/*.sql, in name order).
# The database settings are set here and in the root pom.xml (jdbc.url, jdbc.user, jdbc.password).
# Usage: scripts/db.sh [database]   (default solravio; loads the schema into a fresh database)
set -e
DB=${1:-solravio}
DB_USER=solravio
DB_PASSWORD=solravio
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server >/dev/null
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld 2>/dev/null || true
    (mariadbd-safe --user=mysql --bind-address=127.0.0.1 >/dev/null 2>&1 &)
    for i in $(seq 60); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -e "DROP DATABASE IF EXISTS \`$DB\`; CREATE DATABASE \`$DB\` CHARACTER SET utf8mb4;
  CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
  CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
  GRANT ALL ON \`$DB\`.* TO '$DB_USER'@'localhost'; GRANT ALL ON \`$DB\`.* TO '$DB_USER'@'127.0.0.1';"
for f in 001_solravio/src/main/sql/*.sql; do
    [ -e "$f" ] && mariadb "$DB" < "$f"
done
echo "MariaDB ready: database $DB, user $DB_USER"
