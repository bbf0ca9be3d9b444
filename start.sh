#!/bin/sh
# Starts the app under Robolectric as the user whose ANDROID_ID is $1 (default: a new device) on a
# fresh copy of the sample database, target/run/database.json, which the run leaves in place.
set -e
cd "$(dirname "$0")"
mkdir -p target/run
cp stubs/firebase/database.json target/run/database.json
stubs/server/with-stand-in.sh mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dandroid.id="${1:-new-device}"
