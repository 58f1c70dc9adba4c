#!/usr/bin/env bash
# Starts the stand-in server (stubs/server), then the app under Robolectric pointed at it.
set -euo pipefail
cd "$(dirname "$0")"
host=${RINGTONE_HOST:-127.0.0.2:8089}
mvn -B -q test-compile
gson=$(find ~/.m2/repository/com/google/code/gson/gson/2.10.1 -name 'gson-2.10.1.jar')
java -cp "target/classes:$gson" server.StandInServer "$host" stubs/server/catalogue.json &
server=$!
trap 'kill $server' EXIT
sleep 1
mvn -B test -Dtest=RunApp -Dringtone.host="http://$host" | grep -vE '^\[INFO\] (Download|---|$)'
