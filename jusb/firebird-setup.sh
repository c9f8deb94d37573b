#!/usr/bin/env bash
# Sets up the Firebird 3 server and Jusb's database on Debian, as root. Safe to run again.
set -e
sql=$(cd "$(dirname "$0")" && pwd)/src/main/sql/WS.sql
conf=/etc/firebird/3.0
db=/var/lib/firebird/3.0/data/ws.fdb
if [ ! -x /usr/sbin/fbguard ]; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq firebird3.0-server
fi
# The alias lets Jusb's URL stand unchanged.
grep -q '^c:/CNC Control/WS.GDB' $conf/databases.conf || echo "c:/CNC Control/WS.GDB = $db" >> $conf/databases.conf
if ! pgrep -x fbguard > /dev/null; then
	install -d -o firebird -g firebird /run/firebird3.0
	runuser -u firebird -- /usr/sbin/fbguard -daemon -forever
fi
for i in $(seq 100); do
	(echo > /dev/tcp/127.0.0.1/3050) 2> /dev/null && break
	sleep 0.2
done
. $conf/SYSDBA.password
if [ ! -f $db ]; then
	{ echo "CREATE DATABASE 'localhost:$db' USER 'SYSDBA' PASSWORD '$ISC_PASSWORD';"; cat "$sql"; } | isql-fb -q -b
fi
if [ "$ISC_PASSWORD" != masterkey ]; then
	echo "ALTER USER SYSDBA PASSWORD 'masterkey';" | isql-fb -q -b -user SYSDBA -password "$ISC_PASSWORD" "localhost:$db"
	sed -i 's/^ISC_PASSWORD=.*/ISC_PASSWORD="masterkey"/' $conf/SYSDBA.password
fi
