#!/usr/bin/env bash
# Starts the stand-ins that the tests and the start command use, and waits until they answer:
# MariaDB (standing for the app's MySQL) on 127.0.0.1:3306 with a clean database capp from src/main/sql/capp.sql,
# and the REST stand-in stubs/api_triunfo.py (TRIUNFO on 18081, CEDIS on 18082).
# Idempotent: what already runs is kept (the database is loaded afresh). Installs nothing; runs as root.
set -euo pipefail
cd "$(dirname "$0")/.."
PUERTO_TRIUNFO=${STUB_PUERTO_TRIUNFO:-18081}
PUERTO_CEDIS=${STUB_PUERTO_CEDIS:-18082}

responde() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
bd_responde() { mysqladmin -uroot status >/dev/null 2>&1; }
esperar() {
    for _ in $(seq 1 120); do "$@" && return 0; sleep 0.5; done
    echo "servicios.sh: no responde: $*" >&2; return 1
}

if ! bd_responde; then
    [ -d /var/lib/mysql/mysql ] || mariadb-install-db --user=mysql --datadir=/var/lib/mysql >/dev/null
    mkdir -p /run/mysqld && chown mysql: /run/mysqld
    setsid nohup mysqld_safe --user=mysql --bind-address=127.0.0.1 --port=3306 >/tmp/eltriunfo-mariadb.log 2>&1 < /dev/null &
fi
esperar bd_responde
mysql -uroot -e "DROP DATABASE IF EXISTS capp"
mysql -uroot < src/main/sql/capp.sql
esperar responde 3306

if ! responde "$PUERTO_TRIUNFO" || ! responde "$PUERTO_CEDIS"; then
    setsid nohup python3 stubs/api_triunfo.py "$PUERTO_TRIUNFO" "$PUERTO_CEDIS" >/tmp/eltriunfo-api.log 2>&1 < /dev/null &
fi
esperar responde "$PUERTO_TRIUNFO"
esperar responde "$PUERTO_CEDIS"
echo "servicios.sh: MariaDB 127.0.0.1:3306 (capp), API TRIUNFO :$PUERTO_TRIUNFO, CEDIS :$PUERTO_CEDIS"
