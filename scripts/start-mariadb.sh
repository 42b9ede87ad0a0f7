#!/usr/bin/env bash
# Starts MariaDB (Debian's mariadb-server) on 127.0.0.1:3306 with its data
# outside the checkout, loads the schema, creates the user and registers the
# first archive table of the reader that dbconnector.properties names.
# Running it again does no harm.
set -e
cd "$(dirname "$0")/.."
DATA_DIR=${MARIADB_DATA_DIR:-/var/tmp/incident-archiver-mariadb}
SOCKET=$DATA_DIR/mysqld.sock
SETTINGS=src/main/resources/dbconnector.properties
setting() { sed -n "s/^$1=//p" "$SETTINGS"; }

if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
	apt-get update
	DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
PATH=$PATH:/usr/sbin

if ! mariadb-admin --socket="$SOCKET" -uroot ping >/dev/null 2>&1; then
	if [ ! -d "$DATA_DIR/mysql" ]; then
		mkdir -p "$DATA_DIR"
		chown mysql:mysql "$DATA_DIR"
		mariadb-install-db --user=mysql --datadir="$DATA_DIR" >/dev/null
	fi
	mariadbd --user=mysql --datadir="$DATA_DIR" --socket="$SOCKET" \
		--bind-address=127.0.0.1 --port=3306 --pid-file="$DATA_DIR/mysqld.pid" \
		--log-error="$DATA_DIR/error.log" >"$DATA_DIR/mariadbd.out" 2>&1 &
	for i in $(seq 60); do
		mariadb-admin --socket="$SOCKET" -uroot ping >/dev/null 2>&1 && break
		sleep 1
	done
fi

USER=$(setting user); PASSWORD=$(setting password); READER=$(setting reader_id)
mariadb --socket="$SOCKET" -uroot < src/main/resources/schema.sql
mariadb --socket="$SOCKET" -uroot <<SQL
CREATE USER IF NOT EXISTS '$USER'@'localhost' IDENTIFIED BY '$PASSWORD';
GRANT ALL ON startdb.* TO '$USER'@'localhost';
GRANT ALL ON incident_db.* TO '$USER'@'localhost';
INSERT IGNORE INTO startdb.reader_info (reader_id, archive_tables)
	VALUES ('$READER', 'archived_incident_record');
SQL
echo "MariaDB is running on 127.0.0.1:3306 (data in $DATA_DIR)"
